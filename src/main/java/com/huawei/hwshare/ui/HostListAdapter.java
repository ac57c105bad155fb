/*
 * A cursor-backed adapter for the host list. Each row is inflated as a HostItem and bound from a
 * ShareHostInfo read at the cursor's current position. Content changes are passed to one optional
 * listener rather than handled here.
 */
package com.huawei.hwshare.ui;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.huawei.hwshare.R;
import com.huawei.hwshare.model.ShareHostInfo;

//host list adapter
public class HostListAdapter extends CursorAdapter {
    private static final boolean LOCAL_LOGV = false;
    private static final String TAG = "HwShare/ShareHostAdap";
    private final LayoutInflater mFactory;
    private OnContentChangedListener mOnContentChangedListener;

    public HostListAdapter(Context context, Cursor c) {
        // With autoRequery false the adapter never requeries itself; change notices reach
        // onContentChanged below.
        super(context, c, false);

        mFactory = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mFactory.inflate(R.layout.share_host_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A view that is not a HostItem is logged and left unbound.
        if (!(view instanceof HostItem)) {
            Log.e(TAG, "Unexpected bound view: " + view);
            return;
        }

        HostItem hostView = (HostItem) view;
        ShareHostInfo hostInfo = ShareHostInfo.from(context, cursor);
        hostView.bind(context, hostInfo);
    }

    public void setOnContentChangedListener(OnContentChangedListener l){
        mOnContentChangedListener = l;
    }

    /**
     * The superclass is not called, so no requery happens here. The listener is told only while
     * the cursor is open and a listener has been set.
     */
    @Override
    protected void onContentChanged(){
        Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed() && mOnContentChangedListener != null){
            mOnContentChangedListener.onContentChanged(this);
        }
    }
    
    public interface OnContentChangedListener{
        public void onContentChanged(HostListAdapter adapter);
    }
}
