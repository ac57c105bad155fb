/*
 * Lists folders and video files from a mounted network share, walking a folder stack held by
 * ShareManager. Listing and mounting run on worker threads that post results to MainHandler, which
 * refreshes the adapter, title, empty view and waiting dialog on the UI thread. A busy flag blocks
 * overlapping navigation: callers set it before starting a query, and updateUiAfterQuery or an
 * early failure path clears it. When no folder is current, the list shows the host's visible share
 * directories from the database. A share that is not yet mounted is mounted first; a credential
 * failure opens a connect dialog whose OK button retries the mount.
 */
package com.huawei.hwshare.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hwshare.R;
import com.huawei.hwshare.model.DbAssistant;
import com.huawei.hwshare.model.FileInfo;
import com.huawei.hwshare.model.ShareDirInfo;
import com.huawei.hwshare.model.ShareHostInfo;
import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.service.SystemEventReceiver;
import com.huawei.hwshare.utils.HwShareRunningState;
import com.huawei.hwshare.utils.ShareUtils;

import java.io.File;
import java.util.ArrayList;

public class DirectoryListActivity extends ListActivity {
    private static final String TAG = "HwShare/ShareDirList";
    /**
     * Intent action for opening a given local folder; the path comes in CURRENT_DIR_EXTRA and the
     * host id in SHARE_HOST_EXTRA.
     */
    public static final String PREVIEW_DIR_ACTION = "android.intent.action.PREVIEW_DIR";
    public static final String CURRENT_DIR_EXTRA = "current_dir";
    public static final String SHARE_HOST_EXTRA = "share_host";

    /**
     * What codes handled by MainHandler; 100 to 104 are the mount outcomes posted by the mount
     * thread in tryToQueryShareDir.
     */
    private static final int SHOW_DIALOG = 1;
    private static final int QUERY_OK = 2;
    private static final int SHARED_DIR_MOUNTED = 100;
    private static final int SHARED_DIR_MOUNT_FAILED = 101;
    private static final int MOUNT_SERVICE_ERROR = 102;
    private static final int SHARED_DIR_MOUNT_FAILED_ERROR_USERNAME_PASSWORD = 103;
    private static final int SHARED_DIR_MOUNT_FAILED_WITHOUT_PASSWORD = 104;
    /**
     * Milliseconds before the waiting dialog appears, so a query that finishes sooner never shows
     * it, because QUERY_OK first clears isDialogNeedShow.
     */
    private static final int SHOW_DIALOG_DELAY_TIME = 500;
    private static final int MENU_REFRESH = 0;
    private static final int MENU_SETTING = 1;
    private static final int MENU_HELP = 2;

    private ProgressDialog mProgressDialog = null;
    private MainHandler mMainHandler;
    private TextView mEmpty;
    private DirectoryListAdapter mListAdapter;
    private Thread mQueryThread;
    private ListView mListView;
    private ConnectConfigDialog mConnectConfigDialog;
    private FetchShareDirsAsyncTask mFetchAsyncTask;
    private Context mContext;

    /**
     * Share host whose directories are listed when ShareManager has no current folder;
     * INVALID_HOST_ID means no host was given.
     */
    private int mHostId = ShareHostInfo.INVALID_HOST_ID;
    /**
     * Position of the last clicked row, set in onListItemClick and read back by getCurrentFileInfo
     * when the connect dialog retries a mount.
     */
    private int mSelectPosition = -1;
    /**
     * Busy flag read through isUIBusy; it guards against starting a second query or navigation
     * while one is running.
     */
    private boolean mIsQueryThreadRunning = false;
    /**
     * Set by onMenuRefresh so that the next QUERY_OK shows a refresh toast once and then clears
     * it.
     */
    private boolean mIsShowFreshResult = false;

