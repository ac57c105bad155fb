/*
 * Backs a list view with FileInfo entries. getView reuses or inflates a share_dir_item row and
 * fills it through a ViewHolder kept in the row's tag, choosing an icon and a one-line summary for
 * each entry. resetFileList adopts the caller's list rather than copying it, and
 * notifyDataSetChanged sorts that list in place by FileInfo's natural order before telling
 * observers. Neither resetFileList nor clearDataOnce notifies, so callers call
 * notifyDataSetChanged afterwards for the view to change.
 */
package com.huawei.hwshare.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.huawei.hwshare.R;
import com.huawei.hwshare.model.FileInfo;
import com.huawei.hwshare.model.ShareDirInfo;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class DirectoryListAdapter extends BaseAdapter {
    private static final String TAG = "HwShare/ShareDirAdap";

    private LayoutInflater mFactory;
    private ArrayList<FileInfo> mFileCacheList =
            new ArrayList<FileInfo>();

    /**
     * Set to true on every reset; while set, notifyDataSetChanged sorts the list in FileInfo's
     * order.
     */
    private boolean mIsNeedSort = true;

    private Context mContext;

    public DirectoryListAdapter(Context context) {
        super();
        mFactory = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * Caches a row's three child views so a recycled row skips findViewById.
     */
    static class ViewHolder {
        private ImageView fileImage;
        private TextView fileName;
        private TextView fileSummary;
    }

    public DirectoryListAdapter setIsNeedSort(boolean newState) {
        mIsNeedSort = newState;
        return this;
    }

    public boolean getIsNeedSort() {
        return mIsNeedSort;
    }

    @Override
    public void notifyDataSetChanged() {
        if (mIsNeedSort) {
            // Sorts the caller's own list object, since resetFileList stores that reference.
            Collections.sort(mFileCacheList);
        }
        super.notifyDataSetChanged();
    }

    public int getCount() {
        return mFileCacheList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null instead of an exception.
        if (position >= mFileCacheList.size()) {
            Log.w(TAG, "Invalid position:" + position + ", actual size is:" + mFileCacheList.size());
            return null;
        }

        return mFileCacheList.get(position);
    }

    /**
     * The position doubles as the id, so ids change when the list is re-sorted or reset.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View fileView = null;

        // An out-of-range position returns a null view.
        if (position >= mFileCacheList.size()) {
            Log.w(TAG, "Invalid view position:" + position + ", actual size is:" + mFileCacheList.size());
            return fileView;
        } else if (convertView == null) {
            fileView = mFactory.inflate(R.layout.share_dir_item, null);
        } else{
            fileView = convertView;
        }

        setLayoutInfo(fileView, position);
        return fileView;
    }

    private void setLayoutInfo(View convertView, int itemPosition) {
        ViewHolder holder = null;
        // A null tag marks a freshly inflated row; recycled rows already carry their holder.
        if (convertView.getTag() == null) {
            holder = new ViewHolder();
            holder.fileImage = (ImageView) convertView.findViewById(R.id.share_item_img);
            holder.fileName = (TextView) convertView.findViewById(R.id.share_item_title);
            holder.fileSummary = (TextView) convertView.findViewById(R.id.share_item_info);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FileInfo fileInfo = mFileCacheList.get(itemPosition);

        // Checks run in this order, so an entry that is both a movie and a directory gets the
        // video icon; one that matches none gets the unknown icon.
        if (fileInfo.isMovie()) {
            holder.fileImage.setImageResource(R.drawable.icon_video);
        } else if (fileInfo.isDirectory()) {
            holder.fileImage.setImageResource(R.drawable.icon_folder);
        } else if (fileInfo.isShareDir()) {
            holder.fileImage.setImageResource(R.drawable.icon_share_dir);
        } else {
            holder.fileImage.setImageResource(R.drawable.icon_unknown);
        }

        holder.fileName.setText(fileInfo.getFileName());

        //status + last date + size
        String infoString = buildSummary(fileInfo);
        holder.fileSummary.setText(infoString);
    }

    private String buildSummary(FileInfo fileInfo) {
        String infoString = "";
        if (fileInfo == null) {
            return infoString;
        }

        // Directories show only the last-modified date; plain files add the formatted size as
        // "date  [size]", with two spaces.
        if (fileInfo.isDirectory()) {
            DateFormat dateFormat = DateFormat.getDateInstance();
            String dateString = dateFormat.format(fileInfo.getmLastModified());

            infoString = dateString;
        } else if (fileInfo.isShareDir()) {
            ShareDirInfo shareInfo = fileInfo.getShareDirInfo();
            // A share directory shows its last access date in brackets only when its state is
            // non-zero and an access time is recorded; otherwise it shows the never_access string.
            if (shareInfo != null && shareInfo.getmState() != 0 && shareInfo.getmLastAccessTime() != 0) {
                DateFormat dateFormat = DateFormat.getDateInstance();
                String dateString = dateFormat.format(shareInfo.getmLastAccessTime());

                infoString = "[" + dateString + "]";
            } else {
                infoString = mContext.getString(R.string.never_access);
            }
        } else {
            DateFormat dateFormat = DateFormat.getDateInstance();
            String sizeString = Formatter.formatFileSize(mContext,
                    fileInfo.getFileSize());
            String dateString = dateFormat.format(fileInfo.getmLastModified());

            infoString = dateString + "  [" + sizeString + "]";
        }

        return infoString;
    }

    public DirectoryListAdapter resetFileList(ArrayList<FileInfo> fileList) {
        // The old list is cleared before being dropped, so a caller still holding it sees it
        // emptied; a null argument or the same list keeps the data, though sorting is still turned
        // back on.
        if ( null != fileList && fileList != mFileCacheList) {
            mFileCacheList.clear();
            mFileCacheList = null;

            mFileCacheList = fileList;
        }

        mIsNeedSort = true;
        return this;
    }

    /**
     * Clears the current list, which may be one handed to resetFileList, and swaps in a new empty
     * one; mIsNeedSort is left as it is.
     */
    public synchronized DirectoryListAdapter clearDataOnce() {
        mFileCacheList.clear();
        mFileCacheList = null;

        mFileCacheList = new ArrayList<FileInfo>();
        Log.v(TAG, "ShareDirectoryListAdapter have clear all files one time.");
        return this;
    }
}
