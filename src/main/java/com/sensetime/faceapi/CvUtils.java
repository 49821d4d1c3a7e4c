/*
 * Turns a Bitmap into one packed ARGB color int per pixel, row by row, copying it to ARGB_8888
 * first if needed.
 */
package com.sensetime.faceapi;

import android.graphics.Bitmap;

public class CvUtils {
    /**
     * 将bitmap图片转为bgra数据集
     */
    public static int[] getBGRAImageByte(Bitmap bitmap){

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap argbBitmap = bitmap;

        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888){
            argbBitmap = bitmap.copy( Bitmap.Config.ARGB_8888, true);
        }
        int[] pixelsImage = null;
        // bitmap.copy returns null when the conversion fails; the method then returns null instead
        // of an array.
        if(argbBitmap != null){

            pixelsImage = new int[width * height];
            argbBitmap.getPixels(pixelsImage, 0, width, 0, 0, width, height);

        }

        return pixelsImage;
    }
}
