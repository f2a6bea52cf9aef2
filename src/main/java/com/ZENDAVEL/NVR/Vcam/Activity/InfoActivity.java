/*
 * Shows the About screen by loading an HTML string resource into a WebView, after putting the
 * app's version name and version code in place of a placeholder. The layout and header getters
 * tell BaseActivity which layouts, title and button images to use. initAfter does all the real
 * work. Both header button handlers close the activity.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseActivity;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

public class InfoActivity extends BaseActivity 
{
	private static final boolean localLOGD = false;
	
	private int mCounter = 0;
	private boolean mEnableCrashlytics = false;

	@Override
	public int getContentLayoutId()
	{
		MyLog.d(localLOGD, this, "getContentLayoutId");
		return R.layout.content_info;
	}

	@Override
	public int getHeaderLayoutId()
	{
		MyLog.d(localLOGD, this, "getHeaderLayoutId");
		return R.layout.header_standard;
	}
	
	@Override
	public String getHeaderTitleString()
	{
		MyLog.d(localLOGD, this, "getHeaderTitleString");
		return null;
	}

	@Override
	public int getFooterLayoutId() 
	{
		MyLog.d(localLOGD, this, "getFooterLayoutId");
		return 0;
	}

	@Override
	public int getHeaderTitleStrId() 
	{
		MyLog.d(localLOGD, this, "getHeaderTitleStrId");
		return R.string.About;
	}

	@Override
	public int getHeaderLeftButtonImageResId() 
	{
		MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");
		return R.drawable.header_btn_backward;
	}

	@Override
	public int getHeaderRightButtonImageResId() 
	{
		MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");
		return 0;
	}
	
	@Override
	public void initBefore()
	{
		MyLog.d(localLOGD, this, "initBefore");
	}

	@Override
	public void initAfter()
	{
		MyLog.d(localLOGD, this, "initAfter");
		
		final String MIME_TYPE = getResources().getString(R.string.mimeType);
		final String ENCODING = getResources().getString(R.string.encoding);
		String HTML_CONTENT = getResources().getString(R.string.html_content);
		
		// Private preferences file "setting", read here only for the "Crashlytics" flag.
		SharedPreferences pref = getSharedPreferences("setting", MODE_PRIVATE);
		mCounter = 0;
		
		try
		{
			PackageInfo pkg_info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Every "??Version??" in the HTML becomes versionName + "." + versionCode; for
			// example, versionName "1.2" and versionCode 15 give "1.2.15".
			HTML_CONTENT = HTML_CONTENT.replace("??Version??", 
					pkg_info.versionName + "." + pkg_info.versionCode);
			
			// This read sits inside the try block, so if the package lookup throws, the flag keeps
			// its default of false.
			mEnableCrashlytics = pref.getBoolean("Crashlytics", false);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// On failure the placeholder stays in the HTML and the page still loads below.
			e.printStackTrace();
		}
		
		// Initialize WebView
		final WebView mWebView = (WebView)findViewById(R.id.IDWV_INFO);
		// There is no base URL or history URL, so the HTML can only resolve absolute references.
		mWebView.loadDataWithBaseURL(null, HTML_CONTENT, MIME_TYPE, ENCODING, null);
		
		View title_view = findViewById(R.id.IDTV_HEADER_TITLE);
		title_view.setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
			}
		});
	}

	@Override
	public void deinitAfter()
	{
		MyLog.d(localLOGD, this, "deinitAfter");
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
		finish();
	}	

}
