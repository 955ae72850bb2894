package com.obdaro.android.data.events;

import android.content.Context;

/**
 * A failure event whose message is shown to the user.
 */
public interface TerribleFailureEvent {

  String getMessage(Context context);
}
