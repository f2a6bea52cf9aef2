/*
 * Pages through a fixed set of quick-guide images in a ViewPager, with a description text and a
 * row of page-indicator buttons that follow the current page. initBefore reads the profile's
 * first-run flag into mFirstRun and clears the stored flag at once, so the guide acts as
 * onboarding only on that one launch. mFirstRun then decides which header buttons appear and where
 * the right button goes. initAfter builds the adapter, picks portrait or landscape images and
 * creates one indicator button per page. onPageSelected and onClick keep the pager and the
 * indicators in step.
 */
package com.ZENDAVEL.NVR.Vcam.Activity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.Base.BaseActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamPredefine;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Function.ActivityFunc;
import com.ZENDAVEL.common.Log.MyLog;

import java.util.ArrayList;

public class QuickGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener 
{
	private static final boolean localLOGD = false;
	/**
	 * Indicator buttons get ids 16 + page index (16, 17 and 18 for three pages), so onClick and
	 * onPageSelected map between id and page by adding or subtracting this base.
	 */
	private static final int ID_QUICK_GUIDE_PAGE_BUTTON = 16;

	/**
	 * The three arrays are parallel by page index. The page count comes from the portrait array,
	 * ScreenRotation indexes the landscape array by the same index, and onPageSelected
	 * bounds-checks against the description array.
	 */
	private static final int[] QG_IMG_IDS_PORT =
	{
		R.drawable.quick_guide_img_01,
		R.drawable.quick_guide_img_02,
		R.drawable.quick_guide_img_03,
	};
	
	private static final int[] QG_IMG_IDS_LAND =
	{
		R.drawable.quick_guide_img_01_ls,
		R.drawable.quick_guide_img_02_ls,
		R.drawable.quick_guide_img_03_ls,
	};
	
	private static final int[] QG_IMG_DESC_IDS =
	{
		R.string.QuickGuidePageDesc_1,
		R.string.QuickGuidePageDesc_2,
		R.string.QuickGuidePageDesc_3,
	};
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		int id = v.getId();
		
