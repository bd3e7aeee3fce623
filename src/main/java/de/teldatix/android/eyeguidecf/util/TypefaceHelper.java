package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app font: a regular and a bold face from the assets, put on text views and web pages.
 * Without the font files the system font stays and every call leaves the views as they are.
 */
public final class TypefaceHelper {

    static final String REGULAR_FONT = "fonts/Regular.ttf";
    static final String BOLD_FONT = "fonts/Bold.ttf";

    private static Typeface regular;
    private static Typeface bold;

    private TypefaceHelper() {
    }

    /**
     * Until init runs both faces are null, and every apply call leaves the views unchanged.
     */
    public static void init(Context context) {
        try {
            // createFromAsset throws a RuntimeException for a missing asset. The catch clears both
            // faces, so hasTypefaces never sees just one of them.
            regular = Typeface.createFromAsset(context.getAssets(), REGULAR_FONT);
            bold = Typeface.createFromAsset(context.getAssets(), BOLD_FONT);
        } catch (RuntimeException e) {
            // the build ships no font
            regular = null;
            bold = null;
        }
    }

    public static boolean hasTypefaces() {
        return regular != null && bold != null;
    }

    public static Typeface getRegularTypeface() {
        return regular;
    }

    public static Typeface getBoldTypeface() {
        return bold;
    }

    /**
     * Puts the app font on the view and every text view inside it; bold text stays bold.
     */
    public static void applyTypeface(View view) {
        // TextView subclasses such as buttons match first. Other groups are walked recursively,
        // and any other view is left alone.
        if (view instanceof TextView) {
            applyTypeface((TextView) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyTypeface(group.getChildAt(i));
            }
        }
    }

    public static void applyTypeface(TextView view) {
        if (view == null || !hasTypefaces()) {
            return;
        }
        Typeface current = view.getTypeface();
        // Only boldness is kept. Italic and other styles of the current face give way to the plain
        // regular or bold face.
        view.setTypeface(current != null && current.isBold() ? bold : regular);
    }

    /**
     * The toolbar's title and subtitle are text views inside it.
     */
    public static void applyTypefaceToToolbar(Toolbar toolbar) {
        // Walks the toolbar as a view group. Title views it creates after this call keep the
        // system font.
        applyTypeface((View) toolbar);
    }

    /**
     * A style element that gives a web page's body the app font, or "" without one.
     */
    public static String getFontStyle() {
        if (!hasTypefaces()) {
            return "";
        }
        // Both faces share one family name and the weight selects the file. These are the same
        // asset paths that init loads.
        return "<style>@font-face { font-family: 'AppFont'; src: url('file:///android_asset/" + REGULAR_FONT + "'); }"
                + " @font-face { font-family: 'AppFont'; font-weight: bold; src: url('file:///android_asset/" + BOLD_FONT + "'); }"
                + " body { font-family: 'AppFont'; }</style>";
    }
}
