/*
 * Button that applies a font asset and a case mode read from layout attributes. Setup happens
 * after the super constructor runs. Case conversion is reapplied before every measure and draw, so
 * text set later is converted too.
 */
package com.torlator.ui.brfont;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.Button;

public class BRFontButton extends Button implements FontView {

    protected FontInfo fontInfo;

    public BRFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.initFont(this, attrs, 0);
    }

    public BRFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.initFont(this, attrs, defStyle);
    }

    @Override
    public FontInfo getFontInfo() {
        return this.fontInfo;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Converting here catches text changed since the last measure.
        FontHelper.applyTextCase(this);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Case is applied before measuring, so the measured size matches the converted text.
        FontHelper.refreshText(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setFontInfo(FontInfo fontInfo) {
        this.fontInfo = fontInfo;
    }
}
