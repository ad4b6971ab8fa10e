package com.mivorio.dev245803.app338311;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Puts a drawable resource's image into a view.
 */
public final class ImageLoader {

    public static void loadImage(ImageView imageView, Resources resources, int resId) {
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, resId));
    }
}
