/*
 * Shows an AlertDialog for browsing directories and hands the chosen path to a listener.
 * FolderAdapter lists the subdirectories of the current folder in sorted order, plus a ".." entry
 * below the root, and writes the current path into the header TextView. That TextView is the one
 * piece of state shared by the adapter, the item-click handler and the OK button. OK returns the
 * browsed path, Default returns the external storage directory, and Cancel returns nothing.
 */
package com.ZENDAVEL.common.Dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ZENDAVEL.NVR.Vcam.R;
import com.ZENDAVEL.common.Function.CommonFunc;
import com.ZENDAVEL.common.Log.MyLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseFolderDialog {

	private static final boolean localLOGD = false;

	public interface OnChooseFolderDialogListener {
		public void onChooseFolder(String folderPath);
	}

	/**
	 * Returns false without showing anything on null arguments or missing views, and true once the
	 * dialog is shown.
	 */
	public static boolean show(Context context, String folderPath, final OnChooseFolderDialogListener listener) {
		if(context == null) {
			return false;
		}

		if(listener == null) {
			return false;
		}

		MyLog.d(localLOGD, context, "show");

		LayoutInflater inflater = LayoutInflater.from(context);

		View convertView = inflater.inflate(R.layout.content_choose_folder, null);
		if(convertView == null) {
			return false;
		}

		final TextView folderTextView = (TextView) convertView.findViewById(R.id.IDTV_CURRENT_FOLDER);
		if(folderTextView == null) {
			return false;
		}

		ListView folderListView = (ListView) convertView.findViewById(R.id.IDLV_FOLDERS);
		if(folderListView == null) {
			return false;
		}

		final FolderAdapter folderAdapter = new FolderAdapter(context, inflater, folderTextView);
		folderListView.setAdapter(folderAdapter);
		folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	String dirName = (String)folderAdapter.getItem(position);
		    	if(dirName == null) {
		    		return;
		    	}

		    	final String workingDir = folderTextView.getText().toString();
		    	// At the root the separator is already present, so "/" plus "sdcard" becomes
		    	// "/sdcard".
		    	if(workingDir.equals("/") == true) {
		       		folderAdapter.folderChanged(workingDir + dirName);
		    		return;
		    	}

		    	if(dirName.equals("..") != true) {
		    		// Descending appends one segment: "/sdcard" with "DCIM" becomes
		    		// "/sdcard/DCIM".
		    		folderAdapter.folderChanged(workingDir + "/" + dirName);
		    		return;
		    	}

		    	// Going up cuts at the last slash, so "/sdcard/DCIM" becomes "/sdcard". For
		    	// "/sdcard" the index is 0, the else branch passes "", and folderChanged maps that
		    	// to "/".
		    	final int lastFolderIndex = workingDir.lastIndexOf("/");
		    	// A path with no slash at all ignores the ".." click.
		    	if(lastFolderIndex < 0) {
		    		return;
		    	}

		    	if(lastFolderIndex == 1) {
		    		folderAdapter.folderChanged("/");
		    		return;
		    	} else {
		    		folderAdapter.folderChanged(workingDir.substring(0, lastFolderIndex));
		    	}
		    }
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// set the dialog title
		builder.setTitle(R.string.ChooseFolder);

		// set content view
		builder.setView(convertView);
		builder.setCancelable(true);

		// set the confirm button
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Returns whatever path is on screen, which is the last folder browsed to, whether
				// or not it could be listed.
				final String folderPath = folderTextView.getText().toString();
				listener.onChooseFolder(folderPath);
			}
		});

		// set the cancel button
		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		// set the default button
		final String defaultFolderPath = CommonFunc.getExternalStorageDirectory();
		// The Default button appears only when an external storage path is available.
		if(defaultFolderPath != null) {
			builder.setNeutralButton(R.string.Default, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					listener.onChooseFolder(defaultFolderPath);
				}
			});
		}

		AlertDialog configDialog = builder.create();
		configDialog.show();

		// The list is filled only after the dialog is shown; a null or empty folderPath starts at
		// "/".
		folderAdapter.folderChanged(folderPath);

		return true;
	}

	private static class FolderAdapter extends BaseAdapter {

		private Context mContext = null;
		private LayoutInflater mLayoutInflater = null;

		private TextView mFolderTextView = null;
		private List<String> mFoldersList = null;

		public FolderAdapter(Context context, LayoutInflater layoutInflater, TextView folderTextView) {
			super();

			mContext = context;
			mLayoutInflater = layoutInflater;
			mFolderTextView = folderTextView;
			mFoldersList = new ArrayList<String>();
		}

		/**
		 * Rebuilds the list for one path and updates the header text, then refreshes the ListView.
		 */
		public void folderChanged(String newFolderPath) {
			MyLog.d(localLOGD, mContext, "folderChanged: folder=" + newFolderPath);

			String workingDir = "/";
			if(newFolderPath != null &&
			   newFolderPath.length() > 0) {
				workingDir = newFolderPath;
			}

			mFoldersList.clear();

			// "/".split("/") yields an empty array, so the root gets no "..", while "/sdcard"
			// yields ["", "sdcard"] and gets one.
			String[] pathFolder = workingDir.split("/");
			if(pathFolder.length > 1) {
				mFoldersList.add("..");
			}

			File workingDirFile = new File(workingDir);
			// listFiles returns null for a missing or unreadable folder, leaving at most the ".."
			// entry.
			File[] files = workingDirFile.listFiles();
			if(files != null &&
			   files.length > 0) {
				for(int i = 0; i < files.length; i ++) {
					if(files[i].isDirectory() == true) {
						mFoldersList.add(files[i].getName());
					}
				}
			}

			// String.compareTo orders by UTF-16 code unit, so "Zeta" sorts before "alpha" and ".."
			// is placed among the names by its character codes.
			Collections.sort(mFoldersList,	 new Comparator<String>() {
				@Override
				public int compare(String lhs, String rhs) {
					return lhs.compareTo(rhs);
				}
			});

			mFolderTextView.setText(workingDir);

			notifyDataSetChanged();
		}

	    public int getCount() {
	    	return (mFoldersList == null ? 0 : mFoldersList.size());
	    }

	    public Object getItem(int position) {
	    	// Out-of-range positions yield null, which the click handler treats as nothing to do.
	    	if(position < 0 ||
	    	   position >= getCount()) {
	    		return null;
	    	}

	    	return mFoldersList.get(position);
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	// Reuses a recycled row view when the ListView supplies one.
	    	if(convertView == null) {
	    		convertView = mLayoutInflater.inflate(R.layout.item_choose_folder, null);
	    	}

	    	if(convertView == null) {
	    		return null;
	    	}

	    	TextView folderTextView = (TextView) convertView.findViewById(R.id.IDTV_FOLDER);
	    	if(folderTextView != null) {
	    		folderTextView.setText((String)getItem(position));
	    	}

	    	return convertView;
	    }
	}
}
