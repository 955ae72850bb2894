package com.obdaro.ads.calculator.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.obdaro.ads.calculator.R;

/**
 * Button drawn with the font its layout names in the font attribute; its pressed and normal looks
 * come from the selector background the layout gives it.
 */
public class ButtonSelectable extends Button {

  public ButtonSelectable(Context context, AttributeSet attrs) {
    super(context, attrs);
    UiUtil.setCustomFont(
        this, context, attrs, R.styleable.fontTypefaceButton, R.styleable.fontTypefaceButton_font);
  }
}
