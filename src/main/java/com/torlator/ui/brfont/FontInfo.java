/*
 * Per-view settings: the font asset name and the case mode.
 */
package com.torlator.ui.brfont;

public class FontInfo {
    String fontName;
    int caseMode;
}
