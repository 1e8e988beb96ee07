/*
 * Receiver for MOBaseHttp results; onRequestFinish gets the success code and the response data.
 */
package com.caltanix.mosdk;

public interface MOBaseHttpInterface {
	void onRequestFinish(int aRet, Object aObj);
	void onRequestError(MOError aError);
}
