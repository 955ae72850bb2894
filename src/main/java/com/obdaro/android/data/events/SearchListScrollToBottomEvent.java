/*
 * Carries one int server index, fixed at construction and read through getServerIndex.
 */
package com.obdaro.android.data.events;

public class SearchListScrollToBottomEvent {
  private int serverIndex;

  public SearchListScrollToBottomEvent(int iServerIndex) {
    this.serverIndex = iServerIndex;
  }

  public int getServerIndex() {
    return this.serverIndex;
  }
}
