/*
 * Reports a Facebook like with its count to the login server at /facebook/onlike. The constructor
 * resolves host and port from localized strings, and request sends the user and game user fields.
 * onParseJson passes the integer ids from the reply's "list" array to the event listener as a
 * List<Integer>.
 */
package com.caltanix.mosdk.facebook;

import com.caltanix.mosdk.MOBaseHttp;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookOnlikeHttp extends MOBaseHttp {

    public FacebookOnlikeHttp(MOActivity aActivity) {
        String aHost, aUri;
        int aPort;
        aHost = MOUtil.getLocalizedString(aActivity, "mosdk_login_host");
        aPort = Integer.parseInt(MOUtil.getLocalizedString(aActivity, "mosdk_login_port"));
        aUri = "/facebook/onlike";

        super.init(aActivity, aHost, aPort, aUri);
    }

    /**
     * Launch the http to report the facebook like.
    */
    public void request(String aUserId, String aUsername, MOGameUser  mGameUser, int likenum) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", aUserId);
        params.put("username", MOUtil.encodeURL(aUsername));
        params.put("gameuserid", MOUtil.encodeURL(mGameUser.getUserId()));
        params.put("serverid", MOUtil.encodeURL(mGameUser.getServerId()));
        params.put("locale", MOUtil.encodeURL(mGameUser.getLocale()));
        params.put("extra", MOUtil.encodeURL(mGameUser.getExtra()));

        // The count is sent as its decimal string, for example 3 becomes "3".
        params.put("likenum", ""+likenum);

        super.request(params);
    }

    //pass the http response to the high-level
    @Override
    protected void onParseJson(int aRet, Object aObj) throws JSONException
    {
        //連携のデータを取得
        JSONObject actData = (JSONObject)aObj;
        // A missing "list" key or a value that is not an array throws before the listener is
        // called.
        JSONArray urewardList = (JSONArray)actData.get("list");
        List<Integer> ureward = new ArrayList<Integer>();

        for (int i = 0; i < urewardList.length(); i++) {
            int rewardId = urewardList.getInt(i);
            ureward.add(rewardId);
        }

        getEventLister().onRequestFinish(aRet, ureward);
    }
}
