/*
 * Shared static support for the font-aware widgets. initFont reads the font and font_case
 * attributes into a FontInfo, stores it on the view and sets the typeface. applyTextCase later
 * rewrites the view's text to match the case mode. Typefaces are loaded from assets once per name
 * and cached for all views. Every step is skipped in the layout editor's edit mode.
 */
package com.torlator.ui.brfont;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import java.util.Hashtable;
import java.util.Locale;

public class FontHelper {

    /**
     * Created lazily on first use and shared by every view and context.
     */
    private static Hashtable<String, Typeface> fontCache = null;

    private static final String defaultFont = null;

    public static Typeface getTypeface(Context c, String font_name) {

        if (fontCache == null) {
            initCache(c);
        }

        if (TextUtils.isEmpty(font_name)) {
            // An empty or null name is rejected before any asset lookup.
            throw new RuntimeException("Font name not specified");
        }

        Typeface tf = fontCache.get(font_name);
        if (tf == null) {
            // A name such as "title" loads "fonts/title.otf" from the assets once. Later calls
            // return the cached Typeface.
            tf = Typeface.createFromAsset(c.getAssets(), "fonts/" + font_name + ".otf");
            fontCache.put(font_name, tf);
        }

        return tf;
    }

    private static void initCache(Context c) {
        fontCache = new Hashtable<String, Typeface>();
    }


    @SuppressLint("WrongCall")
    public static void refreshText(FontView fontView) {
        // Text case is changed only outside edit mode.
        if (!fontView.isInEditMode()) {
            applyTextCase(fontView);
        }
    }

    public static void initFont(FontView fontView, AttributeSet attrs, int defStyle) {
        if (!fontView.isInEditMode()) {
            // A FontInfo is always stored, even without attributes, so applyTextCase finds one
            // after construction.
            FontInfo fontInfo = new FontInfo();
            if (attrs != null) {
                TypedArray a = fontView.getContext().obtainStyledAttributes(attrs, com.torlator.R.styleable.BRFontView);
                fontInfo.fontName = a.getString(com.torlator.R.styleable.BRFontView_font);
                fontInfo.caseMode = a.getInt(com.torlator.R.styleable.BRFontView_font_case, 0);
                // The TypedArray is recycled as soon as both values are read, as Android requires.
                a.recycle();
            }

            fontView.setFontInfo(fontInfo);

            // With no font attribute, the widget keeps its inherited typeface.
            if (!TextUtils.isEmpty(fontInfo.fontName)) {
                fontView.setTypeface(FontHelper.getTypeface(fontView.getContext(), fontInfo.fontName), Typeface.NORMAL);
            }
        }
    }

    // caseMode: 0 = unchanged, 1 = upper case, 2 = lower case
    public static void applyTextCase(FontView fontView) {
        if (!fontView.isInEditMode()) {
            FontInfo fontInfo = fontView.getFontInfo();
            if (fontInfo != null && fontInfo.caseMode != 0) {
                String text = fontView.getText().toString();
                String upper = text;
                // Any other mode value leaves the text unchanged.
                switch (fontInfo.caseMode) {
                    case 1: {
                        upper = text.toUpperCase(Locale.getDefault());
                        break;
                    }
                    case 2: {
                        upper = text.toLowerCase(Locale.getDefault());
                        break;
                    }
                }
                // setText runs only when the text actually changes. The redraw it triggers then
                // finds the text equal and stops.
                if (!TextUtils.equals(upper, text)) {
                    fontView.setText(upper);
                }
            }
        }
    }


}
