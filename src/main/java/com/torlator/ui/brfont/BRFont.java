/*
 * Loads custom typefaces from assets, caches them by name, and applies font and letter-case
 * settings from XML attributes to views that implement the nested view interface. A view calls
 * onConstructor while it is built, which stores its font info and sets the typeface. Its measure
 * and draw hooks then re-apply the case style to whatever text it holds at that moment. The
 * typeface table is static, created on first lookup and shared by every view.
 */
package com.torlator.ui.brfont;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.torlator.R;

import java.util.Hashtable;
import java.util.Locale;

public class BRFont {

    private static final boolean sUseCustomDefault = false;
    private static final String DEFAULT_CUSTOM_FONT = null;

    private static final String FONT_EXTENSION = ".otf";

    /**
     * Keyed by the font name exactly as given; stays null until the first getTypeface call.
     */
    private static Hashtable<String, Typeface> mTypeFaces = null;

    /**
     * A view class implementing this should drastically remove the <br />
     * copy paste of the {@link BRFont} utility class.
     */
    public interface BRFontView {
        /**
         * These match the integer read from the font_case attribute; 0 is the default when the
         * attribute is absent.
         */
        int CASE_STYLE_NORMAL = 0;
        int CASE_STYLE_ALL_CAPS = 1;
        int CASE_STYLE_ALL_LOWER = 2;

        Context getContext();

        BRFontInfo getFontInfo();

        void setFontInfo(BRFontInfo fontInfo);

        CharSequence getText();

        void setText(CharSequence text);

        void setTypeface(Typeface typeface, int style);

        boolean isInEditMode();
    }

    private static void initTypefaceTable(Context context) {
        mTypeFaces = new Hashtable<String, Typeface>();
    }

    public static Typeface getTypeface(Context context, String customFont) {
        if (mTypeFaces == null) {
            initTypefaceTable(context);
        }

        // A null or empty name throws, and it does so only after the table exists.
        if (TextUtils.isEmpty(customFont)) {
            throw new RuntimeException("Font name not specified");
        }

        Typeface typeface = mTypeFaces.get(customFont);

        // On a cache miss the asset path is built from the name, for example "Roboto" gives
        // "fonts/Roboto.otf", and the result is stored so later lookups reuse it.
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + customFont + FONT_EXTENSION);
            mTypeFaces.put(customFont, typeface);
        }

        return typeface;
    }

    public static class BRFontInfo {
        String fontName;
        /**
         * Stays 0 (normal) when attrs is null, so no case conversion happens.
         */
        int fontCase;
    }

    /**
     * Reads the font name and case style from <code>attrs</code>, stores them
     * on the view and applies the named typeface if one is given.
     *
     * @param brFontView the view being constructed
     * @param attrs the view's attributes, may be null
     * @param defStyle the default style
     */
    public static void onConstructor(BRFontView brFontView, AttributeSet attrs,
                                     int defStyle) {

        // In edit mode no info is stored, so getFontInfo may later return null, which onBRFontDraw
        // checks.
        if (!brFontView.isInEditMode()) {
            BRFontInfo fontInfo = new BRFontInfo();

            if (attrs != null) {
                TypedArray typedArray = brFontView.getContext().obtainStyledAttributes(attrs, R.styleable.BRFontView);
                fontInfo.fontName = typedArray.getString(R.styleable.BRFontView_font);
                fontInfo.fontCase = typedArray.getInt(R.styleable.BRFontView_font_case, BRFontView.CASE_STYLE_NORMAL);

                typedArray.recycle();
            }

            brFontView.setFontInfo(fontInfo);

            // Without a font name the view keeps whatever typeface it already had.
            if (!TextUtils.isEmpty(fontInfo.fontName)) {
                Typeface typeface = getTypeface(brFontView.getContext(), fontInfo.fontName);
                brFontView.setTypeface(typeface, Typeface.NORMAL);
            }
        }
    }

    @SuppressLint("WrongCall")
    public static void onBRFontMeasure(BRFontView brFontView) {
        if (!brFontView.isInEditMode()) {
            // Converting here puts the re-cased text in place before the view measures it.
            onBRFontDraw(brFontView);
        }
    }

    public static void onBRFontDraw(BRFontView brFontView) {
        if (!brFontView.isInEditMode()) {
            BRFontInfo fontInfo = brFontView.getFontInfo();

            if (null != fontInfo && fontInfo.fontCase != BRFontView.CASE_STYLE_NORMAL) {
                CharSequence currText = brFontView.getText().toString();

                CharSequence newText = currText;
                // Any other case value leaves newText equal to currText, so the check below skips
                // setText.
                switch (fontInfo.fontCase) {
                    case BRFontView.CASE_STYLE_ALL_CAPS:
                        newText = currText.toString().toUpperCase(Locale.getDefault());
                        break;

                    case BRFontView.CASE_STYLE_ALL_LOWER:
                        newText = currText.toString().toLowerCase(Locale.getDefault());
                        break;
                }

                // Prevent excessive calls to setText
                if (!TextUtils.equals(newText, currText)) {
                    brFontView.setText(newText);
                }
            }
        }
    }
}
