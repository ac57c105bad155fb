/*
 * A RelativeLayout subclass adding no behaviour; its constructors only forward, including the one
 * XML inflation uses.
 */
package com.huawei.hwshare.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DirectoryItem extends RelativeLayout {
	public DirectoryItem(Context context) {
		super(context);
	}

	public DirectoryItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
