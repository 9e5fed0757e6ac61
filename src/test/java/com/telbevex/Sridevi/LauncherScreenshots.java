package com.telbevex.Sridevi;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * the launcher does and saves what it shows as target/screenshots/<screen>.png.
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
            for (ResolveInfo info : driver.app.getPackageManager().queryIntentActivities(launcher, 0)) {
                Class<? extends android.app.Activity> screen
                        = Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class);
                View root = driver.launch(screen).get().getWindow().getDecorView();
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
