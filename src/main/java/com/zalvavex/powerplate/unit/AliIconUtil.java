/*
 * Loads the icon font from the app's assets and applies it to a TextView, creating a new Typeface
 * on every call.
 */
package com.zalvavex.powerplate.unit;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

public class AliIconUtil {

    public static void initIcon(Context context, TextView textView){
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "iconfont/iconfont.ttf");
        textView.setTypeface(typeface);
    }
}
