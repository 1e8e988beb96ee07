/*
 * Receives the outcome of a share: cancelled, failed or succeeded.
 */
package com.caltanix.mosdk;

public interface MOShareListener {
    void onShareCancel();
    void onShareError();
    void onShareSuccess();
}
