/*
 * Failure event whose message is the unauthorized_request string resource with the feature name as
 * its one format argument, resolved through the Context's Resources on each getMessage call.
 */
package com.obdaro.android.data.events;

import android.content.Context;

import com.obdaro.android.R;

public class UnauthorizedActionEvent implements TerribleFailureEvent {
  private final StringWrapper message;

  public UnauthorizedActionEvent(String feature) {
    message = new StringWrapper(null, R.string.unauthorized_request, new Object[] {feature});
  }

  @Override
  public String getMessage(Context context) {
    return message.getString(context.getResources());
  }
}
