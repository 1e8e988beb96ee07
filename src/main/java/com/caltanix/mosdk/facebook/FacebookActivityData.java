/*
 * Holds the reward setup of one Facebook activity, parsed from a JSON object. It keeps reward
 * entries as title, content and num strings, the counters num and nmax, a list of integer reward
 * ids, and a fblikeOpen flag that the caller sets separately. The constructor starts with empty
 * lists, and parseJson adds to them.
 */
package com.caltanix.mosdk.facebook;

import com.caltanix.mosdk.MOLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivityData {

    // Access a Get method.
    public List<HashMap<String, String>> getReward() {
        return reward;
    }
    public int getNum() {
        return num;
    }
    public int getMax() {
        return nmax;
    }

    public void setFblikeOpen(int val) {
        fblikeOpen = val;
    }
    public int getFblikeOpen() {
        return fblikeOpen;
    }

    /**
     * Returns the live list, so changes by the caller show up here.
     */
    public List<Integer> getUreward() {
        return ureward;
    }

    public void setUreward(List<Integer> ureward) {
        this.ureward = ureward;
    }

    /**
     * Both arrays are fetched before anything is stored, but a missing key inside an entry throws
     * after earlier entries were added. The entries are appended, so parsing twice into one object
     * doubles the lists.
     */
    public void parseJson(JSONObject activityList) throws JSONException{
        JSONArray rewardList = activityList.getJSONArray("reward");
        JSONArray urewardList = activityList.getJSONArray("ureward");
        for (int i = 0; i < rewardList.length(); i++) {
            HashMap<String, String> aMap = new HashMap<String, String>();
            JSONObject rewardDetail = rewardList.getJSONObject(i);
            String title = rewardDetail.getString("title");
            String content = rewardDetail.getString("content");
            String num = rewardDetail.getString("num");

            aMap.put("title", title);
            aMap.put("content", content);
            aMap.put("num", num);
            reward.add(aMap);
        }
        this.num = activityList.getInt("num");
        nmax = activityList.getInt("nmax");
        MOLog.info("strNum:========================%d:%d\n", this.num, nmax);
        for (int i = 0; i < urewardList.length(); i++) {
            int rewardId = urewardList.getInt(i);
            ureward.add(rewardId);
        }
    }

    private List<HashMap<String, String>> reward;

    private int num;
    private int nmax;

    private List<Integer> ureward;

    /**
     * Not read by parseJson; only setFblikeOpen changes it from 0.
     */
    private int fblikeOpen;

    //初期化
    public FacebookActivityData(){
        reward = new ArrayList<HashMap<String, String>>();
        num = 0;
        nmax = 0;
        ureward = new ArrayList<Integer>();
        fblikeOpen = 0;
    }
}
