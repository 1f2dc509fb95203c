/*
 * One random OAID per run.
 */
package com.bun.miitmdid.provider;

import java.util.UUID;

/**
 * Stand-in for the device identifier service, for tests only: this stand-in device's OAID, made
 * once per run.
 */
public class DefaultProvider {

    public static final String DEVICE_OAID = UUID.randomUUID().toString();

    public String getOAID() {
        return DEVICE_OAID;
    }
}
