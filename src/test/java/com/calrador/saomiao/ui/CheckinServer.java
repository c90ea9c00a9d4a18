package com.calrador.saomiao.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calrador.saomiao.ui.utils.OKHttpUtil;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Runs stubs/checkin_server.py on a free port of this machine and points OKHttpUtil at it. */
final class CheckinServer {
    private static Process process;
    private static String base;
    private static HttpServer text;

    static void start(String... visitors) throws IOException {
        Path list = Files.createTempFile("visitors", ".txt");
        Files.write(list, Arrays.asList(visitors));
        process = new ProcessBuilder("python3", "stubs/checkin_server.py", list.toString(), "0")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        base = "http://127.0.0.1:" + new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        useCheckin();
        text = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        text.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        text.start();
    }

    static void stop() {
        process.destroy();
        text.stop(0);
    }

    static void useCheckin() {
        System.setProperty(OKHttpUtil.URL_PROPERTY, base + "/checkin");
    }

    /** A path the server answers with an empty body. */
    static void useEmptyAnswer() {
        System.setProperty(OKHttpUtil.URL_PROPERTY, base + "/other");
    }

    /** A server of this machine that answers with a text that is not JSON. */
    static void useTextAnswer() {
        System.setProperty(OKHttpUtil.URL_PROPERTY, "http://127.0.0.1:" + text.getAddress().getPort() + "/checkin");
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
