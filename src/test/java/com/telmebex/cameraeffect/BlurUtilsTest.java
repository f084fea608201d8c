/*
 * Blurs a 60x20 image, black left of x = 30 and white from there on, with radius 5. It checks the
 * edge, the flat ends and the untouched source.
 */
package com.telmebex.cameraeffect;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurUtilsTest {

    @Test
    public void blurSoftensEdgesKeepsFlatAreasAndLeavesTheSource() {
        Bitmap source = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        for (int x = 30; x < 60; x++)
            for (int y = 0; y < 20; y++)
                source.setPixel(x, y, Color.WHITE);
        Bitmap blurred = BlurUtils.blur(RuntimeEnvironment.getApplication(), source, 5);
        assertEquals(60, blurred.getWidth());
        assertTrue(blurred.isMutable());
        // Each value averages 11 columns. x = 28 sees 4 white (30 to 33) in 23..33, so (1020 + 5)
        // / 11 = 93; x = 31 sees 7 white, giving 162.
        int beforeEdge = Color.red(blurred.getPixel(28, 10)), afterEdge = Color.red(blurred.getPixel(31, 10));
        assertTrue(beforeEdge > 0 && beforeEdge < afterEdge && afterEdge < 255);
        assertEquals(Color.BLACK, blurred.getPixel(5, 0));
        assertEquals(Color.WHITE, blurred.getPixel(54, 19));
        assertEquals(Color.BLACK, source.getPixel(29, 10));
        assertEquals(Color.WHITE, source.getPixel(30, 10));
    }
}
