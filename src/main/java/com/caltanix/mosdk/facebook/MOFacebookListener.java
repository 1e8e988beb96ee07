/*
 * Callback for the outcome of Facebook invite and share actions, each ending in success, cancel or
 * error. Invite success carries the invitee list, invite error carries the FacebookException, and
 * share error carries no details.
 */
package com.caltanix.mosdk.facebook;

import com.facebook.FacebookException;

import java.util.List;

public interface MOFacebookListener {
    public void onInviteSuccess(List<String> aInvitees);
    public void onInviteCancel();
    public void onInviteError(FacebookException aException);
    public void onShareSuccess();
    public void onShareCancel();
    public void onShareError();
}
