package com.obdaro.ads.calculator.uiutils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class UiUtil {

  /**
   * Reads the font attribute of the view's layout element and, when it names a font file in the
   * assets, draws the view's text with it. Without the attribute the view keeps its default face.
   */
  public static void setCustomFont(TextView view, Context context, AttributeSet attrs,
      int[] attributeSet, int fontAttribute) {
    TypedArray a = context.obtainStyledAttributes(attrs, attributeSet);
    String font = a.getString(fontAttribute);
    a.recycle();
    if (font != null) {
      view.setTypeface(Typeface.createFromAsset(context.getAssets(), font));
    }
  }
}
