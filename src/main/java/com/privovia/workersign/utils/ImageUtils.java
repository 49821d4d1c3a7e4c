/*
 * Decodes an image file in two passes, first its size only, then pixels at a power-of-two sample
 * size. This avoids loading an image much larger than the screen.
 */
package com.privovia.workersign.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class ImageUtils {

    /**
     * 按屏幕大小缩小解码图片文件
     */
    public static Bitmap getScreenImageBitmap(Context context, String path) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles the sample while the image halved again would still cover the screen in both
        // directions. For 4320x7680 on 1080x1920: 2 (2160, 3840), then 4 (1080, 1920), stopping
        // because 540 < 1080. The decode is then 1080x1920.
        while (options.outWidth / (sampleSize * 2) >= dm.widthPixels
                && options.outHeight / (sampleSize * 2) >= dm.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
