/*
 * Tests the camera scanning screen by feeding its camera synthetic NV21 preview frames, either
 * blank or with a QR code drawn in. Each test checks the dialogs, sounds, logs, saved file and
 * overlay-settings request that follow a decode. The screen is opened from the intent the main
 * screen starts for a camera scan. Online cases use the check-in server that CheckinServer runs
 * once for the class. After each decoded code the screen decodes nothing until its dialog's OK is
 * pressed, so the helpers press OK before the next code.
 */
package com.calrador.saomiao.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeChatCaptureActivityTest {
    /**
     * Must equal the preview size the camera reports, since the capture screen reads each frame at
     * that size while frame builds its buffer for 640×480.
     */
    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    @BeforeClass
    public static void startServer() throws Exception {
        // Server counts persist across this class's tests, so CAM&01 is entered only in
        // onlineCountsEntriesAndScansAgainAfterOk and counts start at 1.
        CheckinServer.start("CAM|01", "CAM02");
    }

    @AfterClass
    public static void stopServer() {
        CheckinServer.stop();
    }

    /** The camera screen as the main screen starts it, with the overlay permission given or not. */
    private static WeChatCaptureActivity open(int stateId, boolean overlay) {
        // This Robolectric setting decides, when a code is decoded, whether a result dialog
        // appears or the overlay settings are requested.
        ShadowSettings.setCanDrawOverlays(overlay);
        ShadowActivity.IntentForResult started = shadowOf(
                MainActivityTest.scan("体育馆", "东门", stateId, R.id.camera)).getNextStartedActivityForResult();
        return Robolectric.buildActivity(WeChatCaptureActivity.class, started.intent).setup().get();
    }

    /** Hands the camera an NV21 preview frame, white, with a QR code of text in it unless text is null. */
    private static void frame(WeChatCaptureActivity capture, String text) throws Exception {
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        shadowOf(capture.spPool).clearPlayed();
        // NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter of
        // its size: 640×480 needs 307200 + 153600 = 460800 bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // Luminance 255 is white and chroma 128 is neutral, giving a blank white frame.
        Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 255);
        Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) {
                    // Dark modules get luminance 0. The 300×300 code sits at x 170, y 90, which
                    // centres it: (640-300)/2 = 170 and (480-300)/2 = 90.
                    if (code.get(x, y)) nv21[(y + 90) * WIDTH + x + 170] = 0;
                }
            }
        }
        Object cameraManager = ReflectionHelpers.getField(capture, "cameraManager");
        // Delivers the frame through the one-shot preview callback the screen registered.
        // Reflection reaches cameraManager and its camera, which this test cannot access directly.
        shadowOf((Camera) ReflectionHelpers.getField(cameraManager, "camera")).invokePreviewCallback(nv21);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // null when no dialog was shown since frame reset them.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the OK click queued, so scanning has resumed before the next frame.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean played(WeChatCaptureActivity capture, int sound) {
        return shadowOf(capture.spPool).wasResourcePlayed(sound);
    }

    @Test
    public void decodesFramesAndSavesOfflineEntries() throws Exception {
        WeChatCaptureActivity capture = open(R.id.offline, true);
        // Offline, the screen asks only for write access to external storage.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(capture).getLastRequestedPermission().requestedPermissions);
        // The scanner view draws its frame from the same camera manager the activity uses.
        assertSame(ReflectionHelpers.getField(capture, "cameraManager"),
                ReflectionHelpers.getField(capture.findViewById(R.id.autoscanner_view), "cameraManager"));
        frame(capture, null);
        // A frame without a code shows no dialog and leaves scanning on.
        assertNull(dialogMessage());

        frame(capture, "CAM77");
        // The decoded text is logged right after this prefix.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("dealDecode ~~~~~ CAM77 ")));
        assertEquals("离线扫描成功", dialogMessage());
        assertTrue(played(capture, R.raw.chenggong));
        String saved = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "calrador/体育馆.txt").toPath()));
        // With no rule.txt, the code is saved as the single line timestamp|entrance|code, ending
        // in CRLF.
        assertTrue(saved.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|东门\\|CAM77\r\n"));
    }

    @Test
    public void offlineFailures() throws Exception {
        WeChatCaptureActivity capture = open(R.id.offline, true);
        File saved = new File(Environment.getExternalStorageDirectory(), "calrador/体育馆.txt");
        // A directory at the data file's path makes saving fail.
        assertTrue(saved.mkdirs());
        frame(capture, "CAM55");
        assertEquals("离线扫描失败，数据保存异常", dialogMessage());
        assertTrue(played(capture, R.raw.shibai));
        // OK resumes scanning, so the next frame is decoded.
        ok(ShadowAlertDialog.getLatestAlertDialog());

        Files.write(new File(Environment.getExternalStorageDirectory(), "rule.txt").toPath(), "CAM+3".getBytes());
        frame(capture, "CAM1234");
        // Under the rule CAM+3, CAM1234 is refused as an unknown person.
        assertEquals("审核失败：没有该人员信息", dialogMessage());
        assertTrue(played(capture, R.raw.shibai));
        ok(ShadowAlertDialog.getLatestAlertDialog());

        Files.write(new File(Environment.getExternalStorageDirectory(), "rule.txt").toPath(), "CAM3".getBytes());
        frame(capture, "CAM123");
        // A rule without a plus sign is malformed and gives the configuration error.
        assertEquals("配置错误：规则文件不符合要求", dialogMessage());
    }

    @Test
    public void onlineCountsEntriesAndScansAgainAfterOk() throws Exception {
        WeChatCaptureActivity capture = open(R.id.online, true);
        frame(capture, "CAM&01");
        // Waits for the background online check; its answer then becomes the dialog message.
        CheckinServer.awaitToast();
        assertEquals("在线审核成功\n进场次数：1", dialogMessage());
        assertTrue(played(capture, R.raw.chenggong));
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();

        frame(capture, "CAM&01");
        shadowOf(Looper.getMainLooper()).idle();
        // With the first dialog unanswered the frame is not decoded, so no new dialog appears even
        // after idling.
        assertNull("no decoding before OK", dialogMessage());

        ok(first);
        frame(capture, "CAM&01");
        CheckinServer.awaitToast();
        assertEquals("在线审核成功\n进场次数：2", dialogMessage());
        // A repeated entry, count 2, plays jinggao instead of chenggong.
        assertTrue(played(capture, R.raw.jinggao));
    }

    /** Scans code online and expects the failure message, the failure sound and, after OK, scanning again. */
    private static void failsOnline(WeChatCaptureActivity capture, String code, String message) throws Exception {
        frame(capture, code);
        CheckinServer.awaitToast();
        assertEquals(message, dialogMessage());
        assertTrue(played(capture, R.raw.shibai));
        // Pressing OK lets the next call's frame be decoded.
        ok(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onlineFailures() throws Exception {
        WeChatCaptureActivity capture = open(R.id.online, true);
        failsOnline(capture, "NOBODY", "没有该人员信息：NOBODY");
        try {
            CheckinServer.useEmptyAnswer();
            // This screen's messages use a full-width comma, unlike the PDA screen's.
            failsOnline(capture, "CAM02", "在线审核失败，数据返回为空");
            CheckinServer.useTextAnswer();
            // A body that is not JSON and an unreachable port both give this same message.
            failsOnline(capture, "CAM02", "在线审核失败，网络异常或数据保存异常");
            CheckinServer.useUnreachable();
            failsOnline(capture, "CAM02", "在线审核失败，网络异常或数据保存异常");
        } finally {
            // Restores the check-in path for the class's other tests.
            CheckinServer.useCheckin();
        }
    }

    @Test
    public void withoutOverlayPermissionTheSettingsResultScansAgain() throws Exception {
        WeChatCaptureActivity capture = open(R.id.offline, false);
        frame(capture, "CAM88");
        ShadowActivity.IntentForResult settings = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
        // Without the overlay permission, a decoded code starts the overlay settings for result
        // under request code 10 and shows no dialog.
        assertEquals(10, settings.requestCode);
        assertNull(dialogMessage());

        // Any result from the settings screen, even RESULT_CANCELED, resumes scanning. The next
        // code is decoded and, with the permission still missing, requests the settings again.
        shadowOf(capture).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        frame(capture, "CAM89");
        assertEquals(10, shadowOf(capture).getNextStartedActivityForResult().requestCode);
    }
}
