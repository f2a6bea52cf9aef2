/*
 * Manages one borderless modal spinner dialog, building a new Dialog on each show and keeping it
 * in mCircularWaitDialog. show does nothing while that dialog is visible, and dismiss or release
 * closes it and clears the field. The object attaches itself as cancel and dismiss listener only
 * when a listener was set at show time. In those callbacks it clears the field and forwards the
 * event.
 */
package com.ZENDAVEL.common.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;

import com.ZENDAVEL.common.Log.MyLog;

public class WaitDialog implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

	private static final boolean localLOGD = false;

	private Context mContext = null;
	private OnWaitDialogListener mListener = null;

	private Dialog mCircularWaitDialog = null;

	public static interface OnWaitDialogListener {
		public void onWaitDialogCancel(DialogInterface dialog);
		public void onWaitDialogDismiss(DialogInterface dialog);
	}

	public WaitDialog(Context context) {
		this(context, null);
	}

	/**
	 * The listener may be null. One set later only takes effect from the next show, because
	 * callbacks are attached there.
	 */
	public WaitDialog(Context context, OnWaitDialogListener listener) {
		MyLog.d(localLOGD, this, "WaitDialog");

		mContext = context;
		mListener = listener;
	}

	public void release() {
		MyLog.d(localLOGD, this, "release");

		dismiss();
	}

	public void setOnWaitDialogListener(OnWaitDialogListener listener) {
		MyLog.d(localLOGD, this, "setOnWaitDialogListener");

		mListener = listener;
	}

	public void show(boolean cancelable) {
		MyLog.d(localLOGD, this, "show: cancelable=" + cancelable);

		// A dialog that is no longer showing is replaced by a new one.
		if(mCircularWaitDialog != null && mCircularWaitDialog.isShowing()) {
			return;
		}

		mCircularWaitDialog = new Dialog(mContext);
		mCircularWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background leaves only the spinner visible.
		mCircularWaitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

		ProgressBar progressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleLarge);
		mCircularWaitDialog.setContentView(progressBar);
		// cancelable controls the back key; touching outside never cancels.
		mCircularWaitDialog.setCancelable(cancelable);
		mCircularWaitDialog.setCanceledOnTouchOutside(false);

		if(mListener != null) {
			mCircularWaitDialog.setOnCancelListener(this);
			mCircularWaitDialog.setOnDismissListener(this);
		}

		mCircularWaitDialog.show();
	}

	public void dismiss() {
		MyLog.d(localLOGD, this, "dismiss");

		if(mCircularWaitDialog == null) {
			return;
		}

		// Android's cancel runs the cancel listener and then dismiss, so a back-press reaches the
		// listener as onWaitDialogCancel followed by onWaitDialogDismiss.
		mCircularWaitDialog.dismiss();
		mCircularWaitDialog = null;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		MyLog.d(localLOGD, this, "onCancel");

		// Clearing the field makes the next show build a fresh dialog.
		mCircularWaitDialog = null;
		if(mListener != null) {
			mListener.onWaitDialogCancel(dialog);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		MyLog.d(localLOGD, this, "onDismiss");

		mCircularWaitDialog = null;
		if(mListener != null) {
			mListener.onWaitDialogDismiss(dialog);
		}
	}
}
