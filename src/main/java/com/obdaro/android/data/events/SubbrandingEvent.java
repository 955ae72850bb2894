/*
 * Serializable pairing of a subbranding flag with a server message; the private fields are set
 * once by the constructor and only read afterwards.
 */
package com.obdaro.android.data.events;

import java.io.Serializable;

public class SubbrandingEvent implements Serializable {
  private boolean isSubbranded;
  private String serverMessage;

  public SubbrandingEvent(boolean iIsSubbranded, String iServerMessage) {
    this.isSubbranded = iIsSubbranded;
    this.serverMessage = iServerMessage;
  }

  public boolean isSubbranded() {
    return this.isSubbranded;
  }

  public String getServerMessage() {
    return this.serverMessage;
  }
}
