/*
 * An abstract activity that sets one fixed layout with header, content and footer containers and
 * lets subclasses fill each region with an inflated layout resource. onCreate calls
 * beforeContentViewSet, then sets the layout, then calls init, and onDestroy ends with deinit.
 * Every fill or change method goes through addChildView, which looks a container up by id, so
 * regions can only be filled once the layout has been set.
 */
package com.ZENDAVEL.common.Activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

public abstract class Base3BlocksActivity extends Activity {

	private static final boolean localLOGD = false;

	abstract public void beforeContentViewSet();
	abstract public void init();
    abstract public void deinit();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyLog.d(localLOGD, this, "onCreate");

		// Runs before setContentView, so anything Android requires to happen before a content view
		// exists, such as requestWindowFeature, belongs here.
		beforeContentViewSet();
		setContentView(R.layout.activity_base_3_blocks);

		// Runs after the layout is set, so findViewById inside init can already find the three
		// containers.
		init();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MyLog.d(localLOGD, this, "onDestroy");

		deinit();
	}

	/**
	 * Passes 0 for header and footer, and addChildView hides any container given a non-positive
	 * id, so both bars end up GONE.
	 */
	public boolean addContentView(int contentLayoutId) {
		return addContentView(contentLayoutId, 0, 0);
	}

	public boolean addContentView(int contentLayoutId, int headerLayoutId) {
		return addContentView(contentLayoutId, headerLayoutId, 0);
	}

	/**
	 * Returns true once an inflater is obtained; the results of the three addChildView calls are
	 * not checked.
	 */
	public boolean addContentView(int contentLayoutId, int headerLayoutId, int footerLayoutId) {
		MyLog.d(localLOGD, this, "addContentView: contentLayoutId="+contentLayoutId+", headerLayoutId="+headerLayoutId+", footerLayoutId="+footerLayoutId);

		// A missing content id stops here, before any container is touched.
		if(contentLayoutId <= 0) {
			return false;
		}

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater == null) {
			return false;
		}

		addChildView(inflater, R.id.IDRELATIVE_CONTENT_CONTAINER, contentLayoutId);
		addChildView(inflater, R.id.IDRELATIVE_HEADER_CONTAINER, headerLayoutId);
		addChildView(inflater, R.id.IDRELATIVE_FOOTER_CONTAINER, footerLayoutId);

		return true;
	}

	public boolean changeContextView(int contentLayoutId) {
		MyLog.d(localLOGD, this, "changeContextView: contentLayoutId="+contentLayoutId);

		// Only 0 is rejected; a negative id reaches addChildView, which hides the content
		// container.
		if(contentLayoutId == 0) {
			return false;
		}

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater == null) {
			return false;
		}

		addChildView(inflater, R.id.IDRELATIVE_CONTENT_CONTAINER, contentLayoutId);

		return true;
	}

	public boolean changeHeaderBar(int headerLayoutId) {
		MyLog.d(localLOGD, this, "changeHeaderBar: headerLayoutId=" + headerLayoutId);

		// There is no id check here, so 0 or a negative id hides the header container instead of
		// filling it.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater == null) {
			return false;
		}

		addChildView(inflater, R.id.IDRELATIVE_HEADER_CONTAINER, headerLayoutId);

		return true;
	}

	public boolean changeFooterBar(int footerLayoutId) {
		MyLog.d(localLOGD, this, "changeFooterBar: footerLayoutId" + footerLayoutId);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(inflater == null) {
			return false;
		}

		addChildView(inflater, R.id.IDRELATIVE_FOOTER_CONTAINER, footerLayoutId);

		return true;
	}

	/**
	 * A positive child id replaces whatever the container held and shows it; a non-positive one
	 * sets it GONE but leaves its old children.
	 */
	protected boolean addChildView(LayoutInflater inflater, int parentRelativeLayoutId, int childLayoutId) {
		MyLog.d(localLOGD, this, "addChildView: parentRelativeLayoutId=" + parentRelativeLayoutId + ", childLayoutId=" + childLayoutId);

		if(inflater == null) {
			return false;
		}

		if(parentRelativeLayoutId <= 0) {
			return false;
		}

		RelativeLayout parentLayout = (RelativeLayout)findViewById(parentRelativeLayoutId);
		if(parentLayout == null) {
			return false;
		}

		// With a non-positive child id the container is only hidden and its current children stay
		// attached.
		if(childLayoutId <= 0) {
			parentLayout.setVisibility(View.GONE);
		} else {
			// With a null root, the child's own root layout_ attributes are dropped, and addView
			// then gives it the RelativeLayout's default wrap_content parameters.
			View convertView = inflater.inflate(childLayoutId, null);
			if(convertView == null) {
				return false;
			}

			// Inflation happens before removal, so a failed inflate leaves the previous child in
			// place. Clearing first keeps at most one child per container.
			parentLayout.removeAllViews();
			parentLayout.addView(convertView);
			parentLayout.setVisibility(View.VISIBLE);
		}

		return true;
	}
}
