package no.fenvavex.android.bikecomputer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app and shows what it shows: run with `mvn test -Dtest=StartApp` (README). It runs
 * the main looper for a few seconds, writes a screenshot to target/screenshot.png and prints the
 * texts on the screen. It is left out of the test run (pom.xml).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Rule
    public final App app = new App();

    @Test
    public void start() throws Exception {
        app.start();
        app.seconds(3);
        View screen = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
        for (TextView text : app.shown(TextView.class)) {
            if (text.getText().length() > 0)
                System.out.println(text.getText());
        }
    }
}
