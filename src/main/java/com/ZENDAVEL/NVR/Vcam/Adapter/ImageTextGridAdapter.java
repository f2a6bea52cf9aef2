/*
 * Feeds a list of icon-and-caption entries into an Android grid. build creates the adapter and
 * hands it the list through add. The grid then calls getCount, getItem and getView, and getView
 * fills one item_image_text_dashboard cell per position from the entry's drawable and string
 * resource ids, reusing a recycled cell when the grid offers one.
 */
package com.ZENDAVEL.NVR.Vcam.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Log.MyLog;

import java.util.List;

public class ImageTextGridAdapter extends BaseAdapter {

    private static final boolean localLOGD = false;

    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;
    private List<ImageTextGridItem> mImageTextGridItemList = null;

    //////////////////////////////////////////////////////////////////////////////
    // public class ImageTextGridItem
    //////////////////////////////////////////////////////////////////////////////
    public static class ImageTextGridItem {

        public int mId; // use the id to identify a specific item

        /**
         * Drawable resource id that getView puts into the IDIV_ICON image view.
         */
        public int mImageResId;

        /**
         * String resource id that getView sets as the IDTV_DESC text.
         */
        public int mTextStrId;

        public ImageTextGridItem(int id, int imageResId, int textStrId) {
            mId = id;
            mImageResId = imageResId;
            mTextStrId = textStrId;
        }

    }

    /////////////////////////////////////////////////////////////////////////////////////
    public ImageTextGridAdapter(Context context) {
        MyLog.d(localLOGD, this, "ImageTextGridAdapter");
        mContext = context;
        // The inflater is fetched once here and reused by getView for every new cell it has to
        // create.
        mLayoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    public static ImageTextGridAdapter build(
            Context context,
            List<ImageTextGridItem> imageTextGridItemList) {
        MyLog.d(localLOGD, context, "build");

        ImageTextGridAdapter gridAdapter = null;
        gridAdapter = new ImageTextGridAdapter(context);
        // The list is stored as given, not copied, so the caller and the adapter share the same
        // list object.
        gridAdapter.add(imageTextGridItemList);

        return gridAdapter;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // from BaseAdapter
    /////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int getCount() {
        MyLog.d(localLOGD, this, "getCount");

        // Zero when add has not been called or was given null, and getItem relies on this to avoid
        // touching a null list.
        return (mImageTextGridItemList != null) ? mImageTextGridItemList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        MyLog.d(localLOGD, this, "getItem: position=" + position);

        Object item = null;

        // Out-of-range positions, including any position while the list is null, yield null
        // instead of an exception.
        if (position >= 0 && position < getCount()) {
            item = mImageTextGridItemList.get(position);
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        MyLog.d(localLOGD, this, "getItemId: position=" + position);

        // The position itself serves as the id; an item's mId is not used here, so code that needs
        // mId must read it from getItem.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MyLog.d(localLOGD, this, "getView: position=" + position);

        ImageTextGridItem imageTextGridItem = (ImageTextGridItem) getItem(position);
        // A position with no item makes getView return null rather than a cell.
        if (imageTextGridItem == null) {
            return null;
        }

        // A recycled cell is rebound in place; a new one is inflated only when the grid offers
        // none.
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_image_text_dashboard, null);
            if (view == null) {
                return null;
            }
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.IDIV_ICON);
        // A missing view is skipped, so a layout that lacks the icon or the text still binds
        // whatever part is present.
        if (imageView != null) {
            imageView.setImageResource(imageTextGridItem.mImageResId);
        }

        TextView textView = (TextView) view.findViewById(R.id.IDTV_DESC);
        if (textView != null) {
            textView.setText(imageTextGridItem.mTextStrId);
        }

        return view;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    // our public method
    /////////////////////////////////////////////////////////////////////////////////////
    public void add(List<ImageTextGridItem> imageTextGridItemList) {
        // Replaces the previous list rather than appending to it; later changes to the list object
        // show up when the grid next asks for counts or views.
        mImageTextGridItemList = imageTextGridItemList;
    }

}
