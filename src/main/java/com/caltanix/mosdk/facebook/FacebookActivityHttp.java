/*
 * Requests the Facebook activity data for a user from the login server at /facebook/activity. The
 * constructor takes host and port from localized strings, and request sends the user and server
 * ids through MOBaseHttp. MOBaseHttp then calls onParseJson with the parsed reply, which builds a
 * FacebookActivityData for each of the keys "1", "2" and "3". It hands that map to the event
 * listener.
 */
package com.caltanix.mosdk.facebook;

import com.caltanix.mosdk.MOBaseHttp;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivityHttp extends MOBaseHttp {

    public FacebookActivityHttp(MOActivity aActivity) {
        String aHost, aUri;
        int aPort;
        aHost = MOUtil.getLocalizedString(aActivity, "mosdk_login_host");
        // The port string must parse as an int, or the constructor throws NumberFormatException.
        aPort = Integer.parseInt(MOUtil.getLocalizedString(aActivity, "mosdk_login_port"));
        aUri = "/facebook/activity";

        super.init(aActivity, aHost, aPort, aUri);
    }

    /**
     * Launch the http to request the facebook activity data.
    */
    public void request(String aUserId, String aUsername, MOGameUser mGameUser) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", aUserId);
        // Username and server id are URL-encoded, while the user id is sent as given.
        params.put("username", MOUtil.encodeURL(aUsername));
        params.put("serverid", MOUtil.encodeURL(mGameUser.getServerId()));
        super.request(params);
    }

    //pass the http response to the high-level
    @Override
    protected void onParseJson(int aRet, Object aObj) throws JSONException
    {
        //連携のデータを取得
        JSONObject actData = (JSONObject)aObj;
        // Each key must be present with the cast type, or an exception propagates. The cast to int
        // requires the fblike value to be an Integer.
        JSONObject likeList = (JSONObject)actData.get("1");
        JSONObject shareList = (JSONObject)actData.get("2");
        JSONObject inviteList = (JSONObject)actData.get("3");
        int fbLikeOpen = (int)actData.get("fblike");

        //連携のデータ化
        HashMap<String, FacebookActivityData> activityData = new HashMap<String, FacebookActivityData>();

        //いいね！のデータ
        FacebookActivityData likeData = new FacebookActivityData();
        likeData.parseJson(likeList);
        // Only the like data receives the fblike flag; the share and invite data keep 0.
        likeData.setFblikeOpen(fbLikeOpen);

        //シェアのデータ
        FacebookActivityData shareData = new FacebookActivityData();
        shareData.parseJson(shareList);

        //招待のデータ
        FacebookActivityData inviteData = new FacebookActivityData();
        inviteData.parseJson(inviteList);

        activityData.put("1", likeData);
        activityData.put("2", shareData);
        activityData.put("3", inviteData);

        // The listener receives the map as a plain Object with the return code from MOBaseHttp.
        getEventLister().onRequestFinish(aRet, activityData);
    }
}
