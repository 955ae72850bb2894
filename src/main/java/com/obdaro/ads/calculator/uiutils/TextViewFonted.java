package com.obdaro.ads.calculator.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.obdaro.ads.calculator.R;

/**
 * TextView drawn with the font its layout names in the font attribute.
 */
public class TextViewFonted extends TextView {

  public TextViewFonted(Context context, AttributeSet attrs) {
    super(context, attrs);
    UiUtil.setCustomFont(
        this, context, attrs, R.styleable.fontTypefaceButton, R.styleable.fontTypefaceButton_font);
  }
}
