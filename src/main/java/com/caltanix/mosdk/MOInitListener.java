/*
 * Reports the outcome of platform initialization: the MOPlatform instance on success, or an
 * MOError on failure.
 */
package com.caltanix.mosdk;

public interface MOInitListener {
	void initSuccess(MOPlatform aPlatform);
	void initFailure(MOError aError);
}
