/*
 * Reports the players a user invited on Facebook to the login server at /facebook/oninvite. The
 * constructor resolves host and port from localized strings, and request sends the user, game user
 * and invitee fields. onParseJson then reads the integer ids in the reply's "list" array and
 * passes them to the event listener as a List<Integer>.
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

public class FacebookOninviteHttp  extends MOBaseHttp{

    public FacebookOninviteHttp(MOActivity aActivity) {
        String aHost, aUri;
        int aPort;
        aHost = MOUtil.getLocalizedString(aActivity, "mosdk_login_host");
        aPort = Integer.parseInt(MOUtil.getLocalizedString(aActivity, "mosdk_login_port"));
        aUri = "/facebook/oninvite";

        super.init(aActivity, aHost, aPort, aUri);
    }

    /**
     * Launch the http to report the facebook invitations.
    */
    public void request(String aUserId, String aUsername, MOGameUser mGameUser, List<String> to) {
        // The invitees are joined into one field after each id is encoded, so the commas stay
        // separators. Example: two ids give "id1,id2" with their encoded forms, and an empty list
        // sends "".
        String inviteto = "";

        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", aUserId);
        params.put("username", MOUtil.encodeURL(aUsername));
        params.put("gameUserid", MOUtil.encodeURL(mGameUser.getUserId()));
        params.put("serverid", MOUtil.encodeURL(mGameUser.getServerId()));
        params.put("locale", MOUtil.encodeURL(mGameUser.getLocale()));
        params.put("extra", MOUtil.encodeURL(mGameUser.getExtra()));

        for (int i = 0; i<to.size(); i++) {
            // A comma goes only before the second and later entries.
            if (inviteto != "") {
                inviteto = inviteto + ",";
            }
            inviteto = inviteto + MOUtil.encodeURL(to.get(i));
        }
        params.put("inviteto", inviteto);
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

        // The list is in reply order and may be empty.
        getEventLister().onRequestFinish(aRet, ureward);
    }
}
