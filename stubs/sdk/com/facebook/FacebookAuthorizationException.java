// Stand-in for the Facebook SDK: FacebookAuthorizationException, a failed sign-in.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String aMessage) {
        super(aMessage);
    }
}
