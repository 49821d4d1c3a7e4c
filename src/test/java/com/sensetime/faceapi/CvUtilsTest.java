/*
 * Checks that CvUtils.getBGRAImageByte gives one colour int per pixel, in row order, for both
 * ARGB_8888 and RGB_565 bitmaps. Pure red and pure blue survive RGB_565 exactly, so one expected
 * array fits both configs.
 */
package com.sensetime.faceapi;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: a bitmap of any config to its pixel array. */
@RunWith(RobolectricTestRunner.class)
public class CvUtilsTest {

    @Test
    public void pixelsOfAnyConfig() {
        for (Bitmap.Config config : new Bitmap.Config[]{Bitmap.Config.ARGB_8888, Bitmap.Config.RGB_565}) {
            Bitmap bitmap = Bitmap.createBitmap(2, 1, config);
            bitmap.setPixel(0, 0, Color.RED);
            bitmap.setPixel(1, 0, Color.BLUE);
            assertArrayEquals(new int[]{Color.RED, Color.BLUE}, CvUtils.getBGRAImageByte(bitmap));
        }
    }
}
