/*
 * Callbacks for MOAuth login and logout outcomes. Each passes the provider that raised it, and
 * failures also carry an MOError.
 */
package com.caltanix.mosdk;

public interface MOAuthListener {
    void authLoginSuccess(MOAuth aAuth);
    void authLoginFailure(MOAuth aAuth, MOError aError);
    void authLoginCancelled(MOAuth aAuth);
    void authLogoutSuccess(MOAuth aAuth);
    void authLogoutFailure(MOAuth aAuth, MOError aError);
}
