/*
 * Checks that ImageHelper.Companion.flagFromUrl turns a game flag URL into a BitmapDrawable of 21
 * by 16 pixels. The picture comes from the bundled flag named by the URL's file name. Unknown
 * names, a path with no file and text that is no URL all fall back to the no_flag drawable. Each
 * case compares one pixel of the scaled result with one pixel of the decoded bundled drawable.
 */
package de.welsatra.leitstellenspiel.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Bitmap flag(String url) {
        Bitmap bitmap = ((BitmapDrawable) ImageHelper.Companion.flagFromUrl(url, context)).getBitmap();
        assertEquals(21, bitmap.getWidth());
        assertEquals(16, bitmap.getHeight());
        return bitmap;
    }

    private int colour(int drawable) {
        return BitmapFactory.decodeResource(context.getResources(), drawable).getPixel(20, 16);
    }

    @Test
    public void flagUrlGivesBundledFlagScaled() {
        assertEquals(colour(R.drawable.de), flag("https://www.game-portal.example/images/de.png").getPixel(10, 8));
        // Without this check, a wrong fallback to no_flag could still pass as the German flag if
        // both drawables shared that pixel colour.
        assertNotEquals(colour(R.drawable.de), colour(R.drawable.no_flag));
    }

    @Test
    public void unknownOrBadUrlGivesNoFlag() {
        assertEquals(colour(R.drawable.no_flag), flag("https://www.game-portal.example/images/xx.png").getPixel(10, 8));
        assertEquals(colour(R.drawable.no_flag), flag("https://www.game-portal.example/images/").getPixel(10, 8));
        assertEquals(colour(R.drawable.no_flag), flag("not a url: de.png").getPixel(10, 8));
    }
}
