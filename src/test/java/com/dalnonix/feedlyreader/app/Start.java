/*
 * Runs the app once the way the start command does and records what it shows. TestSupport.login
 * brings up the stub and signs in, then the main window is drawn into an ARGB bitmap saved as a
 * PNG, and the stream title and article titles are printed. Native graphics mode and the fixed
 * 360x640dp xhdpi qualifier give the window a real pixel size for the drawing.
 */
package com.dalnonix.feedlyreader.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalnonix.feedlyreader.app.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn -q test -Dtest=Start): starts the reader stub with stubs/data/sample.json, then the app as a
 * phone would (launcher activity, real App), signs in (the WebView's part played by TestSupport), waits for the
 * first sync and writes a screenshot of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // base starts the stub with the sample data if none answers, so the address is known
        // before login.
        System.out.println("reader stub: " + TestSupport.base() + " (stubs/data/sample.json)");
        MainActivity main = TestSupport.login();
        View screen = main.getWindow().getDecorView();
        // At xhdpi the 360x640dp screen is 720x1280 pixels; createBitmap throws if the window was
        // laid out with zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // Creates target when it is missing so the output stream can open.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        App app = (App) main.getApplication();
        System.out.println("stream: " + main.getToolbar().getTitle() + ", articles: " + app.getArticles().size());
        for (int i = 0; i < app.getArticles().size(); i++) {
            System.out.println("  " + app.getArticles().get(i).title);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
