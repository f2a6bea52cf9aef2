/*
 * Dashboard screens built on BaseActivity that show a grid of image-and-text items. In initAfter
 * the subclass fills the item list, the list is wrapped in an adapter and bound to the grid, and
 * grid taps come back through onItemClick to the subclass's doItemClick. The adapter is kept
 * between init and deinit so clicks can look up the tapped item.
 */
package com.ZENDAVEL.NVR.Vcam.Activity.Base;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.ZENDAVEL.NVR.Vcam.Adapter.ImageTextGridAdapter;
import com.ZENDAVEL.NVR.Vcam.Adapter.ImageTextGridAdapter.ImageTextGridItem;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDashboardActivity extends BaseActivity implements OnItemClickListener
{
  private final static boolean localLOGD = false;
  private ImageTextGridAdapter mImageTextGridAdapter = null;

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position,
      long id)
  {
    MyLog.d(localLOGD, this, "onItemClick");
    
    // Depends on initAfter having already built the adapter; the item at the tapped position is
    // looked up there.
    ImageTextGridItem item = (ImageTextGridItem)mImageTextGridAdapter.getItem(position);
    // A null item is dropped silently, so doItemClick never receives null.
    if (item == null)
    {
      return;
    }
    
    doItemClick(item);
  }
  
  @Override
  public int getContentLayoutId()
  {
    MyLog.d(localLOGD, this, "getContentLayoutId");
    return R.layout.content_gridview;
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
    // Returns 0 rather than a layout id, so dashboards pass no footer layout.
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
    
    ArrayList<ImageTextGridItem> imagetextgriditems = new ArrayList<ImageTextGridItem>();
    // The subclass adds items to this empty list, and their order becomes the grid order.
    fillImageTextGridItem(imagetextgriditems);
    mImageTextGridAdapter = ImageTextGridAdapter.build(this, imagetextgriditems);
    
    GridView gridview = (GridView)findViewById(R.id.IDGV_CONTAINER);
    gridview.setAdapter(mImageTextGridAdapter);
    gridview.setOnItemClickListener(this);
  }

  @Override
  public void deinitAfter()
  {
    MyLog.d(localLOGD, this, "deinitAfter");
    // Drops the adapter reference at tear-down.
    mImageTextGridAdapter = null;
  }
  
  public abstract void fillImageTextGridItem(List<ImageTextGridItem> items);
  public abstract void doItemClick(ImageTextGridItem item);
}
