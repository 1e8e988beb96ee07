/*
 * Builds a Facebook rewards dialog with three tabs (like, share and invite) whose content is built
 * from activity settings fetched from a server. Each call to show starts that fetch, which fills
 * actData and then opens the like tab or the share tab, depending on the like flag of entry "1".
 * After that, tab clicks go through changeTab, which fetches again while actData is still empty.
 * Each tab's ScrollView is built once and cached in contentTab, while the footer is rebuilt on
 * every switch. The share tab also requests an ad whose image comes from a local file or a
 * download, and Facebook share and invite results come back through the listener callbacks, which
 * report to the server and show messages.
 */
package com.caltanix.mosdk.facebook;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.share.widget.LikeView;
import com.caltanix.mosdk.MOBaseHttpInterface;
import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOError;
import com.caltanix.mosdk.MOGameUser;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOTransfer;
import com.caltanix.mosdk.MOUser;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.sc.MOAdInfo;
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The form registers itself with Share for Facebook share and invite results, and with MOTransfer
 * for ad info and image downloads.
 */
public class SnsViewForm extends MOForm implements MOConstants, MOFacebookListener, MOTransfer.AdListener, MOTransfer.DownloadListener {
	public static final String TAG = "SnsView";
        /**
         * One name is used both to request the ad in createShare and to cancel that request in
         * onStop.
         */
        public static final String AD_NAME = "fbshare";
	/**
	 * The constructor reads the argument map under these three keys and casts the values to Share,
	 * MOUser and MOGameUser; the Share value must be present because a listener is set on it at
	 * once.
	 */
	public static final String ARG_ASHARE = "arg.sns.share";
	public static final String ARG_AUSER = "arg.sns.user";
	public static final String ARG_AGAMEUSER = "arg.sns.gameuser";
	
	private View mSnsView;
	/**
	 * fblikeOpen is copied from activity entry "1"; a value of 1 adds the Facebook LikeView to the
	 * like footer and makes the first fetch open the like tab. redVal holds the last value read
	 * from MOFacebookCache under keyRed, and it is checked per tab to decide whether that tab's
	 * red marker stays hidden.
	 */
	private int fblikeOpen,redVal;
	private Context mContext;
	private RelativeLayout mDesView,contentLayout,footerLayout;
	/**
	 * ivIcon is the animated placeholder in the share tab; it is hidden once the ad bitmap
	 * decodes.
	 */
	private ImageView scrollArrowImg,fbClose,ivIcon;
	private ImageButton adButton;
	private DisplayMetrics metrics;
	private MOActivity mActivity;
	/**
	 * The latest ad info and the local image file for it; downloaded and flushImage read both
	 * fields.
	 */
	private MOAdInfo info;
	private File file;
	
	/**
	 * The tab lists share one index order (0 like, 1 share, 2 invite), which must match the switch
	 * in changeTab and the indices used for fbRed and contentTab.
	 */
	List<Button> fbTab = new ArrayList<Button>();
	/**
	 * These prefixes get "normal" or "click" appended to name the tab background drawables.
	 */
	List<String> fbTabIcon = new ArrayList<String>();
	List<ScrollView> contentTab = new ArrayList<ScrollView>();
	/**
	 * Reward row views and their threshold strings are stored at matching indices, and
	 * changeLikeNum walks both together.
	 */
	List<RelativeLayout> likeDataTab = new ArrayList<RelativeLayout>();
	List<String> likeNumTab = new ArrayList<String>();
	List<ImageView> fbRed = new ArrayList<ImageView>();
	/**
	 * Keyed by activity id; only "1" (like) and "3" (invite) are read. An empty map means the data
	 * has not loaded, and changeTab checks for that.
	 */
	HashMap<String,FacebookActivityData> actData = new HashMap<String,FacebookActivityData>();
	
	private RelativeLayout fbMain,fbMainContent;
	/**
	 * Progress numerator and denominator for the invite bar, taken from entry "3" the first time
	 * the invite tab is built.
	 */
	private int mInviteNum,mInviteMax;
	private boolean mIsObjectLiked;
	/**
	 * The like count from entry "1", compared against each reward threshold in changeLikeNum.
	 */
	private int mLikeCount;
	private Share mShare;
	
	MOUser mUser;
	MOGameUser mGameUser;
	
	public SnsViewForm(MOActivity aActivity, HashMap<String, Object> aArgs) {
		super(aActivity, MOUtil.getStyleIdentifier(aActivity, "CustomDialog"));
		
		// Display metrics for every dip-to-pixel conversion in this form.
		metrics = aActivity.getResources().getDisplayMetrics(); 
		mActivity = aActivity;
		mContext = this.getContext();
		
		// 保存进来的对象
		mShare = (Share) aArgs.get(SnsViewForm.ARG_ASHARE);
		mUser = (MOUser) aArgs.get(SnsViewForm.ARG_AUSER);
		mGameUser = (MOGameUser) aArgs.get(SnsViewForm.ARG_AGAMEUSER);
		
		// Registering here routes the onShare* and onInvite* callbacks to this form.
		mShare.setFacebookSnsListener(this);
		
		// Only the static layout is built here; activity data is fetched later, in show.
		initUI();
	}
	
