package com.weltario.extremspeedup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.weltario.extremspeedup.stub.StubServer;
import com.weltario.extremspeedup.ui.activity.LoginSecondActivity;
import com.weltario.extremspeedup.utils.NoDoubleClickUtils;
import com.weltario.extremspeedup.utils.PracticalUtil;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: a fresh stub API server for each test on one port (the app keeps its base address),
 * a user's taps and sign-in, waiting for the app's background threads and the main looper's clock,
 * and following the activities the app starts.
 */
public final class TestSupport {

    private static int port;
    public static StubServer server;

    public static StubServer startServer() throws Exception {
        return startServer(StubServer.DEFAULT_DATA);
    }

    /** The stub server's seed data, to change before restartServer. */
    public static JsonObject seed() throws Exception {
        return new JsonParser().parse(new FileReader(StubServer.DEFAULT_DATA)).getAsJsonObject();
    }

    /** Replaces the stub server (same address) by one seeded with the given data. */
    public static void restartServer(JsonObject seed) throws Exception {
        File data = File.createTempFile("stub-data", ".json");
        data.deleteOnExit();
        Files.write(data.toPath(), seed.toString().getBytes("UTF-8"));
        stopServer();
        startServer(data.getPath());
    }

    /** Starts a stub server seeded from the given data file, on the same port as every other. */
    public static StubServer startServer(String data) throws Exception {
        if (port == 0) {
            ServerSocket socket = new ServerSocket(0);
            port = socket.getLocalPort();
            socket.close();
        }
        server = new StubServer(port, data);
        server.start();
        StaticStateUtils.usebath = server.baseUrl();
        // The app's known servers are this one: a server switch after a failed request (its own thread,
        // which may finish after a later test has begun) lands here and not on the built-in address
        StaticStateUtils.ipArray = new String[]{server.baseUrl()};
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper, its clock moving on by the given time. */
    public static void idle(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    /**
     * Until the condition holds (10 s at most), lets the app's threads run and then the main looper, its clock
     * moving on 100 ms at a time. A condition that holds already returns at once.
     */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
            idle(100);
        }
        return true;
    }

    /** As waitUntil, failing the test when the condition doesn't come to hold. */
    public static void until(Callable<Boolean> condition) throws Exception {
        assertTrue("timed out", waitUntil(condition));
    }

    /** The route files' date is recorded as the given one. */
    public static Callable<Boolean> routesUpdatedAt(final int date) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return new SPUtils("config").getInt("routes_updated_at", 0) == date;
            }
        };
    }

    public static void untilFinishing(final Activity activity) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
    }

    public static void untilToast(final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Waits until an alert dialog shows and returns it. */
    public static AlertDialog untilAlertDialog() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits until the given activity has started another and returns (takes) that intent. */
    public static Intent untilStarted(final Activity from) throws Exception {
        assertTrue(from.getClass().getSimpleName() + " started nothing", waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        }));
        return shadowOf(from).getNextStartedActivity();
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = untilStarted(from);
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** As if more than a second had passed since the last tap: the app's guards against repeated taps let the next one through. */
    public static void resetClickGuards() throws Exception {
        for (Class<?> guard : new Class<?>[]{PracticalUtil.class, NoDoubleClickUtils.class}) {
            Field last = guard.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        }
    }

    /** A user's tap on an enabled view, past the app's guards against repeated taps. */
    public static void tap(View view) throws Exception {
        resetClickGuards();
        assertTrue(view.isEnabled());
        assertTrue(view.performClick());
        idle(100);
    }

    public static void tap(Activity activity, int id) throws Exception {
        tap(activity.findViewById(id));
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String string(int id) {
        return App.getContext().getString(id);
    }

    /** Signs in through the login screen as a user would (password 123456); what the sign-in starts is dropped. */
    public static LoginSecondActivity signIn(String phone) throws Exception {
        LoginSecondActivity login = Robolectric.buildActivity(LoginSecondActivity.class).setup().get();
        type(login, R.id.et_login_phonenumber, phone);
        type(login, R.id.et_login_newpassword, "123456");
        tap(login, R.id.btn_login_commit);
        untilFinishing(login);
        while (shadowOf(login).getNextStartedActivity() != null) {
        }
        return login;
    }

    /** Waits until a shown row of the list (or of a list inside one of its rows) holds the text, and returns that row. */
    public static View rowOf(final ViewGroup list, final String text) throws Exception {
        final View[] found = new View[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                found[0] = find(list, text);
                return found[0] != null;
            }
        });
        return found[0];
    }

    private static View find(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                View inner = find((ViewGroup) child, text);
                if (inner != null) {
                    return inner;
                }
            }
            ArrayList<View> out = new ArrayList<>();
            child.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
            if (!out.isEmpty() && (group instanceof ListView || group instanceof RecyclerView)) {
                return child;
            }
        }
        return null;
    }
}
