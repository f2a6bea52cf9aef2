/*
 * Base activity for the app's screens: its init builds the screen from three layout ids supplied
 * by subclasses, fills in the standard header, then calls subclass hooks before and after.
 * Abstract getters let each subclass choose the layouts, the header title and the header button
 * images. Header button taps come back through onClick and go to the matching abstract handler.
 * The shared VcamProfile is created at the start of init, so the hooks can use it.
 */
package com.ZENDAVEL.NVR.Vcam.Activity.Base;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.Activity.ActionCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Activity.IPCameraActivity;
import com.ZENDAVEL.NVR.Vcam.Data.VcamProfile;
import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Activity.Base3BlocksActivity;
import com.ZENDAVEL.common.Log.MyLog;

public abstract class BaseActivity extends Base3BlocksActivity implements OnClickListener
{
  private final static boolean localLOGD = false;
  protected VcamProfile mProfile = null;
  
  @Override
  public void onClick(View v)
  {
    MyLog.d(localLOGD, this, "onClick: v.getId=" + v.getId());
    
    // Only the two header image views get this class as their listener (in init), so other ids
    // fall through to the no-op default.
    switch(v.getId())
    {
    case R.id.IDIV_HEADER_LEFT:
      doHeaderLeftButtonClick();
      break;
    case R.id.IDIV_HEADER_RIGHT:
      doHeaderRightButtonClick();
      break;
    default:
      break;
    }
  }

  @Override
  public void beforeContentViewSet()
  {
    MyLog.d(localLOGD, this, "beforeContentViewSet");
  }

  @Override
  public void init()
  {
    MyLog.d(localLOGD, this, "init");
    
    // Created before initBefore so that subclass hooks already see a profile in every init pass.
    mProfile = new VcamProfile(this);
    
    initBefore();
    addContentView(getContentLayoutId(), getHeaderLayoutId(), getFooterLayoutId());
    
    TextView textview_title = (TextView)findViewById(R.id.IDTV_HEADER_TITLE);
    if (textview_title != null)
    {
      // A string resource id takes precedence; only when it is 0 or negative is the plain string
      // used, and a null string leaves the layout's title text unchanged.
      int title_id = getHeaderTitleStrId();
      if (title_id > 0)
      {
        textview_title.setText(title_id);
      }
      else
      {
        String title_string = getHeaderTitleString();
        if (title_string != null)
        {
          textview_title.setText(title_string);
        }
      }
    }
    
    ImageView imageview_buttonleft = (ImageView)findViewById(R.id.IDIV_HEADER_LEFT);
    if (imageview_buttonleft != null)
    {
      int button_id = getHeaderLeftButtonImageResId();
      // A button id of 0 or less leaves the view untouched, with no image, no listener and no
      // visibility change, so a subclass hides a header button by returning 0.
      if (button_id > 0)
      {
        imageview_buttonleft.setImageResource(button_id);
        imageview_buttonleft.setOnClickListener(this);
        imageview_buttonleft.setVisibility(View.VISIBLE);
      }
        
    }
    
    ImageView imageview_buttonright = (ImageView)findViewById(R.id.IDIV_HEADER_RIGHT);
    if (imageview_buttonright != null)
    {
      int button_id = getHeaderRightButtonImageResId();
      if (button_id > 0)
      {
        imageview_buttonright.setImageResource(button_id);
        imageview_buttonright.setOnClickListener(this);
        imageview_buttonright.setVisibility(View.VISIBLE);
      }
    }
    
    initAfter();
  }
  
  @Override
  public void deinit()
  {
    MyLog.d(localLOGD, this, "deinit");
    // Tear-down has only one hook, which runs after any logging here.
    deinitAfter();
  }
  
  public void launchCameraActivity(boolean bIsIPCameraMode)
  {
    MyLog.d(localLOGD, this, "launchCameraActivity");
    
    // Defaults to the action camera screen unless IP camera mode is requested.
    Class<?> launch_class = ActionCameraActivity.class;
    if (bIsIPCameraMode)
    {
      launch_class = IPCameraActivity.class;
    }
    Intent intent = new Intent(this, launch_class);
    // NEW_TASK with CLEAR_TASK removes every activity already in the task, so the camera screen
    // becomes its root and Back does not return to the caller.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
  }
  
  public abstract void initBefore();
  public abstract void initAfter();
  public abstract void deinitAfter();
  public abstract int getContentLayoutId();
  public abstract int getHeaderLayoutId();
  public abstract int getFooterLayoutId();
  public abstract int getHeaderTitleStrId();
  public abstract String getHeaderTitleString();
  public abstract int getHeaderLeftButtonImageResId();
  public abstract int getHeaderRightButtonImageResId();
  public abstract void doHeaderLeftButtonClick();
  public abstract void doHeaderRightButtonClick();
}
