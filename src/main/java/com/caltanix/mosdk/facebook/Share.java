/*
 * Bridges the SDK's share interface to the Facebook SDK: it posts link updates or photos, sends
 * game requests, and opens a Facebook social view form inside MOActivity. share and invite each
 * call initFacebook first, which fetches the platform share listener, creates a new
 * CallbackManager, registers login, share and game-request callbacks on it, and binds the dialogs
 * to the given activity. Results reach those callbacks when onActivityResult forwards to that
 * callback manager. The Bundle given to share or invite is kept in pendingBundle, and a post that
 * cannot be shown is recorded in pendingAction so that a later successful login replays it.
 * showSnsView stores the users, and MOActivity's onCreate call on this listener builds the
 * SnsViewForm from them.
 */
package com.caltanix.mosdk.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOShare;
import com.caltanix.mosdk.MOShareListener;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.ui.MOActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Share implements MOShare, MOActivity.StateListener
{

    /**
     * Permission looked up in the current access token's permission set; holding it selects the
     * dialog's default mode or the direct ShareApi path.
     */
    private final static String PERMISSION = "publish_actions";

    /**
     * Value of the intent's "case" extra; showSnsView starts MOActivity with it, and onCreate
     * builds the SnsViewForm only when it matches.
     */
    public final static String CASE_MC_FACEBOOK = "case.facebook.snsview";

    private Activity mActivity;
    private Context mContext;

    private  MOFacebookListener mFacebookSnsListener = null;
    /**
     * Set in initFacebook from MOPlatform; the callbacks that use it without a null check are
     * registered only on the branch where it was found non-null, while mFacebookSnsListener is
     * optional and checked at each use.
     */
    private  MOShareListener    mShareListener       = null;

    /**
     * Non-null while the social view form is open, which is what checkSnsView reports;
     * closeSnsView and destroyApp close it and reset it to null.
     */
    private  SnsViewForm             mSnsView      = null;

    /**
     * Parameters of the latest share or invite call; postStatusUpdate, postPhoto and doInvite read
     * their keys from here, so a replayed pending action uses the most recent bundle.
     */
    private Bundle pendingBundle = new Bundle();

    /**
     * Post that could not be presented yet; login success replays and clears it, login cancel
     * clears it, and a login error clears it only for authorization failures.
     */
    private PendingAction pendingAction = PendingAction.NONE;


    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    /**
     * Filled by ShareDialog.canShow in initFacebook; false sends the post to the ShareApi path or
     * into pendingAction.
     */
    private boolean canPresentShareDialog;
    private boolean canPresentShareDialogWithPhotos;
    private Share self;
    private MOUser mSnsUser;

    private MOGameUser mSnsGameUser;

    private ProfileTracker profileTracker;



    private boolean bFacebook = false;


    /**
     * Returns true only when the map holds a Context under "arg.context"; a null map returns false
     * without logging, and a missing or wrong value logs an error, with mContext left unchanged in
     * both cases.
     */
    @Override
    public boolean init(Map<String, Object> aParams)
    {
        // Validate incoming context object
        boolean aResult = false;
        if (null != aParams)
        {
            Object aObj = aParams.get("arg.context");
            if (null != aObj && aObj instanceof Context)
            {
                aResult = true;
                mContext = (Context) aObj;
            }
            else
            {
                MOLog.error("facebook Share: Invalid context");
            }
        }
        return aResult;
    }

    /**
     * Each call replaces the callback manager and both dialogs; when the platform has no share
     * listener nothing is created, so these fields keep earlier values, or null on a first call.
     */
    public void initFacebook(Activity aActivity){
        MOPlatform aPlatform = MOPlatform.instance();
        mShareListener = aPlatform.getShareListener();
        if (null == mShareListener){
            MOLog.error("Example.facebook share: invalid share listener");
        }
        else
        {
            // onActivityResult forwards only to the manager created by the most recent call, so
            // callbacks registered on older managers no longer receive results.
            this.callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            // Replays whatever post was deferred while the user lacked a login or
                            // permission.
                            handlePendingAction();
                        }

                        @Override
                        public void onCancel() {
                            if (pendingAction != PendingAction.NONE) {
                                pendingAction = PendingAction.NONE;
                            }
                            mShareListener.onShareCancel();
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            // Only authorization failures drop the deferred post; other errors
                            // keep it so a later successful login can still replay it.
                            if (pendingAction != PendingAction.NONE
                                    && exception instanceof FacebookAuthorizationException) {
                                pendingAction = PendingAction.NONE;
                            }
                            mShareListener.onShareError();
                        }
                    });

            this.shareDialog = new ShareDialog(aActivity);
            this.shareDialog.registerCallback(callbackManager, shareCallback);
            this.canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
            this.canPresentShareDialogWithPhotos = ShareDialog.canShow(SharePhotoContent.class);

            gameRequestDialog = new GameRequestDialog(aActivity);
            gameRequestDialog.registerCallback(callbackManager,gameInviteCallback);

        }
    }

    public void setFacebookSnsListener(MOFacebookListener aFacebookSnsListener){
        mFacebookSnsListener = aFacebookSnsListener;
    }

    /**
     * Reports each share result to the platform listener and, when set, to the Facebook-specific
     * listener.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            MOLog.info("HelloFacebook=====Canceled");
            mShareListener.onShareCancel();
            if (mFacebookSnsListener !=null){
                mFacebookSnsListener.onShareCancel();
            }
        }

        @Override
        public void onError(FacebookException error) {
            MOLog.info("HelloFacebook====" + String.format("Error: %s", error.toString()));
            mShareListener.onShareError();
            if (mFacebookSnsListener !=null){
                mFacebookSnsListener.onShareError();
            }
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            MOLog.info("HelloFacebook===Success!");
            // A success without a post id is reported as an error to both listeners rather than as
            // success.
            if (result.getPostId() != null) {
                mShareListener.onShareSuccess();
                if (mFacebookSnsListener !=null){
                    mFacebookSnsListener.onShareSuccess();
                }
            }else{
                mShareListener.onShareError();
                if (mFacebookSnsListener !=null){
                    mFacebookSnsListener.onShareError();
                }
            }
        }
    };

    /**
     * Invite results go only to the Facebook-specific listener; the platform share listener is not
     * told.
     */
    FacebookCallback<GameRequestDialog.Result> gameInviteCallback = new FacebookCallback<GameRequestDialog.Result>() {
        @Override
        public void onSuccess(GameRequestDialog.Result result) {
            MOLog.info("GameRequestDialog=============onSuccess====!"+result.toString()+ result.getRequestRecipients());
            if (mFacebookSnsListener !=null){
                mFacebookSnsListener.onInviteSuccess(result.getRequestRecipients());
            }
        }

        @Override
        public void onCancel() {
            MOLog.info("GameRequestDialog=============onCancel====!");
            if (mFacebookSnsListener !=null){
                mFacebookSnsListener.onInviteCancel();
            }
        }

        @Override
        public void onError(FacebookException error) {
            MOLog.info("GameRequestDialog=============onError====!"+error.toString());
            if (mFacebookSnsListener !=null){
                mFacebookSnsListener.onInviteError(error);
            }
        }
    };
    /**
     * Builds link content from the bundle keys title, desc, img and url, and adds the image only
     * when img is present. With a dialog available, a publish permission picks the default mode
     * and its absence forces FEED mode; without one, ShareApi is used only when both a profile and
     * the permission exist. Example: no dialog, a profile, but a token lacking publish_actions
     * sets POST_STATUS_UPDATE and shows nothing.
     */
    private void postStatusUpdate() {

        String title = pendingBundle.getString("title");
        String desc = pendingBundle.getString("desc");
        String img = pendingBundle.getString("img");
        String url = pendingBundle.getString("url");
        Profile profile = Profile.getCurrentProfile();
        ShareLinkContent linkContent ;
        if (img!=null) {
             linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(desc)
                    .setImageUrl(Uri.parse(img))
                    .setContentUrl(Uri.parse(url))
                    .build();
        }else {
            linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setContentDescription(desc)
                    .setContentUrl(Uri.parse(url))
                    .build();
        }
        if (canPresentShareDialog) {
            if (hasPublishPermission()){
                shareDialog.show(linkContent);
            }else{
                shareDialog.show(linkContent, ShareDialog.Mode.FEED);
            }

        } else if (profile != null && hasPublishPermission()) {
            ShareApi.share(linkContent, shareCallback);
        } else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * Decodes the drawable resource whose id is the bundle's "iconId" (getInt gives 0 when absent)
     * and shares it as a single photo. Unlike link posts there is no FEED fallback and no profile
     * check, so without a photo dialog the permission alone decides between ShareApi and
     * deferring.
     */
    private void postPhoto(Activity aActivity) {


        int iconId = pendingBundle.getInt("iconId");

        Bitmap image = BitmapFactory.decodeResource(aActivity.getResources(),
                iconId);


        SharePhoto sharePhoto = new SharePhoto.Builder()
                .setBitmap(image)
                .build();
        ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();
        photos.add(sharePhoto);
        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .setPhotos(photos)
                .build();

        if (canPresentShareDialogWithPhotos) {
            shareDialog.show(sharePhotoContent);
        } else if (hasPublishPermission() ) {
            ShareApi.share(sharePhotoContent, shareCallback);
        } else {
            pendingAction = PendingAction.POST_PHOTO;
        }
    }

    /**
     * info must carry an "action" string, matched ignoring case; any value other than "update" or
     * "photo" only reinitialises the Facebook objects.
     */
    @Override
    public void share(Activity aActivity,Bundle info)
    {
        mActivity = aActivity;
        initFacebook(aActivity);

        String action = info.getString("action");
        // Stored before dispatch because both post methods, and any later replay, read their
        // values from pendingBundle.
        pendingBundle = info;

        if (action.equalsIgnoreCase("update")){
            postStatusUpdate();
        }else if (action.equalsIgnoreCase("photo")){
            postPhoto(aActivity);
        }
    }

    private GameRequestDialog gameRequestDialog;

    /**
     * Requires a current access token, otherwise nothing happens. It asks the Graph API for
     * invitable friends, joins their ids with commas and shows a game request addressed to them,
     * using invite_msg as both title and message. Reached through handlePendingAction when the
     * pending action is INVITE.
     */
    public void doInvite( ){

        String invite_msg = pendingBundle.getString("invite_msg");

        MOLog.info("invite  - JSONException.==================start");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null){
            Bundle params = new Bundle();
            // Caps the page of friends returned, so at most 50 recipients are collected from the
            // single response read here.
            params.putInt("limit", 50);
            GraphRequest request = new GraphRequest(accessToken,
                    "/me/invitable_friends", params, HttpMethod.GET,
                    new GraphRequest.Callback() {
                        public void onCompleted(GraphResponse response) {
                            try {
                                String inviteTokenStr = "";
                                JSONArray jarray = new JSONObject(
                                        response.getRawResponse()).getJSONArray(
                                        "data");
                                for (int i = 0; i < jarray.length(); i++) {
                                    MOLog.info("invite  - .==================" + jarray.getJSONObject(i).getString("id") + ":" + jarray.getJSONObject(i).getString("name"));
                                    // The first id starts the list and each later one is appended
                                    // after a comma, so ids 11 and 22 give "11,22".
                                    if (inviteTokenStr == "") {
                                        inviteTokenStr = jarray.getJSONObject(i)
                                                .getString("id");
                                    } else {
                                        inviteTokenStr = inviteTokenStr + ","
                                                + jarray.getJSONObject(i).getString("id");
                                    }
                                }
                                MOLog.info("invite  - JSONException.==================" + inviteTokenStr);

                                GameRequestContent content = new GameRequestContent.Builder()
                                        .setTitle( invite_msg)
                                        .setMessage( invite_msg)
                                        .setTo(inviteTokenStr)
                                        .build();
                                gameRequestDialog.show(content);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            request.executeAsync();
        }
    }

    /**
     * Unlike doInvite, the request carries no recipients, so the dialog lets the user pick them;
     * invite_title is used as the title and invite_msg as the message.
     */
    @Override
    public void invite(Activity aActivity,Bundle info)
    {

        initFacebook(aActivity);
        // Stays null when initFacebook found no share listener on a first call, so the invite is
        // dropped.
        if (null == gameRequestDialog) {
            return;
        }

        // Kept so that a replayed INVITE through doInvite reads the same invite_msg.
        pendingBundle = info;

        String invite_title = info.getString("invite_title");
        String invite_msg = info.getString("invite_msg");


        MOLog.info("invite  - JSONException.==================start");
        MOLog.info("invite  - JSONException.===========================" + invite_msg);

        GameRequestContent content = new GameRequestContent.Builder()
                .setTitle( invite_title)
                .setMessage( invite_msg)
                .build();
        gameRequestDialog.show(content);

    }


    /**
     * Registers this instance as a state listener before starting MOActivity so that its onCreate
     * reaches this class with CASE_MC_FACEBOOK; the stored users are what onCreate passes into the
     * form arguments.
     */
    @Override
    public void showSnsView(Activity aActivity,MOUser aUser,MOGameUser aGameUser,Bundle info)
    {
        MOLog.info("showSnsView  - JSONException.==================" +aGameUser.getLocale() + ":" + aGameUser.getServerId() + ":" + aGameUser.getUserId());
        MOActivity.addListener(this);
        MOActivity.start(aActivity,CASE_MC_FACEBOOK);
        self.mSnsUser = aUser;
        self.mSnsGameUser = aGameUser;
    }

    @Override
    public boolean checkSnsView(){
        return !(mSnsView == null);
    }


    @Override
    public void closeSnsView(){
        if (mSnsView !=null){
            mSnsView.close();
            mSnsView = null;
        }
    }

    @Override
    public boolean havRedDot(Activity aActivity)
    {
        // A red dot is shown when the cache check for this key fails, that is until the like,
        // share and invite flags have all been added up to keyMain.
        return !MOFacebookCache.checkRed(aActivity,MOFacebookCache.keyRed,MOFacebookCache.keyMain);
    }

    //=================================
    // Private (static) methods
    //=================================

    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE,
        INVITE
    }

    private void handlePendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        // These actions may re-set pendingAction if they are still pending, but we assume they
        // will succeed.
        pendingAction = PendingAction.NONE;

        switch (previouslyPendingAction) {
            case NONE:
                break;
            case POST_PHOTO:
                postPhoto(mActivity);
                break;
            case POST_STATUS_UPDATE:
                postStatusUpdate();
                break;
            case INVITE:
                doInvite();
                break;

        }
    }

    /**
     * False when there is no current token as well as when the token lacks the permission.
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains(PERMISSION);
    }

    //=================================
    // Constructors
    //=================================
    public Share()
    {
        // self is what showSnsView and onCreate use to store and pass this instance and its users.
        self = this;
    }


    /**
     * Closes the social view the same way closeSnsView does.
     */
    public void destroyApp() {
        if (mSnsView != null) {
            mSnsView.close();
            mSnsView = null;
        }
    }

    /**
     * mActivity is set only by share, so before any share activateApp and deactivateApp do
     * nothing.
     */
    public void activateApp() {
        if (mActivity !=null){
            AppEventsLogger.activateApp(mActivity);
        }

    }
    public void deactivateApp() {
        if (mActivity !=null){
            AppEventsLogger.deactivateApp(mActivity);
        }
    }


    /**
     * Returns false until initFacebook has created a callback manager; after that the manager
     * decides whether the result belongs to login, share or game requests.
     */
    public  boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return callbackManager!=null?callbackManager.onActivityResult(requestCode, resultCode, data):false;

    }



    //=================================
    // Public methods
    //=================================

    @Override
    public boolean onCreate(MOActivity aActivity, Bundle savedInstanceState)
    {
        // Rebinds the dialogs and callbacks to this MOActivity, so results arriving through it
        // reach the callbacks.
        initFacebook(aActivity);
        String aType    = aActivity.getIntent().getStringExtra("case");
        if (null == aType || aType.isEmpty()) {
            MOLog.info("Facebook.onCreate: invalid type");
            return false;
        }
        MOLog.info("Facebook.onCreate: " + aType);
        boolean aResult = false;
        // Only CASE_MC_FACEBOOK builds the form, passing this instance and the users stored by
        // showSnsView; any other case returns false.
        switch (aType) {
            case CASE_MC_FACEBOOK:
                HashMap<String,Object> aArgs = new HashMap<String,Object>();
                aArgs.put("arg.sns.share", self);
                aArgs.put("arg.sns.user", self.mSnsUser);
                aArgs.put("arg.sns.gameuser", self.mSnsGameUser);
                aActivity.state(SnsViewForm.class, aArgs);
                // The form just set by state is cast to SnsViewForm and kept so checkSnsView and
                // closeSnsView can reach it.
                mSnsView = (SnsViewForm) aActivity.getForm();
                aResult = true;
                break;
            default:
                break;
        }
        return aResult;
    }
    @Override
    public void onDestroy(MOActivity aActivity)
    {
        // Unregisters so later MOActivity events no longer reach this instance; showSnsView
        // registers it again.
        MOActivity.removeListener(this);
    }

    @Override
    public void onPause(MOActivity aActivity)
    {

    }
    @Override
    public void onResume(MOActivity aActivity)
    {

    }

    @Override
    public void onConfigurationChanged(MOActivity aActivity, Configuration aConfig)
    {

    }

    @Override
    public boolean onActivityResult(MOActivity aActivity, int aRequestCode, int aResultCode, Intent aData)
    {
        // Routes MOActivity results into the same callback manager as the direct overload.
        return onActivityResult(aRequestCode,aResultCode,aData);
    }

    @Override
    public boolean onNewIntent(MOActivity aActivity, Intent aIntent)
    {
        // New intents are not handled here, so false is returned.
        return false;
    }
}