        @Override
        public void onStop() {
                super.onStop();
                
                MOPlatform platform = MOPlatform.instance();
                MOTransfer transfer = platform.getTransfer();
                transfer.adInfoCancel(AD_NAME);
                
                MOAdInfo info = this.info;
                if (info != null) {
                        transfer.downloadCancel(info.getImage());
                }
        }
        
	/**
	 * Inflates the dialog layout and binds the three tab buttons, their red markers and the close
	 * button. It draws the like tab as selected and hides any red marker that the cache already
	 * records as seen.
	 */
	public void initUI () {
		MOLog.info("SnsView.==================initUI");
		MOPlatform platform = MOPlatform.instance();
		int resid = 0;
		resid = MOUtil.getLayoutIdentifier(mContext, "mosdk_facebook_form");
		this.setContentView(resid);
		resid = MOUtil.getIdentifier(mActivity, "mosdk_facebook_main");
		fbMain = (RelativeLayout) findViewById(resid);
		resid = MOUtil.getIdentifier(mActivity, "mosdk_facebook_maincontent");
		fbMainContent = (RelativeLayout) findViewById(resid);
		
		resid = MOUtil.getIdentifier(mActivity, "mosdk_fb_like");
		Button btn1 = (Button) findViewById(resid);
		resid = MOUtil.getIdentifier(mActivity, "mosdk_fb_share");
		Button btn2 = (Button) findViewById(resid);
		resid = MOUtil.getIdentifier(mActivity, "mosdk_fb_invite");
		Button btn3 = (Button) findViewById(resid);
		
		btn1.setText(platform.getValue("mosdk_facebook_t_like"));
		btn2.setText(platform.getValue("mosdk_facebook_t_share"));
		btn3.setText(platform.getValue("mosdk_facebook_t_invite"));
		
		fbTab.add(0, btn1);
		fbTab.add(1, btn2);
		fbTab.add(2, btn3);
		
		fbTabIcon.add(0, "mosdk_facebook_button_like_");
		fbTabIcon.add(1, "mosdk_facebook_button_share_");
		fbTabIcon.add(2, "mosdk_facebook_button_invite_");
		
		// Null placeholders give the list three slots, so the later contentTab.set(i, ...) calls
		// have a slot to replace; set on a missing index would throw IndexOutOfBoundsException.
		contentTab.add(0, null);
		contentTab.add(1, null);
		contentTab.add(2, null);
		
		// The like tab is drawn as selected before any data arrives, which matches the first fetch
		// opening the like tab when the like flag is on.
		fbTab.get(0).setBackgroundResource(MOUtil.getDrawableIdentifier(mActivity, "mosdk_facebook_button_like_click"));
		
		resid = MOUtil.getIdentifier(mActivity, "mosdk_facebook_close");
		fbClose = (ImageView) findViewById(resid);
		fbClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				close();
			}
		});
		
		for(int i=0; i<fbTab.size(); i++) {
			// A final copy of the loop index lets each listener capture its own tab number.
			final int idx = i; 
			fbTab.get(idx).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					changeTab(idx);
				}
			});
		}
		
		resid = MOUtil.getIdentifier(mActivity, "mosdk_facebook_content");
		RelativeLayout layout1 = (RelativeLayout) findViewById(resid);
		resid = MOUtil.getIdentifier(mActivity, "mosdk_facebook_bottom_content");
		RelativeLayout layout2 = (RelativeLayout) findViewById(resid);
		contentLayout = layout1;
		footerLayout = layout2;
		
		resid = MOUtil.getIdentifier(mActivity, "mosdk_fb_like_red");
		ImageView iv_1 = (ImageView)findViewById(resid);
		resid = MOUtil.getIdentifier(mActivity, "mosdk_fb_share_red");
		ImageView iv_2 = (ImageView)findViewById(resid);
		resid = MOUtil.getIdentifier(mActivity, "mosdk_fb_invite_red");
		ImageView iv_3 = (ImageView)findViewById(resid);
		
		fbRed.add(0, iv_1);
		fbRed.add(1, iv_2);
		fbRed.add(2, iv_3);
		
		// The cache value is read once here; each createX method reads it again after writing its
		// own key.
		redVal = MOFacebookCache.getCache(mActivity, MOFacebookCache.keyRed);
		
		// When checkRed returns true, the marker for that tab was already cleared, so it starts
		// hidden.
		if (MOFacebookCache.checkRed(mActivity, redVal, MOFacebookCache.keyLike)) {
			fbRed.get(0).setVisibility(View.INVISIBLE);
		}
		if (MOFacebookCache.checkRed(mActivity, redVal, MOFacebookCache.keyShare)) {
			fbRed.get(1).setVisibility(View.INVISIBLE);
		}
		if (MOFacebookCache.checkRed(mActivity, redVal, MOFacebookCache.keyInvite)) {
			fbRed.get(2).setVisibility(View.INVISIBLE);
		}
		
		// swallow clicks on the main panel
		fbMain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
			}
		});
	}
	
        /* MOTransfer.AdListener */
        public void adInfo(Activity activity, MOAdInfo info) {
                if (info == null) {
                        MOLog.info("SnsV.ai: null");
                } else {
                        /* 广告加载 */
                        this.info = info;
                        
                        ImageButton btn = adButton;
                        if (btn != null) {
                                btn.setBackgroundColor(info.getBackgroundColor());
                                btn.setContentDescription(info.getDesc());
                        }
                        
                        int mode = 63;
                                        
                        File file = MOTransfer.getFile(activity, mode, "", info.getDigest());
                        if (file != null && file.exists() && !file.isDirectory()) {
                                this.file = file;
                                flushImage();
                        } else {
                                // 广告下载
                                MOPlatform platform = MOPlatform.instance();
                                MOTransfer transfer = platform.getTransfer();
                                
                                transfer.download(activity, info.getImage(), 127, this);
                        }
                }
        }
        
        /* DownloadListener */
        public void downloaded(Context context, String url, File file, String digest) {
                if (file != null) {
                        MOAdInfo info = this.info;
                        // this.info is set before any download starts, because download is only
                        // called from adInfo after the field is assigned.
                        String dig = info.getDigest();
                        
                        MOLog.info("FBShare.downloaded: " + dig);
                        if (digest == null || digest.equals(dig)) {
                                this.file = file;
                                
                                flushImage();
                        } else {
                                MOLog.info("FBShare.rm: " + digest);
                                
                                file.delete();
                        }
                }
        }
        
        /* FLUSH */
        
        private void flushImage() {
                File file = this.file;
                if (file != null) {
                        ImageButton btn = adButton;
                        if (btn != null) {
                                String path = file.getAbsolutePath();
                                Bitmap bitmap = BitmapFactory.decodeFile(path);
                                if (bitmap != null) {
                                        btn.setImageBitmap(bitmap);
                                        
                                        // The spinner is hidden only after a bitmap has been set,
                                        // so a failed decode leaves it running.
                                        ivIcon.setVisibility(View.INVISIBLE);
                                }
                        }
                }
        }
	
	/**
	 * Opens the ad link only when ad info has arrived and its link is non-empty.
	 */
	public void onAdPressed() {
		// 访问 URL
		MOAdInfo info = this.info;
		if (info == null) {
			MOLog.info("SnsV: Invalid the Ad Info!");
		} else {
			String url = info.getLink();
			if (url != null && url.isEmpty() == false) {
				MOUtil.openURL(getActivity(), url);
			}
		}
	}
        
	/**
	 * Sends user id, account and game user to the server and replaces actData with the returned
	 * map. Entry "1" then decides the first tab. Errors are only logged, so actData stays empty
	 * and the next tab click fetches again.
	 */
	private void requestActivityData() {
		//获取拆分APP活动配置
		FacebookActivityHttp aActivityHttp = new FacebookActivityHttp(mActivity);
		aActivityHttp.setEventLister(new MOBaseHttpInterface() {
			@Override
			public void onRequestFinish(int aRet, Object aObj) {
				MOLog.info("onRequestFinish  - args.=================="+aObj.toString());
				actData = (HashMap <String, FacebookActivityData>) aObj;
				FacebookActivityData likeList = actData.get("1");
				fblikeOpen = likeList.getFblikeOpen();
				// When the flag is off, changeTab(1) highlights and builds the share tab. The map
				// now holds key "1", so changeTab takes its build branch rather than fetching
				// again.
				if (fblikeOpen == 1) {
					createLike();
				} else {
					changeTab(1);
				}
			}

			@Override
			public void onRequestError(MOError errorcode) {
				MOLog.info("onRequestError  - args.==================");
			}
		});
		aActivityHttp.request(mUser.getID(), mUser.getAccount(), mGameUser);
	}
	
	/**
	 * With data loaded, the selected tab gets prefix + "click" and the others get prefix +
	 * "normal"; for example, idx 1 gives "mosdk_facebook_button_share_click" for tab 1 and
	 * "mosdk_facebook_button_like_normal" for tab 0. Before data loads, a click only starts the
	 * fetch, and the clicked index is not kept.
	 */
	private void changeTab(int idx) {
		if (actData.size() != 0) {
			for(int i=0; i<fbTab.size(); i++) {
				if (i != idx) {
					fbTab.get(i).setBackgroundResource(MOUtil.getDrawableIdentifier(mActivity, fbTabIcon.get(i).concat("normal")));
				} else {
					fbTab.get(i).setBackgroundResource(MOUtil.getDrawableIdentifier(mActivity, fbTabIcon.get(i).concat("click")));
				}
			}
			
			switch (idx) {
				case 0:
					createLike();
					break;
				case 1:
					createShare();
					break;
				case 2:
					createInvite();
					break;
				// Any other index builds the like content, but no tab gets the "click" background.
				default:
					createLike();
			}
		} else {
			requestActivityData();
		}
	}
	
	/**
	 * Hides every built tab except the one at index; slots that are still null are skipped.
	 */
	private void hideContent (int index) {
		List<ScrollView> tabs = contentTab;
		int count = tabs.size();
		for(int i=0; i<count; i++) {
			if (i != index) {
				ScrollView view = tabs.get(i);
				if (view != null) {
					MOLog.info("hideContent======================="+i);
					view.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * The arrow is created once, at 137 dp left and 200 dp top in fbMainContent; later calls only
	 * make it visible again. The like and invite tabs show it, and the share tab hides it.
	 */
	private void showArrow() {
		if (scrollArrowImg == null) {
			RelativeLayout.LayoutParams fbScrollImgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			fbScrollImgParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, metrics);
			fbScrollImgParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 137, metrics);
			scrollArrowImg = new ImageView(mActivity);
			scrollArrowImg.setImageResource(MOUtil.getDrawableIdentifier(mActivity, "mosdk_facebook_button_arrow"));
			scrollArrowImg.setLayoutParams(fbScrollImgParams);
			fbMainContent.addView(scrollArrowImg);
		} else {
			scrollArrowImg.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideArrow() {
		if (scrollArrowImg != null) {
			scrollArrowImg.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * Any open panel is removed first, so at most one exists. The new 320 x 252 dp panel closes
	 * when its close icon or its backdrop is tapped.
	 */
	private void showDes(final String des) {
		closeDes();
    	//Width of view
		int desWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320, metrics);
		int desHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 252, metrics);
		RelativeLayout.LayoutParams desViewParams = new RelativeLayout.LayoutParams(desWidth,desHeight);
		mDesView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(MOUtil.getLayoutIdentifier(mActivity, "mosdk_facebook_form_des"), null);
		mDesView.setLayoutParams(desViewParams);
		
		TextView contentText = (TextView) mDesView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_des_content"));
		contentText.setText(des);
		
		ImageView desClose = (ImageView) mDesView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_des_close"));
		desClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDes();
			}
		});
		mDesView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDes();
			}
		});
		// clicks on the text itself keep the description open
		contentText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});
		
		fbMainContent.addView(mDesView);
	}
	
	/**
	 * Clearing the field lets the next showDes inflate a fresh panel and makes repeated calls do
	 * nothing.
	 */
	private void closeDes() {
		if (mDesView != null) {
			fbMainContent.removeView(mDesView);
			mDesView = null;
		}
	}
	
	/**
	 * Returns a 75 x 29 dp footer label placed 240 dp from the left and 8 dp from the top; tapping
	 * it opens showDes with the text for the tab. "like" and "share" pick their own text, and any
	 * other type gets the invite text.
	 */
	private TextView createExplanation (String type) {
		MOPlatform platform = MOPlatform.instance();
		final String title = platform.getValue("mosdk_facebook_t_act_desc");
		String fbDes = platform.getValue("mosdk_fb_activity_desc_"+type);
		String desc = "";
		switch (type) {
			case "like":
				desc = platform.getValue("mosdk_facebook_txt_act_desc_like");
				break;
			case "share":
				desc = platform.getValue("mosdk_facebook_txt_act_desc_share");
				break;
			default :
				desc = platform.getValue("mosdk_facebook_txt_act_desc_invite");
		}
		final String des = desc;
		int contentWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, metrics);
		int contentHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 29, metrics);
		RelativeLayout.LayoutParams desParams = new RelativeLayout.LayoutParams(contentWidth,contentHeight);
		desParams.topMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, metrics);
		desParams.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, metrics);
		TextView desTxt = new TextView(mActivity);
		desTxt.setText(title);
		desTxt.setTextColor(Color.WHITE);
		desTxt.setTextSize(12);
		desTxt.setGravity(Gravity.CENTER);
		desTxt.setShadowLayer(3,(float)0.1,(float)0.1,Color.BLACK);
		desTxt.setLayoutParams(desParams);
		desTxt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDes(des);
			}
		});
		return desTxt;
	}
	
	/**
	 * Records the like marker as seen, hides the other tabs and rebuilds the footer. The first
	 * time, it builds the reward rows from entry "1". The Facebook LikeView and the like counts
	 * are refreshed only when fblikeOpen is 1.
	 */
	private void createLike() {//開啟
		MOPlatform platform = MOPlatform.instance();
		FacebookActivityData likeList;
		
		// The cache is written only when the key is not yet recorded, and redVal is read again so
		// later checks see the new value.
		if (!MOFacebookCache.checkRed(mActivity, redVal, MOFacebookCache.keyLike)) {
			MOFacebookCache.setCache(mActivity, MOFacebookCache.keyRed, MOFacebookCache.keyLike);
			redVal = MOFacebookCache.getCache(mActivity, MOFacebookCache.keyRed);
		}
	
		hideContent(0);
		// Footer views are not cached, so each visit clears and rebuilds them.
		footerLayout.removeAllViews();
		showArrow();
	
		//设置Tab
		ScrollView likeContent = contentTab.get(0);
		if (likeContent != null) {
			likeContent.setVisibility(View.VISIBLE);
		} else {
			// scrollview
			likeList = actData.get("1");
			// The like count is read only on the first build; later visits reuse the stored value.
			mLikeCount = likeList.getNum();
			List <HashMap<String, String>> rewardList = likeList.getReward();
			
			MOLog.info("HashMap======================="+likeList.toString()+":"+rewardList);
			// scrollView
			likeContent = new ScrollView(mActivity);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			likeContent.setLayoutParams(params);
			
			// Like Layer
			RelativeLayout likeLayer = new RelativeLayout(mActivity);
			likeLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			
			if (likeList != null) {
				for(int i=0; i<rewardList.size(); i++) {
					HashMap <String, String> rewardDetail = rewardList.get(i);
					final String title = rewardDetail.get("title");
					final String content = rewardDetail.get("content");
					final String num = rewardDetail.get("num");
					RelativeLayout likeView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(MOUtil.getLayoutIdentifier(mActivity, "mosdk_facebook_form_like"), null);
					TextView titleText = (TextView) likeView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_like_detail_title"));
					TextView rewardText = (TextView) likeView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_like_detail_content"));
					// Title and content keys from the server are prefixed with "mosdk_" and looked
					// up as platform strings, and the title string is used as a format with the
					// threshold, such as num "50".
					String tl = platform.getValue("mosdk_"+title);
					String ct = platform.getValue("mosdk_"+content);
					titleText.setText(String.format(tl, num));
					rewardText.setText(ct);
					//按鈕的內容及顯示
					likeDataTab.add(i, likeView);
					likeNumTab.add(i,num);
					if (i > 0) {
						// Rows are stacked by top margin at 53 dp per row, so row 2 sits 106 dp
						// down; row 0 is added with no margin.
						float sp = (float)53.0*i;
						float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sp, metrics);
						MOLog.info("topMargin======================="+sp+":"+topMargin);
						RelativeLayout.LayoutParams mlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
						mlp.topMargin = (int)topMargin;
						likeLayer.addView(likeView, mlp);
						MOLog.info("topMargin=======================end");
					} else {
						likeLayer.addView(likeView);
					}
				}
			}
			likeContent.addView(likeLayer);
			// Caching the ScrollView means later visits only switch its visibility.
			contentTab.set(0, likeContent);//设置tab的内容
			contentLayout.addView(likeContent);
			MOLog.info("likeContent=======================end");
		}
	
		// fb like
		if (fblikeOpen == 1) {
			// likeLayer
			RelativeLayout fbLikeLayer = new RelativeLayout(mActivity);
			RelativeLayout.LayoutParams fbLikeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			fbLikeParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
			fbLikeParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
			fbLikeLayer.setLayoutParams(fbLikeParams);
			
			FrameLayout.LayoutParams likeParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			likeParams.gravity = Gravity.CENTER_VERTICAL;
			LikeView fbLike = new LikeView(mActivity);
			fbLike.setCaltanixListener(new LikeView.OnCaltanixListener() {
				public void onComplete(boolean isObjectLiked, String likeCount) {
				}
			});
			Plugin plugin = Plugin.instance();
			fbLike.setLayoutParams(likeParams);//CENTER_VERTICAL
			fbLike.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
			fbLike.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
			fbLike.setObjectIdAndType(plugin.getAppLink(), LikeView.ObjectType.PAGE);
			
			fbLikeLayer.addView(fbLike);
			footerLayout.addView(fbLikeLayer);
			// Must run after the rows exist, because it restyles the status buttons inside
			// likeDataTab.
			changeLikeNum();
		}
		//说明
		footerLayout.addView(createExplanation("like"));
		MOLog.info("fbBottomContent=======================end");
	}
	
	/**
	 * Each row's threshold is parsed from likeNumTab, so num must be a decimal integer string. For
	 * example, with thresholds 10 and 50, a count of 30 and an empty ureward list, row 0 shows as
	 * reached, reward 1 is not yet recorded, so one sync request is sent, and row 1 shows as
	 * unreached.
	 */
	private void changeLikeNum() {
		// 判斷達成
		MOPlatform platform = MOPlatform.instance();
		FacebookActivityData likeList = actData.get("1");
		List <Integer> urewardList = likeList.getUreward();
		boolean bNeedSync = false;
		
		final String textUnReach = platform.getValue("mosdk_facebook_t_like_unreach");
		final String textReached = platform.getValue("mosdk_facebook_t_like_reached");
		final int idUnreach = MOUtil.getDrawableIdentifier(mActivity, "mosdk_facebook_icon_unreach");
		final int idReached = MOUtil.getDrawableIdentifier(mActivity, "mosdk_facebook_icon_reach");
		final int crUnreach = MOUtil.getColor(mActivity, "mosdk_fb_like_color_text");
		final int crReached = MOUtil.getColor(mActivity, "mosdk_fb_like_color_text_yes");
		
		for(int i=0; i<likeNumTab.size(); i++) {
			RelativeLayout likeView = likeDataTab.get(i);
			if (likeView != null) {
				Button btnStatus = (Button) likeView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_like_detail_status"));
				int num = Integer.parseInt(likeNumTab.get(i));
				if (mLikeCount >= num) {
					btnStatus.setBackgroundResource(idReached);
					btnStatus.setText(textReached);
					btnStatus.setTextColor(crReached);
					// i + 1 is boxed to Integer, so contains compares it with the stored reward
					// numbers, which start at 1.
					if (!urewardList.contains(i+1)) {
						bNeedSync = true;
					}
				} else {
					btnStatus.setBackgroundResource(idUnreach);
					btnStatus.setText(textUnReach);
					btnStatus.setTextColor(crUnreach);
				}
			}
		}
		
		// 叫api同步資料
		if (bNeedSync) {
			FacebookOnlikeHttp aOnlikeHttp = new FacebookOnlikeHttp(mActivity);
			aOnlikeHttp.setEventLister(new MOBaseHttpInterface() {
				@Override
				public void onRequestFinish(int aRet, Object aObj) {
					MOLog.info("onRequestFinish  - args.=================="+aObj.toString());
					// The server response replaces the stored ureward list for entry "1"; the rows
					// are not restyled here.
					List <Integer> ureward = (List <Integer>)aObj;
					FacebookActivityData likeList = actData.get("1");
					likeList.setUreward(ureward);
				}

				@Override
				public void onRequestError(MOError errorcode) {
					// do not thing
				}
			});
			aOnlikeHttp.request(mUser.getID(), mUser.getAccount(), mGameUser, mLikeCount);
		}
	}
	
	/**
	 * Records the share marker as seen, always hides its red dot and hides the arrow. The first
	 * time, it inflates the share layout, starts the placeholder animation and requests an ad
	 * sized to the layout. Each visit adds a share button that passes the Plugin title, message,
	 * image and URL to mShare.share with action "update".
	 */
	private void createShare() {//開啟
		MOPlatform platform = MOPlatform.instance();
		MOTransfer transfer = platform.getTransfer();
		
		final MOActivity activity = this.getActivity();
		DisplayMetrics m = metrics;
		RelativeLayout ftLayout = footerLayout;
		
		if (!MOFacebookCache.checkRed(activity, redVal, MOFacebookCache.keyShare)) {
			MOFacebookCache.setCache(activity, MOFacebookCache.keyRed, MOFacebookCache.keyShare);
			redVal = MOFacebookCache.getCache(activity, MOFacebookCache.keyRed);
		}
		fbRed.get(1).setVisibility(View.INVISIBLE);
		
		this.hideContent(1);
		ftLayout.removeAllViews();
		this.hideArrow();

		ScrollView shareContent = contentTab.get(1);
		if (shareContent != null) {
			shareContent.setVisibility(View.VISIBLE);
		} else {
			// scrollView
			shareContent = new ScrollView(activity);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			shareContent.setLayoutParams(params);

			int lid = MOUtil.getLayoutIdentifier(activity, "mosdk_facebook_form_share");
			RelativeLayout layout = (RelativeLayout) LayoutInflater.from(activity).inflate(lid, null);
			shareContent.addView(layout);

			ImageView iv = (ImageView) layout.findViewById(MOUtil.getIdentifier(activity, "mosdk_id_img"));
			this.ivIcon = iv;
			
			// 启动动画
			AnimationDrawable anim = (AnimationDrawable) iv.getBackground();
			anim.start();
			
			ImageButton ad = (ImageButton) layout.findViewById(MOUtil.getIdentifier(activity, "mosdk_id_ad"));
			ad.setOnClickListener(new View.OnClickListener() {
				public void onClick(View aView) {
					onAdPressed();
				}
			});

			// The layout is measured before the request, so w and h are its measured pixel size,
			// which is sent with the ad request.
			MOUtil.measure(layout);
			int w = layout.getMeasuredWidth();
			int h = layout.getMeasuredHeight();

			// adButton is set before the ad request is sent, so adInfo and flushImage find the
			// button whenever they run after it.
			this.adButton = ad;
			transfer.adInfo(activity, AD_NAME, 0, w, h, this);
			
			contentTab.set(1, shareContent);
			contentLayout.addView(shareContent);
		}
		
		// shareLayer
		RelativeLayout.LayoutParams fbShareButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		fbShareButtonParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, m);
		fbShareButtonParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 117, m);
		
		String title = platform.getValue("mosdk_facebook_t_share_btn");
		Button fbShareButton = new Button(activity);
		fbShareButton.setBackgroundResource(MOUtil.getDrawableIdentifier(activity, "mosdk_facebook_button_share"));
		fbShareButton.setText(title);
		fbShareButton.setTextSize(12);
		fbShareButton.setTextColor(Color.WHITE);
		fbShareButton.setPadding(1, 1, 1, 1);
		fbShareButton.setLayoutParams(fbShareButtonParams);
		fbShareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Plugin plugin = Plugin.instance();
				Bundle info = new Bundle();
				info.putString("action", "update");
				info.putString("title", plugin.getShartTitle());
				info.putString("desc", plugin.getShartMessage());
				info.putString("img", plugin.getShartImage());
				info.putString("url", plugin.getShartURL());
				mShare.share(activity, info);
			}
		});
		ftLayout.addView(fbShareButton);

		//说明
		ftLayout.addView(this.createExplanation("share"));
	}
	
	/**
	 * Passes the Plugin invite title and message to mShare.invite; the result comes back through
	 * the onInvite* callbacks.
	 */
	private void doInvite() {
		Plugin plugin = Plugin.instance();
		Bundle info = new Bundle();
		info.putString("invite_title", plugin.getInviteTitle());
		info.putString("invite_msg", plugin.getInviteMessage());
		mShare.invite(mActivity, info);
	}
	
	/**
	 * Records the invite marker as seen and shows the arrow. The first time, it builds rows from
	 * entry "3" whose buttons all start the same invite. The footer gets a description, a progress
	 * bar for mInviteNum of mInviteMax, and the explanation label.
	 */
	private void createInvite() {//開啟
		MOPlatform platform = MOPlatform.instance();
		if (!MOFacebookCache.checkRed(mActivity, redVal, MOFacebookCache.keyInvite)) {
			MOFacebookCache.setCache(mActivity, MOFacebookCache.keyRed, MOFacebookCache.keyInvite);
			redVal = MOFacebookCache.getCache(mActivity, MOFacebookCache.keyRed);
		}
		fbRed.get(2).setVisibility(View.INVISIBLE);
		
		hideContent(2);
		footerLayout.removeAllViews();
		
		showArrow();
		ScrollView inviteContent = contentTab.get(2);
		if (inviteContent != null) {
			inviteContent.setVisibility(View.VISIBLE);
		} else {
			//獲取拆分APP活動配置
			FacebookActivityData inviteList = actData.get("3");
			List <HashMap<String, String>> rewardList = inviteList.getReward();
			mInviteNum = inviteList.getNum();
			mInviteMax = inviteList.getMax();
			MOLog.info("HashMap======================="+inviteList.toString()+":"+rewardList+":"+mInviteMax);
			// scrollView
			inviteContent = new ScrollView(mActivity);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			inviteContent.setLayoutParams(params);
			
			// inviteLayer
			RelativeLayout inviteLayer = new RelativeLayout(mActivity);
			inviteLayer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			
			List <RelativeLayout> dataTab = new ArrayList<RelativeLayout>();
					
			if (inviteList != null) {
			    for(int i=0; i<rewardList.size(); i++) {
			    	HashMap <String, String> rewardDetail = rewardList.get(i);
			    	String title = rewardDetail.get("title");
			    	final String content = rewardDetail.get("content");
			    	final String num = rewardDetail.get("num");
			    	RelativeLayout inviteView = (RelativeLayout) LayoutInflater.from(mActivity).inflate(MOUtil.getLayoutIdentifier(mActivity, "mosdk_facebook_form_invite"), null);
			    	TextView titleText = (TextView) inviteView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_invite_detail_target"));
			    	TextView rewardText = (TextView) inviteView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_invite_detail_content"));
			    	Button inviteButton = (Button) inviteView.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_invite_detail_button"));
					inviteButton.setText(platform.getValue("mosdk_facebook_t_invite_btn"));
					inviteButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							doInvite();
						}
					});
					String tl = platform.getValue("mosdk_facebook_t_invite_num");
					String ct = platform.getValue("mosdk_"+content);
					titleText.setText(String.format(tl, num));
					rewardText.setText(ct);
					dataTab.add(i, inviteView);
					if(i > 0) {
						// Invite rows are spaced 47 dp apart, so row 1 sits 47 dp down and row 2
						// sits 94 dp down.
						float sp = (float)47.0*i;
						float topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sp, metrics);
						RelativeLayout.LayoutParams mlp = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
						mlp.topMargin = (int)topMargin;
						inviteLayer.addView(inviteView, mlp);
					}else{
						inviteLayer.addView(inviteView);
					}
				}
			}
			inviteContent.addView(inviteLayer);
			contentTab.set(2, inviteContent);
			contentLayout.addView(inviteContent);
		}
		
		// 邀請說明
		String descInvite = platform.getValue("mosdk_facebook_txt_invite_desc");
		String descProgress = platform.getValue("mosdk_facebook_txt_invite_pb");
		
		TextView inviteMore = new TextView(mActivity);
		inviteMore.setText(descInvite);
		inviteMore.setTextColor(Color.WHITE);
		inviteMore.setTextSize(10);
		RelativeLayout.LayoutParams fbMoreParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		fbMoreParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);
		fbMoreParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
		inviteMore.setLayoutParams(fbMoreParams);
		
		// 邀請進度
		RelativeLayout.LayoutParams fbBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		fbBarParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
		fbBarParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
		RelativeLayout inviteBarLayer = (RelativeLayout) LayoutInflater.from(mActivity).inflate(MOUtil.getLayoutIdentifier(mActivity, "mosdk_facebook_form_invite_progress"), null);
		inviteBarLayer.setLayoutParams(fbBarParams);
		ProgressBar inviteBar = (ProgressBar) inviteBarLayer.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_progressBar"));
		// progressbar
		int nowProgress = (int) Math.ceil(mInviteNum*100.0/mInviteMax);
		inviteBar.setIndeterminate(false);
		inviteBar.setProgress(nowProgress);
	
		TextView inviteTxt = (TextView) inviteBarLayer.findViewById(MOUtil.getIdentifier(mActivity, "mosdk_facebook_progressBar_text"));
		// The progress format takes the current count first and the maximum second.
		inviteTxt.setText(String.format(descProgress,mInviteNum,mInviteMax));
		
		MOLog.info("HashMap=1======================"+MOUtil.getLocalizedString(mActivity,"mosdk_fb_invite_invite_text")+":"+mInviteNum+":"+mInviteMax);
		MOLog.info("HashMap=2======================"+String.format(MOUtil.getLocalizedString(mActivity,"mosdk_fb_invite_invite_text"),mInviteNum,mInviteMax));
	
		footerLayout.addView(inviteMore);
		footerLayout.addView(inviteBarLayer);
		//说明
		footerLayout.addView(createExplanation("invite"));
	}
	
	@Override
	public void onShareSuccess() {
		final String str = MOPlatform.instance().getValue("mosdk_facebook_txt_success");
		FacebookOnshareHttp aOnshareHttp = new FacebookOnshareHttp(mActivity);
		aOnshareHttp.setEventLister(new MOBaseHttpInterface() {
			@Override
			public void onRequestFinish(int aRet, Object aObj) {
				MOLog.info("onRequestFinish  - args.==================");
				MOUtil.infoMessage(mActivity,str);
			}

			@Override
			public void onRequestError(MOError errorcode) {
			}
		});
		aOnshareHttp.request(mUser.getID(), mUser.getAccount(), mGameUser);
	}
	
	@Override
	public void onShareError() {
		final String error = MOPlatform.instance().getValue("mosdk_facebook_txt_error");
		// The error format gets an empty string, because share errors carry no detail.
		MOUtil.infoMessage(mActivity,String.format(error,""));
	}
	
	@Override
	public void onShareCancel() {
		final String cancel = MOPlatform.instance().getValue("mosdk_facebook_txt_cancel");
		MOUtil.infoMessage(mActivity,cancel);
	}
	
	@Override
	public void onInviteSuccess(List<String> to) {
		MOLog.info("onInviteSuccess  - args.==================");
		final String str = MOPlatform.instance().getValue("mosdk_facebook_txt_success");
		MOUtil.infoMessage(mActivity,str);
		
		FacebookOninviteHttp aOninviteHttp = new FacebookOninviteHttp(mActivity);
		aOninviteHttp.setEventLister(new MOBaseHttpInterface() {
			@Override
			public void onRequestFinish(int aRet, Object aObj) {
				MOLog.info("onRequestFinish  - args.=================="+aObj.toString());
				List <Integer> ureward = (List <Integer>)aObj;
				FacebookActivityData inviteList = actData.get("3");
				inviteList.setUreward(ureward);
			}

			@Override
			public void onRequestError(MOError errorcode) {
				// do not thing
			}
		});
		aOninviteHttp.request(mUser.getID(), mUser.getAccount(), mGameUser, to);
	}
	
	@Override
	public void onInviteError(FacebookException error) {
		final String str = MOPlatform.instance().getValue("mosdk_facebook_txt_error");
		// The exception text fills the error format.
		MOUtil.infoMessage(mActivity,String.format(str, error.toString()));
	}
	
	@Override
	public void onInviteCancel() {
		final String cancel = MOPlatform.instance().getValue("mosdk_facebook_txt_cancel");
		MOUtil.infoMessage(mActivity,cancel);
	}
	
	@Override
	public void show() {
		super.show();
		
		requestActivityData();
	}
	
	@Override
	public void onBackPressed () {
		// Back goes through close, so it has the same effect as the close icon.
		close();
	}
	
	/**
	 * Closes by calling dismiss on the hosting MOActivity rather than on this form alone.
	 */
	public void close() {
		this.getActivity().dismiss();
	}
}
