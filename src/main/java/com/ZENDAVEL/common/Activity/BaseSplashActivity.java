/*
 * A splash screen built on the three-block layout. init puts a splash image on a black background
 * in the content region, picks the image resource by screen orientation, and schedules one delayed
 * message whose arrival calls splashTimeout. When a launcher intent starts this activity in a task
 * that is already running, init finishes it instead. deinit removes the pending message, and a
 * configuration change reloads the image for the new orientation.
 */
package com.ZENDAVEL.common.Activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Function.ActivityFunc;
import com.ZENDAVEL.common.Log.MyLog;

public abstract class BaseSplashActivity extends Base3BlocksActivity  {

	private static final boolean localLOGD = false;
	/**
	 * The only message code the handler reacts to.
	 */
	private static final int MSG_DELAY_TIMEOUT = 0x100;

	private MsgHandler mMsgHandler = null;

	abstract public int getSplashTimeout();
	abstract public int getSplashImageResId(boolean isPortraitMode);
	abstract public void splashTimeout();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MyLog.d(localLOGD, this, "onConfigurationChanged");

		changeBackgroundBitmap();
	}

	public void beforeContentViewSet() {
		MyLog.d(localLOGD, this, "beforeContentViewSet");
	}

	public void init() {
		MyLog.d(localLOGD, this, "init");

		if(isFirstInstance() == false) {
			// Returning before the handler is created leaves mMsgHandler null, so deinit has
			// nothing to cancel.
			finish();
			return;
		}

		// The one-argument overload also hides the header and footer containers.
		addContentView(R.layout.image_splash);
		View convertView = findViewById(R.id.IDRELATIVE_CONTENT_CONTAINER);
		if(convertView != null) {
			convertView.setBackgroundColor(getResources().getColor(android.R.color.black));
		}

		changeBackgroundBitmap();

		mMsgHandler = new MsgHandler(this);
		// The delay is in milliseconds. The handler binds to the looper of the thread running
		// init, which is the UI thread here.
		mMsgHandler.sendEmptyMessageDelayed(MSG_DELAY_TIMEOUT, getSplashTimeout());
	}

    public void deinit() {
    	MyLog.d(localLOGD, this, "deinit");

    	if(mMsgHandler != null) {
    		// Removing the pending message keeps splashTimeout from running after the activity is
    		// destroyed.
    		mMsgHandler.removeMessages(MSG_DELAY_TIMEOUT);
    		mMsgHandler = null;
    	}
	}

	protected void changeBackgroundBitmap() {
		MyLog.d(localLOGD, this, "changeBackgroundBitmap");

		// The image view exists only after image_splash has been added, so a call before that
		// returns without doing anything.
		ImageView imageView = (ImageView) findViewById(R.id.IDIV_SPLASH);
		if(imageView == null) {
			return;
		}

		boolean isCameraPortraitMode = ActivityFunc.isScreenOnPortraitMode(this);
		imageView.setImageResource(getSplashImageResId(isCameraPortraitMode));
	}

	private boolean isFirstInstance() {
		MyLog.d(localLOGD, this, "isFirstInstance");

		/* Is this activity at the root of its task? */
		if(isTaskRoot() == true) {
			return true;
		}

        /*
         * Not the task root: a launcher intent (CATEGORY_LAUNCHER with ACTION_MAIN) means
         * the task is already running, so this is a duplicate instance. Any other intent
         * is treated as a direct request to view or edit data.
         */
        final Intent intent = getIntent();
        final String action = intent.getAction();
        if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) &&
		   action != null &&
	       action.equals(Intent.ACTION_MAIN)) {
        	return false;
        }

		return true;
	}

	/**
	 * Forwards only the timeout code to the activity it was built with.
	 */
	private static class MsgHandler extends Handler {

		private BaseSplashActivity mSplashActivity = null;

		public MsgHandler(BaseSplashActivity splashActivity) {
			super();
			mSplashActivity = splashActivity;
		}

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == MSG_DELAY_TIMEOUT) {
            	mSplashActivity.splashTimeout();
            }
        }
    }
}
