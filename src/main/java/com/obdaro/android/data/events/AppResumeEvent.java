package com.obdaro.android.data.events;

/* Eventbus event representing "resume app" event
 */

public class AppResumeEvent {
}
