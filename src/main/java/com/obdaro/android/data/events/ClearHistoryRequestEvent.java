package com.obdaro.android.data.events;

/* EventBus event for clearing history request. */

public class ClearHistoryRequestEvent
{
}
