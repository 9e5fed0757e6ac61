package com.telbevex.Sridevi;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command of the README: with the media server running, opens each launcher screen as
 * the launcher does, plays its first row (paused again on every other screen) and saves what it
 * shows as target/screenshots/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherScreenshots {
    @Test
    public void openEachLauncherScreen() throws Exception {
        MediaServer server = ScreenDriver.startServer();
        File folder = new File("target/screenshots");
        folder.mkdirs();
        try {
            ScreenDriver driver = new ScreenDriver();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(driver.app.getPackageName());
            boolean pause = false;
            for (ResolveInfo info : driver.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                Class<? extends android.app.Activity> screen
                        = Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class);
                android.app.Activity activity = driver.launch(screen).get();
                // The first row plays, and on every other screen it is paused, so both row states show.
                ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
                driver.runStartedServices();
                if (pause) {
                    activity.findViewById(R.id.pause).performClick();
                    driver.runStartedServices();
                }
                pause = !pause;
                View root = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                File file = new File(folder, screen.getSimpleName() + ".png");
                try (OutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Saved " + file);
            }
        } finally {
            server.stop();
        }
    }
}
