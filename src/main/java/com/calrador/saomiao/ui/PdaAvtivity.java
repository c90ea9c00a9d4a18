/*
 * Handles barcodes that arrive as text plus Enter in editText, either checking them online or
 * checking and logging them offline, with a sound for each outcome. The launching intent's "state"
 * extra picks the mode on every Enter: "0" posts the code with the venue and entrance extras
 * through OKHttpUtil on a worker thread and reads success, entryCount and msg from the JSON reply.
 * "1" runs regexRule against rule.txt on the UI thread and, when it matches, save appends a line
 * to the venue's file. spPool and its three sound IDs are loaded in onCreate and released in
 * onDestroy, and the return button opens a dialog whose confirm button finishes the activity.
 */
package com.calrador.saomiao.ui;

import android.app.AlertDialog;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.saomiao.ui.utils.LogUtil;
import com.calrador.saomiao.ui.utils.OKHttpUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class PdaAvtivity extends AppCompatActivity {
    /**
     * Set from the network thread to 2 when entryCount is anything but "1", otherwise to 1.
     */
    private int isState=-1;
    private EditText editText;
    private TextView textView;
    private Button returnHome;
    private String barcodeStr;
    private AlertDialog alertDialog;
    /**
     * Last scanned text with every '&' turned into '|', e.g. "A&B&C" becomes "A|B|C". The online
     * branch copies it before starting its thread, because the next scan overwrites it.
     */
    String replace=null;
    private Vibrator mVibrator;
    private SoundPool soundpool=null;
    private int soundid;
    private boolean isScaning=false;
    /**
     * On each broadcast, clears isScaning and the result text, plays soundid from soundpool and
     * vibrates for 100 ms.
     */
    private BroadcastReceiver mScanReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isScaning=false;
            //扫描提示音
            soundpool.play(soundid, 1, 1, 0, 0, 1);
            textView.setText("");
            //震动提示
            mVibrator.vibrate(100);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ScanSettings.Builder builder=new ScanSettings.Builder();
            }
        }
    };
    /**
     * Each outcome plays one of these: soundID_chenggong for an online result with entryCount "1"
     * or an offline match, soundID_jinggao for an online success with any other count, and
     * soundID_shibai for every failure.
     */
    SoundPool spPool ;
    int soundID_chenggong ;
    int soundID_jinggao ;
    int soundID_shibai ;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pda);
        // Up to 10 streams at once on the music stream. load is asynchronous, so a play issued
        // before loading ends may be silent.
        spPool = new SoundPool(10,AudioManager.STREAM_MUSIC,10);
        soundID_chenggong = spPool.load(getApplicationContext(), R.raw.chenggong, 1);
        soundID_jinggao = spPool.load(getApplicationContext(), R.raw.jinggao,1);
        soundID_shibai = spPool.load(getApplicationContext(), R.raw.shibai,1);
        textView = findViewById(R.id.textView2);
        editText = findViewById(R.id.editText);
        returnHome = findViewById(R.id.returnhome);
        returnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPromptDialog("", 1);
            }
        });
        // The key listener gets both the down and up event of Enter, and only ACTION_DOWN is
        // handled, so each scan is processed once. Returning false lets the EditText handle the
        // key too.
        editText.setSingleLine(false);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getKeyCode()==KeyEvent.KEYCODE_ENTER){
                    if (event.getAction()==KeyEvent.ACTION_DOWN) {
                        // editstring and text hold the same trimmed input. editstring keeps '&'
                        // for display and the offline file, while replace is what goes online.
                        String editstring=editText.getText().toString().trim();
                        LogUtil.e("editstring:"+editstring);
                        String text=editText.getText().toString().trim();
                        LogUtil.e("替换前"+text);
                        if (text.contains("&")){
                            replace = text.replace("&", "|");
                            LogUtil.e("替换“&”为“|”:"+replace);
                        }else
                            replace=text;
                        // Cleared before any work starts so the next scan begins in an empty
                        // field; the input is already held in editstring and replace.
                        editText.getText().clear();
                        // The extras are read again on each Enter. A state other than "0" or "1",
                        // or none, only clears the field; scanner is only logged.
                        final Intent intent=getIntent();
                        final String state=intent.getStringExtra("state");
                        final String scanner=intent.getStringExtra("state1");
                        final String venue=intent.getStringExtra("venue");
                        final String entrance=intent.getStringExtra("entrance");
                        LogUtil.e("intent.getStringExtra(\"state\"):"+state);
                        LogUtil.e("intent.getStringExtra(\"state1\"):"+scanner);
                        LogUtil.e("intent.getStringExtra(\"venue\"):"+venue);
                        LogUtil.e("intent.getStringExtra(\"entrance\"):"+entrance);
                        if("0".equals(state)){
                            final String code=replace;
                            // A new thread per scan keeps the network call off the main thread.
                            // Views change only inside runOnUiThread, while spPool.play is called
                            // straight from this thread.
                            new Thread(new Runnable(){
                                @Override
                                public void run() {
                                    try {
                                        String response= OKHttpUtil.postSendDataJson(code,venue,entrance);
                                        // A null or empty body counts as failure: failure sound
                                        // plus message, with no JSON parsing.
                                        if (response==null||"".equals(response)){
                                            spPool.play(soundID_shibai, 1, 1, 1, 0, 1);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    textView.setText("在线审核失败,数据返回为空");
                                                    Toast.makeText(PdaAvtivity.this, "在线审核失败,数据返回为空", Toast.LENGTH_SHORT).show();
                                                }
                                            });
                                        }else {
                                            // getString throws JSONException when "success",
                                            // "entryCount" or "msg" is missing, so a malformed
                                            // reply ends in the catch below and shows the
                                            // network-error text.
                                            JSONObject jsonObject = new JSONObject(response);
                                            String success = jsonObject.getString("success");
                                            if ("true".equals(success)) {
                                                //成功返回

                                                final String entryCount=jsonObject.getString("entryCount");
                                                // Takes the warning branch whenever entryCount does
                                                // not equal "1". For example "1" gives isState 1 and
                                                // soundID_chenggong, while "3" gives isState 2 and
                                                // soundID_jinggao; both are still reported as online
                                                // success.
                                                if(entryCount!="1"&&"1".equals(entryCount)==false){
                                                    isState=2;
                                                    spPool.play(soundID_jinggao, 1, 1, 1, 0, 1);
                                                }else{
                                                    isState=1;
                                                    spPool.play(soundID_chenggong, 1, 1, 1, 0, 1);
                                                }
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Shows the scanned text with '&' kept, not the '|'
                                                        // form that was sent.
                                                        textView.setText(editstring.trim());
                                                        Toast.makeText(PdaAvtivity.this, "在线审核成功\n进场次数：" + entryCount, Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            } else {
                                                spPool.play(soundID_shibai, 1, 1, 1, 0, 1);
                                                //异常返回
                                                final String msg = jsonObject.getString("msg");
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        textView.setText(msg.trim());
                                                        Toast.makeText(PdaAvtivity.this,"在线审核失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    } catch (IOException | JSONException e) {
                                        spPool.play(soundID_shibai, 1, 1, 1, 0, 1);
                                        e.printStackTrace();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                textView.setText("在线审核失败,网络异常");
                                                Toast.makeText(PdaAvtivity.this, "在线审核失败,网络异常", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                }
                            }).start();
                        }
                        // Runs on the UI thread, so reading rule.txt and writing the file block
                        // until done. When regexRule fails it shows its own toast, so only the
                        // failure sound is added here.
                        if("1".equals(state)){
                            try {
                                boolean matched = regexRule(editstring.trim());
                                if(matched){
                                    // The line is written only after a match, with the '&' form of
                                    // the code.
                                    save(venue,entrance,editstring);
                                    textView.setText(editstring.trim());
                                    spPool.play(soundID_chenggong, 1, 1, 0, 0, 1);
                                    Toast.makeText(PdaAvtivity.this,"离线扫描成功", Toast.LENGTH_SHORT).show();
                                }else{
                                    spPool.play(soundID_shibai, 1, 1, 0, 0, 1);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                textView.setText(editstring.trim());
                                spPool.play(soundID_shibai, 1, 1, 0, 0, 1);
                                Toast.makeText(PdaAvtivity.this,"离线扫描失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                return false;
            }
        });
    }
    /**
     * Appends one line, "timestamp|entrance|code" ending in CRLF, to calrador/<venue>.txt under
     * external storage. The file is created if it is missing. mkdir creates only that last folder.
     */
    private void save(String venue, String entrance, String editstring) throws IOException {
        FileWriter fileWriter = null;
        // Folder under the root of external storage. A venue of null gives a file named
        // "null.txt".
        File dir =new File(Environment.getExternalStorageDirectory()+"/calrador");
        LogUtil.e("文件路径:"+dir);
        if (!dir.exists()){
            dir.mkdir();
        }
        File file = new File(dir, venue+".txt");
        // Write errors are printed here and rethrown, so the caller reports an offline failure.
        try {
            if (!file.exists()){
                file.createNewFile();
            }
            fileWriter = new FileWriter(file, true);
            LogUtil.e("正在写入文件");
            String timeStamp = MainActivity.getTimeStamp();
            fileWriter.write(timeStamp+"|"+entrance+"|"+editstring+"\r\n");
            // Asking the media scanner to index the file lets it show up to other apps and over
            // USB without waiting for a rescan. The completion callback does nothing.
            String[] strings = new String[]{
                    file.getAbsolutePath()
            };
            String[] mimeTypes = new String[]{
                    "calrador/*"
            };
            //通知系统管理器更新
            MediaScannerConnection.scanFile(this, strings, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // 最后关闭fw
            try {
                if (fileWriter != null) {
                    fileWriter.flush();
                    fileWriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }


    /**
     * Decides whether an offline code fits rule.txt at the root of external storage, returning
     * true when that file is absent. Lines are trimmed and joined with commas, and each rule reads
     * "PREFIX+N". The code is tested against the rules in file order, and the first match wins.
     * For example, lines "AB+6" and "C+4" give "AB+6,C+4,", and code "X_ab123456" is cut to
     * "ab123456", which matches AB+6 because the prefix check ignores case and "123456" is six
     * digits. Failures show a toast and return false.
     */
    public boolean regexRule(String editstring){
        //定义读取读则的String
        String rule="";
        //获取设备存储路径
        File dir = Environment.getExternalStorageDirectory();
        LogUtil.e("文件地址："+dir+"/"+"rule.txt");
        //定义文件
        File file = new File(dir,"rule.txt");
        if (!file.exists()) {
            Log.d("TestFile", "The File doesn't not exist.");
            //不存在本地规则文件时默认通过
            return true;
        } else {
            try {
                InputStream instream = new FileInputStream(file);
                if (instream != null) {
                    //去除文件的BOM格式
                    BOMInputStream bomInputStream = new BOMInputStream(instream);
                    InputStreamReader inputreader = new InputStreamReader(bomInputStream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    //多次读取文件的规则
                    while ((line = buffreader.readLine()) != null) {
                        line = line.trim();
                        rule += line;
                        if (!rule.endsWith(",")) {
                            rule += ",";//防止文件规则不对
                        }
                    }
                    LogUtil.e("获取到的规则："+rule);
                    instream.close();//关闭输入流
                }
            } catch (java.io.FileNotFoundException e) {
                Log.d("TestFile", "The File doesn't not exist.");
                Toast.makeText(PdaAvtivity.this,"读取匹配规则文件失败", Toast.LENGTH_SHORT).show();
                return false;
            } catch (IOException e) {
                Log.d("TestFile", e.getMessage());
                Toast.makeText(PdaAvtivity.this,"读取匹配规则文件失败", Toast.LENGTH_SHORT).show();
                return false;
            }
            try {
                //去除首尾空白后按逗号拆分规则
                rule = new String(rule.getBytes("UTF-8"), "UTF-8").trim();
                // split drops trailing empty strings, so the final comma adds no empty rule.
                String[] rules=rule.split(",");
                String pattern = null;
                // Only the part after the first '_' is checked, e.g. "GATE_AB12" is tested as
                // "AB12"; a second '_' stays in the code.
                if (editstring.contains("_")){
                    editstring = editstring.substring(editstring.indexOf("_")+1);
                    LogUtil.e("substring code:"+editstring);
                }
                for (int i=0;i<rules.length;i++){
                    LogUtil.v("rules[i]:"+rules[i]);
                    // Using the last '+' lets a prefix contain '+': "A+B+3" gives prefix "A+B" and
                    // count "3". An index of 0 or less means an empty prefix or no '+'. Such a
                    // rule fails the whole check at once, even if a later rule would match.
                    int index = rules[i].lastIndexOf("+");
                    LogUtil.e("+出现的位置："+index);
                    if (index<=0){
                        LogUtil.e("配置错误：规则文件不符合要求");
                        Toast.makeText(PdaAvtivity.this,"配置错误：规则文件不符合要求", Toast.LENGTH_SHORT).show();
                        return false;
                    }
                    String prefix = rules[i].substring(0,index);
                    String digitCount = rules[i].substring(index+1);
                    LogUtil.e("规则前缀字母:"+prefix+":"+prefix.length());
                    LogUtil.e("数字个数:"+digitCount);
                    // A code shorter than the prefix can't match this rule, so the next one is tried.
                    if (editstring.length() < prefix.length()) {
                        continue;
                    }
                    String codePrefix = editstring.substring(0, prefix.length());
                    String codeDigits = editstring.substring(prefix.length());
                    LogUtil.e("数据对应位置的字母:"+codePrefix);
                    LogUtil.e("数据对应的数字:"+codeDigits);
                    // digitCount goes into the pattern as it stands, so it must be a plain count for the
                    // pattern to mean "exactly N digits".
                    pattern = "^[0-9]{"+digitCount+"}$";
                    boolean flag = Pattern.compile(pattern).matcher(codeDigits).matches();
                    //匹配对应的位置
                    if (prefix.equalsIgnoreCase(codePrefix)&&flag){//忽略大小写校验
                        LogUtil.e("符合规则");
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PdaAvtivity.this,"审核失败：没有该人员信息", Toast.LENGTH_SHORT).show();
                return false;
            }
            Toast.makeText(PdaAvtivity.this,"审核失败：没有该人员信息", Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    /**
     * Builds a non-cancelable dialog with the inflated layout. Confirm finishes the activity and
     * cancel only closes it; s and i are not read.
     */
    private void showPromptDialog(String s, int i) {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("提示:");
        builder.setIcon(R.mipmap.ic_launcher);
        View v= LayoutInflater.from(this).inflate(R.layout.dialog, null);
        EditText dialogEdit=v.findViewById(R.id.dialogedit);
        dialogEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter in the dialog's field only plays soundID_shibai, so a scan made while the
                // dialog is open is flagged rather than handled.
                if (event.getKeyCode()==KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        spPool.play(soundID_shibai, 1, 1, 0, 0, 1);
                    }
                }
                return false;
            }
        });
        builder.setView(v);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // On Android O and later the TYPE_SYSTEM_ALERT window needs overlay permission. Without
        // it, the settings screen opens with request code 10 and no dialog is shown, so the button
        // must be pressed again after granting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 10);
            }
            else {
                builder.setCancelable(false);
                alertDialog = builder.create();
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            }
        } else {
            builder.setCancelable(false);
            alertDialog = builder.create();
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After release, none of the three sound IDs can be played.
        spPool.release();
    }

    @Override
    public void onBackPressed(){
        // The back key only prints a line here, so the dialog's confirm button is the path that
        // finishes this activity.
        System.out.println("按下了back键   onBackPressed()");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            System.out.println("按下了back键   onKeyDown()");
            // Returning false for back also skips the base handling for this key; every other key
            // goes to the base class.
            return false;
        } else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
