/*
 * Sets up a Robolectric environment for screen tests. AsyncTask work runs inline, every
 * MediaPlayer source gets the same duration, and the single AudioService and AudioCacheService
 * binders are registered for the bind intents the screens use. launch starts an activity through
 * its launcher entry; settle then drains the main looper and hands each started service intent to
 * the matching service, so tests call launch first and then settle or advance after each action.
 * The static helpers lay out the RecyclerView at a fixed size before reading rows or their
 * long-press menus.
 */
package com.quaderio.best_country_songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for the tests: starts screens from their launcher entries, binds them to
 * one running AudioService and AudioCacheService, and delivers every started service intent.
 */
final class AppHost {
    /**
     * Duration in milliseconds, three minutes, that every MediaPlayer data source reports.
     */
    static final int TRACK_MILLIS = 180000;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance each for the whole host, so bindings and start commands reach the same service
     * state.
     */
    final AudioService audioService;
    final AudioCacheService cacheService;
    /**
     * Set by launch; drives the lifecycle of the most recently launched activity.
     */
    ActivityController<? extends Activity> controller;

    AppHost() {
        // Background work of AsyncTasks runs at once, its results on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Any data source gets this duration, so players prepare whatever URI a test uses.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // A new host is a new process: no local broadcast receivers and no cache map in memory yet.
        try {
            // Clearing the static singleton makes the next getInstance build a fresh manager with
            // no receivers left from an earlier host.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test at once instead of leaving old receivers registered.
            throw new AssertionError(e);
        }
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // create() runs onCreate only; start commands arrive later through deliver.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        ComponentName player = new ComponentName(app, AudioService.class);
        ComponentName cache = new ComponentName(app, AudioCacheService.class);
        // Both AudioService actions map to the same binder, so a screen binding with either action
        // gets this instance.
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent("com.quaderio.best_country_songs.audio.action." + action, null, app, AudioService.class), player, audioService.onBind(null));
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.quaderio.best_country_songs.AudioCache.action.START", null, app, AudioCacheService.class), cache, cacheService.onBind(null));
    }

    /**
     * Starts the launcher activity with this class name, as the home screen would.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Class<T> screen) {
        // Resolved through the package manager, so the activity must be declared with a
        // MAIN/LAUNCHER filter in the manifest.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(main, 0);
        for (ResolveInfo entry : entries) {
            if (entry.activityInfo.name.equals(screen.getName())) {
                Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
                // setup() takes the activity through create, start, resume and visible before any
                // started services are delivered.
                controller = Robolectric.buildActivity(screen, intent).setup();
                settle();
                return (T) controller.get();
            }
        }
        throw new AssertionError("no launcher entry for " + screen.getName());
    }

    /**
     * Runs the main looper and every started service until nothing is left to do.
     */
    void settle() {
        // Capped at 50 rounds, so services that keep starting each other end the loop instead of
        // hanging the test.
        for (int round = 0; round < 50; ++round) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Idling again lets posted work start more services; the system counts as quiet
                // only when none is queued after that.
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
                continue;
            }
            // Each round delivers one intent, and the next round idles so its results are posted
            // before the next delivery.
            deliver(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // Every delivery uses flags 0 and startId 1; the same service instance keeps its state
            // between intents.
            audioService.onStartCommand(intent, 0, 1);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, 1);
        } else {
            try {
                Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(name);
                // Any other service is treated as an IntentService: a new instance per intent,
                // created, run synchronously and destroyed.
                Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                // A started component whose class is not on the test classpath fails the test.
                throw new AssertionError(e);
            }
        }
    }

    void advance(long millis) {
        // Moves the main looper's clock forward and runs messages that fall due within millis,
        // then settles any services they started.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    /**
     * The entry of this group in a row's long-press menu, as the row's own listener builds it; null when not offered.
     */
    static MenuItem contextItem(Activity activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row must be laid out at this position; list() measures and lays out first so that
        // findViewByPosition finds it.
        list(activity).getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); ++i) {
            // Returns the first item in the group.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static RecyclerView list(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // An exact 480 by 1600 pixel measure and layout makes the RecyclerView create views for
        // the rows that fit, which findViewByPosition needs.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler;
    }

    static String rowTitle(Activity activity, int position) {
        View row = list(activity).getLayoutManager().findViewByPosition(position);
        // text1 is the TextView the adapter fills with the title.
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }
}
