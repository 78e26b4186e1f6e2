/*
 * Starts the app the way a launcher does, with BackendStandIn running, and reports what appears.
 * The package's launch intent names the activity class, which is loaded by name and driven through
 * setup and visible. Then every shown, non-empty text in the decor view is printed and the whole
 * window drawn into a PNG. The backend is stopped in a finally block, so a failure while starting
 * or drawing still releases it.
 */
package com.melnevan.niapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start, as its host would start it: the backend stand-in, then the launcher activity
 * from the launcher intent. It prints the texts on the screen and saves target/niactivity.png.
 * Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NILauncher {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Resolved from the manifest's launcher entry instead of a fixed class, so whichever
            // activity is declared as launcher is the one started.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // visible attaches the window, so views are laid out and report isShown and a real
            // size; both the printing and the bitmap depend on that.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Started " + launch.getComponent().flattenToShortString() + "; on the screen:");
            printTexts(screen);

            // The bitmap takes the decor view's size. A zero width or height would make
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The path is relative to the working directory, so target must exist there. The
            // stream is closed even if compress fails, and PNG ignores the quality value.
            try (FileOutputStream out = new FileOutputStream("target/niactivity.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/niactivity.png");
        } finally {
            backend.stop();
        }
    }

    /**
     * Walks the view tree depth first and prints texts in tree order. Hidden and empty TextViews
     * are skipped, and subclasses such as Button count as TextViews.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
