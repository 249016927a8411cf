/*
 * Starts one screen under Robolectric's native graphics mode, prints what it shows, and saves a
 * picture of it. The activity class is looked up by name in this test's package, so any screen can
 * be chosen from the command line without changing the code. The window is drawn only after the
 * rows are printed and after a manual 480x800 measure and layout.
 */
package com.quaderio.best_country_songs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the screen named by -Dscreen from its launcher entry, prints its title and rows, and
 * writes target/screenshots/SCREEN.png. Not part of the normal test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void start() throws Exception {
        // Without -Dscreen this falls back to Audio622640, the fixed playlist screen.
        String name = System.getProperty("screen", "Audio622640");
        AppHost host = new AppHost();
        // An unknown name fails here with ClassNotFoundException, and a class that is not an
        // Activity fails in asSubclass with ClassCastException.
        Activity screen = host.launch(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class));
        host.advance(1000);
        System.out.println("Screen: " + name);
        System.out.println("Title: " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        RecyclerView list = AppHost.list(screen);
        for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
            // The cast expects the list to use a TrackListAdapter; any other adapter throws
            // ClassCastException.
            AudioItem item = ((TrackListAdapter) list.getAdapter()).getItem(i);
            System.out.println("Row " + i + ": " + item.title + " - " + item.description);
        }
        View decor = screen.getWindow().getDecorView();
        // The view is measured with EXACTLY specs and laid out at the bitmap's own size, so the
        // drawing fills the 480x800 bitmap exactly.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // The folder is made relative to the working directory, and the result of mkdirs is not
        // checked.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
