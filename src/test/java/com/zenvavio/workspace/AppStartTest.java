/*
 * A single test launches the app, checks that the settings activity has an action bar and saves
 * its decor view. It then turns the screen off, checks that the overlay shows and saves the lock
 * window. Both images go through App.draw at 480 x 800.
 */
package com.zenvavio.workspace;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.zenvavio.workspace.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as a phone would and writes pictures of its screens to target/screens: the
 * settings list (MainActivity) and the lock screen that shows when the screen goes off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void settingsThenLockScreen() throws IOException {
        App app = new App();
        MainActivity main = app.launch();
        assertNotNull(main.getSupportActionBar());
        save(main.getWindow().getDecorView(), "settings.png");
        View lockScreen = app.screenOff();
        assertTrue(app.overlayShown());
        save(lockScreen, "lock_screen.png");
    }

    private static void save(View view, String name) throws IOException {
        Bitmap bitmap = App.draw(view);
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, and a folder that really is missing
        // shows up as an IOException when the file opens.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
