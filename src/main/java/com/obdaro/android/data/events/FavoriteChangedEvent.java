package com.obdaro.android.data.events;

// Eventbus event representing that data associated with favorites
// has changed and should be refreshed.
public class FavoriteChangedEvent
{

}
