/*
 * Reports a Facebook share to the login server at /facebook/onshare, with the user and game user
 * fields URL-encoded except the user id. The constructor resolves host and port from localized
 * strings, as the other Facebook requests do. The reply body is not read: the listener receives
 * only the return code.
 */
package com.caltanix.mosdk.facebook;

import com.caltanix.mosdk.MOBaseHttp;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class FacebookOnshareHttp  extends MOBaseHttp{

    public FacebookOnshareHttp(MOActivity aActivity) {
        String aHost, aUri;
        int aPort;
        aHost = MOUtil.getLocalizedString(aActivity, "mosdk_login_host");
        aPort = Integer.parseInt(MOUtil.getLocalizedString(aActivity, "mosdk_login_port"));
        aUri = "/facebook/onshare";

        super.init(aActivity, aHost, aPort, aUri);
    }

    /**
     * Launch the http to report the facebook share.
    */
    public void request(String aUserId, String aUsername, MOGameUser  mGameUser) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", aUserId);
        params.put("username", MOUtil.encodeURL(aUsername));
        params.put("gameuserid", MOUtil.encodeURL(mGameUser.getUserId()));
        params.put("serverid", MOUtil.encodeURL(mGameUser.getServerId()));
        params.put("locale", MOUtil.encodeURL(mGameUser.getLocale()));
        params.put("extra", MOUtil.encodeURL(mGameUser.getExtra()));

        super.request(params);
    }

    //pass the http response to the high-level
    @Override
    protected void onParseJson(int aRet, Object aObj) throws JSONException
    {
        // The result object is always null, so callers can rely only on aRet.
        getEventLister().onRequestFinish(aRet, null);
    }
}
