/*
 * A row view for one share host. After inflation it caches its icon, title and summary children.
 * bind then fills them from a ShareHostInfo and keeps that object for getShareHostInfo.
 */
package com.huawei.hwshare.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.hwshare.R;
import com.huawei.hwshare.model.ShareHostInfo;

//host view
public class HostItem extends RelativeLayout {
    private ShareHostInfo mShareHostInfo;
    private ImageView mHostImage;
    private TextView mHostName;
    private TextView mSummary;

    public HostItem(Context context) {
        super(context);
    }

    public HostItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareHostInfo getShareHostInfo() {
        return mShareHostInfo;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children are looked up only here, so bind must not be called before inflation
        // finishes.
        mHostImage = (ImageView) findViewById(R.id.img);
        mHostName = (TextView) findViewById(R.id.title);
        mSummary = (TextView) findViewById(R.id.info);
    }

    /**
     * Updates this host view for the given host.
     */
    public final void bind(Context context, ShareHostInfo shareHost) {
        mShareHostInfo = shareHost;
        mHostImage.setImageResource(R.drawable.ic_share_host);

        // Host Name
        final String hostName = shareHost.getDisplayName();
        mHostName.setText(hostName);

        // Summary
        String summary = shareHost.getmIP();
        // A host without an IP shows an empty summary, so a reused row never keeps an earlier
        // row's text.
        if (summary == null) {
            summary = "";
        }
        mSummary.setText(summary);
    }
}
