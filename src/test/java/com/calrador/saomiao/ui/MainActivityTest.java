/*
 * Tests the main screen under Robolectric. Each test launches it from the manifest's launcher
 * intent, fills it in and clicks it as a user would, then checks the toasts, the requested
 * permissions, the saved fields and the intent each scan choice starts. The helpers launch, scan
 * and startedBy build on one another. PdaAvtivityTest and WeChatCaptureActivityTest also use them,
 * so those screens open with the intent the main screen really starts. The static helpers of
 * MainActivity are checked against fixed inputs.
 */
package com.calrador.saomiao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** MainActivity as the Android host starts it: from the manifest's launcher intent. */
    static MainActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher names any class but MainActivity, so the tests cover
        // the activity a user opens.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through its start-up callbacks to a resumed, visible state,
        // so its views can be found and clicked.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Fills the main screen, checks the two choices and presses scan. */
    static MainActivity scan(String venue, String entrance, int stateId, int scannerId) {
        MainActivity main = launch();
        // Drops whatever was started during launch, so a later getNextStartedActivity sees only
        // what the scan click starts.
        shadowOf(main).clearNextStartedActivities();
        ((EditText) main.findViewById(R.id.venue)).setText(venue);
        ((EditText) main.findViewById(R.id.entrance)).setText(entrance);
        // An id of 0 leaves that radio group as launched. scanChecksVenueEntranceAndChoices uses
        // this, with scannerId 0, to reach the case where no choice is made.
        if (stateId != 0) ((RadioButton) main.findViewById(stateId)).setChecked(true);
        if (scannerId != 0) ((RadioButton) main.findViewById(scannerId)).setChecked(true);
        main.findViewById(R.id.scan).performClick();
        return main;
    }

    /** The intent that the main screen starts for a scan with these choices. */
    static Intent startedBy(int stateId, int scannerId) {
        // Venue and entrance are fixed here; callers check these same values in the started
        // intent's extras.
        return shadowOf(scan("体育馆", "东门", stateId, scannerId)).getNextStartedActivity();
    }

    @Test
    public void startShowsScreenAndRequestsPermissions() {
        MainActivity main = launch();
        for (int id : new int[]{R.id.venue, R.id.entrance, R.id.online, R.id.offline, R.id.camera, R.id.pda, R.id.scan, R.id.pdascan}) {
            assertTrue(main.findViewById(id).isShown());
        }
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Start-up is expected to ask under request code 1 for five permissions; changing the
        // activity's permission list means changing this count.
        assertEquals(1, request.requestCode);
        assertEquals(5, request.requestedPermissions.length);
    }

    @Test
    public void venueAndEntranceAreSavedOnScanAndRestoredOnNextStart() {
        scan("体育馆", "东门", R.id.offline, R.id.pda);
        // This is a new activity instance, so the values can only come from storage kept by the
        // earlier scan, not from the old views.
        MainActivity next = launch();
        assertEquals("体育馆", ((EditText) next.findViewById(R.id.venue)).getText().toString());
        assertEquals("东门", ((EditText) next.findViewById(R.id.entrance)).getText().toString());
    }

    @Test
    public void scanChecksVenueEntranceAndChoices() {
        // Two spaces count as no venue: blank text is treated as missing, and no screen is
        // started.
        MainActivity blankVenue = scan("  ", "东门", R.id.online, R.id.camera);
        assertEquals("请输入场馆和入口...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(blankVenue).getNextStartedActivity());

        // Both choices are required; here only the online state is checked.
        MainActivity noScanner = scan("体育馆", "东门", R.id.online, 0);
        assertEquals("请选择在线状态和扫描头...", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(noScanner).getNextStartedActivity());
    }

    @Test
    public void cameraStartsCaptureForResultAndLogsTheResult() {
        MainActivity main = scan("体育馆", "东门", R.id.online, R.id.camera);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The capture screen's result comes back under request code 0, which receiveResult answers
        // below.
        assertEquals(0, started.requestCode);
        assertEquals(WeChatCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        // Online with camera gives "0" in both state and state1, and offline with PDA gives "1" in
        // both (pdaStartsPdaScreen). These two cases alone do not show which extra follows which
        // radio group.
        assertEquals("0", started.intent.getStringExtra("state"));
        assertEquals("0", started.intent.getStringExtra("state1"));
        assertEquals("体育馆", started.intent.getStringExtra("venue"));
        assertEquals("东门", started.intent.getStringExtra("entrance"));

        // Answers with RESULT_OK and a "result" extra; the activity is expected to log that value
        // after the prefix checked below.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("result", "VIP001"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("扫描二维码的结果：VIP001")));
    }

    @Test
    public void pdaStartsPdaScreen() {
        Intent started = startedBy(R.id.offline, R.id.pda);
        assertEquals(PdaAvtivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("state"));
        assertEquals("1", started.getStringExtra("state1"));
        assertEquals("体育馆", started.getStringExtra("venue"));
        assertEquals("东门", started.getStringExtra("entrance"));
    }

    @Test
    public void pdascanShowsUsbInstructions() {
        MainActivity main = launch();
        shadowOf(main).clearNextStartedActivities();
        // pdascan only toasts instructions for USB file transfer mode and starts no screen.
        main.findViewById(R.id.pdascan).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("USB文件传输模式"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void staticHelpers() {
        // The timestamp has the shape yyyy-MM-dd HH:mm:ss.
        assertTrue(MainActivity.getTimeStamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // Each byte becomes two uppercase hex digits, with negative bytes read as unsigned: 10
        // gives "0A", -1 gives "FF" and 0x4A gives "4A".
        assertEquals("0AFF4A", MainActivity.byteArrayToHexString(new byte[]{10, -1, 0x4A}));
        // null gives an empty string, not an exception.
        assertEquals("", MainActivity.byteArrayToHexString(null));
        assertEquals("JK", MainActivity.hexStr2Str("4A4B"));
        // Each pair of hex digits becomes one character, so "4A" is 'J'. A trailing odd digit is
        // dropped, so "4A4" gives "J".
        assertEquals("J", MainActivity.hexStr2Str("4A4"));
    }
}
