/*
 * Static helpers that read colours and resource ids from themes. resolveColor and getThemeAttrId
 * read the context's own theme. resolveTheme builds a separate theme from a style id, which
 * getFgColor and blend then read, leaving the context's theme unchanged.
 */
package com.telrefen.burung.tekukurderkuku;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The colour an attribute of the context's theme gives, or -1 when it gives none.
     */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; the type range then rejects
        // values that are not plain colours, such as a drawable.
        if (context.getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    /**
     * The resource id a reference attribute of the context's theme names, or 0 when unset.
     */
    static int getThemeAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs false keeps the reference unresolved, so data is the id it points to rather
        // than the final value.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Resources.Theme resolveTheme(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values replace any the new theme already holds.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour: the colour drawn on its background.
     */
    static int getFgColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.WHITE);
        // The TypedArray goes back to the shared pool and must not be read after this.
        a.recycle();
        return color;
    }

    /**
     * color laid over the theme's background at color's own alpha, giving an opaque colour.
     */
    static int blend(Resources.Theme theme, int color) {
        TypedArray a = theme.obtainStyledAttributes(new int[] { android.R.attr.colorBackground });
        int background = a.getColor(0, Color.BLACK);
        a.recycle();
        // For 0x80FF0000 over a black background, alpha is 128/255, about 0.502, giving rgb(128,
        // 0, 0); alpha 255 returns the colour unchanged and alpha 0 the background.
        float alpha = Color.alpha(color) / 255f;
        return Color.rgb(
                Math.round(Color.red(color) * alpha + Color.red(background) * (1 - alpha)),
                Math.round(Color.green(color) * alpha + Color.green(background) * (1 - alpha)),
                Math.round(Color.blue(color) * alpha + Color.blue(background) * (1 - alpha)));
    }
}
