package com.calrador.saomiao.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrador.saomiao.ui.utils.OKHttpUtil;

import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Runs stubs/checkin_server.py on a free port of this machine and points OKHttpUtil at it. */
final class CheckinServer {
    private static Process process;
    private static String base;

    static void start(String... visitors) throws IOException {
        Path list = Files.createTempFile("visitors", ".txt");
        Files.write(list, Arrays.asList(visitors));
        process = new ProcessBuilder("python3", "stubs/checkin_server.py", list.toString(), "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        base = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        useCheckin();
    }

    static void stop() {
        process.destroy();
    }

    static void useCheckin() {
        System.setProperty(OKHttpUtil.URL_PROPERTY, base + "/checkin");
    }

    /** A path the server answers with an empty body. */
    static void useEmptyAnswer() {
        System.setProperty(OKHttpUtil.URL_PROPERTY, base + "/other");
    }

    /** A port of this machine that nothing listens on. */
    static void useUnreachable() {
        System.setProperty(OKHttpUtil.URL_PROPERTY, "http://127.0.0.1:1/checkin");
    }

    /** Runs the main looper until the online check's background thread has shown its toast. */
    static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 1000 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("no answer shown", ShadowToast.getLatestToast());
        return ShadowToast.getTextOfLatestToast();
    }
}
