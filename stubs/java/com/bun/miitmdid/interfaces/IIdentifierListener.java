/*
 * Receives the identifier provider.
 */
package com.bun.miitmdid.interfaces;

import com.bun.miitmdid.provider.DefaultProvider;

/**
 * Stand-in for the device identifier service, for tests only: told the device's identifiers.
 */
public interface IIdentifierListener {
    void onIdentifiers(DefaultProvider provider);
}
