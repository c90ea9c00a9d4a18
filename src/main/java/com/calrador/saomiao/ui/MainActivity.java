/*
 * Collects a venue and an entrance from two text fields, plus an online/offline state and a
 * camera/PDA scanner choice from two radio groups, and then opens a scanning screen with those
 * four values as extras. On create it asks for permissions if write storage access is missing,
 * binds the views, and attaches one click listener and one shared radio listener. The venue and
 * entrance text is kept in the "save" preferences file: it is written on each start and after each
 * launch, and a "Selector" flag picks the first-start path. Static helpers format the current time
 * and convert between byte arrays and hex strings.
 */
package com.calrador.saomiao.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.calrador.saomiao.ui.utils.LogUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private Button mButton;
    private Button mPdaScan;
    private RadioGroup mStateGroup;
    private RadioGroup mScannerGroup;
    private EditText mVenue;
    private EditText mEntrance;
    private String state;
    private String scanner;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * All five permissions are requested together under request code 1, even though only the write
     * permission is checked before asking.
     */
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.CAMERA", "android.permission.VIBRATE"};

    /**
     * 得到权限
     *
     * @param activity /
     */
    public static void verifyStoragePermissions(Activity activity) {

        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only the write permission decides whether the dialog appears, so when it is already
        // granted none of the other listed permissions are requested here.
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text);

        //获取权限
        MainActivity.verifyStoragePermissions(this);
        // The views must be bound here because onStart, which runs after onCreate, writes stored
        // text into mVenue and mEntrance.
        mButton = findViewById(R.id.scan);
        mPdaScan = findViewById(R.id.pdascan);
        mStateGroup = findViewById(R.id.radioGroup);
        mScannerGroup = findViewById(R.id.radioGroup1);
        mVenue = findViewById(R.id.venue);
        mEntrance = findViewById(R.id.entrance);
        mButton.setOnClickListener(this);
        mPdaScan.setOnClickListener(this);
        // One listener serves both groups; it tells them apart only by the id of the checked
        // button.
        mStateGroup.setOnCheckedChangeListener(changeListener);
        mScannerGroup.setOnCheckedChangeListener(changeListener);
    }

    /**
     * 实时保存场馆和入口选项
     */
    private void saveEditText(){
        // Uses the same "save" file and keys that readParameter reads in onStart; commit writes
        // the values before returning.
        SharedPreferences sharedPreferences=getSharedPreferences("save",MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("mVenue", mVenue.getText().toString());
        editor.putString("mEntrance", mEntrance.getText().toString());
        editor.commit();
    }

    /**
     * 读数据
     */
    private void readEditText() {
        SharedPreferences sharedPreferences = getSharedPreferences("TimeWithCounts", MODE_PRIVATE);
        sharedPreferences.getString("mVenue", "");
        sharedPreferences.getString("mEntrance", "");
    }

    @Override
    protected void onStart() {
        super.onStart();
        SharedPreferences settings = getSharedPreferences("Selector", MODE_PRIVATE);
        // A missing "FIRST" key defaults to true, so on a fresh install the fields' current text
        // is saved. The flag is then cleared so later starts take the readParameter path.
        Boolean user_first = settings.getBoolean("FIRST", true);
        if (user_first) {//第一次
            settings.edit().putBoolean("FIRST", false).commit();
            parameterSettings();
        }else {
            readParameter();
        }
    }
    private void readParameter() {
        SharedPreferences sharedPreferences = getSharedPreferences("save", MODE_PRIVATE);
        String mVenueString = sharedPreferences.getString("mVenue", "");
        String mEntranceString = sharedPreferences.getString("mEntrance", "");
        // Each branch copies the non-empty stored values into the fields and clears the fields
        // whose stored value is empty. Every path then saves the field text back through
        // parameterSettings.
        if (mVenueString == "" && mEntranceString == "") {
            mVenue.getText().clear();
            mEntrance.getText().clear();
            parameterSettings();
        }else if (mVenueString == "" && mEntranceString != ""){
            mVenue.getText().clear();
            mEntrance.setText(mEntranceString);
            parameterSettings();
        }else if (mVenueString != "" && mEntranceString == ""){
            mEntrance.getText().clear();
            mVenue.setText(mVenueString);
            parameterSettings();
        }else {
            mVenue.setText(mVenueString);
            mEntrance.setText(mEntranceString);
            parameterSettings();
            //实时保存场馆和入口选项
            saveEditText();
        }
    }
    /**
     * Only delegates to saveEditText, so each caller ends up rewriting both keys in "save".
     */
    private void parameterSettings() {
        //实时保存场馆和入口选项
        saveEditText();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scan:
                // Only the venue is trimmed. A venue of spaces is rejected, but an entrance of
                // spaces passes the check below.
                String venue = mVenue.getText().toString().trim();
                String entrance = mEntrance.getText().toString();
                if (venue == null | "".equals(venue) | entrance == null | "".equals(entrance)) {
                    Toast.makeText(getApplicationContext(), "请输入场馆和入口...", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // state and scanner stay null until a button in each group is checked, so both
                    // choices are required before any screen opens.
                    if (state == null | "".equals(state) | scanner == null | "".equals(scanner)) {
                        Toast.makeText(getApplicationContext(), "请选择在线状态和扫描头...", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Scanner "0" opens the camera screen with request code 0, so its result
                        // comes back to onActivityResult; "1" opens the PDA screen with no result
                        // expected. Both receive the scanner value under the key "state1".
                        if (scanner == "0" | "0".equals(scanner)) {//Camera
                            Intent intent1 = new Intent(this, WeChatCaptureActivity.class);
                            intent1.putExtra("state", state);
                            intent1.putExtra("state1", scanner);
                            intent1.putExtra("venue", venue);
                            intent1.putExtra("entrance", entrance);
                            startActivityForResult(intent1, 0);
                        } else if (scanner == "1" | "1".equals(scanner)) {//PDA
                            Intent intent = new Intent(this, PdaAvtivity.class);
                            intent.putExtra("state", state);
                            intent.putExtra("state1", scanner);
                            intent.putExtra("venue", venue);
                            intent.putExtra("entrance", entrance);
                            startActivity(intent);
                        }
                    }
                    //实时保存场馆和入口选项
                    saveEditText();
                }
                break;
            case R.id.pdascan:
                // This button does not start a scan; it logs the current time and shows a long
                // toast with folder instructions.
                String timeStamp = getTimeStamp();
                LogUtil.e(timeStamp);
                Toast.makeText(getApplicationContext(), "请将手机连接到电脑，设置手机为USB文件传输模式，打开我的电脑找到手机，" +
                        "在手机根目录下找到/zhanhui文件夹。", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * 从自定义界面回调用到这里
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scan text is read from the "result" extra only when the result is RESULT_OK, and it
        // is only logged.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String result = bundle.getString("result");
            LogUtil.e("扫描二维码的结果：" + result);
        }

        if (requestCode == 10) {
            LogUtil.e("接收权限设置");
        }
    }

    /**
     * Both radio groups share this listener. Online and offline set state to "0" or "1", and
     * camera and pda set scanner to "0" or "1", which onClick matches.
     */
    private RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            // The checked button is looked up inside the group that fired, so the ids below can
            // come from either group.
            RadioButton radioButton = group.findViewById(checkedId);
            LogUtil.e("点击-----" + radioButton.getText());
            switch (radioButton.getId()) {
                case R.id.online:
                    LogUtil.e("点击0-----");
                    state = "0";
                    break;
                case R.id.offline:
                    LogUtil.e("点击1-----");
                    state = "1";
                    break;
                case R.id.camera:
                    LogUtil.e("点击2-----");
                    scanner = "0";
                    break;
                case R.id.pda:
                    LogUtil.e("点击3-----");
                    scanner = "1";
                    break;
            }
        }
    };
    /**
     * 获取系统时间
     */
    public static String getTimeStamp() {
        // Formats the current time as a 19-character, 24-hour "yyyy-MM-dd HH:mm:ss" string, with a
        // new formatter built on each call.
        Date date = new Date(System.currentTimeMillis());
        DateFormat formator = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return formator.format(date);
    }


    /**
     * Each byte becomes two uppercase hex digits. For example, {-1, 10} gives -1 + 256 = 255 →
     * "ff" and 10 → "a", padded to "0a", so the result is "FF0A". A null array gives "".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        String str = null;
        if (bytes != null) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                int value = bytes[i] >= 0 ? bytes[i] : 256 + bytes[i];
                if (value < 16)
                    buffer.append('0');
                buffer.append(Integer.toHexString(value));
            }
            str = buffer.toString().toUpperCase();
        } else {
            str = "";
        }
        return str;

    }
    /**
     * Reads the input two characters at a time against an uppercase digit table, so digits must be
     * uppercase to map correctly. For example, "4142" gives 4*16+1 = 65 and 4*16+2 = 66, which the
     * platform default charset decodes to "AB". With an odd length, the last character is dropped
     * because length/2 rounds down.
     */
    public static String hexStr2Str(String hexStr) {
        String str = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;

        for (int i = 0; i < bytes.length; i++) {
            n = str.indexOf(hexs[2 * i]) * 16;
            n += str.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }
}
