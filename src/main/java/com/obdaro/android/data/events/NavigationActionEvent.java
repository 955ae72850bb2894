/*
 * Asks for a navigation to one NavActionEnum item with an optional Bundle of arguments. The Pair
 * varargs constructor builds the Bundle through Utils.createArguments, and every constructor ends
 * up in the Bundle form.
 */
package com.obdaro.android.data.events;

import android.os.Bundle;
import android.util.Pair;

import com.obdaro.android.ui.NavActionEnum;
import com.obdaro.android.util.Utils;

public class NavigationActionEvent
{
    private final NavActionEnum navigationItem;

    private final Bundle arguments;

    public NavigationActionEvent(NavActionEnum navigationItem)
    {
        // The cast picks the Bundle constructor; a bare null would be ambiguous with the varargs
        // constructor and would not compile.
        this(navigationItem, (Bundle) null);
    }

    public NavigationActionEvent(
        NavActionEnum iNavigationItem, Pair<String, ?>... arg)
    {
        // Each Pair supplies a key and a value, and Utils.createArguments packs them into the
        // Bundle that is stored.
        this(iNavigationItem, Utils.createArguments(arg));
    }

    public NavigationActionEvent(
        NavActionEnum iNavigationItem, Bundle iArguments)
    {
        navigationItem = iNavigationItem;
        arguments = iArguments;
    }

    public NavActionEnum getNavigationItem()
    {
        return navigationItem;
    }

    public Bundle getArguments()
    {
        return arguments;
    }

}
