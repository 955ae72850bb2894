package com.obdaro.ads.calculator.uiutils;

/**
 * Told by {@link GlobalLayout} of a Back press before the input method handles it.
 */
public interface KeyboardListener {

  void onBackKeyPressed();
}
