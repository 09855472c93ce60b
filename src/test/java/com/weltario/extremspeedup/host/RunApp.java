package com.weltario.extremspeedup.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.stub.StubServer;
import com.weltario.extremspeedup.stub.ss.ShadowsocksNode;
import com.weltario.extremspeedup.ui.activity.CheckPermissionsActivity;
import com.weltario.extremspeedup.ui.activity.MainWisdomActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here (not part of the app): starts the stub API server at the app's default address (port 8080)
 * and the Shadowsocks node it hands out, launches the launcher activity under Robolectric, follows each activity
 * the app starts, plays the user there (allows the asked permissions, taps through the guide pages, closes the
 * dialogs) and prints each screen's visible texts as they change. It launches the app twice: a first run, then a
 * later one. Run: mvn -q test -Dtest=RunApp (pom.xml leaves it out of the normal test run).
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    private static final int[] CLOSE_BUTTONS = {R.id.iv_popupad_close, R.id.tv_dailogac_close};
    private final List<Activity> task = new ArrayList<>();
    private final Map<Activity, Activity> callers = new HashMap<>();

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer(8080, StubServer.DEFAULT_DATA);
        server.start();
        ShadowsocksNode node = new ShadowsocksNode(0, "aes-256-cfb", "stub-node-pass").start();
        server.setNode("127.0.0.1", node.getPort());
        try {
            for (int launch = 1; launch <= 2; launch++) {
                System.out.println("\n===== launch " + launch);
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
                task.add(Robolectric.buildActivity(CheckPermissionsActivity.class, intent).setup().get());
                while (!task.isEmpty() && follow(task.get(task.size() - 1))) {
                }
                task.clear();
            }
        } finally {
            node.stop();
            server.stop();
        }
    }

    /** Watches the top activity until it starts or closes one (true), or the main screen is still for 3 s (false). */
    private boolean follow(Activity activity) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        String shown = "";
        long still = System.currentTimeMillis(), end = still + 60000;
        while (!(activity instanceof MainWisdomActivity && System.currentTimeMillis() - still > 3000)
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String screen = texts(activity);
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
                still = System.currentTimeMillis();
            }
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            if (started != null && started.intent.getComponent() == null) {
                system(activity, started.intent);
            } else if (started != null) {
                Class<?> cls = Class.forName(started.intent.getComponent().getClassName());
                Activity next = (Activity) Robolectric.buildActivity(cls.asSubclass(Activity.class), started.intent).setup().get();
                if (started.requestCode >= 0) {
                    callers.put(next, activity);
                }
                if (activity.isFinishing()) {
                    task.remove(activity);
                }
                task.add(next);
                return true;
            }
            if (activity.isFinishing()) {
                task.remove(activity);
                Activity caller = callers.remove(activity);
                if (caller != null) {
                    shadowOf(caller).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
                }
                return true;
            }
            if (System.currentTimeMillis() - still > 700 && act(activity)) {
                still = System.currentTimeMillis();
            }
        }
        return false;
    }

    /** The system's screens: the permission request, where the user allows all; others are only named. */
    private static void system(Activity activity, Intent intent) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null && intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
            System.out.println("  (the system asks for " + Arrays.toString(asked.requestedPermissions) + "; the user allows)");
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        } else {
            System.out.println("  (the system opens " + intent + ")");
        }
    }

    /** What the user does on a still screen: closes a dialog, opens the main screen's account menu, taps a guide's page. */
    private static boolean act(Activity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            for (int id : CLOSE_BUTTONS) {
                View close = dialog.isShowing() ? dialog.findViewById(id) : null;
                if (close != null && close.isShown()) {
                    System.out.println("  (the user taps " + activity.getResources().getResourceEntryName(id) + ")");
                    close.performClick();
                    return true;
                }
            }
        }
        View menu = activity.findViewById(R.id.tv_user_username);
        if (activity instanceof MainWisdomActivity && menu != null && !menu.isShown()) {
            System.out.println("  (the user taps iv_user, the account menu)");
            activity.findViewById(R.id.iv_user).performClick();
            return true;
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager_guidepages);
        for (int i = 0; pager != null && i < pager.getChildCount(); i++) {
            // The page on screen (ViewPager lays page n out at n page widths; Robolectric draws no scrolling).
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                System.out.println("  (the user taps page " + (pager.getCurrentItem() + 1) + ")");
                pager.getChildAt(i).performClick();
                return true;
            }
        }
        return false;
    }

    /** The activity's visible texts, then those of each dialog shown. */
    private static String texts(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
        collect(activity.getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                out.append("\n    [dialog]");
                collect(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText().toString().replace('\n', ' '));
        }
        ShadowWebView.LoadDataWithBaseURL page = view instanceof WebView ? shadowOf((WebView) view).getLastLoadDataWithBaseURL() : null;
        if (page != null) {
            out.append(" | ").append(Html.fromHtml(page.data, Html.FROM_HTML_MODE_LEGACY).toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
