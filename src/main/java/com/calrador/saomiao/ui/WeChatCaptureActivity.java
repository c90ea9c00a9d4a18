/*
 * Scans a barcode through the capture base class and checks it online or offline, depending on the
 * "state" extra of the launching intent. In online mode ("0") a worker thread posts the text with
 * the venue and entrance extras and reports the JSON reply through the handler. In offline mode
 * ("1") the code is matched against comma-separated rules in rule.txt and, on a match, appended to
 * a per-venue text file. Outcomes play one of three preloaded sounds and normally open a
 * non-cancelable dialog whose confirm button calls reScan, and the isState field carries the
 * outcome code from the decode path to that dialog.
 */
package com.calrador.saomiao.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.android.AutoScannerView;
import com.google.zxing.client.android.BaseCaptureActivity;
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
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class WeChatCaptureActivity extends BaseCaptureActivity {
    private static final String TAG = WeChatCaptureActivity.class.getSimpleName();

    private SurfaceView surfaceView;
    private AutoScannerView autoScannerView;
    /**
     * Sound IDs returned by SoundPool.load in onCreate: chenggong is played for success or a first
     * entry, jinggao for a repeat entry, and shibai for failure.
     */
    int soundID_chenggong;
    int soundID_jinggao;
    int soundID_shibai;
    SoundPool spPool;
    /**
     * Outcome code read when a dialog is built: -1 none, 1 success, 2 repeat entry, 3 failure; the
     * dialog's confirm button resets it to -1.
     */
    private int isState = -1;
    private AlertDialog alertDialog;

    /**
     * Created on the main thread, so handleMessage runs on the UI thread; the worker thread sets
     * isState before sending, and this code passes it to the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // what 1 carries the entry count string from a successful reply; what 2 carries
                // the server's msg text.
                case 1:
                    String entryCount = (String) msg.obj;
                    Toast.makeText(WeChatCaptureActivity.this, "在线审核成功\n进场次数：" + entryCount, Toast.LENGTH_SHORT).show();
                    showPromptDialog("在线审核成功\n进场次数：" + entryCount,isState);
                    break;
                case 2:
                    String text = (String) msg.obj;
                    Toast.makeText(WeChatCaptureActivity.this, text, Toast.LENGTH_SHORT).show();
                    showPromptDialog(text,isState);
                    break;
            }
        }
    };

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * The only permission requested; REQUEST_EXTERNAL_STORAGE is the request code passed with it.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.WRITE_EXTERNAL_STORAGE"
    };
    /**
     * 检查权限
     */
    public static void verifyStoragePermissions(Activity activity) {
        //检测是否有写的权限
        int permission = ActivityCompat.checkSelfPermission(activity,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // The request is made only when the permission is missing, and its answer arrives
        // asynchronously, so onCreate does not wait for it.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // 没有写的权限，去申请权限
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs before the layout is set; if the permission is denied, later writes in save can
        // fail with an IOException, which the offline branch reports.
        verifyStoragePermissions(this);
        setContentView(R.layout.activity_wechat_capture);

        surfaceView = findViewById(R.id.preview_view);
        autoScannerView = findViewById(R.id.autoscanner_view);

        // 实例化音频SoundPool 方法
        spPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 10);

        // 添加音频文件
        soundID_chenggong = spPool.load(getApplicationContext(), R.raw.chenggong, 1);
        soundID_jinggao = spPool.load(getApplicationContext(), R.raw.jinggao, 1);
        soundID_shibai = spPool.load(getApplicationContext(), R.raw.shibai, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume(), so the overlay receives whatever cameraManager the base
        // class holds at that point.
        autoScannerView.setCameraManager(cameraManager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded sounds; the pool cannot play after this.
        spPool.release();
    }

    @Override
    public SurfaceView getSurfaceView() {
        // Falls back to a view lookup if this is called before onCreate has assigned the field.
        return (surfaceView == null) ? findViewById(R.id.preview_view) : surfaceView;
    }

    @Override
    public void dealDecode(final Result rawResult, Bitmap barcode, float scaleFactor) {
        Log.i(TAG, "dealDecode ~~~~~ " + rawResult.getText() + " " + barcode + " " + scaleFactor);

        // Calls the base class's playBeepSoundAndVibrate with both flags false; the result sounds
        // come from spPool below.
        playBeepSoundAndVibrate(false, false);

        final Intent intentBundle = getIntent();
        LogUtil.e("intent.getStringExtra(\"state\"):" + intentBundle.getStringExtra("state"));
        // Only "0" (online) and "1" (offline) are handled; for a missing or other value, no branch
        // runs.
        final String state = intentBundle.getStringExtra("state");
        final String venue = intentBundle.getStringExtra("venue");//场馆
        final String entrance = intentBundle.getStringExtra("entrance");//入口

        if ("0".equals(state)) {
            LogUtil.e("进入0");
            // The network call runs off the main thread; UI work goes back through runOnUiThread
            // or the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                try {
                    String replaceStr = rawResult.getText();
                    // Every "&" becomes "|" before sending, e.g. "a&b" is sent as "a|b".
                    if (replaceStr.contains("&")) {
                        replaceStr = replaceStr.replace("&", "|");
                        LogUtil.e("替换“&”为“|”:" + replaceStr);
                    }
                    String response = OKHttpUtil.postSendDataJson(replaceStr, venue, entrance);
                    // A null or empty reply counts as failure (state 3).
                    if (response == null || "".equals(response)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isState = 3;
                                spPool.play(soundID_shibai, 1, 1, 1, 0, 1);
                                Toast.makeText(WeChatCaptureActivity.this, "在线审核失败，数据返回为空", Toast.LENGTH_SHORT).show();
                                showPromptDialog("在线审核失败，数据返回为空",isState);
                            }
                        });
                        // Returning here keeps an empty string out of the JSONObject constructor.
                        return;
                    }
                    // getString throws JSONException when a key is missing, which lands in the
                    // catch below as a failure.
                    JSONObject jsonObject = new JSONObject(response);
                    String success = jsonObject.getString("success");//true/false
                    if ("true".equals(success)) {
                        String entryCount = jsonObject.getString("entryCount");//进场次数
                        // Only the exact count "1" counts as a first entry (state 1, success
                        // sound); any other count, e.g. "3", gives state 2 and the warning sound.
                        if ("1".equals(entryCount) || entryCount == "1") {
                            isState = 1;
                            spPool.play(soundID_chenggong, 1, 1, 1, 0, 1);
                        } else {
                            isState = 2;
                            spPool.play(soundID_jinggao, 1, 1, 1, 0, 1);
                        }
                        // isState was set above, before sending, so the handler shows the dialog
                        // with this outcome.
                        Message message = Message.obtain();
                        message.what = 1;
                        message.obj = entryCount;
                        handler.sendMessage(message);

                    } else {
                        // Any success value other than "true" shows the server's msg as a failure.
                        String msg = jsonObject.getString("msg");
                        isState = 3;
                        spPool.play(soundID_shibai, 1, 1, 1, 0, 1);

                        Message message = Message.obtain();
                        message.what = 2;
                        message.obj = msg;
                        handler.sendMessage(message);

                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isState = 3;
                            spPool.play(soundID_shibai, 1, 1, 1, 0, 1);
                            Toast.makeText(WeChatCaptureActivity.this, "在线审核失败，网络异常或数据保存异常", Toast.LENGTH_SHORT).show();
                            showPromptDialog("在线审核失败，网络异常或数据保存异常",isState);
                        }
                    });
                }
            }
            }).start();

        }
        if ("1".equals(state)) {
            LogUtil.e("进入1");
            // A null text skips the offline path entirely.
            if (rawResult.getText() != null) {
                try {
                    //添加判断规则
                    boolean flag = regexRule(rawResult.getText());
                    if (flag) {
                        save(venue, entrance, rawResult.getText());
                        isState = 1;
                        spPool.play(soundID_chenggong, 1, 1, 0, 0, 1);
                        Toast.makeText(getApplicationContext(), "离线扫描成功", Toast.LENGTH_SHORT).show();
                        showPromptDialog("离线扫描成功",isState);
                    } else {
                        // No success dialog here, because every false return from regexRule has
                        // already opened its own dialog, whose confirm button calls reScan.
                        isState = 1;
                        spPool.play(soundID_shibai, 1, 1, 0, 0, 1);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    isState = 1;
                    spPool.play(soundID_shibai, 1, 1, 0, 0, 1);
                    Toast.makeText(getApplicationContext(), "离线扫描失败，数据保存异常", Toast.LENGTH_SHORT).show();
                    showPromptDialog("离线扫描失败，数据保存异常",isState);

                }
            }
        }
    }

    /**
     * Appends the same "timestamp|entrance|code" line as save, but passes the directory rather
     * than the file to the media scanner.
     */
    private void saveFiles(String venue, String entrance, String code) throws IOException {
        String toUTF8 = null;
        try {
            // The URL-decoded venue, e.g. "a%20b" to "a b", is only printed; the file name below
            // uses the raw venue.
            toUTF8 = URLDecoder.decode(venue, "UTF-8");
            System.out.println(toUTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        FileWriter pw = null;
        File dir = new File(Environment.getExternalStorageDirectory() + "/calrador");
        LogUtil.e("文件路径:" + dir);
        // 文件夹是否已经存在
        if (!dir.exists()) {
            // mkdir creates only the last path level; if it fails, createNewFile throws an
            // IOException that the caller reports.
            dir.mkdir();
        }
        // One file per venue, e.g. venue "A" writes calrador/A.txt on external storage.
        File file = new File(dir, venue + ".txt");
        try {
            if (!file.exists()) {
                file.createNewFile();//如果文件不存在，则创建文件
            }
            String timeStamp = MainActivity.getTimeStamp();
            // true opens in append mode, so each scan adds a line instead of overwriting.
            pw = new FileWriter(file, true);
            pw.write(timeStamp + "|" + entrance + "|" + code +  "\r\n");
            //通知手机重新扫描媒体文件
            MediaScannerConnection.scanFile(
                    WeChatCaptureActivity.this,
                    new String[]{
                            dir.getAbsolutePath()
                    }, new String[]{
                            "calrador/*"
                    }, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    }
            );
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so the caller shows the save failure.
            throw e;
        } finally {
            if(pw != null) {
                try{
                    pw.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
                pw.close();
            }
        }
    }

    /**
     * isStates is fixed when the dialog is built, so later changes to isState do not change what
     * its button does.
     */
    private void showPromptDialog(String msg,final int isStates) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示:");
        builder.setMessage(msg);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // States 1, 2 and 3 all resume scanning; any other value, such as -1, only
                // dismisses the dialog.
                if (1 == isStates) {
                    reScan();
                }
                if (2 == isStates) {
                    reScan();
                }
                if (3 == isStates) {
                    isState = -1;
                    reScan();
                }
                // Reset after every confirm, so the next decode starts with no pending outcome.
                isState = -1;
                dialog.dismiss();
            }
        });

        // On Android 8.0 and later without overlay permission, the settings screen opens instead
        // and this message is never shown; onActivityResult then resumes scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !Settings.canDrawOverlays(getApplicationContext())) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 10);
        } else {
            // With cancel disabled, the back key cannot close the dialog, so only the confirm
            // button (and its reScan) ends it.
            builder.setCancelable(false);
            alertDialog = builder.create();
            // TYPE_SYSTEM_ALERT needs the overlay permission, which is why the check above guards
            // this path.
            alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            // 设置点击对话框以外的区域是否隐藏对话框，参数为false表示点击对话框以外的区域不隐藏对话框。
            alertDialog.setCanceledOnTouchOutside(false); // 使除触摸以外的地方不能取消对话框
            alertDialog.show();
        }
    }

    /**
     * Called by the offline branch; each call appends one "timestamp|entrance|code\r\n" line to
     * the venue's file and asks the media scanner to index it.
     */
    private void save(String venue,String entrance, String code) throws IOException {
        // 创建路径
        FileWriter pw = null;
        File dataDirs = new File(Environment.getExternalStorageDirectory()+ "/calrador");
        LogUtil.e("文件路径:" + dataDirs);
        if (!dataDirs.exists()) {
            dataDirs.mkdir();
        }
        // 创建文件
        File file = new File(dataDirs, venue + ".txt");
        try {
            if (!file.exists()) {
                file.createNewFile();//如果文件不存在，则创建文件
            }
            pw = new FileWriter(file, true);
            LogUtil.e("正在写入文件");
            String timeStamp = MainActivity.getTimeStamp();//当前时间
            // 写进文件
            pw.write(timeStamp + "|" + entrance + "|" + code + "\r\n");
            //通知手机重新扫描媒体文件
            MediaScannerConnection.scanFile(
                    WeChatCaptureActivity.this,
                    new String[]{
                            file.getAbsolutePath()
                    }, new String[]{
                            "calrador/*"
                    }, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    }
            );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if(pw != null) {
                try{
                    // Flush and close share one try, so a failure in either is rethrown to the
                    // caller.
                    pw.flush();
                    pw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10 is the request code used in showPromptDialog; scanning resumes whatever resultCode
        // the settings screen returns.
        if (requestCode == 10) {
            reScan();
        }
    }

    //判断规则
    public boolean regexRule(String code) {
        String rule = "";
        File path = Environment.getExternalStorageDirectory();
        LogUtil.e("文件地址：" + path + "/rule.txt");
        File file = new File(path, "rule.txt");
        if(!file.exists()){
            Log.d("TestFile", "The File doesn't not exist.");
            // With no rule file, every code passes.
            return true;
        }
        try {
            InputStream instream = new FileInputStream(file);
            if (instream != null) {
                // BOMInputStream removes a leading byte order mark so it does not end up in the
                // first rule's prefix.
                InputStreamReader inputreader = new InputStreamReader(new BOMInputStream(instream));
                BufferedReader buffreader = new BufferedReader(inputreader) ;
                String line = "";
                //分行读取
                while (( line = buffreader.readLine()) != null) {
                    // Trimmed lines are joined with commas, e.g. lines "AB+6" and "C+4," become
                    // "AB+6,C+4,".
                    rule += line.trim();
                    boolean endsWith = rule.endsWith(",");
                    if (!endsWith) {
                        rule = rule + ",";
                    }
                }
                LogUtil.e("获取到的规则："+rule);
                instream.close();
            }
        } catch (FileNotFoundException e) {
            Log.d("TestFile", "The File doesn't not exist.");
            // Read failures show a dialog with state 3, so confirming it rescans.
            showPromptDialog("读取匹配规则文件失败",3);
            return false;
        } catch (IOException e) {
            Log.d("TestFile", e.getMessage());
            showPromptDialog("读取匹配规则文件失败",3);
            return false;
        }

        try {
            // An empty rule file gives rule "" and one empty rule, which has no "+" and so reports
            // a configuration error below.
            String[] rules = rule.split(",");
            // Everything up to and including the first underscore is dropped, e.g. "X_AB123456"
            // becomes "AB123456".
            if (code.contains("_")) {
                int indexOf = code.indexOf("_");
                code = code.substring(indexOf + 1);
                LogUtil.e("substring code:" + code);
            }
            for (int i = 0; i < rules.length; i++) {
                int plusIndex = rules[i].lastIndexOf("+");
                LogUtil.e("+出现的位置：" + plusIndex);
                // A rule needs a non-empty prefix before its last "+"; a rule without one stops
                // the check with a configuration error, and rules after it are not tried.
                if (plusIndex > 0) {
                    String prefix = rules[i].substring(0,plusIndex);
                    String digitCount = rules[i].substring(plusIndex + 1);
                    LogUtil.e("规则前缀字母:" + prefix);
                    LogUtil.e("数字个数:" + digitCount);
                    // A code shorter than the prefix cannot match this rule, so the next rule is
                    // tried.
                    if (code.length() < prefix.length()) {
                        continue;
                    }
                    String codePrefix = code.substring(0, prefix.length());
                    String codeDigits = code.substring(prefix.length());
                    LogUtil.e("数据对应位置的字母:" + codePrefix);
                    LogUtil.e("数据对应的数字:" + codeDigits);
                    // Example: rule "AB+6" and code "ab123456" give prefix "ab", which matches
                    // case-insensitively, and digits "123456", which match ^[0-9]{6}$, so the code
                    // passes. A non-numeric count makes compile throw, which the catch below
                    // reports.
                    String reg="^[0-9]{" + digitCount + "}$";
                    Pattern p = Pattern.compile(reg);
                    Matcher m = p.matcher(codeDigits);

                    boolean b = m.matches();
                    if (prefix.equalsIgnoreCase(codePrefix) && b) {
                        //规则相同
                        LogUtil.e("符合规则");
                        return true;
                    }
                } else {
                    LogUtil.e("规则出错");
                    showPromptDialog("配置错误：规则文件不符合要求",1);
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showPromptDialog("审核失败：没有该人员信息",3);
            return false;
        }
        // Reached when no rule matched the code.
        showPromptDialog("审核失败：没有该人员信息",3);
        return false;
    }
}
