/*
 * An empty Serializable marker event; it has no state, so serializing it carries no data.
 */
package com.obdaro.android.data.events;

import java.io.Serializable;

public class InitializeEvent implements Serializable {

}
