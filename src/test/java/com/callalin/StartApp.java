package com.callalin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callalin.core.HooksCore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the backend stand-in and the app from its launcher, follows the
 * launcher to the first screen it opens, prints that screen's texts and writes a screenshot. With
 * -Dstart.signedIn=true a new person signs up first, as the sign-up screen does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @BeforeClass
    public static void backend() throws Exception {
        Backend.start();
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.signedIn")) {
            Interactions.await(cb -> HooksCore.getInstance().signUp("person" + System.nanoTime() + "@example.com", "secret", cb));
            // Awaited before launching, so the person's data is already stored when the launcher
            // runs.
            Interactions.await(cb -> HooksCore.getInstance().synchronizeAll(false, false, false, cb));
        }
        Activity screen = Screens.launch();
        // settle runs pending main-looper work in real time. idleFor then moves the looper's clock
        // five seconds forward, so that work posted with a delay also runs.
        Interactions.settle(3000);
        shadowOf(screen.getMainLooper()).idleFor(Duration.ofSeconds(5));

        View decor = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        printTexts(decor);
        // 720 by 1280 pixels matches the configured 360 by 640 dp at xhdpi, which is two pixels
        // per dp.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path can be set with -Dstart.screenshot; without it, the screenshot goes to
        // target/start.png.
        String path = System.getProperty("start.screenshot", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all its children, so only what shows
        // on screen is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
