/*
 * Runs the app once inside Robolectric on a 360x720 dp screen with native graphics, then reports
 * what it shows. launch() from AppTestBase brings the app to the main screen. The run then waits
 * for feed titles, which it requires, and for their pictures, which it only hopes for. It prints
 * every visible text and renders the window into a PNG. A missing title fails the run through
 * waitFor's AssertionError, a missing picture only prints a note, and a screenshot that cannot be
 * drawn is skipped rather than failed.
 */
package com.syrira.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syrira.android.phoenix.R;
import com.syrira.android.presenter.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The start command (see README): starts the stand-in servers, runs the app in Robolectric from its
 * splash page to the main screen, prints what the screen shows and writes target/screenshot.png.
 * Not a test: the default test run leaves it out; run it with -Dtest=Launcher.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Launcher extends AppTestBase {

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        // Only titles under the feed pager are counted, so texts elsewhere on the main screen
        // cannot end this wait early.
        waitFor("the Hot cards", () -> !visibleTexts(activity.findViewById(R.id.feed_pager), R.id.title_text).isEmpty());
        try {
            // A timeout here is caught so that the text dump and screenshot still happen when
            // pictures never arrive.
            waitFor("the cards' pictures", () -> picturesShown(activity.findViewById(R.id.feed_pager)));
        } catch (AssertionError e) {
            System.out.println("The cards' pictures did not arrive.");
        }

        System.out.println("\n=== The screen shows ===");
        // The whole window's texts, not just the feed's, in view-tree order, with hidden and
        // off-screen views left out.
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println(text);
        }
        System.out.println("========================");

        View decor = activity.getWindow().getDecorView();
        File png = new File("target/screenshot.png");
        // The annotation asks for native mode, but the registry gives the mode actually in effect
        // for this run, which decides whether drawing to a Bitmap can work.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            System.out.println("No screenshot: Robolectric's native graphics are not on here.");
            return;
        }
        try {
            // The bitmap takes the decor view's laid-out size; a zero width or height makes
            // createBitmap throw, which the Throwable catch turns into a printed note.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        } catch (Throwable e) {
            System.out.println("No screenshot: native graphics could not draw the screen here (" + e + ")");
        }
    }

    /** Whether every on-screen card picture has its image. */
    private static boolean picturesShown(View v) {
        // Hidden or off-screen subtrees count as done, so cards scrolled out of view never hold up
        // the wait.
        if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(new Rect())) {
            return true;
        }
        if (v.getId() == R.id.article_pic) {
            // A view with the article_pic id is taken to be an ImageView; its picture counts as
            // shown once any drawable is set.
            return ((ImageView) v).getDrawable() != null;
        }
        boolean shown = true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The &= keeps visiting every child after a false, but any one missing picture
                // makes the whole result false.
                shown &= picturesShown(((ViewGroup) v).getChildAt(i));
            }
        }
        return shown;
    }
}
