/*
 * Starts the app from its launch screen under Robolectric with native graphics, as a launcher
 * would, and records what it shows. It prints the backend root taken from the welvivio.url.https
 * property, saves the launch screen, lets 3000 ms of main-looper time pass so its delayed step
 * starts MainActivity, then prints the home screen's visible texts and saves it too. Screens are
 * written as PNG files under target/screens.
 */
package com.welvivio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welvivio.ui.MainActivity;
import com.welvivio.ui.StartAcvitity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as the launcher would (README): prints the home screen's texts and saves it as a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ScreenTest {

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + System.getProperty("welvivio.url.https"));
        StartAcvitity start = Robolectric.buildActivity(StartAcvitity.class).setup().get();
        save(start, "start.png");
        pass(3000);
        MainActivity main = follow(start, MainActivity.class);
        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        System.out.print(texts(main.getWindow().getDecorView()));
        save(main, "main.png");
    }

    static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size from setup(); a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        // mkdirs creates target/screens on the first run; its false result when the folder already
        // exists is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file.getAbsolutePath());
    }
}
