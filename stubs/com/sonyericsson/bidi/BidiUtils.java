/* Replacement for the outside bidi library: tells whether the locale writes right to left. */
package com.sonyericsson.bidi;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

public class BidiUtils {

    public static boolean isRtlAlphabet(Context context) {
        return TextUtils.getLayoutDirectionFromLocale(context.getResources().getConfiguration()
                .getLocales().get(0)) == View.LAYOUT_DIRECTION_RTL;
    }
}
