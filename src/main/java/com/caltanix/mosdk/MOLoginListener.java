package com.caltanix.mosdk;

/**
 * login listener.
 *
 */
public interface MOLoginListener {
	/**
	 * login successfully.
	 * @param aUser login user.
	 */
	void loginSuccess(MOUser aUser);

	/**
	 * login failed.
	 * @param aError error message.
	 */
	void loginFailure(MOError aError);

	/**
	 * login cancelled.
	 */
	void loginCancelled();
}
