package com.caltanix.mosdk;

/**
 * Callback pair for a logout request. The success callback receives the user that was logged out.
 */
public interface MOLogoutListener {
    /**
     * Called when the logout operation successed
     * @param aUser    the user logged out successfully
     */
    public void logoutSuccess(String aUser);

    /**
     * Called when the logout operation failed
     */
    public void logoutFailure(MOError aError);
}
