/*
 * A RelativeLayout that reports back-key presses to an optional KeyboardListener before any input
 * method sees them, so the listener hears back even while the soft keyboard is open; the event
 * then continues through normal dispatch.
 */
package com.obdaro.ads.calculator.uiutils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public class GlobalLayout extends RelativeLayout {

  KeyboardListener listener;

  public GlobalLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public GlobalLayout(Context context) {
    super(context);
  }

  public void setListener(KeyboardListener pListener) {
    this.listener = pListener;
  }

  @Override
  public boolean dispatchKeyEventPreIme(KeyEvent event) {
    // Only the down action triggers the callback, so each press calls the listener once.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        if (listener != null) {
          listener.onBackKeyPressed();
        }
        Log.d("rvg", "Global layotu: back key:");
      }
    }
    return super.dispatchKeyEventPreIme(event);
  }
}
