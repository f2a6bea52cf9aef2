/*
 * Searches the local network for NVR servers, lists the ones found and hands the chosen server
 * back to the caller as Intent extras. A LocalSearchThread posts its reports to MsgHandler, which
 * stops the search when it ends and passes each found server to ServerListAdapter; the adapter
 * drops repeated IP addresses and keeps the list sorted by name. In setup wizard mode, picking a
 * server or tapping the footer's manual entry opens the wizard's server page instead of finishing.
 * A successful wizard result marks setup finished and opens the camera screen. initAfter starts
 * the search, and deinitAfter stops it, drops pending search messages and releases the list
 * entries.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseSettingsActivity;
import com.ZENDAVEL.NVR.Vcam.Data.NVRInfo;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.NVR.Vcam.Thread.LocalSearchThread;
import com.ZENDAVEL.common.Function.ActivityFunc;
import com.ZENDAVEL.common.Log.MyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FindServersActivity extends BaseActivity implements AdapterView.OnItemClickListener 
{
	private static final boolean localLOGD = false;

	/**
	 * Passed to enableUserAbortAndWaitToFinish when the search is stopped; how it bounds the wait
	 * is up to LocalSearchThread.
	 */
	private static final int DEFAULT_WAIT_ABORT_TIMEOUT = 1500;
	private static final String KEY_NAME_SETUP_WIZARD_MODE         = "SetupWizardMode";
	private static final String KEY_NAME_BACKWARD_BUTTON           = "BackwardButton";
	/**
	 * Extra keys shared by transferNVRInfoToIntent and transferIntentToNVRInfo; the ServerTransfer
	 * flag marks an Intent as carrying a server, and the reader returns null for any Intent
	 * without it.
	 */
	private static final String NVR_SERVER_TRANSFER                = "ServerTransfer";
	private static final String NVR_SERVER_NAME                    = "ServerName";
	private static final String NVR_SERVER_IP_ADDR                 = "ServerIPAddr";
	private static final String NVR_SERVER_PORT                    = "ServerPort";
	private static final String NVR_SERVER_USER_NAME               = "ServerUserName";
	private static final String NVR_SERVER_PASSWORD                = "ServerPassword";
	
	/**
	 * Views that get this activity as click listener, set only in wizard mode; onClick sends the
	 * footer text to onClickFooterText.
	 */
	private static final int[] ViewIds =
	{
		R.id.IDTV_FOOTER_TEXT,
	};

	private boolean mSetupWizardMode = false;
	/**
	 * Stays true outside wizard mode, because initBefore reads the back-button extra only in
	 * wizard mode.
	 */
	private boolean mBackwardButton = true;
	private MsgHandler mMsgHandler = null;

	private ServerListAdapter mServerListAdapter = null;
	private LocalSearchThread mLocalSearchThread = null;

	/**
	 * Shows the back button only outside the wizard, e.g. launch(ctx, true) opens the wizard page
	 * with no back button.
	 */
	public static void launch(Context context, boolean setupWizardMode)
	{
		launch(context, setupWizardMode, (!setupWizardMode));
	}
	public static void launch(Context context, boolean setupWizardMode, boolean backwardButton)
	{
		MyLog.d(localLOGD, null, "launch");

		if (context == null) return;
		Intent intent = new Intent(context, FindServersActivity.class);
		intent.putExtra(KEY_NAME_SETUP_WIZARD_MODE,  setupWizardMode);
		intent.putExtra(KEY_NAME_BACKWARD_BUTTON,    backwardButton);
		context.startActivity(intent);
	}

	@Override
	public void onClick(View view) 
	{
		super.onClick(view);

		if (view.getId() == R.id.IDTV_FOOTER_TEXT)
		{
			onClickFooterText();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		MyLog.d(localLOGD, this, "onItemClick");

		// getItem returns null for a position outside the list, so such a click is ignored.
		NVRInfo nvrInfo = (NVRInfo)mServerListAdapter.getItem(position);
		if (nvrInfo == null) return;

		Intent intent = transferNVRInfoToIntent(nvrInfo);
		// The result is set before branching, so a plain finish returns the server; in wizard mode
		// the same extras go on to the wizard page once the class is switched.
		setResult(RESULT_OK, intent);

		if (!mSetupWizardMode)
		{
			finish();
		}
		else
		{
			intent.setClass(this, ActionCameraSetupWizardNVRServerActivity.class);
			startActivityForResult(intent, BaseSettingsActivity.REQUEST_SETUP_WIZARD);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		MyLog.d(localLOGD, this, "onActivityResult: requestCode="+requestCode+", resultCode="+resultCode);

		// Any other request or a non-OK result leaves this screen open with its current result.
		if (requestCode == BaseSettingsActivity.REQUEST_SETUP_WIZARD)
		{
			if (resultCode == RESULT_OK)
			{
				// The profile change is committed before the camera screen opens.
				mProfile.enableSetupWizardFinished(false, true);
				mProfile.commit();

				launchCameraActivity(false);
			}
		}
	}
	
	@Override
	public int getContentLayoutId() 
	{
		MyLog.d(localLOGD, this, "getContentLayoutId");
		return R.layout.content_find_servers;
	}
	@Override
	public int getHeaderLayoutId() 
	{
		MyLog.d(localLOGD, this, "getHeaderLayoutId");
		return R.layout.header_standard;
	}
	@Override
	public int getFooterLayoutId() 
	{
		MyLog.d(localLOGD, this, "getFooterLayoutId");
		// Gives 0 as the footer layout outside wizard mode, where the footer text is not used.
		return (mSetupWizardMode) ? R.layout.footer_text: 0;
	}
	@Override
	public int getHeaderTitleStrId() 
	{
		MyLog.d(localLOGD, this, "getHeaderTitleStrId");
		return (!mSetupWizardMode) ? R.string.ServersList: 0;
	}
	@Override
	public String getHeaderTitleString() 
	{
		MyLog.d(localLOGD, this, "getHeaderTitleString");
		// Joins the prefix with page index and count, e.g. index 2 and count 5 give the prefix
		// followed by "2/5"; outside wizard mode the title comes from getHeaderTitleStrId instead.
		return (mSetupWizardMode) ? (getString(R.string.SetupWizardPrefix)+String.valueOf(VcamPredefine.ACTION_CAMERA_SETUP_WIZARD_PAGE_INDEX_FIND_SERVER)+"/"+String.valueOf(VcamPredefine.ACTION_CAMERA_SETUP_WIZARD_PAGE_COUNT)): null;
	}
	@Override
	public int getHeaderLeftButtonImageResId() 
	{
		MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");
		return (mBackwardButton) ? R.drawable.header_btn_backward: 0;
	}
	@Override
	public int getHeaderRightButtonImageResId() 
	{
		MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");
		return R.drawable.header_btn_refresh;
	}

	@Override
	public void initBefore()
	{
		MyLog.d(localLOGD, this, "initBefore");

		Intent intent = getIntent();
		if (intent != null)
		{
			// An Intent without the extra leaves wizard mode off.
			mSetupWizardMode = intent.getBooleanExtra(KEY_NAME_SETUP_WIZARD_MODE, false);
			if (mSetupWizardMode)
			{
				mBackwardButton = intent.getBooleanExtra(KEY_NAME_BACKWARD_BUTTON, false);
			}
		}

		// Cancelled is the default until a server is picked, so leaving through the back button
		// reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
	}

	@Override
	public void initAfter() 
	{
		MyLog.d(localLOGD, this, "initAfter");

		// The handler and adapter must exist before the search starts, because the thread posts to
		// mMsgHandler and found servers go straight into mServerListAdapter.
		mMsgHandler = new MsgHandler(this);

		mServerListAdapter = new ServerListAdapter(this);
		ListView lv = (ListView)findViewById(R.id.IDLV_SERVER);
		lv.setAdapter(mServerListAdapter);
		lv.setOnItemClickListener(this);

		if (mSetupWizardMode)
		{
			TextView text0 = (TextView)findViewById(R.id.IDTV_FOOTER_TEXT);
			if (text0 != null)
			{
				text0.setText(R.string.Manual);
			}

			ActivityFunc.setViewsClickListener(this, ViewIds);
		}

		startServerSearch(true);
	}

	@Override
	public void deinitAfter() 
	{
		MyLog.d(localLOGD, this, "deinitAfter");

		// The search is stopped and awaited first, so removeMessages then clears reports the
		// thread already posted before the adapter is emptied and dropped.
		startServerSearch(false);

		if (mMsgHandler != null)
		{
			// message id used by LocalSearchThread
			mMsgHandler.removeMessages(LocalSearchThread.LOCAL_SEARCH_THREAD_NOTIFY);

			mMsgHandler = null;
		}

		if (mServerListAdapter != null)
		{
			mServerListAdapter.removeAll();

			mServerListAdapter = null;
		}
	}

	@Override
	public void doHeaderLeftButtonClick() 
	{
		MyLog.d(localLOGD, this, "doHeaderLeftButtonClick");

		finish();
	}
	@Override
	public void doHeaderRightButtonClick() 
	{
		MyLog.d(localLOGD, this, "doHeaderRightButtonClick");

		// Refresh starts a thread only when none is running; during a search it just keeps the
		// progress bar shown.
		startServerSearch(true);
	}

	private void onClickFooterText()
	{
		MyLog.d(localLOGD, this, "onClickFooterText");

		startActivityForResult(new Intent(this, ActionCameraSetupWizardNVRServerActivity.class), BaseSettingsActivity.REQUEST_SETUP_WIZARD);
	}

	/**
	 * Enabling creates a thread only if none exists; disabling asks the thread to abort, waits,
	 * and clears the reference so the next enable builds a fresh one. The progress bar follows the
	 * flag in both cases.
	 */
	private void startServerSearch(boolean enable)
	{
		if (enable)
		{
			if (mLocalSearchThread == null)
			{
				mLocalSearchThread = new LocalSearchThread(this, mMsgHandler);
				mLocalSearchThread.start();
			}
		}
		else
		{
			if (mLocalSearchThread != null)
			{
				mLocalSearchThread.enableUserAbortAndWaitToFinish(DEFAULT_WAIT_ABORT_TIMEOUT);
				mLocalSearchThread = null;
			}
		}

		ProgressBar pb = (ProgressBar)findViewById(R.id.IDPB_REFRESH);
		if (pb != null)
		{
			pb.setVisibility(enable ? View.VISIBLE: View.GONE);
		}
	}

	public static Intent transferNVRInfoToIntent(NVRInfo nvrInfo)
	{
		MyLog.d(localLOGD, null, "transferNVRInfoToIntent");

		// Null in gives null out.
		if (nvrInfo == null) return null;

		Intent intent = new Intent();
		intent.putExtra(NVR_SERVER_TRANSFER,      true);
		intent.putExtra(NVR_SERVER_NAME,          nvrInfo.getServerName());
		intent.putExtra(NVR_SERVER_IP_ADDR,       nvrInfo.getIPAddr());
		intent.putExtra(NVR_SERVER_PORT,          nvrInfo.getPort());
		intent.putExtra(NVR_SERVER_USER_NAME,     nvrInfo.getUserName());
		intent.putExtra(NVR_SERVER_PASSWORD,      nvrInfo.getPassword());

		return intent;
	}
	public static NVRInfo transferIntentToNVRInfo(Intent intent)
	{
		MyLog.d(localLOGD, null, "transferIntentToNVRInfo");

		if (intent == null) return null;
		// An Intent without the transfer flag, such as the one from the manual footer path, gives
		// null.
		if (!intent.getBooleanExtra(NVR_SERVER_TRANSFER, false)) return null;

		NVRInfo nvrInfo = new NVRInfo();

		nvrInfo.setServerName(intent.getStringExtra(NVR_SERVER_NAME));
		nvrInfo.setIPAddr(intent.getStringExtra(NVR_SERVER_IP_ADDR));
		// A missing port extra falls back to the default NVR port.
		nvrInfo.setPort(intent.getIntExtra(NVR_SERVER_PORT, VcamPredefine.DEFAULT_NVR_SERVER_PORT_NUMBER));
		nvrInfo.setUserName(intent.getStringExtra(NVR_SERVER_USER_NAME));
		nvrInfo.setPassword(intent.getStringExtra(NVR_SERVER_PASSWORD));

		return nvrInfo;
	}

	/**
	 * Built in initAfter with no Looper argument, so it handles messages on the thread that
	 * created it rather than on the search thread.
	 */
	private static class MsgHandler extends Handler
	{
		private FindServersActivity mFindServersActivity = null;

		public MsgHandler(FindServersActivity findServersActivity)
		{
			mFindServersActivity = findServersActivity;
		}

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);

			MyLog.d(localLOGD, this, "handleMessage");
			// LocalSearchThread message: arg1 0 = search finished, 1 = server found
			if (msg.what == LocalSearchThread.LOCAL_SEARCH_THREAD_NOTIFY)
			{
				if (msg.arg1 == LocalSearchThread.LST_THREAD_FINISHED)
				{
					// Clears the thread reference and hides the progress bar, letting the refresh
					// button start a new search.
					mFindServersActivity.startServerSearch(false);
				}
				else
				if (msg.arg1 == LocalSearchThread.LST_FOUND_SERVER)
				{
					MyLog.d(localLOGD, this, "LocalSearchThread.LST_FOUND_SERVER");

					// Duplicate or null servers are filtered inside addItem.
					mFindServersActivity.mServerListAdapter.addItem((NVRInfo)msg.obj);
				}
			}
		}
	}

	/**
	 * Holds the found servers; the list is read and changed only under a lock on the adapter
	 * itself.
	 */
	private class ServerListAdapter extends BaseAdapter
	{
		private Context mContext = null;
		private LayoutInflater mLayoutInflater = null;
		private ArrayList<NVRInfo> mNVRInfoArrayList = null;
		
		public ServerListAdapter(Context context)
		{
			mContext = context;

			mLayoutInflater = LayoutInflater.from(mContext);
			mNVRInfoArrayList = new ArrayList<NVRInfo>();
		}
		
		/**
		 * Each entry is released before the list is cleared.
		 */
		public void removeAll()
		{
			synchronized(this)
			{
				if (mNVRInfoArrayList == null) return;

				NVRInfo nvrInfo = null;
				int size = mNVRInfoArrayList.size();
				for(int i=0; i<size; i++)
				{
					nvrInfo = mNVRInfoArrayList.get(i);
					if (nvrInfo != null)
					{
						nvrInfo.release();
						nvrInfo = null;
					}
				}
				mNVRInfoArrayList.clear();
			}	
		}
		
		public void addItem(NVRInfo nvrInfo)
		{
			synchronized(this)
			{
				if (mNVRInfoArrayList == null) return;
				if (nvrInfo == null) return;

				// Duplicates are matched by IP address, ignoring case; a later report for a known
				// IP is dropped even if its name differs, so the first one stays.
				for(NVRInfo entry : mNVRInfoArrayList)
				{
					if (entry.getIPAddr().equalsIgnoreCase(nvrInfo.getIPAddr()))
					{
						return;
					}
				}
				mNVRInfoArrayList.add(nvrInfo);

				// Sorting by name, ignoring case, after every add shifts positions, so onItemClick
				// always reads the current order through getItem.
				Collections.sort(mNVRInfoArrayList, new Comparator<NVRInfo>()
				{
					@Override
					public int compare(NVRInfo infoA, NVRInfo infoB) 
					{
						return infoA.getServerName().compareToIgnoreCase(infoB.getServerName());
					}
				});
			}

			// Called outside the lock, after the list is already updated.
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() 
		{
			synchronized(this)
			{
				return (mNVRInfoArrayList == null) ? 0: mNVRInfoArrayList.size();
			}
		}

		@Override
		public Object getItem(int position) 
		{
			// The range check runs before taking the lock, so a position past the end gives null.
			if ((position < 0) || (position >= getCount())) return null;

			synchronized(this)
			{
				return (mNVRInfoArrayList == null) ? null: mNVRInfoArrayList.get(position);
			}
		}

		@Override
		public long getItemId(int position) 
		{
			// Ids follow positions, so they change whenever a new server sorts in ahead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if ((position < 0) || (position >= getCount())) return null;

			View view = convertView;
			if (view == null)
			{
				// Inflated with no parent; a recycled view is reused as is.
				view = mLayoutInflater.inflate(R.layout.item_server_info, null);
			}

			// Both new and recycled rows are rebound to the entry at this position.
			resetConvertView(view, position);

			return view;
		}
		
		private void resetConvertView(View view, int position)
		{
			if (view == null) return;

			NVRInfo nvrInfo = (NVRInfo)getItem(position);
			if (nvrInfo == null) return;

			TextView text0 = (TextView)view.findViewById(R.id.IDTV_SERVER_NAME);
			if (text0 != null)
			{
				text0.setText(nvrInfo.getServerName());
			}

			TextView text1 = (TextView)view.findViewById(R.id.IDTV_SERVER_IP);
			if (text1 != null)
			{
				text1.setText(nvrInfo.getIPAddr());
			}
		}
	}
}
