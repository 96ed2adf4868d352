/*
 * Base for the job tests: before each test it starts a RouterStandIn and a PushServerStandIn and
 * points GlobalSettings at the push server's port. After each test it tears down the activity, the
 * app's singletons and both servers so no state leaks into the next test. Tests save profiles
 * first, then launch MainActivity, then drive it with idle() and waitUntil(), which run the main
 * looper while the app's background threads talk to the servers. The remaining helpers find
 * fragments, collect visible texts and give the newest dialog.
 */
package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.GlobalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PushServerStandIn;
import standin.RouterStandIn;

/** Runs the app as Android does, against the stand-in router and push server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected Context context;
    protected RouterStandIn router;
    protected PushServerStandIn pushServer;
    /**
     * Set by launch; null until a test launches MainActivity, which stopAll checks.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The ports are not fixed here; router.httpPort() and pushServer.port() are read back
        // wherever the app needs them.
        router = new RouterStandIn(0, 0);
        router.start();
        pushServer = new PushServerStandIn(0);
        pushServer.start();
        // The app sends its push registration calls to this URL, so they reach the server started
        // above.
        GlobalSettings.getInstance(context).setPushServer("http://127.0.0.1:" + pushServer.port());
    }

    @After
    public void stopAll() {
        // Tears down only a launched activity that is not yet destroyed.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // Connections are closed before the singletons are dropped, and each singleton is reset so
        // the next test builds it anew.
        DeviceProfileManager.getInstance(context).destroyAllConnections();
        DeviceProfileManager.destroyInstance();
        DatabaseManager.destroyInstance();
        GlobalSettings.destroyInstance();
        router.stop();
        pushServer.stop();
    }

    /** A profile of the stand-in router over plain http. */
    protected DeviceProfile.Builder routerProfile(String username, String password) {
        return new DeviceProfile.Builder("127.0.0.1", false).setPort(router.httpPort())
                .setUsername(username).setPassword(password);
    }

    /** Saves the profiles as the app keeps them, before it starts. */
    protected void saveProfiles(DeviceProfile... profiles) {
        DeviceProfileManager manager = DeviceProfileManager.getInstance(context);
        for (DeviceProfile profile : profiles) {
            manager.add(profile);
        }
        // The profiles are written to storage and the instance dropped, so the app reads them back
        // at launch as on a real start.
        manager.save(context);
        DeviceProfileManager.destroyInstance();
    }

    /** Starts MainActivity with the launcher intent. */
    protected MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected MainActivity launch(Intent intent) {
        // setClass makes any intent, such as a notification's, open MainActivity; setup() runs
        // create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(context, MainActivity.class)).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected static void idle() {
        // Runs only the tasks already queued on the main looper; background threads are not waited
        // for.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's network threads work, until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Polls for up to 30 seconds: each round runs the looper, checks the condition, fails past
        // the deadline and otherwise sleeps 20 ms so other threads can progress; a condition that
        // holds after half a second takes about 25 rounds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns the interruption into an unchecked exception, so callers need not declare
                // it.
                throw new RuntimeException(e);
            }
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not shown is skipped together with all its children.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out, so the list holds only text a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth first, a parent's text comes before its children's, which gives layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The first fragment of this type that is added, searched through child fragments too. */
    protected <T extends Fragment> T fragment(Class<T> type) {
        return fragment(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        // Searches depth first through each fragment's child manager; a fragment not added is
        // skipped along with its children, and null comes back when none matches.
        for (Fragment f : manager.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            T child = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The device list's RecyclerView (the root of its fragment's view). */
    protected RecyclerView deviceList() {
        // The cast relies on the fragment's root view being the RecyclerView; it fails if the
        // fragment is not added.
        return (RecyclerView) fragment(MainDevicesListFragment.class).getView();
    }

    /** Saves a profile of the stand-in, starts the app, taps its row once connected and waits for the details. */
    protected MainDeviceDetailsTabbedRootFragment openDetails(String username, String password) {
        saveProfiles(routerProfile(username, password).build());
        launch();
        // This instance was reloaded at launch from what saveProfiles stored, and its only profile
        // is the one just saved.
        DeviceProfile profile = DeviceProfileManager.getInstance(context).getProfiles().get(0);
        // The row is tapped only once the profile reports CONNECTED.
        waitUntil("connected", () -> profile.getState() == DeviceProfile.State.CONNECTED);
        deviceList().findViewHolderForAdapterPosition(0).itemView.performClick();
        waitUntil("details", () -> fragment(MainDeviceDetailsTabbedRootFragment.class) != null);
        return fragment(MainDeviceDetailsTabbedRootFragment.class);
    }

    /** Taps the tab with this title, if there is one. */
    protected static TabLayout selectTab(TabLayout tabs, String title) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the CharSequence tab text; every matching tab is selected,
            // and none when no title matches.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        idle();
        return tabs;
    }

    protected static AlertDialog latestDialog() {
        // The cast expects the newest dialog to be an AppCompat AlertDialog, whose buttons the
        // tests press.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected List<String> screenTexts() {
        return texts(activity.getWindow().getDecorView());
    }
}
