package com.obdaro.android.data.events;

import android.util.Pair;

import com.obdaro.android.data.session.LoginResult;

/**
 * Extends Android's Pair<LoginResult, String> by copying first and second from the given pair, and
 * adds a loading flag.
 */
public class LoginResultEvent extends Pair<LoginResult, String> {
    private final boolean isLoading;

    public LoginResultEvent(Pair<LoginResult, String> pair, boolean iIsLoading) {
        // pair must not be null, because its fields are read before anything else happens.
        super(pair.first, pair.second);
        isLoading = iIsLoading;
    }

    public boolean isLoading() {
        return isLoading;
    }
}
