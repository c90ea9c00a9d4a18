/*
 * Tests the PDA scanning screen, opened with the intent the main screen starts. Each test types a
 * code into the screen's field and presses Enter, as the PDA's scanner does, then checks the
 * toast, the shown text, the sound played and, offline, the file entries are saved to. Online
 * checks go to the Python check-in server that CheckinServer runs once for the whole class with
 * two listed visitors. Tests that point the URL elsewhere restore it in a finally block, so later
 * tests still reach the server. Offline checks work on files in Robolectric's external storage
 * directory.
 */
package com.calrador.saomiao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdaAvtivityTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The server runs once for the class, so its entry counts persist across tests. Each code
        // here is entered by only one test, which keeps the expected counts starting at 1.
        CheckinServer.start("PDA|01", "PDA02");
    }

    @AfterClass
    public static void stopServer() {
        CheckinServer.stop();
    }

    /** The PDA screen as the main screen starts it. */
    private static PdaAvtivity open(int stateId) {
        // stateId picks online or offline. The scanner choice is always PDA, which is what makes
        // the main screen start this activity.
        return Robolectric.buildActivity(PdaAvtivity.class, MainActivityTest.startedBy(stateId, R.id.pda)).setup().get();
    }

    /** Types a code into the field and presses Enter, as the PDA's scanner does. */
    private static void enter(PdaAvtivity pda, String code) {
        // Clears the toast and the sounds played by earlier entries, so assertions see only the
        // effects of this entry.
        ShadowToast.reset();
        shadowOf(pda.spPool).clearPlayed();
        EditText field = pda.findViewById(R.id.editText);
        field.setText(code);
        // An Enter key-down submits the code, as the hardware scanner ends its input with Enter.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static String shown(PdaAvtivity pda) {
        return ((TextView) pda.findViewById(R.id.textView2)).getText().toString();
    }

    private static boolean played(PdaAvtivity pda, int sound) {
        // True if the screen's SoundPool played the sound loaded from that raw resource since the
        // last clearPlayed.
        return shadowOf(pda.spPool).wasResourcePlayed(sound);
    }

    @Test
    public void onlineCountsEntries() throws Exception {
        PdaAvtivity pda = open(R.id.online);
        enter(pda, "PDA&01");
        // awaitToast is needed because the online check answers from a background thread. The
        // first entry is count 1 and plays chenggong.
        assertEquals("在线审核成功\n进场次数：1", CheckinServer.awaitToast());
        assertEquals("PDA&01", shown(pda));
        assertTrue(played(pda, R.raw.chenggong));

        enter(pda, "PDA&01");
        assertEquals("在线审核成功\n进场次数：2", CheckinServer.awaitToast());
        // A repeated entry, count 2, plays jinggao instead.
        assertTrue(played(pda, R.raw.jinggao));
    }

    @Test
    public void onlineFailures() throws Exception {
        PdaAvtivity pda = open(R.id.online);
        enter(pda, "NOBODY");
        assertEquals("在线审核失败", CheckinServer.awaitToast());
        // An unknown code puts "没有该人员信息：" plus the code in the text view, while the toast only
        // reports failure.
        assertEquals("没有该人员信息：NOBODY", shown(pda));
        assertTrue(played(pda, R.raw.shibai));
        try {
            // Switches the URL for the rest of the block; the finally below restores the check-in
            // path for the class's other tests.
            CheckinServer.useEmptyAnswer();
            enter(pda, "PDA02");
            // An empty body has its own message; the shown text is not checked in this case.
            assertEquals("在线审核失败,数据返回为空", CheckinServer.awaitToast());
            assertTrue(played(pda, R.raw.shibai));

            CheckinServer.useUnreachable();
            enter(pda, "PDA02");
            // A refused connection shows the network error both in the toast and in the text view.
            assertEquals("在线审核失败,网络异常", CheckinServer.awaitToast());
            assertEquals("在线审核失败,网络异常", shown(pda));
            assertTrue(played(pda, R.raw.shibai));
        } finally {
            CheckinServer.useCheckin();
        }
    }

    @Test
    public void offlineChecksRulesAndSavesEntries() throws Exception {
        PdaAvtivity pda = open(R.id.offline);
        File saved = new File(Environment.getExternalStorageDirectory(), "calrador/体育馆.txt");
        // A directory made at the data file's path makes saving fail, so this first offline scan
        // must report failure and play no success sound.
        assertTrue(saved.mkdirs());
        enter(pda, "ANYTHING");
        // Offline results are read at once, with no awaitToast, so the toast must be shown before
        // the key event returns.
        assertEquals("离线扫描失败", ShadowToast.getTextOfLatestToast());
        assertFalse(played(pda, R.raw.chenggong));
        assertTrue(saved.delete());
        // With the directory gone and no rule.txt yet, any code is accepted and saved as the
        // file's first line.
        enter(pda, "ANYTHING");
        assertEquals("离线扫描成功", ShadowToast.getTextOfLatestToast());

        // The rule file starts with a UTF-8 byte order mark ahead of its first rule, and its two
        // rules are split by a comma and a newline.
        Files.write(new File(Environment.getExternalStorageDirectory(), "rule.txt").toPath(),
                "\uFEFFABCDEF+6,\nCD+3".getBytes(StandardCharsets.UTF_8));
        enter(pda, "x_cd123");
        assertEquals("x_cd123", shown(pda));
        assertTrue(played(pda, R.raw.chenggong));
        // Entries end in CRLF. The two lines are the ANYTHING entry and this one, each as
        // timestamp|entrance|code.
        String[] lines = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertEquals(2, lines.length);
        assertTrue(lines[1].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\|东门\\|x_cd123"));

        enter(pda, "AB12345");
        // Under these rules AB12345 is refused as an unknown person.
        assertEquals("审核失败：没有该人员信息", ShadowToast.getTextOfLatestToast());
        assertTrue(played(pda, R.raw.shibai));

        // A rule without a plus sign is malformed and must stop the scan with a configuration
        // error.
        Files.write(new File(Environment.getExternalStorageDirectory(), "rule.txt").toPath(), "AB6".getBytes());
        enter(pda, "AB123456");
        assertEquals("配置错误：规则文件不符合要求", ShadowToast.getTextOfLatestToast());
        // The refused scan saved nothing, so the file still has its two lines.
        assertEquals(2, Files.readAllLines(saved.toPath()).size());
    }

    @Test
    public void returnHomeAsksBeforeLeaving() {
        PdaAvtivity pda = open(R.id.offline);
        // Back is swallowed and the screen stays open.
        pda.onBackPressed();
        assertFalse(pda.isFinishing());

        pda.findViewById(R.id.returnhome).performClick();
        // Without the overlay permission, returnhome opens the overlay settings and shows no
        // dialog.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(pda).getNextStartedActivity().getAction());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ShadowSettings.setCanDrawOverlays(true);
        pda.findViewById(R.id.returnhome).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Enter in the dialog's field with nothing typed is refused with the failure sound.
        dialog.findViewById(R.id.dialogedit).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(played(pda, R.raw.shibai));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click queued on the main thread before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pda.isFinishing());
    }
}
