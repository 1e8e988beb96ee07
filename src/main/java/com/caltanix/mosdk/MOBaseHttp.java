/*
 * Sends one POST request to a fixed host, port and path on a worker thread and delivers the result
 * on the thread that called init. init stores the target and builds a Handler. request shows a
 * loading indicator, runs _request on a new thread, and posts the MOError code and result map back
 * through SlotHandler. onRequestFinish hides the indicator and either passes the "data" value
 * through onParseJson to the registered MOBaseHttpInterface or shows an error message named by a
 * string key. init must come before request, which uses mActivity and mSlotHandler.
 */
package com.caltanix.mosdk;

import android.os.Handler;
import android.os.Message;

import com.caltanix.mosdk.ui.MOActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MOBaseHttp {
    private String mHost;
    private int mPort;
    private String mUri;
    private MOBaseHttpInterface mCallback;
    private MOActivity mActivity;
    private SlotHandler mSlotHandler;
    /**
     * Same object as this. The anonymous Thread in request uses it because this there refers to
     * the Thread.
     */
    private MOBaseHttp self;

    public MOBaseHttp(){
    }

    public void init(MOActivity aActivity, String aHost, int aPort, String aUri){
        self=this;
        mActivity=aActivity;
        mHost=aHost;
        mPort=aPort;
        mUri=aUri;
        // The no-argument Handler binds to the Looper of the calling thread. init must run on a
        // thread that has a Looper, or the constructor throws, and every result is handled on that
        // thread.
        mSlotHandler=new SlotHandler(self);
    }

    /**
     * Without a listener, successful results are dropped silently, while failures still show a
     * message.
     */
    public void setEventLister(MOBaseHttpInterface aCallback){
        mCallback=aCallback;
    }

    public MOBaseHttpInterface getEventLister(){
        return mCallback;
    }

    /**
     * Runs on the init thread via SlotHandler. It hides the loading indicator first in every case,
     * then maps the code to a callback or a message; e.g. MOERROR_DATA_ERROR shows
     * "mosdk_str_i_data_error".
     */
    @SuppressWarnings("unchecked")
    private void onRequestFinish(final int aRet, final Object aObj){
        MOActivity.hideLoading();
        switch(aRet){
            case MOError.MOERROR_OK:
                if(mCallback!=null){
                    // The cast holds because the only messages come from request, whose obj is the
                    // HashMap it created.
                    HashMap<String,Object> aMap = (HashMap<String, Object>)aObj;
                    try{
                        // On success _request stores "data", set to null when the reply had none,
                        // so the callback may receive null.
                        if(aMap.containsKey("data")){
                            onParseJson(aRet, aMap.get("data"));
                        }else{
                            onParseJson(aRet, null);
                        }
                    }catch(JSONException e) {
                        MOLog.info("getActivityData==JSONException====================="+e.toString());
                        MOUtil.errorMessageBS(mActivity, "mosdk_str_i_data_error");
                    }
                }
                break;
            case MOError.MOERROR_NETWORK_ERROR:
                MOLog.info("requestActivityData failed - network.");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_network_error");
                break;
            case MOError.MOERROR_DATA_ERROR:
                MOLog.info("invalid requestActivityData data");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_data_error");
                break;
            case MOError.MOERROR_ARGS_ERROR:
                MOLog.info("requestActivityData failed - args.");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_args_error");
                break;
            // Reached when the server answered with a nonzero "ret".
            case MOError.MOERROR_SERVER_RET_ERROR:
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_internal_error");
                break;
            default:
                MOLog.info("requestActivityData failed - unknown.");
                MOUtil.errorMessageBS(mActivity, "mosdk_str_i_unknown_error");
                break;
        }
    }

    /**
     * Hook for subclasses. By default it passes the raw data, a JSONObject or null, straight to
     * the callback; an override can parse it and throw JSONException to trigger the data-error
     * message. It is only called after mCallback was found non-null.
     */
    protected void onParseJson(int aRet, Object aObj) throws JSONException{
        mCallback.onRequestFinish(aRet, aObj);
    }
    
    /**
     * Must follow init. The network work runs on a new thread so the caller is not blocked, and
     * each call starts its own thread, so overlapping calls may finish in any order.
     */
    public void request(final Map<String, String> params){
        mActivity.showLoading("");
        new Thread(){
            public void run(){
                Map<String,Object> aMap = new HashMap<String,Object>();
                // The worker fills aMap and after sendToTarget no longer touches it, so the init
                // thread reads the map alone.
                int aReturn=self._request(aMap, params);
                // Message.obtain(handler) takes a pooled Message already targeted at SlotHandler;
                // what carries the MOError code and obj the result map.
                Message aMsg = Message.obtain(mSlotHandler);                
                aMsg.what=aReturn;
                aMsg.obj=aMap;
                aMsg.sendToTarget();
            }
        }.start();
    }
    
    /**
     * Static, so it holds no implicit outer reference. It keeps an explicit one and forwards each
     * message to onRequestFinish on the Looper thread captured in init.
     */
    private static class SlotHandler extends Handler{
        MOBaseHttp mHttp;
        SlotHandler(MOBaseHttp aHttp){ mHttp=aHttp; }
        @Override
        public void handleMessage(Message msg) {
            mHttp.onRequestFinish(msg.what, msg.obj);
        }
    }

    /**
     * Runs on the worker thread: builds a form body, posts it, parses the reply into aRes and
     * returns the MOError code that request sends back.
     */
    @SuppressWarnings({"deprecation", "unchecked"})
    private int _request(Map<String, Object> aRes, Map<String, String> params){
        MOPlatform platform = MOPlatform.instance();        
        String aHost = mHost;
        int aPort = mPort;
        String aUri = mUri;    
        // The app name comes from platform configuration under APP_NAME and is sent as appid on
        // every request.
        String aAppName = platform.getValue(MOConstants.APP_NAME);
           
        StringBuilder aSb = new StringBuilder();
        // The body starts with appid and appends each param as &key=value in map iteration order,
        // as-is; e.g. app name "demo" with params {uid=7} gives "&appid=demo&uid=7". Null params
        // send appid only.
        aSb.append("&appid=").append(aAppName);
        if(params!=null){

            Iterator iter = params.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                aSb.append("&" + key + "=").append(val);
            }
        }
        String aPost = aSb.toString();
        MOLog.info("http_request======================="+aHost+":"+aPort+":"+aUri+":"+aPost);
        String aData=MOUtil.http_request("POST", false, aHost, aPort, aUri, "", aPost);
        int result;
        // A null or empty reply counts as a network error; anything else must parse as a JSON
        // object.
        if(aData!=null && !aData.isEmpty()){
            try{
                MOLog.info("getActivityData======================="+aData);
                    JSONObject aJSON = new JSONObject(aData);
                    // Both "ret" and "error" are required even on success. A reply missing either
                    // throws JSONException and becomes MOERROR_DATA_ERROR.
                    int aInt = aJSON.getInt("ret");
                    String aDesc = aJSON.getString("error");
                    // E.g. {"ret":5,"error":"bad"} stores code 5 and message "bad" and returns
                    // MOERROR_SERVER_RET_ERROR, while {"ret":0,"error":"","data":{"a":1}} stores
                    // that data object and returns MOERROR_OK.
                    if(aInt!=0){
                        aRes.put("code", aInt);
                        aRes.put("message", aDesc);
                        result=MOError.MOERROR_SERVER_RET_ERROR;
                    }else{
                        JSONObject aParams;
                        // When present, "data" must be a JSON object; a string, array or number
                        // there throws and gives MOERROR_DATA_ERROR.
                        if(aJSON.has("data")){
                            aParams=aJSON.getJSONObject("data");
                        }else{
                            aParams=null;
                        }
                        aRes.put("data", aParams);
                        result=MOError.MOERROR_OK;
                    }
            }catch(JSONException e) {
                MOLog.info("getActivityData==JSONException====================="+e.toString());
                result=MOError.MOERROR_DATA_ERROR;
            }
        }else{
            result=MOError.MOERROR_NETWORK_ERROR;
        }
        return result;
    }
}
