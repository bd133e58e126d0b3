/*
 * Lists the TextView methods FontHelper needs, so one helper serves all the font-aware widgets,
 * which inherit these methods from TextView.
 */
package com.torlator.ui.brfont;

import android.content.Context;
import android.graphics.Typeface;

public interface FontView {

    public boolean isInEditMode();

    public Context getContext();

    public FontInfo getFontInfo();

    public void setFontInfo(FontInfo fontInfo);

    public CharSequence getText();

    public void setText(CharSequence text);

    public void setTypeface(Typeface tf, int style);
}
