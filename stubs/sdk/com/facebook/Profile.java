// Stand-in for the Facebook SDK: Profile, present while an account is signed in.
package com.facebook;

public class Profile {
    public static Profile getCurrentProfile() {
        return (AccessToken.getCurrentAccessToken() == null) ? null : new Profile();
    }
}
