package com.obdaro.android.data.events;

/*
 Eventbus event representing "pause app" event
 */

public class AppPauseEvent {

}
