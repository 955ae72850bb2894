/*
 * Tells the drawer whether to open or close and whether to lock it in that state. The constructor
 * is private, so instances come only from the four factories.
 */
package com.obdaro.android.data.events;

public class DrawerChangeEvent
{

    /**
     * The close and open factories differ only in the open flag. The forms without an argument
     * pass false for lock, so the drawer stays unlocked.
     */
    public static DrawerChangeEvent closeDrawer(boolean lock)
    {
        return new DrawerChangeEvent(false, lock);
    }

    public static DrawerChangeEvent closeDrawer()
    {
        return new DrawerChangeEvent(false, false);
    }

    public static DrawerChangeEvent openDrawer(boolean lock)
    {
        return new DrawerChangeEvent(true, lock);
    }

    public static DrawerChangeEvent openDrawer()
    {
        return new DrawerChangeEvent(true, false);
    }

    private boolean open;
    private boolean locked;

    private DrawerChangeEvent(boolean iOpen, boolean iLocked)
    {
        open = iOpen;
        locked = iLocked;
    }

    public boolean shouldOpen()
    {
        return open;
    }

    public boolean shouldLock()
    {
        return locked;
    }

}
