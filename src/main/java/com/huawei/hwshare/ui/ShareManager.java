/*
 * Keeps the static navigation state of a network-share folder browser, and drives mounting,
 * unmounting and share discovery for remote hosts. Navigating into and out of folders pushes and
 * pops FolderListInfo records on a shared stack, while mCurrFolder and mCurrentInfo track the
 * folder in view and its list position. Mount and unmount requests are built as text commands and
 * sent through NetShareCommand with retries; a "SUCCESS" reply to a mount starts
 * MountedHostMonitor. Share names are listed over SMB with jcifs and merged into the SharedInfo
 * table, then rows that disappeared are unmounted and reset. Worker threads report scan and fetch
 * outcomes to the caller's Handler using the EVENT_ codes.
 */
package com.huawei.hwshare.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hwshare.model.DbAssistant;
import com.huawei.hwshare.model.ShareHostInfo;
import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.service.MountedHostMonitor;
import com.huawei.hwshare.service.NetShareCommand;
import com.huawei.hwshare.service.ScanService;
import com.huawei.hwshare.service.Scanner;
import com.huawei.hwshare.utils.HwShareException;
import com.huawei.hwshare.utils.HwShareScannerException;
import com.huawei.hwshare.utils.ShareUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Stack;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Nearly every field is static, so the single instance from getDefault and the static methods all
 * read and write the same navigation and host state.
 */
public class ShareManager {
    /**
     * A folder path with the list's top item and top position; the same type serves as a stack
     * entry and as the single mCurrentInfo record.
     */
    public static class FolderListInfo {
        public String mFile = null;
        public int mTopItem = 0;
        public int mTopPos = 0;
        
        public FolderListInfo(String file, int item, int top) {
            mFile = file;
            mTopItem = item;
            mTopPos = top;
        }
    }
    
    private static final String TAG = "HwShare/ShareManager";
    /**
     * Created eagerly when the class loads; the constructor only logs.
     */
    private static final ShareManager mInstance = new ShareManager();
    /**
     * Local root for mounted shares. getRemoteIpFromShareDir and getMountDirFromShareDir skip this
     * many characters and expect "host/share" after it.
     */
    public static final String MOUNT_ROOT_PATH = "/data/local_neighbour/";
    /**
     * Set by setHostInfo and cleared by clearFolderStack.
     */
    private static ShareHostInfo mHostInfo = null;
    private static File mCurrFolder = null;
    /**
     * setCurrentFolder and setCurrentListPos update only the item and pos of this record; the
     * folder itself is held in mCurrFolder, and mFile is changed only by clearFolderStack.
     */
    private static FolderListInfo mCurrentInfo = new FolderListInfo("", 0, 0);
    /**
     * Created lazily on the first push, so the readers below treat null the same as an empty
     * stack.
     */
    private static Stack<FolderListInfo> mDirStack;
    /**
     * With three attempts, executeCommand pauses at most twice, so a command that keeps failing
     * takes about 4 seconds of waiting before null is returned.
     */
    private static final int RETRY_WAIT_INTERVAL = 2000;
    private static final int RETRY_WAIT_MAXTIMES = 3;
    /**
     * Read and written only through getCanAutoScan and setCanAutoScan in this class.
     */
    private static boolean AutoScan = true;
    
    public static boolean getCanAutoScan() {
        return AutoScan;    
    }
    
    public static void setCanAutoScan(boolean can) {
        Log.d(TAG, "Set scan enable = " + can);
        AutoScan = can;
    }

    private ShareManager() {
        Log.d(TAG, "new ShareManager");
    }

    public static ShareManager getDefault() {
        return mInstance;
    }
    
    //update the current dir to the stack and mCurrFolder and item/pos to the mCurrentInfo
    public static void pushToStoreCurFolder(File curFolder, int item, int pos) {
        if (null == mDirStack) {
            mDirStack = new Stack<FolderListInfo>();
        }
        
        if (null != curFolder) {
            setCurrentFolder(curFolder, 0, 0);
            mDirStack.push(new FolderListInfo(curFolder.getAbsolutePath(), item, pos));
        }
    }
    