    /**
     * Cancelling the connect dialog drops any pending waiting dialog and clears the busy state
     * left by the failed mount.
     */
    private final DialogInterface.OnCancelListener mConnectConfigCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            mMainHandler.isDialogNeedShow = false;
            updateUiAfterQuery();
        }
    };

    private final DialogInterface.OnClickListener mConnectConfigDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int btn) {
            // OK saves the edited host settings first, so that a retry mounts with the new
            // credentials.
            if (btn == DialogInterface.BUTTON_POSITIVE) { // the OK button
                ShareHostInfo config = mConnectConfigDialog.getConfig();
                if (config == null) {
                    return;
                }
                /**
                 * we need update host info first.
                 */
                mConnectConfigDialog.updateHostConfig(config);

                // The retry targets the share dir of the row at mSelectPosition, which is the row
                // that started the failed mount.
                if (mConnectConfigDialog.isNeedConnect()) {
                    ShareDirInfo dir = getCurrentShareDirInfo();
                    tryToQueryShareDir(config, dir);
                } else {
                    Log.d(TAG, "no need to connect this host");
                }

            } else if (btn == DialogInterface.BUTTON_NEGATIVE) {
                // Cancel behaves like dismissing the dialog: no retry, and the UI goes back to
                // idle.
                mMainHandler.isDialogNeedShow = false;
                updateUiAfterQuery();
            }
        }
    };

    private final IntentFilter mScanResultFilter = new IntentFilter(
            SystemEventReceiver.WIFI_JUST_DISCONNECT);

    /**
     * Closes this screen when the network drops, or when the host that owns the current folder
     * goes offline.
     */
    private final BroadcastReceiver mScanResultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SystemEventReceiver.WIFI_JUST_DISCONNECT.equals(action)) {
                Log.d(TAG, "wifi disconnected, directoryList finished self");
                ShareManager.clearFolderStack();
                finish();
            } else if (SystemEventReceiver.OFFLINE_SHAREHOST_UNMOUNTED.equals(action)) {
                String offlineIP = intent
                        .getStringExtra(SystemEventReceiver.OFFLINE_SHAREHOST_IP_EXTRA);
                // The host IP is derived from the current local folder path; it stays null when no
                // folder is current, so an offline notice then never closes the list.
                String curDirPath = getCurrentDirPath();
                String curHostIP = null;
                if (curDirPath != null) {
                    curHostIP = ShareManager.getDefault().getRemoteIpFromShareDir(
                            curDirPath);
                }

                Log.d(TAG, "host:" + offlineIP + " is offline. current host:"
                        + curHostIP);
                if (offlineIP != null && curHostIP != null
                        && offlineIP.equals(curHostIP)) {
                    Log.d(TAG, "current host is offline, directoryList finished self");
                    // The toast is skipped when the activity is already finishing, so it does not
                    // show from a screen that is going away.
                    if (!isFinishing()) {
                        Toast.makeText(mContext, R.string.sharehost_offline,
                                Toast.LENGTH_SHORT).show();
                    }
                    // The folder stack is static in ShareManager, so it is cleared before
                    // finishing; otherwise the next instance would resume inside a host that is
                    // gone.
                    ShareManager.clearFolderStack();
                    finish();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, getClass().getName() + " onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_dir_fragment);

        mContext = this;

        // initCurrFolder may call finish(), and initListAdapter checks isFinishing() so that no
        // adapter is set up for a screen that is closing.
        initCurrFolder(savedInstanceState);
        initProcessDialog();
        initListAdapter();

        mListView = getListView();
        mEmpty = (TextView) findViewById(R.id.empty);
        mListView.setEmptyView(mEmpty);
        mEmpty.setText("");
        mEmpty.setVisibility(View.GONE);
        // Built here on the main thread, so every message posted by the worker threads is handled
        // on the UI thread.
        mMainHandler = new MainHandler();
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Auto scan stays off while this screen exists; onDestroy turns it back on.
        ShareManager.setCanAutoScan(false);
        mFetchAsyncTask = new FetchShareDirsAsyncTask(this, mMainHandler);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, getClass().getName() + " onStart");
        super.onStart();
        // The receiver is registered in onStart and unregistered in onStop, so broadcasts are only
        // handled while the screen is visible.
        HwShareRunningState.setRunningState(getClass().getSimpleName());
        mScanResultFilter.addAction(SystemEventReceiver.OFFLINE_SHAREHOST_UNMOUNTED);
        registerReceiver(mScanResultReceiver, mScanResultFilter);
        mEmpty.setVisibility(View.GONE);
        // Lists the current folder every time the screen becomes visible, for example on return
        // from the video player.
        initDirList();
    }

    private void initListAdapter() {
        if (!isFinishing()) {
            mListAdapter = new DirectoryListAdapter(this);
            setListAdapter(mListAdapter);
        }
    }

    private void initProcessDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = createProcessDialogNoTitle(R.string.waiting);
        }
    }

    private void initDirList() {
        Log.v(TAG, "initDirList");
        // The folder is not listed again when a query is already under way.
        if (!isUIBusy()) {
            setUIBusy(true);
            queryCurDirList();
        }
    }

    /**
     * The cancel argument decides whether the back key can dismiss the dialog; any exception from
     * showing it is printed and swallowed, so the caller goes on.
     */
    private void showWaitingDialog(boolean cancel) {
        try {
            Log.d(TAG, "dialog will show, before is showing:"
                    + mProgressDialog.isShowing());
            mProgressDialog.setCancelable(cancel);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isUIBusy() {
        Log.d(TAG, "isUIBusy:" + mIsQueryThreadRunning);
        return (mIsQueryThreadRunning);
    }

    private void setUIBusy(boolean flag) {
        mIsQueryThreadRunning = flag;
    }

    /**
     * Runs the listing on a new thread and returns at once; callers must already have set the busy
     * flag, which stays set until QUERY_OK reaches updateUiAfterQuery.
     */
    private void queryCurDirList() {
        if (!isFinishing()) {
            Log.v(TAG, "start to queryCurDirList");

            mQueryThread = new Thread() {
                @Override
                public void run() {
                    // The waiting dialog, if the delay runs out first, cannot be dismissed with
                    // back.
                    mMainHandler.sendShowDialogDelay(MainHandler.DISABLE_CANCEL);
                    File currentFolderFile = ShareManager.getCurrentFolder();
                    Log.d(TAG, "mCurrFolder:"+currentFolderFile+", mHostId:"+mHostId);
                    ArrayList<FileInfo> fileList;
                    // The static current folder takes priority over mHostId, so once a folder is
                    // pushed, the database listing is only used again after the stack empties.
                    if (ShareManager.getCurrentFolder() != null) {
                        fileList = queryFromFolder(currentFolderFile);
                    } else {
                        fileList = queryByShareHostId(mHostId);
                    }

                    Message msg = Message.obtain();
                    msg.what = QUERY_OK;
                    msg.obj = fileList;
                    mMainHandler.sendMessage(msg);
                }
            };

            mQueryThread.start();
        }
    }

    /**
     * Returns an empty list, never null, when the folder is null, cannot be listed or is empty.
     */
    private ArrayList<FileInfo> queryFromFolder(File currFolder) {
        Log.v(TAG,"The current folder is:" + currFolder);
        File[] subFiles = null;

        if (currFolder != null)
            subFiles = currFolder.listFiles();

        ArrayList<FileInfo> resultFileList;

        if (subFiles == null || subFiles.length < 1) {
            resultFileList = new ArrayList<FileInfo>(1);
            return resultFileList;
        }

        resultFileList = new ArrayList<FileInfo>(subFiles.length);

        FileInfo fileInfo;
        for (File tmpFile : subFiles) {
            if( tmpFile.isHidden() && !tmpFile.exists()) {
                continue;
            }

            if( tmpFile.isDirectory() ) {
                // the constructor sets the directory type
                fileInfo = new FileInfo(tmpFile, ShareUtils.UNKNOW);
                // Folders are inserted at index 0 so they sit before the files; among themselves
                // they end up in reverse listing order, e.g. listing A, B gives B, A.
                resultFileList.add(0,fileInfo);
            }
            else if (tmpFile.isFile()) {
                int type = ShareUtils.getTypeIdByFileName(tmpFile.getName());
                // only video files are listed
                if (type != ShareUtils.MOVIE) {
                    continue;
                }
                fileInfo = new FileInfo(tmpFile, type);
                resultFileList.add(fileInfo);
            }
        }

        return resultFileList;
    }

    /**
     * Returns null when the cursor is null or has no rows, and a possibly partial list if reading
     * a row throws; the cursor is always closed in finally.
     */
    private ArrayList<FileInfo> queryByShareHostId(int shareHostId) {
        ArrayList<FileInfo> resultFileList = null;
        Log.v(TAG, "The current share host is:" + shareHostId);
        // Only rows for this host with visible = 1 are returned; the id is an int, so joining it
        // into the selection string cannot add other SQL.
        String selection = "host_id = " + shareHostId + " AND visible = 1";
        Cursor c = DbAssistant.query(mContext, mContext.getContentResolver(),
                Shares.SharedInfo.CONTENT_URI, Shares.SharedInfo.PROJECTION_ALL, selection,
                null, null);
        if (c == null) {
            Log.w(TAG, "Cursor is null of host id:" + shareHostId);
            return resultFileList;
        }

        try {
            if (c.getCount() == 0) {
                Log.w(TAG, "Nothig in the cursor of host id:" + shareHostId);
                return resultFileList;
            }

            resultFileList = new ArrayList<FileInfo>();
            FileInfo fileInfo;
            while (c.moveToNext()) {
                // Rows that FileInfo cannot turn into an entry come back as null and are skipped.
                fileInfo = FileInfo.createFileInfoByShareDir(mContext, c);
                if (fileInfo != null) {
                    resultFileList.add(fileInfo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }

        return resultFileList;
    }

    /**
     * A PREVIEW_DIR_ACTION intent with a path must name an existing folder, which becomes the
     * first stack entry at scroll position 0, 0; with no path the host id is needed, or the screen
     * closes.
     */
    private void initCurrFolder(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (null != intent) {
            String action = intent.getAction();
            String openPath = intent.getStringExtra(CURRENT_DIR_EXTRA);
            mHostId = intent.getIntExtra(SHARE_HOST_EXTRA, ShareHostInfo.INVALID_HOST_ID);

            Log.v(TAG, "intent action:" + action + ", dir:" + openPath);

            if (action.equals(PREVIEW_DIR_ACTION)) {
                if (!TextUtils.isEmpty(openPath)) {
                    File tmpFolder = null;
                    if (openPath != null) {
                        tmpFolder = new File(openPath);
                    }

                    if (tmpFolder == null || !tmpFolder.exists()) {
                        /*The current dir is not exist, and we must back to the upper level */
                        Toast.makeText(this, R.string.invalid_dir, Toast.LENGTH_SHORT)
                                .show();
                        finish();
                        overridePendingTransition(R.xml.animation_out_to_right,
                                R.xml.animation_in_to_right);
                    } else {
                        ShareManager.pushToStoreCurFolder(tmpFolder, 0, 0);
                    }
                } else if (mHostId == ShareHostInfo.INVALID_HOST_ID) {
                    Log.w(TAG, "No valid extra of intent");
                    finish();
                    overridePendingTransition(R.xml.animation_out_to_right,
                            R.xml.animation_in_to_right);
                }
            }
        }
    }

    /**
     * Empties the adapter and repaints the list at once, leaving the sort setting as it was.
     */
    private void updateUiBeforeQuery() {
        closeContextMenu();
        closeOptionsMenu();
        if (mListAdapter != null) {
            mListAdapter.clearDataOnce();
            /*
             * notify once with sorting disabled so the list view clears and
             * repaints, then restore the previous sort flag.
             */
            boolean bNeedSort = mListAdapter.getIsNeedSort();
            mListAdapter.setIsNeedSort(false).notifyDataSetChanged();
            mListAdapter.setIsNeedSort(bNeedSort);
        }
    }

    /**
     * Common end of every query or mount path: it clears the busy flag, restores the saved scroll
     * position, stops any pending waiting dialog and hides the one showing.
     */
    private void updateUiAfterQuery() {
        resetTitle();
        setUIBusy(false);
        mListAdapter.notifyDataSetChanged();
        // The item and offset come from ShareManager, saved by a push, by onConfigurationChanged
        // or before opening a video.
        mListView.setSelectionFromTop(ShareManager.getCurrentTopItem(),
                ShareManager.getCurrentTopPos());
        mMainHandler.isDialogNeedShow = false;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setCancelable(true);
            mProgressDialog.dismiss();
        }
        resetBackground();
    }

    /**
     * At host level the title is the host name; inside a folder it is the path below the mount
     * root.
     */
    private void resetTitle() {
        if (ShareManager.getCurrentFolder() == null) {
            ShareHostInfo hostInfo = ShareManager.getDefault().getHostInfo();
            if (hostInfo != null) {
                setTitle(hostInfo.getDisplayName());
            }
        } else {
            int mountRootPathLevelNum = ShareManager.getDefault()
                    .getLevelNumOfMountRootPath();
            // Example: "/a/b/c/d/e" splits to "", a, b, c, d, e; with a root level number of 2
            // only indices 3 to 5 are kept, giving the title "/c/d/e".
            String[] substr = ShareManager.getCurrentFolder().getPath().split("/");
            StringBuilder sbPath = new StringBuilder();
            for (int i = 0; i < substr.length; i++) {
                if (i > mountRootPathLevelNum) {
                    sbPath.append("/" + substr[i]);
                }
            }
            setTitle(sbPath.toString());
        }

        Log.v(TAG,"resetTitle");
    }

    private void resetBackground() {
        /*
         * if there are no item in the listview, we need show a empty background.
         */
        Log.v(TAG, "resetBackground, mListAdapter count:"
                + (mListAdapter != null ? mListAdapter.getCount() : "null"));

        if (isFinishing())
            return;
        // The adapter count decides the empty text: shown at zero items, hidden otherwise.
        if (mListAdapter != null && mListAdapter.getCount() >= 1) {
            mEmpty.setVisibility(View.GONE);
        } else if (mListAdapter != null && mListAdapter.getCount() < 1) {
            Log.d(TAG, "mListAdapter count:" + mListAdapter.getCount());
            mEmpty.setVisibility(View.VISIBLE);
            mEmpty.setText(R.string.empty);
        }
    }

    @Override
    public void onStop() {
        Log.v(TAG, getClass().getName() + " onStop");
        super.onStop();

        HwShareRunningState.unsetRunningState(getClass().getSimpleName());
        unregisterReceiver(mScanResultReceiver);
        // A share fetch still running is cancelled when the screen leaves view, so its result
        // cannot arrive later.
        mFetchAsyncTask.cancelAsyncDirsLoader();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, getClass().getName() + " onDestroy");
        super.onDestroy();
        // The listing thread is interrupted and the dialog dismissed and released, so nothing
        // keeps the destroyed activity's window.
        stopQueryThread();
        ShareManager.setCanAutoScan(true);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a query runs; otherwise it goes one level up and sets the busy
        // flag, which queryCurDirList then needs.
        if (!isUIBusy()) {
            setUIBusy(true);
            backToUpLevel();
        }
    }

    private void backToUpLevel() {
        Log.v(TAG, "we will back to up directory level");
        // A null pop means the stack was already empty, so the screen closes and the current
        // folder is reset to host level.
        File popFile = ShareManager.popToRemoveCurFolder();
        if (popFile != null) {
            // remove the last file success.
            queryCurDirList();
        } else {
            finish();
            ShareManager.setCurrentFolder(null, 0, 0);
            overridePendingTransition(R.xml.animation_out_to_right,
                    R.xml.animation_in_to_right);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt on each opening, so the same items are never added twice.
        menu.clear();
        menu.add(0, MENU_REFRESH, 0, R.string.refresh);
        menu.add(0, MENU_SETTING, 0, R.string.menu_setting);
        menu.add(0, MENU_HELP, 0, R.string.menu_help);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        switch (item.getItemId()) {
        case MENU_REFRESH:
            onMenuRefresh();
            break;
        case MENU_SETTING:
            Log.d(TAG, "MENU_SETTING selected");
            Intent intent = new Intent(this, SharePreferenceActivity.class);
            startActivityIfNeeded(intent, -1);
            break;
        case MENU_HELP:
            Log.d(TAG, "MENU_HELP selected");
            Intent helpIntent = new Intent(this, GuideActivity.class);
            helpIntent.putExtra(GuideActivity.HELP_MENU_EXTRA, true);
            startActivityIfNeeded(helpIntent, -1);
            break;
        // Up in the action bar walks the same folder stack as the back key.
        case android.R.id.home:
            onBackPressed();
            overridePendingTransition(R.xml.animation_out_to_right,
                    R.xml.animation_in_to_right);
            break;
        default:
            flag = false;
            break;
        }
        return flag;
    }

    /**
     * Saves the first visible row and its pixel offset so that the next updateUiAfterQuery scrolls
     * back to the same place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mListView.getChildCount() > 0) {
            ShareManager.setCurrentListPos(mListView.getFirstVisiblePosition(),
                    mListView.getChildAt(0).getTop());
        } else {
            ShareManager.setCurrentListPos(0, 0);
        }
    }

    /**
     * At the top of the stack it fetches the host's share list again; inside a folder it simply
     * lists the folder again.
     */
    public void onMenuRefresh() {
        if (isUIBusy()) {
            Log.d(TAG, "UI is Busy, Refresh forbid");
        } else {
            setUIBusy(true);
            mIsShowFreshResult = true;
            if (ShareManager.isInTopStack()) {
                Log.d(TAG, "refresh Sharing flolders by user");
                ShareManager.setCurrentFolder(null, 0, 0);
                // This waiting dialog can be dismissed with back, which cancels the fetch.
                mMainHandler.sendShowDialogDelay(MainHandler.ENABLE_CANCEL);
                ShareHostInfo host = ShareManager.getDefault().getHostInfo();
                if (host == null) {
                    Log.e(TAG, "No host info");
                    setUIBusy(false);
                } else {
                    // Only the second argument differs between the two branches: it passes whether
                    // the host allows anonymous access.
                    if (host.ismEnableAnonymous()) {
                        // A false return means no fetch was started, so the dialog and busy flag
                        // are reset at once; otherwise the result comes back as one of the
                        // EVENT_FETCH_SHARE_DIRS_ messages.
                        if (!mFetchAsyncTask.fetchShareDirsAsync(host, true, false, true)) {
                            mMainHandler.isDialogNeedShow = false;
                            setUIBusy(false);
                        }
                    } else {
                        if (!mFetchAsyncTask.fetchShareDirsAsync(host, false, false, true)) {
                            mMainHandler.isDialogNeedShow = false;
                            setUIBusy(false);
                        }
                    }
                }
            } else {
                queryCurDirList();
            }
        }
    }

    private ProgressDialog createProcessDialogNoTitle(String wait_string) {
        // Create the dialog.
        ProgressDialog dialog = new ProgressDialog(this) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };
        dialog.setMessage(wait_string);
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // Back on the dialog stops the listing thread, marks the fetch as cancelled by the user
        // and cancels it, then returns the UI to idle.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                stopQueryThread();
                mFetchAsyncTask.setAsyncDirLoadCancelledByUser();
                mFetchAsyncTask.cancelAsyncDirsLoader();
                updateUiAfterQuery();
            }
        });
        return dialog;
    }

    private ProgressDialog createProcessDialogNoTitle(int wait_string_res_id) {
        return createProcessDialogNoTitle(getString(wait_string_res_id));
    }

    /**
     * Only a thread that has not terminated is interrupted; the busy flag is cleared at once, not
     * when the thread actually ends.
     */
    private void stopQueryThread() {
        if (mQueryThread != null
                && mQueryThread.getState() != Thread.State.TERMINATED) {
            try {
                setUIBusy(false);
                mQueryThread.interrupt();
            } catch (Exception e) {
                Log.e(TAG, "Failed while stop thread for pasting!");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row type picks the action: a folder is pushed and listed, a share dir is opened or
        // mounted, a video is played, anything else gets a toast.
        FileInfo fileClick = (FileInfo) mListAdapter.getItem(position);
        if (fileClick != null) {
            mSelectPosition = position;
            Log.d(TAG, "onListItemClick: fileClick=" + fileClick.getFilePath());
            if (fileClick.isDirectory()) {
                /**
                 * This item is a directory, we'll inter to it and show the *
                 * sub files
                 */
                if (!isUIBusy()) {
                    setUIBusy(true);
                    // The current scroll position is saved with the new folder, so going back
                    // restores it.
                    ShareManager.pushToStoreCurFolder(fileClick.getFile(),
                            mListView.getFirstVisiblePosition(), mListView
                                    .getChildAt(0).getTop());
                    queryCurDirList();
                }
            } else if (fileClick.isShareDir()) {
                if (!isUIBusy()) {
                    setUIBusy(true);
                    ShareDirInfo dir = fileClick.getShareDirInfo();
                    if (dir == null) {
                        Log.e(TAG, "No share dir. info of this file");
                        setUIBusy(false);
                    } else {
                        // The host is read fresh by the share dir's host id, so its stored
                        // credentials are used for the mount.
                        ShareHostInfo host = ShareHostInfo.get(mContext,
                                dir.getmHostID());
                        tryToQueryShareDir(host, dir);
                    }
                }
            } else if (fileClick.isMovie()) {
                // Saved so the list returns to the same place when onStart lists the folder again
                // after playback.
                ShareManager.setCurrentListPos(mListView.getFirstVisiblePosition(),
                        mListView.getChildAt(0).getTop());
                startActivityForMovie(fileClick);
           } else {
                /**
                 * If other file types, we do not open them now.
                 */
                Toast.makeText(this, R.string.unsupport_file_type,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private FileInfo getCurrentFileInfo() {
        return (FileInfo) mListAdapter.getItem(mSelectPosition);
    }

    private ShareDirInfo getCurrentShareDirInfo() {
        FileInfo fileInfo = getCurrentFileInfo();
        return fileInfo != null ? fileInfo.getShareDirInfo() : null;
    }

    /**
     * A share dir already marked mounted with a local path opens straight away; any other share
     * dir is mounted on a worker thread first.
     */
    private void tryToQueryShareDir(final ShareHostInfo host,
            final ShareDirInfo dirInfo) {
        if (dirInfo == null) {
            Log.e(TAG, "No ShareDirInfo of share diretory");
            setUIBusy(false);
        } else {
            String localDir = dirInfo.getmLocalPath();
            // state 1: mounted
            if (!TextUtils.isEmpty(localDir)
                    && dirInfo.getmState() == 1) {
                Log.d(TAG, dirInfo.getmSharePath()
                        + " has mounted, open its local dir:" + localDir);
                ShareManager.pushToStoreCurFolder(new File(localDir),
                        mListView.getFirstVisiblePosition(), mListView
                                .getChildAt(0).getTop());
                queryCurDirList();
                Log.d(TAG, "tryToQueryShareDir mHostId:"+mHostId);
            } else {
                Log.d(TAG, dirInfo.getmSharePath()
                        + " is not mounted, try to mount");
                // The waiting dialog, if it appears, cannot be cancelled during the mount.
                mMainHandler.sendShowDialogDelay(MainHandler.DISABLE_CANCEL);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Without host info the UI thread only ends the query, with no result.
                        if (host == null) {
                            Log.d(TAG, "can not get host info of ID:"
                                    + dirInfo.getmHostID());
                            mMainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateUiAfterQuery();
                                }
                            });
                        } else {
                            ShareManager shareManager = ShareManager
                                    .getDefault();
                            byte[] respBytes = shareManager.mountDir(
                                    host.getmUsername(), host.getmPassword(),
                                    host.getmIP(), dirInfo.getmSharePath());
                            String resp = null;
                            if (respBytes != null) {
                                // The response bytes are decoded with the platform default
                                // charset.
                                resp = new String(respBytes, 0, respBytes.length);
                            }

                            if (resp == null) {
                                Message msg = mMainHandler
                                        .obtainMessage(MOUNT_SERVICE_ERROR);
                                msg.obj = host;
                                mMainHandler.sendMessage(msg);
                                Log.d(TAG, "response from netshare is null");
                            } else {
                                Log.d(TAG, "resp.length:" + resp.length()
                                        + ", resp:" + resp);
                                // Only the exact text SUCCESS counts as mounted; the local path is
                                // built from the host IP and the share path.
                                if (!TextUtils.isEmpty(resp)
                                        && resp.equals("SUCCESS")) {
                                    String mountedDir = ShareManager.MOUNT_ROOT_PATH
                                            + host.getmIP()
                                            + "/"
                                            + dirInfo.getmSharePath();

                                    Log.d(TAG, "mountedDir: " + mountedDir);

                                    // A successful mount resets the host's check count to 0.
                                    shareManager.updateShareHostCheckTimesById(
                                            mContext, host.getmID(), 0);
                                    updateDataAfterMount(dirInfo, mountedDir);

                                    Message msg = mMainHandler
                                            .obtainMessage(SHARED_DIR_MOUNTED);
                                    msg.obj = mountedDir;
                                    mMainHandler.sendMessage(msg);
                                } else {
                                    Log.d(TAG, "can not mount dir:"
                                            + dirInfo.getmSharePath()
                                            + ", with user name:"
                                            + host.getmUsername());
                                    // With both a username and a password, "ERROR2" is reported as
                                    // a credential error and any other reply as a general failure;
                                    // if either one is missing, the reply is treated as needing
                                    // credentials.
                                    if (!TextUtils.isEmpty(host.getmUsername())
                                            && !TextUtils.isEmpty(host
                                                    .getmPassword())) {
                                        if (resp.equals("ERROR2")) {
                                            Message msg = mMainHandler
                                                    .obtainMessage(SHARED_DIR_MOUNT_FAILED_ERROR_USERNAME_PASSWORD);
                                            msg.obj = host;
                                            mMainHandler.sendMessage(msg);
                                        } else {
                                            Message msg = mMainHandler
                                                    .obtainMessage(SHARED_DIR_MOUNT_FAILED);
                                            msg.obj = host;
                                            mMainHandler.sendMessage(msg);
                                        }
                                    } else {
                                        Message msg = mMainHandler
                                                .obtainMessage(SHARED_DIR_MOUNT_FAILED_WITHOUT_PASSWORD);
                                        msg.obj = host;
                                        mMainHandler.sendMessage(msg);
                                    }
                                }
                            }
                        }
                    }
                }, "ScanMainThread");
                thread.start();
            }
        }
    }

    /**
     * After mounting, update the state, last access time and local (mounted)
     * dir of the share dir record.
     */
    private void updateDataAfterMount(ShareDirInfo dirInfo, String mountedDir) {
        ContentValues values = new ContentValues(3);
        values.put("localdir", mountedDir);
        values.put("state", 1);
        values.put("last_access_time", System.currentTimeMillis());
        Uri uri = ContentUris.withAppendedId(Shares.SharedInfo.CONTENT_URI, dirInfo.getmID());
        Log.d(TAG, "will update uri:"+uri);
        DbAssistant.update(mContext, mContext.getContentResolver(), uri, values,
                null, null);
    }

    /**
     * The viewer is picked by the MIME type derived from the file name, with a file Uri; with no
     * type nothing is launched, and only a missing viewer shows a toast.
     */
    private void startActivityForMovie(FileInfo fileInfo) {
        String type = ShareUtils.getMimeTypeByFileName(fileInfo.getFileName());
        if( type==null ) {
            Log.e(TAG, "Can not get mime type of file:"+fileInfo.getFilePath());
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(fileInfo.getFile());
        intent.setDataAndType(data, type);
        try {
            startActivity(intent);
        }catch (RuntimeException e) {
            e.printStackTrace();
            if (e instanceof ActivityNotFoundException) {
                Toast.makeText(mContext, R.string.open_movie_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Funnels all worker and fetch results onto the UI thread; isDialogNeedShow gates delayed
     * SHOW_DIALOG messages so that one arriving after a result is ignored.
     */
    class MainHandler extends Handler {
        public static final int DISABLE_CANCEL = 0;
        public static final int ENABLE_CANCEL = 1;
        public boolean isDialogNeedShow = true;

        @Override
        public void handleMessage(Message msg) {
            // Any message that is handled clears mQueryThread, and nothing is handled once the
            // activity is finishing, so no UI is touched after finish().
            if (msg != null && !isFinishing()) {
                mQueryThread = null;
            } else {
                Log.e(TAG, "Activity has finished or msg is null, msg:" + (msg != null ? msg.what
                        : "null"));
                return;
            }

            switch (msg.what) {
            case SHOW_DIALOG:
                if (isDialogNeedShow) {
                    boolean cancel;
                    if (msg.arg1 == ENABLE_CANCEL) {
                        cancel = true;
                    } else {
                        cancel = false;
                    }
                    showWaitingDialog(cancel);
                }
                break;
            case QUERY_OK:
                // The flag is cleared before the UI update so that a SHOW_DIALOG still waiting in
                // the queue does nothing.
                isDialogNeedShow = false;
                try {
                    ArrayList<FileInfo> fileList;
                    fileList = (ArrayList<FileInfo>)msg.obj;
                    mListAdapter.resetFileList(fileList);
                    updateUiAfterQuery();
                    if (mIsShowFreshResult) {
                        Toast.makeText(mContext, R.string.refresh_success, Toast.LENGTH_SHORT)
                                .show();
                        mIsShowFreshResult = false;
                    }
                    Log.i(TAG, "directory query finish");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case SHARED_DIR_MOUNTED:
                isDialogNeedShow = false;
                String localDir = (String) msg.obj;
                if (localDir == null) {
                    Log.d(TAG, "share dir mounted, but local dir. is null.");
                    updateUiAfterQuery();
                } else {
                    // The mounted folder is pushed with the current scroll position and then
                    // listed; the busy flag stays set until QUERY_OK.
                    ShareManager.pushToStoreCurFolder(new File(localDir),
                            mListView.getFirstVisiblePosition(),
                            mListView.getChildAt(0).getTop());
                    queryCurDirList();
                    Log.d(TAG, "SHARED_DIR_MOUNTED, mHostId:"+mHostId);
                }
                break;
            case SHARED_DIR_MOUNT_FAILED:
                isDialogNeedShow = false;
                Toast.makeText(mContext, R.string.connect_share_dir_fail,
                        Toast.LENGTH_SHORT).show();
                updateUiAfterQuery();
                break;
            case SHARED_DIR_MOUNT_FAILED_ERROR_USERNAME_PASSWORD:
                // notes: do not use break before here
            case SHARED_DIR_MOUNT_FAILED_WITHOUT_PASSWORD:
                isDialogNeedShow = false;
                // Both credential failures reload the host from the database and open the connect
                // dialog with the keyboard shown and the window resized, so the user can enter new
                // credentials.
                ShareHostInfo host = (ShareHostInfo) msg.obj;
                if (host == null) {
                    Log.d(TAG, "share host is null.");
                    updateUiAfterQuery();
                } else {
                    host.updateInfoFromDB();
                    mConnectConfigDialog = new ConnectConfigDialog(mContext,
                            mConnectConfigDialogListener, host, true);
                    mConnectConfigDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                    mConnectConfigDialog
                            .setCancelListener(mConnectConfigCancelListener);
                    mConnectConfigDialog.show();
                    Toast.makeText(mContext, R.string.error_username_password,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case MOUNT_SERVICE_ERROR:
                isDialogNeedShow = false;
                Toast.makeText(mContext, R.string.mount_service_error,
                        Toast.LENGTH_SHORT).show();
                updateUiAfterQuery();
                break;
            // results posted by FetchShareDirsAsyncTask
            case ShareManager.EVENT_FETCH_SHARE_DIRS_ANONYMOUS_COMPLETE:
            // Both codes re-query the current list; the folder was set to null in onMenuRefresh,
            // so the database listing for mHostId is used.
            case ShareManager.EVENT_FETCH_SHARE_DIRS_COMPLETE:
                mFetchAsyncTask.cancelAsyncDirsLoader();
                queryCurDirList();
                break;
            case ShareManager.EVENT_FETCH_SHARE_DIRS_ANONYMOUS_FAILED:
            // These codes and the timeout cancel the loader, show a toast and return the UI to
            // idle without changing the list.
            case ShareManager.EVENT_FETCH_SHARE_DIRS_FAILED:
                mFetchAsyncTask.cancelAsyncDirsLoader();
                Toast.makeText(mContext, R.string.connect_share_dir_fail,
                        Toast.LENGTH_SHORT).show();
                updateUiAfterQuery();
                break;
            case ShareManager.EVENT_FETCH_SHARE_DIRS_TIMEOUT:
                mFetchAsyncTask.cancelAsyncDirsLoader();
                Toast.makeText(mContext, R.string.fetch_share_dirs_timeout,
                        Toast.LENGTH_SHORT).show();
                updateUiAfterQuery();
                break;
            default:
                Log.w(TAG, "unknown event");
                break;
            }
        }

        /**
         * Sets isDialogNeedShow again before posting, so a new request re-arms the dialog that an
         * earlier result turned off; cancel goes into arg1.
         */
        public void sendShowDialogDelay(int cancel) {
            DirectoryListActivity.this.mMainHandler.isDialogNeedShow = true;
            Message msg = obtainMessage(SHOW_DIALOG);
            msg.arg1 = cancel;
            sendMessageDelayed(msg, SHOW_DIALOG_DELAY_TIME);
        }
    };

    /**
     * Absolute path of the current folder, or null at host level, where the list shows share dirs
     * instead of a folder.
     */
    private String getCurrentDirPath() {
        File currFolder = ShareManager.getCurrentFolder();
        String curDirPath = null;
        if (currFolder != null) {
            curDirPath = currFolder.getAbsolutePath();
        }

        Log.d(TAG, "current dir path:" + curDirPath);
        return curDirPath;
    }
}
