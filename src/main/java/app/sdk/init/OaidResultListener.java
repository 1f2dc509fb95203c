/*
 * OAID callback type narrowed to one method that receives the identifier.
 */
package app.sdk.init;

import app.oaid.OaidCallback;

/**
 * Receives the OAID that the device identifier service hands out.
 */
public interface OaidResultListener extends OaidCallback {
    void onResult(String oaid);
}