    //update the previous dir to the stack and mCurrFolder and item/pos to the mCurrentInfo
    public static File popToRemoveCurFolder() {
        File removedFile = null;
        
        if (null != mDirStack && !mDirStack.empty()) {
            FolderListInfo rmInfo = mDirStack.pop();
            removedFile = new File(rmInfo.mFile);
            // After the pop, the entry on top is the parent. The popped entry's saved item and pos
            // belong to that parent's list because they were recorded when the child was pushed.
            if (!mDirStack.empty()) {
                FolderListInfo folderInfo = mDirStack.peek();
                setCurrentFolder(new File(folderInfo.mFile), rmInfo.mTopItem, rmInfo.mTopPos);
            } else {
                // Popping the last entry returns to the top level, shown by a null current folder,
                // and still restores the saved list position.
                setCurrentFolder(null, rmInfo.mTopItem, rmInfo.mTopPos);
            }
        } else {
            // With an empty or missing stack, the view falls back to the top level with position
            // 0,0.
            setCurrentFolder(null, 0, 0);
        }
        
        return removedFile;
    }
    
    //is in top dir
    public static boolean isInTopStack() {
        // Also true before the first push, while the stack is still null.
        return ((null == mDirStack) || mDirStack.empty());
    }
    
    //clear the stack and set the info null or 0
    public static void clearFolderStack() {
        if (null != mDirStack) {
            mDirStack.clear();
        }

        mHostInfo = null;
        
        mCurrFolder = null;
        mCurrentInfo.mFile = null;
        mCurrentInfo.mTopItem = 0;
        mCurrentInfo.mTopPos = 0;
    }
    
    //get the current file node
    public static File getCurrentFolder() {
        return mCurrFolder;
    }
    
    //update the current info
    public static void setCurrentFolder(File file, int item, int pos) {
        mCurrFolder = file;
        mCurrentInfo.mTopItem = item;
        mCurrentInfo.mTopPos = pos;
    }
    
    //update the item/pos
    public static void setCurrentListPos(int item, int pos) {
        mCurrentInfo.mTopItem = item;
        mCurrentInfo.mTopPos = pos;
    }

    //get pos
    public static int getCurrentTopPos() {
        return mCurrentInfo.mTopPos;
    }
    
    //get item
    public static int getCurrentTopItem() {
        return mCurrentInfo.mTopItem;
    }
    
    /**
     * info must be non-null because it is refreshed from the database right after it is stored.
     */
    public static void setHostInfo(ShareHostInfo info) {
        mHostInfo = info;
        mHostInfo.updateInfoFromDB();
    }
    
    public ShareHostInfo getHostInfo() {
        return mHostInfo;
    }
    
    
    private String buildMountCmd(String username, String password, String target,
                    String sharedir) {
        StringBuilder sbCmd = new StringBuilder();
        // The daemon splits the command at spaces and the options at commas, so credentials that
        // hold either give no command.
        if ((username + password).matches("(?s).*[\\s,].*")) {
            // mountDir treats a null command as bad arguments: it logs them and sends nothing.
            return null;
        }
        
        sbCmd.append("mount iocharset=utf8,username=");
        if (!TextUtils.isEmpty(username)) {
            sbCmd.append(username);
        }
        
        sbCmd.append(",pass=");
        if (!TextUtils.isEmpty(password)) {
            sbCmd.append(password);
        }
        
        sbCmd.append(" ");
        sbCmd.append(target);
        if (null != sharedir) {
            sbCmd.append(" ");
            sbCmd.append(sharedir);
        }

        return sbCmd.toString();
    }

    private String buildUnmountCmd(String target, String sharedir) {
        return "umount " + target + " " + sharedir;
    }

