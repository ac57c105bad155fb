/*
 * Shows and cancels the single notification that announces discovered shares. makeNewNotification
 * first cancels any earlier notice under the fixed ID, then posts one that opens HwShareActivity
 * when tapped and removes itself after the tap.
 */
package com.huawei.hwshare.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.huawei.hwshare.R;
import com.huawei.hwshare.ui.HwShareActivity;

/**
 * <br>类描述:用于管理显示和取消通知信息
 */
public class ShareNotification {
    
    public static final int SHARE_FOUND_NOTIFICATION_ID = 10000;
    public static final String NOTIFY_TYPE = "NotifyType";
    private static final String TAG = "HwShare/ShareNotify";
    
    private ShareNotification() {
        
    }
    
    /**
     * 
     * <br>功能简述:弹出新通告，告知有新的共享主机
     * 
     * @param ctx  上下文信息
     */
    public static void makeNewNotification(Context ctx) {
        Log.d(TAG, "a new notification");
        // Removes any notice already posted under the same ID before the new one is built.
        cancelNotification(ctx, SHARE_FOUND_NOTIFICATION_ID);
        int icon = R.drawable.ic_launcher;
        CharSequence title = ctx.getString(R.string.discover_shares);
        CharSequence tickerText = buildTicker(ctx);
        CharSequence contentText = ctx.getString(R.string.notification_tip);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        
        Intent notificationIntent = new Intent(ctx, HwShareActivity.class);
        // Passes the notification ID under NOTIFY_TYPE to the activity that is opened.
        notificationIntent.putExtra(NOTIFY_TYPE, SHARE_FOUND_NOTIFICATION_ID);
        // FLAG_UPDATE_CURRENT keeps one pending intent for request code 0 and replaces its extras
        // each time.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(ctx, title, contentText, contentIntent);
        //add auto cancel flag
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;   

        NotificationManager mgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Skips posting when the notification service is not available.
        if (null != mgr) {
            mgr.notify(SHARE_FOUND_NOTIFICATION_ID, notification);
        }
    }
 
    private static String buildTicker(Context ctx) {

        // The ticker is the title and the tip text joined by a newline.
        return ctx.getString(R.string.discover_shares) + "\n" +
        	   ctx.getString(R.string.notification_tip);
    }
    
    /**
     * 
     * <br>功能简述:取消指定ID的通告信息
     * 
     * @param ctx 调用者上下文信息
     * @param nid 通告消息ID
     */
    public static void cancelNotification(Context ctx, int nid) {
        // Does nothing when the service is not available.
        NotificationManager mgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mgr) {
            mgr.cancel(nid);
        }
    }   
}
