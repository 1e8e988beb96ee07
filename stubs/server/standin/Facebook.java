/*
 * Stand-in for the Facebook activity server on graph.sdk.example: like, share and invite reward
 * tiers from facebook_rewards.json ("1", "2", "3"); each user's counts in memory, by userid. A
 * tier is claimed once the user's count reaches its num; claimed tiers are numbered from 1, as the
 * SNS form reads them. The like count is the page's ("num" of "1"), claimed up to the likenum the
 * user last reported.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class Facebook implements StandInServer.Host {
    public static class User {
        public int likes;
        public int shares;
        public int invites;
    }

    /** The users by userid; a test may look at them or change a count. */
    public final Map<String, User> users = new HashMap<>();
    private final JSONObject mData;
    private final Aas mAas;

    Facebook(Aas aAas) throws Exception {
        mData = StandInServer.data("facebook_rewards.json");
        mAas = aAas;
    }

    @Override
    public StandInServer.Answer handle(String aBase, String aPath, Map<String, String> aParams) throws Exception {
        if (!aPath.matches("/facebook/(activity|onlike|onshare|oninvite)")) return null;
        String aAppId = aParams.get("appid");
        if (!String.valueOf(mAas.app()).equals(aAppId)) return Passport.error(10, "unknown app: " + aAppId);
        String aUserId = aParams.get("userid");
        if (aUserId == null || aUserId.isEmpty()) return Passport.error(30, "no userid");
        User aUser = users.computeIfAbsent(aUserId, aKey -> new User());
        switch (aPath) {
        case "/facebook/activity":
            return answer(new JSONObject().put("fblike", mData.getInt("fblike"))
                .put("1", tab("1", mData.getJSONObject("1").getInt("num"), aUser.likes))
                .put("2", tab("2", aUser.shares, aUser.shares))
                .put("3", tab("3", aUser.invites, aUser.invites)));
        case "/facebook/onlike":
            int aLikes = Integer.parseInt(aParams.getOrDefault("likenum", "0"));
            aUser.likes = Math.min(aLikes, mData.getJSONObject("1").getInt("num"));
            return answer(new JSONObject().put("list", claimed("1", aUser.likes)));
        case "/facebook/onshare":
            aUser.shares = raise("2", aUser.shares, 1);
            return answer(new JSONObject());
        default:
            int aIds = 0;
            for (String aId : aParams.getOrDefault("inviteto", "").split(",")) {
                if (!aId.isEmpty()) aIds++;
            }
            aUser.invites = raise("3", aUser.invites, aIds);
            return answer(new JSONObject().put("list", claimed("3", aUser.invites)));
        }
    }

    /** An activity as the form reads it: rewards, the count shown, the max and the claimed tiers. */
    private JSONObject tab(String aKey, int aNum, int aCount) throws Exception {
        JSONObject aTab = mData.getJSONObject(aKey);
        return new JSONObject().put("reward", aTab.getJSONArray("reward")).put("num", aNum)
            .put("nmax", aTab.getInt("nmax")).put("ureward", claimed(aKey, aCount));
    }

    /** The tiers of an activity, numbered from 1, whose num aCount has reached. */
    private JSONArray claimed(String aKey, int aCount) throws Exception {
        JSONArray aRewards = mData.getJSONObject(aKey).getJSONArray("reward");
        JSONArray aList = new JSONArray();
        for (int aIndex = 0; aIndex < aRewards.length(); aIndex++) {
            if (aCount >= aRewards.getJSONObject(aIndex).getInt("num")) aList.put(aIndex + 1);
        }
        return aList;
    }

    /** A count raised by aBy, up to the activity's nmax. */
    private int raise(String aKey, int aCount, int aBy) throws Exception {
        return Math.min(aCount + aBy, mData.getJSONObject(aKey).getInt("nmax"));
    }

    private static StandInServer.Answer answer(JSONObject aData) throws Exception {
        return StandInServer.Answer.json(new JSONObject().put("ret", 0).put("error", "").put("data", aData));
    }
}