    /**
     * execute command with a few retries
     * 
     * @param cmd command to be execute
     * @param pwd the password text, used to prevent password from leaking
     * @return bytes received if success, null if failed
     */
    private byte[] executeCommand(String cmd, String pwd) {
        byte[] resp = null;
        int times = RETRY_WAIT_MAXTIMES;

        NetShareCommand nsc = NetShareCommand.getInstance();
        // Without a NetShareCommand instance no attempt is made and the result is null.
        if (null != nsc) {
            while (times-- > 0) {
                try {
                    resp = nsc.processCommand(cmd, pwd);
                    break;
                } catch (HwShareException e) {
                    Log.e(TAG, "try to execute command failed, " + times
                                                    + " times left to retry. err:" + e);
                    if (times > 0) {
                        try {
                            Thread.sleep(RETRY_WAIT_INTERVAL);
                        } catch (InterruptedException interrupterExp) {
                            interrupterExp.printStackTrace();
                            // Restores the interrupt flag. Any later sleep in the loop then throws
                            // at once, so the remaining retries run without waiting.
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        } else {
            Log.e(TAG, "get NetShareCommand instance fail");
        }

        return resp;
    }

    /**
     * mount dir from remote server
     * 
     * @param username USERNAME used to connect remote server
     * @param password PASSWORD used to connect remote server
     * @param target SERVER to be mounted, IP string like "192.168.2.11"
     * @param sharedir DIR to be mounted, like "public"
     * @return response from remote server
     */
    public byte[] mountDir(String username, String password, String target, String sharedir) {
        byte[] resp = null;
        String s_resp = null;
        String cmd = buildMountCmd(username, password, target, sharedir);

        if ((null == cmd) || cmd.isEmpty()) {
            Log.e(TAG, "bad argments [User:" + username + "Pwd:"
                                            + ShareUtils.debugStrWithoutPwd(password, password) + "Host:" + target
                                            + "Dir:" + sharedir + "]");
        } else {
            resp = executeCommand(cmd, password);
            if (resp != null)
                s_resp = new String(resp, 0, resp.length);
            if ((s_resp != null) && (s_resp.length() > 0) && (s_resp.equals("SUCCESS"))) {
                MountedHostMonitor.startMonitor();
            }
        }

        return resp;
    }

    /**
     * Unmount all shared folder from all remote hosts, to be unmount all from the db of sharedinfo,
     * condition = (local dir is not null and is not empty)
     * 
     * @param context context of activity to get contentresolver
     */
    public void unMountAllDirs(Context context) {
        if (null != context) {
            Log.d(TAG, "unMountAllDirs");
            String where = CONDITION_ALL_MOUNTED_DIRS;
            String whereArgs[] = null;
            String sortOrder = null;
            unMountDirs(context, where, whereArgs, sortOrder);
        }
    }

    /**
     * unMount all share folder from rows of database( condition = local dir not null and not empty
     * and the host not in connectedhost)
     * 
     * @param context in a service or other
     */
    public void unMountAllDisconnectedDirs(Context context) {
        if (null != context) {
            String checkedBSSID = null;
            WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (null != wifiMan) {
                WifiInfo past = wifiMan.getConnectionInfo();
                if (null != past) {
                    checkedBSSID = past.getBSSID();
                }
            }
            Log.d(TAG, "unMountAllDisconnectedDirs current connected curBssid:" + checkedBSSID);
            if (TextUtils.isEmpty(checkedBSSID)) {
                Log.e(TAG, "Invalid or Empty Bssid");
                return;
            }
            String where = CONDITION_ALL_MOUNTED_DIRS
                                            + " AND host_id NOT in (select _id from connect_host where bssid =?)";
            String whereArgs[] = new String[] {
                checkedBSSID
            };
            Log.d(TAG, "unMountAllDisconnectedDirs selection:" + where);
            String sortOrder = null;
            unMountDirs(context, where, whereArgs, sortOrder);
        }
    }

    /**
     * unMount the host by id
     * 
     * @param hostId the host id at the db
     * @param context context get the ContentResolver
     */
    public void unMountDirsByHostId(Context context, int hostId) {
        if (null != context) {
            Log.d(TAG, "unMountAllDirs hostId:" + hostId);
            // hostId is an int, so writing it directly into the condition adds only digits.
            String where = CONDITION_ALL_MOUNTED_DIRS + " AND host_id = " + hostId;
            String whereArgs[] = null;
            String sortOrder = null;
            unMountDirs(context, where, whereArgs, sortOrder);
        }
    }

    /**
     * the actual unmount method
     * 
     * @param context get getcontentresolver
     * @param where condition to be unmount
     * @param sortOrder sort order
     */
    public void unMountDirs(Context context, String where, String whereArgs[], String sortOrder) {
        Cursor cur = DbAssistant.query(context, context.getContentResolver(),
                                        Shares.SharedInfo.CONTENT_URI, Shares.SharedInfo.PROJECTION_ALL, where, whereArgs,
                                        sortOrder);
        if (null != cur) {
            try {
                Log.w(TAG, "" + cur.getCount() + " dirs will be unmount in the cursor");
                if (0 == cur.getCount()) {
                    return;
                } else {
                    while (cur.moveToNext()) {
                        // column 3 holds the local mount dir
                        String localdir = cur.getString(3);
                        if (!TextUtils.isEmpty(localdir)) {
                            Log.d(TAG, localdir + " will be unmount");
                            unmountDir(localdir);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }

            setSharedDirsUnmounted(context, where, whereArgs);
        } else {
            Log.d(TAG, "unMountDirs cursor is null");
        }

    }

    /**
     * update the unmounted dirs of sharedinfo, set local dir empty, state UNMOUNTED
     */
    public int setSharedDirsUnmounted(Context context, String where, String whereArgs[]) {
        ContentValues values = new ContentValues(2);
        values.put("state", 0);
        values.put("localdir", "");

        return DbAssistant.update(context, context.getContentResolver(), Shares.SharedInfo.CONTENT_URI,
                                        values, where, whereArgs);
    }

    /**
     * Unmount specified dir
     * 
     * @param target Specify the name or ip of remote server, here is ip, which is the same as
     *            param when mount
     * @param sharedir Specify the shared name which is mounted
     * @return the result of unmount return, null if failed
     */
    public byte[] unmountDir(String target, String sharedir) {
        byte[] resp = null;
        String cmd = buildUnmountCmd(target, sharedir);

        if ((null == cmd) || cmd.isEmpty()) {
            Log.e(TAG, "bad argments [Host:" + target + "Dir:" + sharedir + "]");
        } else {
            // No password is involved, so null is passed and nothing needs masking.
            resp = executeCommand(cmd, null);
        }

        return resp;
    }

    public byte[] unmountDir(String shareDir) {
        byte[] resp = null;
        String host = getRemoteIpFromShareDir(shareDir);
        String dir = getMountDirFromShareDir(shareDir);

        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(dir)) {
            Log.e(TAG, "can not get host IP from share dir");
        } else {
            String cmd = buildUnmountCmd(host, dir);
            if ((null == cmd) || cmd.isEmpty()) {
                Log.e(TAG, "bad argments [Host:" + host + "Dir:" + dir + "]");
            } else {
                resp = executeCommand(cmd, null);
            }
        }

        return resp;
    }

    public String getRemoteIpFromShareDir(String shareDir) {
        String remoteIp = null;

        if (!TextUtils.isEmpty(shareDir)) {
            String hostShareDir = null;
            int firstSlashPosi = -1;

            if (shareDir.length() > MOUNT_ROOT_PATH.length()) {
                hostShareDir = shareDir.substring(MOUNT_ROOT_PATH.length());
            } else {
                Log.e(TAG, "unmount dir:" + shareDir + " is too short");
            }

            if ((null != hostShareDir) && (hostShareDir.length() > 0)) {
                firstSlashPosi = hostShareDir.indexOf("/");
            }

            if (firstSlashPosi >= 0) {
                // Only the text before the first slash is kept, so ".../host/a/b" gives "host".
                remoteIp = hostShareDir.substring(0, firstSlashPosi);
            } else {
                Log.e(TAG, "unmount dir:" + shareDir + " is invalid");
            }

        }

        return remoteIp;
    }

    /**
     * Uses the same prefix and slash rules as getRemoteIpFromShareDir but keeps everything after
     * the first slash. ".../h/a/b" gives "a/b", and ".../h/" gives "", which makes unmountDir send
     * nothing.
     */
    public String getMountDirFromShareDir(String shareDir) {
        String mountDir = null;

        if (!TextUtils.isEmpty(shareDir)) {
            String hostShareDir = null;
            int firstSlashPosi = -1;

            if (shareDir.length() > MOUNT_ROOT_PATH.length()) {
                hostShareDir = shareDir.substring(MOUNT_ROOT_PATH.length());
            } else {
                Log.e(TAG, "unmount dir:" + shareDir + " is too short");
            }

            if ((null != hostShareDir) && (hostShareDir.length() > 0)) {
                firstSlashPosi = hostShareDir.indexOf("/");
            }

            if (firstSlashPosi >= 0) {
                mountDir = hostShareDir.substring(firstSlashPosi + 1,
                                                hostShareDir.length());
            } else {
                Log.e(TAG, "unmount dir:" + shareDir + " is invalid");
            }

        }

        return mountDir;
    }

    /**
     * Get remote server list; currently only logs the call
     */
    public static void getRemoteShareList() {
        Log.d(TAG, "getRemoteShareList");
    }

    /**
     * @param context the activity context
     * @param handler used to feed back to main thread
     */
    public void queryShareHostsAsync(Context context, Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                Scanner scanner = Scanner.getInstance();
                try {    
                    ScanService.cancelWaitingAutoScan();
                    boolean rst = scanner.setScanParamsBySys(context, handler);
                    if (!rst) {
                        Log.e(TAG, "setScanParams by system failed");
                        ShareUtils.sendScanFailedMessage(handler, Scanner.EVENT_SCAN_FAILED,
                                ShareUtils.SCAN_ERROR_FAIL_TO_INIT_PARAMS);
                    } else {
                        scanner.scan();
                    }
                } catch (HwShareScannerException e) {
                    ShareUtils.sendScanFailedMessage(handler, Scanner.EVENT_SCAN_FAILED, e);
                    Log.e(TAG, "Scan failed, e:" + e);
                }
            }

        }, "ScanMainThread").start();
    }

    /**
     * Acts on the same Scanner singleton used by the scan thread started in queryShareHostsAsync.
     */
    public void stopCurrentScan() {
        Log.d(TAG, "stopCurrentScan");
        Scanner scanner = Scanner.getInstance();
        scanner.stopCurScan();
    }

    /**
     * Lists shares as GUEST with an empty password on a worker thread, then reports
     * EVENT_FETCH_SHARE_DIRS_ANONYMOUS_COMPLETE or _FAILED as a plain message.
     */
    public void fetchShareDirsAnonymousAsync(Context context, Handler handler,
                    final ShareHostInfo host) {
        Log.d(TAG, "fetchShareDirsAnonymousAsync");
        new Thread(new Runnable() {
            public void run() {
                boolean anonymous = true;
                boolean defaultDomain = false;

                if (fetchShareDirs(context, host, anonymous, defaultDomain)) {
                    ShareUtils.sendSimpleMessage(handler, EVENT_FETCH_SHARE_DIRS_ANONYMOUS_COMPLETE);
                } else {
                    ShareUtils.sendSimpleMessage(handler, EVENT_FETCH_SHARE_DIRS_ANONYMOUS_FAILED);
                }

            }
            
        }, "fetchShareDirsThread").start();
    }

    /**
     * Uses the host's stored credentials; makeSmbUrl falls back to GUEST when the username is
     * empty. Unlike the anonymous variant, a failure message carries
     * SCAN_ERROR_FAIL_TO_CONNECT_HOST in arg1.
     */
    public void fetchShareDirsAsync(Context context, Handler handler, final ShareHostInfo host) {
        Log.d(TAG, "fetchShareDirsAsync");

        new Thread(new Runnable() {
            public void run() {
                boolean anonymous = false;
                boolean defaultDomain = false;

                if (fetchShareDirs(context, host, anonymous, defaultDomain)) {
                    ShareUtils.sendSimpleMessage(handler, EVENT_FETCH_SHARE_DIRS_COMPLETE);
                } else {
                    Message msg = handler.obtainMessage(EVENT_FETCH_SHARE_DIRS_FAILED);
                    msg.arg1 = ShareUtils.SCAN_ERROR_FAIL_TO_CONNECT_HOST;
                    handler.sendMessage(msg);
                }

            }
            
        }, "fetchShareDirsThread").start();
    }

    /**
     * Blocks on the network, so it belongs on a worker thread. It returns false only when no list
     * could be read, and in that case the database is left untouched. An empty list from a host
     * with no shares still counts as success and goes to saveSharedDirsToDb, which then hides and
     * unmounts all of that host's stored shares.
     */
    public boolean fetchShareDirs(Context context, ShareHostInfo host, boolean anonymous,
                    boolean defaultDomain) {
        boolean isOk = true;
        String dirList[] = null;

        Log.d(TAG, "--Before get share dir. by SMB, anonymous:" + anonymous + ", defaultDomain:"
                                        + defaultDomain);
        dirList = getShareDirsBySMB(host, anonymous, defaultDomain);
        Log.d(TAG, "--After get share dir. by SMB");

        if (null == dirList) {
            Log.w(TAG, "Nothing fetched from host:" + host.getmIP());
            isOk = false;
        } else {
            saveSharedDirsToDb(context, dirList, host.getmID());
        }

        return isOk;
    }

    /**
     * Lists the server root URL, for which jcifs returns the share names. A missing URL or any
     * exception gives null. The password is removed from the URL before it is logged.
     */
    public String[] getShareDirsBySMB(ShareHostInfo host, boolean anonymous, boolean defaultDomain) {
        String url = null;
        String[] dirList = null;

        url = makeSmbUrl(host.getmDomain(), host.getmUsername(), host.getmPassword(), host.getmIP(),
                                        anonymous, defaultDomain);
        if (null == url) {
            return null;
        }

        String debugUrl = ShareUtils.debugStrWithoutPwd(url, host.getmPassword());
        Log.d(TAG, "smburl:" + debugUrl);
        try {
            SmbFile smburl = new SmbFile(url);
            dirList = smburl.list();
        } catch (MalformedURLException e) {
            Log.e(TAG, "URL:" + debugUrl + " is malformed. e:" + e);
        } catch (SmbException e) {
            Log.e(TAG, "some SmbException catched, e:" + e);
        } catch (Exception e) {
            Log.e(TAG, "Unkown Exception catched, e:" + e);
        }

        return dirList;
    }

    public static String makeSmbUrl(String domain, String username, String password,
                    String target, boolean anonymous, boolean defaultDomain) {
        String url = null;
        StringBuilder sbUrl = new StringBuilder();
        final String prefix = "smb://";

        // A null or empty target yields null, which getShareDirsBySMB treats as no list.
        if ((target == null) || target.isEmpty()) {
            return null;
        }

        if (defaultDomain) {
            domain = "WORKGROUP";
        }

        if (anonymous) {
            username = "GUEST";
            password = "";
        } else if (!anonymous && TextUtils.isEmpty(username)) {
            username = "GUEST";
        }

        sbUrl.append(prefix);

        if (!TextUtils.isEmpty(domain)) {
            sbUrl.append(ShareUtils.plainText2JcifsText(domain));
            sbUrl.append(";");
        }

        if (!TextUtils.isEmpty(username)) {
            sbUrl.append(ShareUtils.plainText2JcifsText(username));
            sbUrl.append(":");
        }

        // A password is written only after a username, so the "user:password" pair stays in order.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            sbUrl.append(ShareUtils.plainText2JcifsText(password));
        }

        // The "@" separates any domain or credentials from the host and is skipped when nothing
        // follows the scheme prefix.
        if (!sbUrl.toString().equals(prefix)) {
            sbUrl.append("@");
        }

        sbUrl.append(ShareUtils.plainText2JcifsText(target));
        sbUrl.append("/");

        url = sbUrl.toString();
        return url;
    }

    /**
     * Works as mark and sweep. All of this host's rows are first marked invisible; each listed
     * share is then updated or inserted, which sets visible again unless its name ends in "$";
     * finally, mounted rows still invisible are unmounted and reset. Rows for shares the host no
     * longer lists are kept but stay hidden. A mounted "$" share is also unmounted by the sweep,
     * because it stays invisible.
     */
    public void saveSharedDirsToDb(Context context, String[] dirList, int host_id) {
        if (null != dirList) {
            String where;

            ContentValues togglevisble = new ContentValues(1);
            togglevisble.put("visible", 0);
            where = "host_id" + " = " + host_id;
            DbAssistant.update(context, context.getContentResolver(), Shares.SharedInfo.CONTENT_URI,
                                            togglevisble, where, null);

            for (int i = 0; i < dirList.length; i++) {
                // Returns a cursor already on the first row for this host and share name, or null
                // when there is none.
                Cursor cur = getCursorByDir(context, dirList[i], host_id);
                String readdir = null;
                if (null != cur) {
                    // column 2 holds the share dir name
                    readdir = cur.getString(2);
                }

                if (null != cur && null != dirList[i] && null != readdir
                                                && readdir.equals(dirList[i])) {
                    Log.d(TAG, "dir:" + dirList[i] + " of host" + host_id
                                                    + " is already in DB, update status");
                    // Column 0 is the row id, used to update just that row.
                    updateSavedDirStatus(context, dirList[i], cur.getInt(0));
                } else {
                    Log.d(TAG, "dir:" + dirList[i] + " of host" + host_id
                                                    + " is not in DB, insert it");
                    Uri result = insertNewShareDir(context, dirList[i], host_id);
                    if (null == result) {
                        Log.e(TAG, "try to insert dir info failed, dir:" + dirList[i]);
                        if (null != cur) {
                            cur.close();
                        }
                        // The cursor is closed here because continue skips the close below.
                        continue;
                    }
                }

                if (null != cur) {
                    cur.close();
                }
            }
            
            Log.d(TAG, "unmount the shared directories that is already not in the host.");
            where = CONDITION_ALL_MOUNTED_DIRS + " AND " + "host_id = "
                                            + host_id + " AND " + "visible" + " = 0";
            unMountDirs(context, where, null, null);
        }
    }

    /**
     * The returned cursor is already moved to the first match, so callers read columns directly
     * and must close it. When several rows match, only the first is used. No match, or a null dir,
     * gives null.
     */
    private Cursor getCursorByDir(Context context, String dir, int host_id) {
        Cursor cur = null;
        if (null != dir) {
            String selection = "host_id" + " = " + host_id + " AND "
                                            + "sharedir" + " = ?";
            String[] selectionArgs = {
                            dir
            };
            cur = DbAssistant.query(context, context.getContentResolver(), Shares.SharedInfo.CONTENT_URI,
                                            Shares.SharedInfo.PROJECTION_ALL, selection, selectionArgs, null);
            try {
                if (null != cur) {
                    Log.d(TAG, "curor count:" + cur.getCount());
                    if ((0 == cur.getCount()) || !cur.moveToNext()) {
                        cur.close();
                        cur = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cur;
    }

    /**
     * dir must be non-null; saveSharedDirsToDb checks this before calling. Only a trailing "$"
     * decides visibility, and dollarPos is used only in the log. Example: "C$" is stored as 0 and
     * "public" as 1. The id-based URI limits the update to one row.
     */
    private void updateSavedDirStatus(Context context, String dir, int shareId) {
        ContentValues values = new ContentValues(1);

        int dollarPos = dir.lastIndexOf('$');
        Log.d(TAG, "updateSavedDirStatus dir:" + dir + ", dollarPos:" + dollarPos);
        values.put("visible", dir.endsWith("$") ? 0 : 1);
        Uri uri;
        uri = ContentUris.withAppendedId(Shares.SharedInfo.CONTENT_URI, shareId);
        Log.d(TAG, "will update uri:" + uri);

        DbAssistant.update(context, context.getContentResolver(), uri, values, null, null);
    }

    private Uri insertNewShareDir(Context context, String dir, int host_id) {
        Uri dirUri = null;

        // A null or empty name inserts nothing and returns null, which the caller logs as a failed
        // insert.
        if (TextUtils.isEmpty(dir)) {
            return dirUri;
        }

        // shares ending with '$' are hidden
        boolean isHidden = dir.endsWith("$");
        Log.d(TAG, "insertNewShareDir dir:" + dir + ", endWithDollar:" + isHidden);

        // New rows start with state 0 and no localdir, so the unmount conditions do not select
        // them.
        ContentValues values = new ContentValues();
        values.put("host_id", host_id);
        values.put("sharedir", dir);
        values.put("state", 0);
        values.put("visible", isHidden ? 0 : 1);

        dirUri = DbAssistant.insert(context, context.getContentResolver(), Shares.SharedInfo.CONTENT_URI,
                                        values);

        return dirUri;
    }

    /**
     * Deletes only the connect_host row addressed by the id; that host's SharedInfo rows are
     * removed separately by deleteShareDirsByHostId. Returns the number of deleted rows.
     */
    public int deleteHostByHostId(Context context, int host_id) {
        int result = 0;
        Uri hostDeleteUri;

        hostDeleteUri = ContentUris.withAppendedId(Shares.ConnectHost.CONTENT_URI, host_id);
        result = DbAssistant.delete(context, context.getContentResolver(), hostDeleteUri, null, null);
        return result;
    }

    public int deleteShareDirsByHostId(Context context, int host_id) {
        int result = 0;
        String where;

        where = "host_id" + " = " + host_id;
        result = DbAssistant.delete(context, context.getContentResolver(), Shares.SharedInfo.CONTENT_URI,
                                        where, null);

        return result;
    }

    /**
     * Writes state 3 together with the given visibility to the one connect_host row, and returns
     * the number of rows updated.
     */
    public int updateHostVisible(Context context, int host_id, int isVisible) {
        ContentValues values = new ContentValues(2);
        Uri uri;
        int result = 0;

        values.put("state", 3);
        values.put("visible", isVisible);

        uri = ContentUris.withAppendedId(Shares.ConnectHost.CONTENT_URI, host_id);
        Log.d(TAG, "will update uri:" + uri);

        result = DbAssistant.update(context, context.getContentResolver(), uri, values, null, null);

        return result;
    }

    /**
     * Counts the slashes in MOUNT_ROOT_PATH: "/data/local_neighbour/" has 3.
     */
    public int getLevelNumOfMountRootPath() {
        int levelNum = 0;
        byte array[] = MOUNT_ROOT_PATH.getBytes();
        for (int i = 0; i < array.length; i++) {
            if ('/' == array[i]) {
                levelNum++;
            }
        }
        return levelNum;
    }

    /**
     * will set the newCheckTimes to the column connectedhost.CheckTimes
     * 
     * @param context the context to get contentresolver
     * @param hostId the id in the connectedhost
     * @param newCheckTimes the check times to be set
     */
    public void updateShareHostCheckTimesById(Context context, int hostId, int newCheckTimes) {
        ContentValues values = new ContentValues(1);
        Uri uri;
        values.put("check_time", newCheckTimes);
        uri = ContentUris.withAppendedId(Shares.ConnectHost.CONTENT_URI, hostId);

        DbAssistant.update(context, context.getContentResolver(), uri, values, null, null);
    }
    
    /**
     * "what" codes posted to the caller's Handler by the fetch methods above.
     */
    public final static int EVENT_FETCH_SHARE_DIRS_ANONYMOUS_COMPLETE = 2000;

    public final static int EVENT_FETCH_SHARE_DIRS_ANONYMOUS_FAILED = 2001;

    public final static int EVENT_FETCH_SHARE_DIRS_COMPLETE = 2002;

    public final static int EVENT_FETCH_SHARE_DIRS_FAILED = 2003;

    public final static int EVENT_FETCH_SHARE_DIRS_TIMEOUT = 2004;

    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes.
     */
    public final static int FETCH_SHARE_DIRS_TIMEOUT = 3 * 60 * 1000;
    
    public final static int EVENT_DELETE_SHARED_HOST_COMPLETE = 2005;
    
    /**
     * SQL fragment that selects rows with a non-null, non-empty localdir. The unmount methods
     * extend it with AND clauses for the host or for visibility.
     */
    public final static String CONDITION_ALL_MOUNTED_DIRS = "((localdir IS NOT NULL) AND (localdir !=\"\"))";
}
