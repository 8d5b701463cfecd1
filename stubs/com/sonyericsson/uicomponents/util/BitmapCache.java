/* Replacement for the outside UI component library: decodes each drawable once. */
package com.sonyericsson.uicomponents.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;

public class BitmapCache {

    private static final HashMap<Integer, Bitmap> sBitmaps = new HashMap<Integer, Bitmap>();

    public static Bitmap load(Resources res, int id) {
        Bitmap bitmap = sBitmaps.get(id);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(res, id);
            sBitmaps.put(id, bitmap);
        }
        return bitmap;
    }

    public static void clear() {
        sBitmaps.clear();
    }
}
