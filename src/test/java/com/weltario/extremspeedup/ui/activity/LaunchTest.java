/*
 * Drives the app's launch with Robolectric against a local test server, from the permission gate
 * through the start page to the main screen. Every test first starts the server and grants the
 * phone-state and storage permissions, and stops the server afterwards. The first test takes the
 * first-run path through the guide pages. The second marks the app as already run and goes through
 * the open-screen ad. The third builds the ad screen alone and destroys it before its countdown
 * ends, then checks that nothing is started later.
 */
package com.weltario.extremspeedup.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.R;
import com.weltario.extremspeedup.utils.SPUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.concurrent.Callable;

import static com.weltario.extremspeedup.TestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        startServer();
        // The permissions are granted before any activity is built, so the gate screen finds
        // nothing to ask for and moves straight on.
        shadowOf(App.getContext()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        stopServer();
    }

    /**
     * Shared entry point: builds and fully sets up the permission gate, then takes the activity
     * the gate started. It checks that this is the start page and that the first child of its
     * content view is an image with a drawable.
     */
    private Activity startPage() throws Exception {
        CheckPermissionsActivity gate = Robolectric.buildActivity(CheckPermissionsActivity.class).setup().get();
        Activity start = next(gate);
        assertTrue(start instanceof StartPageActivity);
        // Its placeholder image shows while it loads.
        assertNotNull(((ImageView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0)).getDrawable());
        return start;
    }

    @Test
    public void firstRunGoesThroughTheGuideToTheSignedInMainScreen() throws Exception {
        GuidePagesActivity guide = next(startPage());
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager_guidepages);
        // Tapping a page turns to the next one; tapping the last page opens the main screen.
        for (int turn = 0; turn < pager.getAdapter().getCount() && !guide.isFinishing(); turn++) {
            for (int i = 0; i < pager.getChildCount() && !guide.isFinishing(); i++) {
                pager.getChildAt(i).performClick();
            }
            // Runs the queued looper work so the page turn takes effect before the next round of
            // clicks.
            idle(0);
        }
        assertSignedIn(next(guide));
    }

    @Test
    public void laterRunGoesThroughTheSplashAdToTheSignedInMainScreen() throws Exception {
        // A false is_first keeps the start page away from the guide. startpage_time is stored as
        // the string "2", not as a number.
        new SPUtils("config").put("is_first", false);
        new SPUtils("config").put("startpage_time", "2");
        Activity start = startPage();
        // With the ads loaded, the start page stays up for startpage_time (2 s) before going on.
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the ad response has been stored; -1 is only the default the lookup
                // returns while the key is absent.
                return new SPUtils("ad").getInt("popup_daytimes", -1) != -1;
            }
        });
        idle(1000);
        // One second into the two-second wait, the start page must still be open.
        assertFalse(start.isFinishing());
        final OpenScreenAdActivity ad = next(start);
        // The countdown runs from the server's duration (3 s, not the default 5); skip ends the ad.
        until(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the countdown text is a single digit from 1 to 3.
                return text(ad, R.id.tv_openscreenad).matches("[1-3]");
            }
        });
        ad.findViewById(R.id.ll_openscreenad).performClick();
        assertSignedIn(next(ad));
    }

    @Test
    public void aSplashAdClosedByTheSystemOpensNothingLater() throws Exception {
        Intent intent = new Intent(App.getContext(), OpenScreenAdActivity.class).putExtra("classname", "StartPageActivity");
        // The ad screen is only created and is then destroyed, without ever being resumed.
        ActivityController<OpenScreenAdActivity> controller = Robolectric.buildActivity(OpenScreenAdActivity.class, intent).create();
        // A task list whose top activity is the ad screen itself is installed on the shadow
        // ActivityManager, so any look at the running tasks sees the ad screen in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(controller.get(), OpenScreenAdActivity.class);
        shadowOf((ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // The system closes the ad screen before its countdown (5 s) ends.
        assertFalse(controller.get().isFinishing());
        controller.destroy();
        // Sleeps in real time past the 5 s countdown with 1.5 s to spare; idle(100) then runs
        // anything the countdown posted.
        Thread.sleep(6500);
        idle(100);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /**
     * The wait is the check: it passes once the main screen's user name text is non-empty.
     */
    private static void assertSignedIn(final MainWisdomActivity main) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return text(main, R.id.tv_user_username).length() > 0;
            }
        });
    }
}
