/*
 * Contract for a pluggable login provider. It covers identity and version, an init and destroy
 * lifecycle, login and logout with state checks, and accessors for the signed-in user and a sized
 * icon string. authLogin and authLogout return nothing, and MOAuthListener carries their outcomes.
 */
package com.caltanix.mosdk;

import java.util.Map;

public interface MOAuth {

    enum SIZE {
        SMALL,
        MIDDLE,
        LARGE,
    }

    String  authId();
    String  authName();
    String  authVersion();
    boolean authInit(Map<String, Object> aArg);
    boolean authInited();
    void    authDestroy();
    void    authLogin(Map<String, Object> aArg);
    boolean authLogined();
    void    authLogout();
    String  authUserId();
    String  authUserEmail();
    String  authUserToken();
    String  authIcon(SIZE aIconSize);
    
    MOAuthListener getAuthListener();
    void setAuthListener(MOAuthListener aListener);
}
