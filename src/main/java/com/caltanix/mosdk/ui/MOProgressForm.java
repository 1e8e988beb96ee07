/*
 * Shows an ad image with a progress bar and tells its Listener the ad is complete once an
 * MOProgress has finished and the ad's minimum display time has run out. The constructor takes the
 * listener, progress and ad info from the args map, hooks itself to the progress, registers a
 * platform slot fed by a 100 ms Timer, and loads the image from the transfer cache or downloads
 * it. Timer ticks arrive through slotHandled and count remainingMillis down; complete(MOProgress)
 * and onTimer each check the other condition before calling complete(). Clicks on the ad go to
 * Listener.clicked, and onStop detaches the progress, timer and slot.
 */
package com.caltanix.mosdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOPlatform;
import com.caltanix.mosdk.MOProgress;
import com.caltanix.mosdk.MOSlotListener;
import com.caltanix.mosdk.MOTransfer;
import com.caltanix.mosdk.MOUtil;
import com.caltanix.mosdk.sc.MOAdInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p class="note"><b>Description: </b>Display loading status。</p>
 */
public class MOProgressForm extends MOForm implements
MOConstants ,MOSlotListener, MOTransfer.DownloadListener, MOProgress.Listener{
    /**
     * Slot id the timer task posts to; registered in the constructor and unregistered in onStop.
     */
    private static final String SLOT_TIMER = "slot.progress.timer";
    /**
     * Taken from the progress at construction and set by complete(MOProgress); one of the two
     * conditions for notifying the listener.
     */
    private boolean isComplete;
    private MOProgress progress;
    private MOAdInfo info;
    private Thread thread;
    private ImageView ivIcon;
    private ImageButton adButton;
    private ProgressBar progressBar;
    private TextView adTitle;
    private RelativeLayout titleBar;
    /**
     * Non-null only while a countdown runs; onTimer treats null as stopped.
     */
    private Timer timer;
    /**
     * Built for every fully constructed form but scheduled only when the ad has a positive
     * duration.
     */
    private TimerTask timerTask;
    /**
     * Remaining display time in milliseconds. It drops by 100 per timer tick.
     */
    private int remainingMillis;
	private Listener listener;
	/**
	 * <p class="note"><b>Handle received events after request session</b></p>
	 */
	public interface Listener
	{
		/**
		 * Called from onAdPressed.
		 */
		void clicked(MOProgressForm aProgressForm, MOAdInfo aInfo);
		/**
		 * Called from complete() when both the progress and the countdown are done.
		 */
		void complete(MOProgressForm aProgressForm, MOAdInfo aInfo);
	}
	/**
	 * 构造MOProgressForm时实例化所有控件；
	 * 下载广告图片，设置定时器触发委托；
	 * @param activity
	 * @param args
	 */
    public MOProgressForm(MOActivity activity, HashMap<String, Object> args) {
        super(activity);
        Context aContext = getContext();
        setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_platform_progress"));

        // Each missing argument logs and returns early, leaving the views, timer, slot and image
        // untouched; a value of the wrong type throws ClassCastException.
        Object aObj = args.get("arg.listener");
		if (null == aObj) {
            MOLog.error("invalid argument - listener");
			return;
		}
		listener = (Listener)aObj;
        aObj = args.get("arg.progress");
        if (null == aObj) {
            MOLog.error("invalid argument - progress");
            return;
        }
        progress = (MOProgress) aObj;
        isComplete = progress.isComplete();
        aObj = args.get("arg.info");
        if (null == aObj) {
            MOLog.error("invalid argument - ad info");
            return;
        }
        info = (MOAdInfo) aObj;
        ivIcon = findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_img"));
        // The loading icon's background in the layout must be an AnimationDrawable.
        AnimationDrawable ani = (AnimationDrawable) ivIcon.getBackground();
        ani.start();
        adButton = findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_ad"));
		adButton.setBackgroundColor(info.getBackgroundColor());
        adButton.setContentDescription(info.getDesc());
		adButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAdPressed();
			}
		});
        adTitle = findViewById(MOUtil.getIdentifier(aContext, "mosdk_tv_title"));
        progressBar = findViewById(MOUtil.getIdentifier(aContext, "mosdk_progress_bar"));
        titleBar = findViewById(MOUtil.getIdentifier(aContext, "mosdk_title_bar"));
        // changed is called once by hand so the bar and title show the current state before the
        // first callback.
        progress.setListener(this);
        changed(progress);

        final MOPlatform platform = MOPlatform.instance();
        platform.slotRegister(SLOT_TIMER, this);
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only posts to the slot; the count itself is changed in onTimer.
                platform.slotMessage(SLOT_TIMER, null);
            }
        };
        int duration = info.getDuration();
        if (duration > 0) {
            // A duration of 1 to 99 is raised to 100 so at least one tick runs. Ticks come every
            // 100 ms after a 100 ms delay, e.g. 250 goes to 150, 50 and then -50, ending on the
            // third tick.
            if(100 > duration){
                duration = 100;
            }
            remainingMillis = duration;
            timer = new Timer(true);
            timer.schedule(timerTask, 100L, 100L);
        } else if (isComplete) {
            MOLog.info("PF.skip");
            complete();
        }
		int aMode = 63;
		// Cache lookup keyed by the ad's digest; only an existing regular file is used.
		File aFile = MOTransfer.getFile(aContext, aMode, "", info.getDigest());
		if ((null!=aFile) && (aFile.exists()) && (!aFile.isDirectory())) {
			// 从缓存中获取
            setImage(aFile);
        } else {
            MOTransfer transfer = platform.getTransfer();
            // The download adds MODE_WRITABLE to the mode, and its result arrives in downloaded.
            aMode |= MOTransfer.MODE_WRITABLE;
            transfer.download(aContext, info.getImage(), aMode, this);
        }
        //Setting dialog window
        Window wnd = getWindow();
        WindowManager.LayoutParams lp = wnd.getAttributes();
        // Window size comes from the ad info and is applied after the content view is set.
        lp.width = info.getWidth();
        lp.height = info.getHeigth();
        wnd.setAttributes(lp);
        //hide titlebar.
        titleBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStart() {
        MOLog.info("PF.onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        if (null != thread) {
            Thread aThread = thread;
            if (aThread.isAlive()) {
                aThread.interrupt();
            }
        }
        // Stops ticks, detaches from the progress and drops the slot so no more timer or progress
        // callbacks reach this form.
        clearTimer();
        progress.setListener(null);
        MOPlatform.instance().slotUnregister(SLOT_TIMER);
        super.onStop();
        MOLog.info("PF.onStop");
    }

    @Override
    public void slotHandled(String id, Map<String, Object> args) {
        // Other slot ids are ignored.
        switch (id) {
            case SLOT_TIMER:
                onTimer();
                break;
            default:
        }
    }

    @Override
    public void downloaded(Context context, String url, File file, String digest) {
        // A null file leaves the loading icon showing.
        if (null != file) {
			MOAdInfo info = this.info;
			String aDigest = info.getDigest();
            MOLog.info("PF.downloaded: " + aDigest);
			// A null digest is accepted; a file whose digest differs from the ad's is deleted and
			// not shown.
			if ((null==digest) || (digest.equals(aDigest))) {
                setImage(file);
            } else {
                MOLog.info("PF.rm: " + digest);
                file.delete();
            }
        }
    }

    @Override
    public void changed(MOProgress aProgress) {
        ProgressBar aPB = progressBar;
        // Max is set before progress because ProgressBar clamps progress to the current max, e.g.
        // with old max 100, new max 500 and progress 300, the other order would leave 100.
        aPB.setMax(aProgress.getMax());
        aPB.setProgress(aProgress.getProgress());
        adTitle.setText(aProgress.getDesc());
    }

    @Override
    public void complete(MOProgress aProgress) {
        isComplete = true;
        titleBar.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        // remainingMillis is 0 when there was no duration or the countdown has ended, so the
        // listener is called now; otherwise onTimer calls it when the count runs out.
        if ((0 >= remainingMillis) && (null != info)) {
            MOLog.info("PF.complete");
            complete();
        }
    }
	/**
	 * <p class="note"><b>Set the advertising picture of the imageButton from the file and hide the loading icon</b></p>
	 */

    public void setImage(File aFile) {
        if (null != aFile) {
            // A file that does not decode leaves the loading icon visible.
            Bitmap aBitmap = BitmapFactory.decodeFile(aFile.getAbsolutePath());
            if (null != aBitmap) {
                adButton.setImageBitmap(aBitmap);
                ivIcon.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void onTimer() {
        // A tick queued before the timer was cleared is stale.
        if (null == timer) {
            return;
        }
        remainingMillis -= 100;
        // Ending while the progress is still running only stops the timer; complete(MOProgress)
        // later finds remainingMillis at 0 and notifies.
        if (0 >= remainingMillis) {
            clearTimer();
            if (isComplete) {
                MOLog.info("PF.onTimer");
                complete();
            }
        }
    }

    public void clearTimer() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        // Zeroed so complete(MOProgress) treats a stopped countdown as finished.
        remainingMillis = 0;
    }
	/**
	 * <p class="note"><b>Notify the listener that the ad is complete</b></p>
	 */

	private void complete() {
		MOAdInfo info = this.info;
		if (null == info) {
			MOLog.info("Invalid the Ad Info!");
			return;
		}
		Listener aListener = listener;
		if (null == aListener) {
			MOLog.info("Invalid the listener!");
			return;
		}
		aListener.complete(this, info);
	}
	/**
	 * <p class="note"><b>Determine and handle ImageButton clicking events</b></p>
	 * 判断并处理ImageButton点击事件
	 */
	public void onAdPressed() {
		// Click path from the ad button; both guards only log.
		MOAdInfo info = this.info;
		if (null == info) {
			MOLog.info("Invalid the Ad Info!");
			return;
		}
		Listener aListener = listener;
		if (null == aListener) {
			MOLog.info("Invalid the listener!");
			return;
		}
		aListener.clicked(this, info);
	}
}
