/*
 * OnInit at once hands the listener a new DefaultProvider, returning 0.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.provider.DefaultProvider;

/**
 * Stand-in for the device identifier service, for tests only. OnInit tells the listener this
 * device's identifiers; as a listener itself it keeps the last provider it was told of.
 */
public class MainMdidSdk implements IIdentifierListener {

    public DefaultProvider provider;

    public int OnInit(Context context, IIdentifierListener listener) {
        listener.onIdentifiers(new DefaultProvider());
        return 0;
    }

    @Override
    public void onIdentifiers(DefaultProvider provider) {
        this.provider = provider;
    }
}
