/*
 * Opens one activity under Robolectric with native graphics, prints the text of every visible text
 * view in its window, and then draws the decor view into a bitmap. The bitmap is written as a PNG
 * under target/, named after the activity's simple class name.
 */
package syronor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The host's part of a start: `mvn -q test -Dtest=Launch -Dactivity=<class>` opens the activity
 * (FullscreenActivity by default), prints the texts its window shows and saves it as a PNG under
 * target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // The class name comes from the activity system property. asSubclass makes a name that is
        // not an Activity fail here with ClassCastException, not later inside the builder.
        Class<? extends Activity> type = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the decor view is attached and laid out before it is read.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        View window = activity.getWindow().getDecorView();
        System.out.println(type.getName() + " shows:");
        printTexts(window);
        String png = "target/" + type.getSimpleName() + ".png";
        save(window, png);
        System.out.println("window saved as " + png);
    }

    static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped with its whole subtree, so text inside a
        // hidden container is not printed even when the child itself is visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and other TextView subclasses match too, and the prefix is the runtime class's
        // simple name, e.g. "  Button: OK".
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static void save(View view, String png) throws Exception {
        // The bitmap takes the view's laid-out size, and createBitmap throws
        // IllegalArgumentException for a zero width or height, so the view must be laid out first.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the encoder ignores the quality value 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
