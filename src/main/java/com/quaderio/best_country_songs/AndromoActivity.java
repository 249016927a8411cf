/*
 * Every screen builds itself in onCreate in a fixed order: the subclass's setContentView runs
 * first so that the layout's toolbar exists, then that toolbar becomes the action bar, with its up
 * arrow shown when isParentReachable says so. Two callbacks are then posted to the main thread.
 * onToolbarSwatchReady gets the theme's colorPrimary as soon as onCreate has returned.
 * onDelayedAdLoad follows one second later unless the screen is finishing. ParentHelper decides
 * reachability by asking the package manager whether a parent screen class is declared.
 */
package com.quaderio.best_country_songs;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the screen's content view and its toolbar, then tells the
 * screen the toolbar's colours and, a moment later, that its ad may load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000;
    /**
     * Created while the activity is built on the main thread, so both posted runnables run there
     * after onCreate has returned.
     */
    private final Handler handler = new Handler();

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // With the toolbar disabled or missing from the layout no action bar is set, and
        // setToolbarTitle then falls back to the window title.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // -1: the screen takes its foreground colour from the toolbar theme.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(ThemeAttrs.getColor(AndromoActivity.this, R.attr.colorPrimary), -1);
            }
        });
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the ad when the screen was closed during the delay.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        }, AD_DELAY_MILLIS);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finds whether one of a screen's parent screens is declared in this app, so that the
     * toolbar may offer to go up to it.
     */
    static class ParentHelper {
        /**
         * Returns true at the first listed class that resolves to a declared activity of this
         * app's package, and false when none does or the array is empty.
         */
        boolean canNavigate(AndromoActivity activity, String style) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                try {
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app
                }
            }
            return false;
        }
    }
}
