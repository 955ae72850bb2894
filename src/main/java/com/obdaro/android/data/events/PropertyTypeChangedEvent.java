/*
 * A marker event with no data, posted to signal that the property type changed.
 */
package com.obdaro.android.data.events;

public class PropertyTypeChangedEvent
{

    public PropertyTypeChangedEvent()
    {
        super();
    }

}
