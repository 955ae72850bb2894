package com.obdaro.ads.calculator.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obdaro.ads.calculator.R;

/**
 * EditText drawn with the font its layout names in the font attribute.
 */
public class EditTextFonted extends EditText {

  public EditTextFonted(Context context, AttributeSet attrs) {
    super(context, attrs);
    UiUtil.setCustomFont(
        this, context, attrs, R.styleable.fontTypefaceButton, R.styleable.fontTypefaceButton_font);
  }
}