		// Only ids in [16, 16 + page count) are page buttons; for example, id 17 selects page 1,
		// and other ids are left to the base class.
		if (id >= ID_QUICK_GUIDE_PAGE_BUTTON && id < (mQuickGuidePageCount + ID_QUICK_GUIDE_PAGE_BUTTON))
			mQuickGuideViewPager.setCurrentItem(id - ID_QUICK_GUIDE_PAGE_BUTTON);
	}

	/**
	 * Three pages, taken from the portrait array's length.
	 */
	private final int mQuickGuidePageCount = QG_IMG_IDS_PORT.length;
	private boolean mFirstRun = false;
	
	// Page
	private ViewPager mQuickGuideViewPager = null;
	private QuickGuidePagerAdapter mQuickGuidePagerAdapter = null;
	
	@Override
	public void onPageScrollStateChanged(int state)
	{
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		
	}

	@Override
	public void onPageSelected(int position)
	{
		// Guards the description array index before it is used.
		if (position < 0 || position >= QG_IMG_DESC_IDS.length)
			return;

		TextView desc_textview = (TextView) findViewById(R.id.IDTV_QUICK_GUIDE);
		if (desc_textview != null)
			desc_textview.setText(QG_IMG_DESC_IDS[position]);
		
		ImageButton quick_guide_page_button = null;
		// Each indicator is found by its derived id; only the selected page's button shows the
		// active image, and every other button shows the inactive one.
		for (int index = 0; index < mQuickGuidePageCount; index++)
		{
			quick_guide_page_button = (ImageButton)findViewById(ID_QUICK_GUIDE_PAGE_BUTTON + index);
			if (quick_guide_page_button != null)
			{
				quick_guide_page_button.setImageResource((index == position) ? 
					R.drawable.page_active : 
					R.drawable.page_deactive);
			}
		}
	}

	
	@Override
	public int getContentLayoutId() 
	{
		MyLog.d(localLOGD, this, "getContentLayoutId");
		return R.layout.content_quick_guide;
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
		return 0;
	}

	@Override
	public int getHeaderTitleStrId()
	{
		MyLog.d(localLOGD, this, "getHeaderTitleStrId");
		return R.string.QuickGuide;
	}
	
	@Override
	public String getHeaderTitleString()
	{
		MyLog.d(localLOGD, this, "getHeaderTitleString");
		return null;
	}

	@Override
	public int getHeaderLeftButtonImageResId() 
	{
		MyLog.d(localLOGD, this, "getHeaderLeftButtonImageResId");
		// On first run there is no back button, so the user must leave through the OK button on
		// the right.
		return (mFirstRun) ? 
				0 : 
				R.drawable.header_btn_backward;
	}

	@Override
	public int getHeaderRightButtonImageResId()
	{
		MyLog.d(localLOGD, this, "getHeaderRightButtonImageResId");
		// When it is not the first run, the right button has no image and only the back button is
		// shown.
		return (mFirstRun) ? 
				R.drawable.header_btn_ok : 
				0;
	}
	
	@Override
	public void initBefore()
	{
		MyLog.d(localLOGD, this, "initBefore");
		// The stored flag is cleared and committed right away, while mFirstRun keeps the first-run
		// value for the rest of this activity's life. The header getters read mFirstRun, so they
		// give first-run values only once this has run.
		mFirstRun = mProfile.isFirstRun();
		if (mFirstRun)
		{
			mProfile.enableFirstRun(false);
			mProfile.commit();
		}
	}

	@Override
	public void initAfter()
	{
		MyLog.d(localLOGD, this, "initAfter");
		
		// Create quick guide page view pager adapter
		mQuickGuidePagerAdapter = new QuickGuidePagerAdapter(this);
		
		// Initialize quick guide view pager
		mQuickGuideViewPager = (ViewPager) findViewById(R.id.IDVP_QUICK_GUIDE_CONTAINER);
		
		// Set quick guide page view pager adapter
		mQuickGuideViewPager.setAdapter(mQuickGuidePagerAdapter);
		// Rotate for screen
		mQuickGuidePagerAdapter.ScreenRotation(ActivityFunc.isScreenOnPortraitMode(this));

		// Set page swipe listener to view pager
		mQuickGuideViewPager.setOnPageChangeListener(QuickGuideActivity.this);

		// Initialize quick guide page buttons
		LayoutInflater layout_inflater = 
			(LayoutInflater) QuickGuideActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a null root, inflate returns the layout's root view with no parent, so it can be
		// cast to ImageButton and added to the container below.
		final ViewGroup quick_guide_page_button_template = null;
		
		ImageButton quick_guide_page_button = null;
		LinearLayout page_button_linearlayout = 
			(LinearLayout) findViewById(R.id.IDLINEAR_QUICK_GUIDE_BUTTONS_CONTAINER);
		
		for (int index = 0; index < mQuickGuidePageCount; index++)
		{
			quick_guide_page_button = 
				(ImageButton) layout_inflater.inflate(
					R.layout.item_page_button, 
					quick_guide_page_button_template);
			
			if (quick_guide_page_button != null)
			{
				quick_guide_page_button.setId(ID_QUICK_GUIDE_PAGE_BUTTON + index);
				quick_guide_page_button.setOnClickListener(QuickGuideActivity.this);
				
				// Only the first button is marked active here, which matches the pager starting at
				// page 0.
				if (index == 0)
					quick_guide_page_button.setImageResource(R.drawable.page_active);

				page_button_linearlayout.addView(quick_guide_page_button);
			}
		}

		mQuickGuideViewPager.setCurrentItem(0);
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
		if (mFirstRun)
		{
			// On first run the OK button moves on to the dashboard or to the setup wizard,
			// depending on SUPPORT_ACTION_CAMERA. In every case the guide then finishes.
			if (VcamPredefine.SUPPORT_ACTION_CAMERA)
				startActivity(new Intent(this, DashboardActivity.class));
			else
				IPCameraSetupWizardWebServerActivity.launch(this, false);
		}
		
		finish();
	}
	
	/**
	 * Holds one pre-inflated ImageView per page, created once in the constructor. instantiateItem
	 * adds the stored view to the pager and returns that view as the page key, which
	 * isViewFromObject matches by identity.
	 */
	private class QuickGuidePagerAdapter extends PagerAdapter
	{
		private ArrayList<ImageView> mImageViewList = null;
		
		public QuickGuidePagerAdapter(Context context) 
		{
			mImageViewList = new ArrayList<ImageView>();
			
			LayoutInflater layout_inflater = 
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ViewGroup image_view_template = null;
			ImageView image_view = null;
			
			for (int index = 0; index < mQuickGuidePageCount; index++)
			{			
				image_view = 
					(ImageView) layout_inflater.inflate(
						R.layout.item_quick_guide, 
						image_view_template);
				
				mImageViewList.add(image_view);
			}
		}

		public void ScreenRotation(boolean is_portrait_mode)
		{
			// The image array is indexed in step with mImageViewList, so both image arrays must
			// have at least as many entries as there are pages.
			int[] img_res_id = (is_portrait_mode) ? 
					QG_IMG_IDS_PORT : 
					QG_IMG_IDS_LAND;
			ImageView curr_img_view = null;
			int size = 
				(mImageViewList == null) ? 
					0 : 
					mImageViewList.size();
						
			for (int index = 0; index < size; index++)
			{
				curr_img_view = mImageViewList.get(index);
				if (curr_img_view != null)
					curr_img_view.setImageResource(img_res_id[index]);
			}

			// Tells the pager that page contents changed so the new images are shown.
			if (size > 0)
				notifyDataSetChanged();
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			if (mImageViewList == null) 
				super.destroyItem(container, position, object);
			else
				((ViewPager) container).removeView(mImageViewList.get(position));
		}

		@Override
		public void finishUpdate(ViewGroup container)
		{
			
		}

		@Override
		public int getCount()
		{
			return 
				(mImageViewList == null) ? 
					0 : 
					mImageViewList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			if (mImageViewList == null)
				return super.instantiateItem(container, position);
			else
			{
				((ViewPager) container).addView(mImageViewList.get(position), 0);
				return mImageViewList.get(position);
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}
	}
}
