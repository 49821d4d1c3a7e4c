/*
 * Stand-in for xUtils' BitmapUtils (xUtils 2 is not served by any registry here): display()
 * loads the image at a URL off the main thread and shows it, or the image set by
 * configDefaultLoadFailedImage when loading fails.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {
    private int mLoadFailedImage;

    public BitmapUtils(Context context) {
    }

    public void configDefaultLoadFailedImage(int resId) {
        mLoadFailedImage = resId;
    }

    public void display(final ImageView imageView, final String url) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else if (mLoadFailedImage != 0) {
                    imageView.setImageResource(mLoadFailedImage);
                }
            }
        }.execute();
    }
}
