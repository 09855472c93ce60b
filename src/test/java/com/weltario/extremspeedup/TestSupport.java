package com.weltario.extremspeedup;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.weltario.extremspeedup.stub.StubServer;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a fresh stub API server for each test on one port (the app keeps its base address),
 * waiting for the app's background threads, and following the activities the app starts.
 */
public final class TestSupport {

    private static int port;
    public static StubServer server;

    public static StubServer startServer() throws Exception {
        if (port == 0) {
            ServerSocket socket = new ServerSocket(0);
            port = socket.getLocalPort();
            socket.close();
        }
        server = new StubServer(port, StubServer.DEFAULT_DATA);
        server.start();
        StaticStateUtils.usebath = server.baseUrl();
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        }
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
