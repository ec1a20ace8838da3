/*
 * Static helpers read a single attribute from an Android theme. Each one builds a one-element
 * attribute array, reads index 0 with a default, and recycles the TypedArray before it returns.
 * All color reads go through the private color helper, so a missing attribute gives the caller's
 * fallback. resolveStyle derives a theme that can then be passed to getPrimaryColor or
 * getAccentColor.
 */
package com.mivorio.dev842139.app1073262;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Colors and styles the screens read from their theme, such as the toolbar theme's primary and
 * accent colors that tint the player controls.
 */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The color a theme attribute such as R.attr.colorPrimary holds; 0 when it holds none. */
    public static int getThemeColor(Context context, int attr) {
        return color(context.getTheme(), attr, 0);
    }

    /** The resource a theme attribute such as R.attr.toolbar_theme names; 0 when it names none. */
    public static int getThemeResource(Context context, int attr) {
        TypedArray values = context.getTheme().obtainStyledAttributes(new int[]{attr});
        // The id is read out before recycle(), because a TypedArray must not be used once it has
        // been recycled.
        int resourceId = values.getResourceId(0, 0);
        values.recycle();
        return resourceId;
    }

    /** The context's theme with the style applied over it. */
    public static Resources.Theme resolveStyle(Context context, int styleId) {
        // A new theme copies the context's theme before the style is applied, so the context's own
        // theme is left unchanged.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // force is true, so the style's values win wherever the base theme already sets the same
        // attribute.
        theme.applyStyle(styleId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        return color(theme, R.attr.colorPrimary, 0);
    }

    /** The theme's accent color, or fallback when it has none. */
    public static int getAccentColor(Resources.Theme theme, int fallback) {
        return color(theme, R.attr.colorAccent, fallback);
    }

    private static int color(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
