/*
 * Renders the app's home screen under Robolectric and saves it for inspection. After starting
 * StandInServer and building MainActivity, it advances the main looper clock 40 times by 250 ms
 * with 100 ms real sleeps between, giving 10 s of app time and about 4 s of wall time, so splash
 * timers and network replies can finish. It then draws the decor view into a bitmap for screen.png
 * and writes each visible non-empty text to texts.txt.
 */
package io.kam.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.kam.app.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The start: plays the host's part. Starts the backend stand-in, creates MainActivity under
 * Robolectric, lets the splash and the home load, then writes target/start/screen.png and
 * target/start/texts.txt. Run with: mvn test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        stubs.server.StandInServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size in pixels, which at xhdpi is twice its
        // size in dp.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter texts = new PrintWriter(new File(dir, "texts.txt"))) {
            printTexts(root, texts);
        }
        System.out.println("Wrote " + new File(dir, "screen.png").getAbsolutePath() + " and texts.txt");
    }

    private static void printTexts(View view, PrintWriter out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
            System.out.println("TEXT: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children are visited in index order, so texts appear depth-first in layout
                // order.
                printTexts(group.getChildAt(i), out);
            }
        }
    }
}
