/*
 * Shows the shared network hosts stored for the currently connected Wi-Fi access point, and lets
 * the user open, configure, rename, delete or rescan them. Every user action first sets
 * mCurrentOperation and then calls startAsyncOperate. That method arms a delayed waiting dialog
 * and starts one of four jobs: a ContentResolver query through BackgroundQueryHandler, a scan
 * through ShareManager, a directory fetch through FetchShareDirsAsyncTask, or a delete on a worker
 * thread. Results come back as query callbacks or as messages to MainUiHandler, which update the
 * adapter cursor, write connection state to the host row, and open DirectoryListActivity or the
 * credentials dialog. updateUiAfterOperate always closes the cycle by dismissing the dialog and
 * toggling the empty view.
 */
package com.huawei.hwshare.ui;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.hwshare.R;
import com.huawei.hwshare.model.DbAssistant;
import com.huawei.hwshare.model.ShareHostInfo;
import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.service.Scanner;
import com.huawei.hwshare.service.ShareNotification;
import com.huawei.hwshare.service.SystemEventReceiver;
import com.huawei.hwshare.utils.HwShareRunningState;
import com.huawei.hwshare.utils.ShareUtils;

public class HostListActivity extends ListActivity {
    private static final String TAG = "HwShare/ShareHostList";

    // Operation types.
    private static final int CONNECT_HOST_QUERY_ALL_OP = 0;
    /**
     * The operation value is read twice: by startAsyncOperate to pick a branch, and by
     * stopCurrOperate when the user cancels the waiting dialog.
     */
    private static final int SCAN_SHARED_HOST_QUERY_OP = 1;
    private static final int FETCH_SHARED_DIRS_OP = 2;
    private static final int DELETE_SHARED_HOST_OP = 3;

    /**
     * Tokens passed to BackgroundQueryHandler. QUERY_TOKEN completes a full refresh and dismisses
     * the waiting dialog. ONLY_REFRESH_TOKEN only swaps the cursor and updates the empty view, so
     * a scan's dialog stays up while new hosts appear.
     */
    private static final int CONNECT_HOST_QUERY_TOKEN = 1000;
    private static final int CONNECT_HOST_DELETE_TOKEN = 1001;
    private static final int CONNECT_HOST_INSERT_TOKEN = 1002;
    private static final int CONNECT_HOST_QUERY_ONLY_REFRESH_TOKEN = 1003;

    // Delay time for show dialog, 0.5 seconds.
    private static final int SHOW_DIALOG_DELAY_TIME = 500;

    /**
     * The "what" of the delayed show-dialog message. arg1 carries ENABLE_CANCEL or DISABLE_CANCEL.
     * It shares MainUiHandler with the Scanner and ShareManager event codes, so it must not take
     * one of their values.
     */
    private static final int SHOW_DIALOG = 1;

    // Options for context menu and options menu
    private static final int MENU_CONNECT_CONFIG = 0;
    /**
     * Rename and delete are context-menu ids for a single host. Setting, help and refresh are
     * options-menu ids. The two menus are dispatched by separate listeners.
     */
    private static final int MENU_RENAME = 1;
    private static final int MENU_DELETE = 2;
    private static final int MENU_SETTING = 3;
    private static final int MENU_HELP = 4;
    private static final int MENU_REFRESH = 5;

    /**
     * One dialog is created in onCreate and reused for every operation. startAsyncOperate and
     * showWaitingDialog call isShowing on it without a null check, so it must exist before the
     * first operation runs.
     */
    private ProgressDialog mProgressDialog = null;
    private HostListAdapter mListAdapter;
    private BackgroundQueryHandler mBackgroundQueryHandler;
    private ContentResolver mContentResolver;

    private TextView mEmpty;
    private ListView mListView;
    /**
     * A one-shot override for the empty-view text, where 0 means use the default. HandleQuery sets
     * it when there is no BSSID, and resetBackground consumes it and resets it to 0.
     */
    private int EmptyStringID = 0;
    private MainUiHandler mUiHandler;

    /**
     * True only between onStart and onStop. The broadcast receiver checks it so that scan-finish
     * and disconnect events do not requery a stopped screen.
     */
    private boolean mIsInActivity = false;

    private Context mContext;
    /**
     * The list position of the host last clicked or long-pressed, and -1 until one is chosen.
     * Asynchronous callbacks use it to rebuild the host from the list cursor through
     * getCurrentShareHost.
     */
    private int mSelectPosition = -1;
    private FetchShareDirsAsyncTask mFetchAsyncTask;

    /**
     * This must be assigned before every startAsyncOperate call, because that method takes no
     * operation argument and branches on this field.
     */
    private int mCurrentOperation = CONNECT_HOST_QUERY_ALL_OP;

    /**
     * The Query Handler is a handler class for database query.
     */
    private final class BackgroundQueryHandler extends AsyncQueryHandler {
        /**
         * The handler is created in onCreate on the main thread, so its completion callbacks run
         * there and can touch the adapter and views directly.
         */
        public BackgroundQueryHandler(ContentResolver contentResolver) {
            super(contentResolver);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.d(TAG, "onQueryComplete, token=" + token);
            // A null cursor still goes through updateUiAfterOperate, so the waiting dialog is
            // dismissed instead of staying up forever.
            if (cursor == null) {
                if (CONNECT_HOST_QUERY_TOKEN == token) {
                    Log.d(TAG, "onQueryComplete cursor == null");
                }
                updateUiAfterOperate();
                return;
            }

            switch (token) {
            case CONNECT_HOST_QUERY_TOKEN:
                Log.d(TAG, "CONNECT_HOST_QUERY_TOKEN complete, count:" + cursor.getCount());
                // The full-refresh path swaps the cursor and then dismisses the dialog and
                // recomputes the empty view.
                mListAdapter.changeCursor(cursor);
                updateUiAfterOperate();
                break;
            case CONNECT_HOST_QUERY_ONLY_REFRESH_TOKEN:
                Log.d(TAG, "CONNECT_HOST_QUERY_ONLY_REFRESH_TOKEN complete");
                mListAdapter.changeCursor(cursor);
                // Only the empty view is recomputed here; the waiting dialog from a scan in
                // progress is deliberately left showing.
                resetBackground();
                break;
            default:
                Log.d(TAG, "unknown query token.");
                break;
            }
        }

        @Override
        protected void onInsertComplete(int token, Object cookie, Uri uri) {
            // No code in this class starts an insert, so this callback only logs.
            Log.d(TAG, "onInsertComplete, token=" + token + ", uri=" + uri);
            switch (token) {
            case CONNECT_HOST_INSERT_TOKEN:
                Log.d(TAG, "CONNECT_HOST_INSERT_TOKEN complete, uri:" + uri);
                break;
            default:
                Log.d(TAG, "unknown insert token.");
                break;
            }
        }
    }

    /**
     * Main UI handler for handle messages.
     */
    class MainUiHandler extends Handler {
        /**
         * These values travel in arg1 of SHOW_DIALOG and set whether the back key may cancel the
         * waiting dialog. isDialogNeedShow is cleared by every completion path, so a delayed
         * SHOW_DIALOG that arrives after the work finished is ignored.
         */
        public static final int DISABLE_CANCEL = 0;
        public static final int ENABLE_CANCEL = 1;

        // Use this flag if need show dialog after some algorithm consume some times.
        public boolean isDialogNeedShow = true;

        @Override
        public void handleMessage(Message msg) {
            // Worker threads and the fetch task can post after the activity starts finishing.
            // Showing a dialog or starting an activity at that point is skipped.
            if (msg == null || isFinishing()) {
                Log.e(TAG, "Activity has finished or msg is null, msg:" + (msg != null ? msg.what : "null" ));
                return;
            }
            Log.d(TAG, "message:" + msg.what + ", isDialogNeedShow:" + isDialogNeedShow);

            ShareHostInfo curHost = null;
            switch (msg.what) {
            case SHOW_DIALOG:
                // For example, a query posts SHOW_DIALOG with a 500 ms delay. If it completes
                // after 200 ms, updateUiAfterOperate has already cleared the flag and no dialog
                // appears. If it takes longer than 500 ms, the dialog is shown.
                if (isDialogNeedShow) {
                    boolean flag = msg.arg1 == ENABLE_CANCEL;
                    showWaitingDialog(flag);
                }
                break;
            case Scanner.EVENT_SCAN_FINISH:
                updateUiAfterOperate();
                Log.d(TAG, "EVENT_SCAN_FINISH handled.");
                break;
            case Scanner.EVENT_SCAN_FAILED: // arg1 holds the error code
                toastWithErrorCode(msg.arg1);
                refreshListByDB();
                Log.d(TAG, "EVENT_SCAN_FAILED handled.");
                break;
            case Scanner.EVENT_NEW_SHARED_HOST:
                reloadHostsListOnly();
                Log.d(TAG, "EVENT_NEW_SHARED_HOST handled.");
                break;
            case ShareManager.EVENT_FETCH_SHARE_DIRS_ANONYMOUS_COMPLETE:
                // fall through
            case ShareManager.EVENT_FETCH_SHARE_DIRS_COMPLETE:
                // The loader is stopped before its result is used. The host is then rebuilt from
                // the list row at mSelectPosition, not taken from the message.
                mFetchAsyncTask.cancelAsyncDirsLoader();
                curHost = getCurrentShareHost();
                if (curHost == null) {
                    Log.e(TAG, "Can't get current share host info., stop EVENT_FETCH_SHARE_DIRS_COMPLETE");
                    return;
                }

                // A successful anonymous fetch stores enable_anonymous=1 and a successful
                // credentialed fetch stores 0. The in-memory flag is set to match before the host
                // is handed to the directory screen.
                if (msg.what == ShareManager.EVENT_FETCH_SHARE_DIRS_ANONYMOUS_COMPLETE) {
                    // Update connect config to this host
                    curHost.setmEnableAnonymous(true);
                    updateShareHostDataWhileAccess(curHost, 1);
                } else if (msg.what == ShareManager.EVENT_FETCH_SHARE_DIRS_COMPLETE) {
                    curHost.setmEnableAnonymous(false);
                    updateShareHostDataWhileAccess(curHost, 0);
                }

                // startShareDirsActivity clears isDialogNeedShow, so a still-pending SHOW_DIALOG
                // will not pop up over the next screen.
                startShareDirsActivity(curHost);
                Log.d(TAG, "EVENT_FETCH_SHARE_DIRS_COMPLETE handled.");
                break;
            case ShareManager.EVENT_FETCH_SHARE_DIRS_ANONYMOUS_FAILED:
                // fall through
            case ShareManager.EVENT_FETCH_SHARE_DIRS_FAILED: // wrong user name or password
                mFetchAsyncTask.cancelAsyncDirsLoader();
                curHost = getCurrentShareHost();
                if (curHost == null) {
                    Toast.makeText(mContext, R.string.anonymous_access_fail, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The host is refreshed from the database before the config dialog is built from
                // it.
                curHost.updateInfoFromDB();

                // The row's enable_anonymous is set to 0 and its state to 4 before the user is
                // asked for credentials.
                updateDataAfterFetchDirsFail(curHost);

                // This call passes true as the last argument, while the context-menu path passes
                // false. The same listener handles both cases.
                mConnectConfigDialog = new ConnectConfigDialog(mContext,
                        mConnectConfigDialogListener, curHost, true);
                mConnectConfigDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                mConnectConfigDialog.setCancelListener(mConnectConfigCancelListener);
                // This keeps a pending SHOW_DIALOG from stacking the waiting dialog on top of the
                // credentials dialog.
                mUiHandler.isDialogNeedShow = false;
                mConnectConfigDialog.show();

                if (ShareManager.EVENT_FETCH_SHARE_DIRS_FAILED == msg.what) {
                    Toast.makeText(mContext, R.string.error_username_password,
                            Toast.LENGTH_SHORT).show();
                } else if (ShareManager.EVENT_FETCH_SHARE_DIRS_ANONYMOUS_FAILED == msg.what) {
                    Toast.makeText(mContext, R.string.anonymous_access_fail,
                            Toast.LENGTH_SHORT).show();
                }

                // Do not dismiss dialog in this case, user continue to input username/passwd and connect again.
                Log.d(TAG, "EVENT_FETCH_SHARE_DIRS handled. what:" + msg.what);
                break;
            case ShareManager.EVENT_FETCH_SHARE_DIRS_TIMEOUT:
                // The fetch is stopped first, then the user is told about the timeout, then the
                // waiting dialog is dismissed.
                mFetchAsyncTask.cancelAsyncDirsLoader();
                Toast.makeText(mContext, R.string.fetch_share_dirs_timeout,
                        Toast.LENGTH_SHORT).show();
                updateUiAfterOperate();
                break;
            case ShareManager.EVENT_DELETE_SHARED_HOST_COMPLETE: // arg1 holds the host id
                Log.d(TAG, "EVENT_DELETE_SHARED_HOST_COMPLETE deleted host:" + msg.arg1);
                // clearShareHostAsync posts this message after its rows are removed. arg1 is only
                // logged, and the list is simply requeried.
                refreshListByDB();
                break;
            default:
                Log.d(TAG, "unknown msg unhandled.");
                break;
            }
        }

        public void sendShowDialogDelay(int cancel) {
            // The flag is re-armed on every call, so an earlier completion that cleared it does
            // not suppress a new operation's dialog. A second posted message only updates the
            // cancelable setting, because showWaitingDialog does not show an already visible
            // dialog twice.
            mUiHandler.isDialogNeedShow = true;
            Message msg = obtainMessage(SHOW_DIALOG);
            msg.arg1 = cancel;
            sendMessageDelayed(msg, SHOW_DIALOG_DELAY_TIME);
        }
    }

    private final View.OnCreateContextMenuListener mShareHostListMenuCreateListener =
            new View.OnCreateContextMenuListener() {
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // This needs the adapter cursor to sit on a real row; otherwise no menu items
                    // are added.
                    if (!isCursorValid()) {
                        return;
                    }

                    Cursor cursor = mListAdapter.getCursor();

                    // The pressed row's position is stored as the selection and the cursor moved
                    // onto it. The click listener later resolves it again through
                    // getCurrentShareHost.
                    mSelectPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
                    cursor.moveToPosition(mSelectPosition);
                    ShareHostInfo shareHost = ShareHostInfo.from(mContext, cursor);
                    if (shareHost == null)
                    {
                        Log.e(TAG, "Cannot load Share host item");
                        return;
                    }

                    menu.setHeaderTitle(R.string.sharehost_options);

                    // One listener instance serves all three items and dispatches on the item id.
                    ShareHostListMenuClickListener menuClickListener = new ShareHostListMenuClickListener();

                    MenuItem item;

                    // Add connect config menu item for this item.
                    item = menu.add(0, MENU_CONNECT_CONFIG, 0, R.string.connect_config);
                    item.setOnMenuItemClickListener(menuClickListener);

                    // Add rename menu item for this item.
                    item = menu.add(0, MENU_RENAME, 0, R.string.rename);
                    item.setOnMenuItemClickListener(menuClickListener);

                    // Add delete menu item for this item.
                    item = menu.add(0, MENU_DELETE, 0, R.string.host_delete);
                    item.setOnMenuItemClickListener(menuClickListener);
                }
            };

    private final class ShareHostListMenuClickListener implements MenuItem.OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item) {
            if (!isCursorValid()) {
                return false;
            }

            // The host is resolved again from mSelectPosition at click time, not reused from the
            // object built for the menu header.
            ShareHostInfo shareHost = getCurrentShareHost();
            if (shareHost == null)
            {
                Log.e(TAG, "Cannot load Share host item");
                return false;
            }

            switch (item.getItemId()) {
            case MENU_CONNECT_CONFIG:
                // The host's values are reloaded before the dialog is built. When the positive
                // button is pressed, mConnectConfigDialogListener decides whether to connect.
                shareHost.updateInfoFromDB();

                mConnectConfigDialog = new ConnectConfigDialog(mContext,
                        mConnectConfigDialogListener, shareHost, false);
                mConnectConfigDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                mConnectConfigDialog.setCancelListener(mConnectConfigCancelListener);
                mConnectConfigDialog.show();

                Log.d(TAG, "MENU_CONNECT_CONFIG click, host id:" + shareHost.getmID());
                return true;
            case MENU_RENAME:
                mRenameDialog = new HostRenameDialog(mContext,
                        mRenameDialogListener, shareHost);
                mRenameDialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                mRenameDialog.show();

                Log.d(TAG, "MENU_RENAME click, host id:" + shareHost.getmID());
                return true;
            case MENU_DELETE:
                // A delete runs with DISABLE_CANCEL, so the waiting dialog cannot be backed out of
                // while the worker thread removes rows.
                mCurrentOperation = DELETE_SHARED_HOST_OP;
                startAsyncOperate(shareHost, MainUiHandler.DISABLE_CANCEL);
                return true;
            default:
                break;
            }

            return false;
        }
    };

    // Dialog which show connect config.
    private ConnectConfigDialog mConnectConfigDialog = null;

    private final DialogInterface.OnCancelListener mConnectConfigCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            // Cancelling the config dialog ends the interaction the same way as its negative
            // button: the waiting dialog is dismissed and the empty view recomputed.
            updateUiAfterOperate();
        }
    };

    private final DialogInterface.OnClickListener mConnectConfigDialogListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Get new config from dialog
                        ShareHostInfo shareHost = mConnectConfigDialog.getConfig();
                        // When the dialog returns no config, nothing is saved and no connection is
                        // attempted.
                        if (shareHost == null) {
                            return;
                        }

                        // Update this config to the host
                        mConnectConfigDialog.updateHostConfig(shareHost);

                        // A false result only saves the new config. A true result also starts a
                        // credentialed directory fetch.
                        if (mConnectConfigDialog.isNeedConnect()) {
                            // Connect with the configured credentials instead of anonymously.
                            shareHost.setmEnableAnonymous(false);

                            // Show waiting dialog.
                            mUiHandler.sendShowDialogDelay(MainUiHandler.ENABLE_CANCEL);

                            // The host from the dialog is passed explicitly, so startAsyncOperate
                            // does not fall back to the list row. Results arrive as
                            // EVENT_FETCH_SHARE_DIRS_COMPLETE, _FAILED or _TIMEOUT messages.
                            mCurrentOperation = FETCH_SHARED_DIRS_OP;

                            startAsyncOperate(shareHost, MainUiHandler.ENABLE_CANCEL);
                        } else {
                            Log.d(TAG, "no need to connect this host");
                        }
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        // The negative button clears any pending waiting state left by the
                        // operation that opened the dialog.
                        updateUiAfterOperate();
                    }
                }
            };

    // Dialog for rename.
    private HostRenameDialog mRenameDialog = null;
    private final DialogInterface.OnClickListener mRenameDialogListener =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Get new renamed host from dialog
                        ShareHostInfo shareHost = mRenameDialog.getRenamedHostInfo();
                        if (shareHost != null) {
                            int ret = mRenameDialog.renameShareHost(shareHost);
                            // An empty new name is toasted, and a different flag is passed to
                            // ShareUtils.showingDialog than in the other outcomes.
                            if (HostRenameDialog.RENAME_EMPTY_NAME == ret) {
                                Toast.makeText(mContext, R.string.host_name_no_empty, Toast.LENGTH_SHORT).show();
                                ShareUtils.showingDialog(dialog, true);
                            } else {
                                ShareUtils.showingDialog(dialog, false);
                            }

                            // The list is requeried whatever the rename result, so it always
                            // reflects what is stored.
                            refreshListByDB();
                        }
                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                        ShareUtils.showingDialog(dialog, false);
                    }
                }
            };

    /**
     * The filter starts with only the scan-finish action. onStart adds the disconnect action
     * before registering the receiver.
     */
    private final IntentFilter mScanResultFilter = new IntentFilter(
            SystemEventReceiver.SHAREHOST_SCAN_FINISH);
    /**
     * A boolean extra on the disconnect broadcast; a true value adds a Wi-Fi-disconnected toast to
     * the refresh.
     */
    public static final String STOP_FROM_SCANNING_EXTRA = "StopFromScanning";
    private final BroadcastReceiver mScanResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (SystemEventReceiver.SHAREHOST_SCAN_FINISH.equals(action)) {
                Log.d(TAG, "shared hosts scan finished on background. update UI");
                if (mIsInActivity) {
                    // A full requery runs, which also dismisses a scan's waiting dialog once its
                    // query completes.
                    refreshListByDB();
                }
            } else if(SystemEventReceiver.WIFI_JUST_DISCONNECT.equals(action)){
                Log.d(TAG, "wifi disconnect. update UI");
                if (mIsInActivity) {
                    refreshListByDB();
                    boolean isAlert = intent.getBooleanExtra(STOP_FROM_SCANNING_EXTRA, false);
                    if(isAlert)
                        Toast.makeText(mContext, R.string.wifi_disconnect,
                                Toast.LENGTH_SHORT).show();
                }

            } else if (SystemEventReceiver.NEW_SHARED_HOST_FOUND.equals(action)) {
                Log.d(TAG, "new shared host found. update UI");
                // This uses the list-only reload, which leaves any waiting dialog untouched.
                reloadHostsListOnly();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, this.getClass().getName() + " onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_host_fragment);

        mContext = this;

        Intent intent = getIntent();
        if (intent != null) {
            // Cancel notification.
            if (intent.getIntExtra(ShareNotification.NOTIFY_TYPE, 0)
                    == ShareNotification.SHARE_FOUND_NOTIFICATION_ID) {
                // The notification is cancelled only when the launching intent carries the
                // matching NotifyType extra; onStart cancels the same id again unconditionally.
                ShareNotification.cancelNotification(mContext,
                        ShareNotification.SHARE_FOUND_NOTIFICATION_ID);
            }
        }

        mContentResolver = getContentResolver();
        mBackgroundQueryHandler = new BackgroundQueryHandler(mContentResolver);
        mUiHandler = new MainUiHandler();

        // The adapter starts with a null cursor. Rows first appear when the query started in
        // onStart completes.
        initListAdapter();

        // The dialog must be created before onStart, which may call showWaitingDialog or
        // startAsyncOperate.
        initProcessDialog();

        mListView = getListView();
        mListView.setOnCreateContextMenuListener(mShareHostListMenuCreateListener);

        mEmpty = (TextView)this.findViewById(R.id.empty);
        mListView.setEmptyView(mEmpty);
        // The empty view starts hidden, so the empty message does not flash before the first query
        // completes. resetBackground decides when to show it.
        mEmpty.setVisibility(View.GONE);

        // One task instance serves every fetch and reports to mUiHandler. onStop and the dialog's
        // cancel listener stop it through cancelAsyncDirsLoader.
        mFetchAsyncTask = new FetchShareDirsAsyncTask(this, mUiHandler);
    }

    @Override
    protected void onStart()
    {
        Log.v(TAG, this.getClass().getName() + " onStart");
        super.onStart();

        ShareNotification.cancelNotification(mContext,
                ShareNotification.SHARE_FOUND_NOTIFICATION_ID);
        HwShareRunningState.setRunningState(this.getClass().getSimpleName());
        // Register application broadcast intent.
        // Scan result changed
        mScanResultFilter.addAction(SystemEventReceiver.WIFI_JUST_DISCONNECT);
        // Registration is paired with unregisterReceiver in onStop, so broadcasts are handled only
        // while the activity is started.
        registerReceiver(mScanResultReceiver, mScanResultFilter);

        // Check scanner state to decide update UI after this.
        // Have already started scanner, sync reload UI.
        if (Scanner.getInstance().isScannerBusy()) {
            // If a scan is already running, the current rows are shown at once and a cancellable
            // dialog is shown. mCurrentOperation is set so that cancelling it reaches
            // stopCurrOperate and stops the scan.
            reloadHostsListOnly();
            mCurrentOperation = SCAN_SHARED_HOST_QUERY_OP;
            showWaitingDialog(true);
        } else {
            // With no scan running, a normal full query runs, with its own delayed non-cancellable
            // dialog.
            refreshListByDB();
        }

        // This is set only after the refresh has been started above, so the receiver's gate opens
        // last.
        mIsInActivity = true;

        Log.v(TAG, this.getClass().getName() + " onStarted");
    }

    @Override
    protected void onStop()
    {
        Log.v(TAG, this.getClass().getName() + " onStop");
        super.onStop();

        HwShareRunningState.unsetRunningState(this.getClass().getSimpleName());

        mIsInActivity = false;

        // Ignore undone query.
        if (mBackgroundQueryHandler != null) {
            Log.d(TAG, "cancel undone queries in onStop");
            // Pending posts on the query handler are dropped and both list queries are cancelled
            // by token, so a late result does not replace the null cursor set below.
            mBackgroundQueryHandler.removeCallbacksAndMessages(null);
            mBackgroundQueryHandler.cancelOperation(CONNECT_HOST_QUERY_TOKEN);
            mBackgroundQueryHandler.cancelOperation(CONNECT_HOST_QUERY_ONLY_REFRESH_TOKEN);
        }

        // Release the current cursor.
        mListAdapter.changeCursor(null);

        // Unregistered here to match the registration in onStart.
        unregisterReceiver(mScanResultReceiver);

        // Cancel pending directory loading.
        mFetchAsyncTask.cancelAsyncDirsLoader();
    }

    @Override
    public void onDestroy()
    {
        // Dismiss the progress dialog when finishing.
        Log.v(TAG, this.getClass().getName() + " onDestroy");
        super.onDestroy();

        // A dialog still showing at destroy time is dismissed before the reference is dropped.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }

    /**
     * Prepares the options menu first time called to populate, as well as on later calls.
     *
     * @param menu
     *            The options menu as needed by the host.
     *
     * @return boolean Returns true always, so that the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The menu is cleared and rebuilt on every prepare, so the three items are never added
        // twice.
        menu.clear();

        menu.add(Menu.NONE, MENU_REFRESH, 0, R.string.refresh);
        menu.add(Menu.NONE, MENU_SETTING, 0, R.string.menu_setting);
        menu.add(Menu.NONE, MENU_HELP, 0,
                R.string.menu_help);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
        case MENU_SETTING:
            Log.d(TAG, "MENU_SETTING selected");
            Intent intentOptions = new Intent(this,
                    SharePreferenceActivity.class);
            // A request code of -1 means no result is expected back.
            startActivityIfNeeded(intentOptions, -1);
            break;
        case MENU_HELP:
            Log.d(TAG, "MENU_HELP selected");
            intentOptions = new Intent(this, GuideActivity.class);
            // The help entry opens GuideActivity with HelpMenuExtra set to true; the settings
            // entry passes no extra.
            intentOptions.putExtra(GuideActivity.HELP_MENU_EXTRA, true);
            startActivityIfNeeded(intentOptions, -1);
            break;
        case MENU_REFRESH:
            // A refresh starts a full network rescan, not just a database requery.
            onMenuRefresh();
            break;
        default:
            handled = false;
            break;
        }

        return handled;
    }

    private boolean isCursorValid() {
        Cursor cursor = mListAdapter.getCursor();

        // A cursor that is before the first row or after the last has no current row, which counts
        // as invalid just like a null or closed cursor. The RuntimeException is created only so
        // that the log includes a stack trace.
        if (cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            Log.e(TAG, "Bad cursor.", new RuntimeException());
            return false;
        }
        return true;
    }

    public void clearShareHostAsync(final int hostId) {
        Log.d(TAG, "clearShareHostAsync");
        // The deletes run off the UI thread in a fixed order: directories are unmounted, then the
        // host's directory rows are deleted, then the host row. Completion is reported back as
        // EVENT_DELETE_SHARED_HOST_COMPLETE with the host id in arg1.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ShareManager mgr = ShareManager.getDefault();
                mgr.unMountDirsByHostId(mContext, hostId);
                mgr.deleteShareDirsByHostId(mContext, hostId);
                mgr.deleteHostByHostId(mContext, hostId);

                // Notify the UI that the host has been deleted.
                Message msg = mUiHandler.obtainMessage(ShareManager.EVENT_DELETE_SHARED_HOST_COMPLETE);
                msg.arg1 = hostId;
                mUiHandler.sendMessage(msg);
            }
        }, "deleteHostThread").start();
    }

    private void showWaitingDialog(boolean canBeCancel) {
        try {
            // Any exception from showing is printed and swallowed, so a late SHOW_DIALOG cannot
            // crash the activity.
            Log.d(TAG, "dialog will show, before is showing:" + mProgressDialog.isShowing());
            mProgressDialog.setCancelable(canBeCancel);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshListByDB() {
        Log.d(TAG, "refreshListByDB begin");
        mCurrentOperation = CONNECT_HOST_QUERY_ALL_OP;
        // A requery is not cancellable by the user, and no host is needed for it.
        startAsyncOperate(null, MainUiHandler.DISABLE_CANCEL);
    }

    public void onMenuRefresh() {
        ShareManager mgr = ShareManager.getDefault();
        // All mounted directories are unmounted before the rescan. The scan reports through
        // mUiHandler as Scanner's EVENT_ messages, and its dialog can be cancelled.
        mgr.unMountAllDirs(mContext);
        mCurrentOperation = SCAN_SHARED_HOST_QUERY_OP;
        startAsyncOperate(null, MainUiHandler.ENABLE_CANCEL);
    }

    private void reloadHostsListOnly() {
        Log.d(TAG, "reloadHostsListOnly");
        // This uses the token whose completion keeps the waiting dialog open.
        HandleQuery(mBackgroundQueryHandler, CONNECT_HOST_QUERY_ONLY_REFRESH_TOKEN);
    }

    // After connected to this host, update the host info data in database.
    private void updateShareHostDataWhileAccess(ShareHostInfo shareHost, int isAnoymous) {
        ContentValues values = new ContentValues(4);

        // Set host state to access
        values.put("enable_anonymous", isAnoymous);
        values.put("state", 1);
        // The stored count is incremented from the in-memory host. For example, a host read with
        // connect_count 3 is written back with 4, and last_connect_time set to the current time in
        // milliseconds.
        values.put("connect_count", shareHost.getmConnectCount() + 1);
        values.put("last_connect_time", System.currentTimeMillis());

        // The row is addressed by appending the host id to the connect-host content URI, so only
        // that one row is updated.
        Uri uri = ContentUris.withAppendedId(Shares.ConnectHost.CONTENT_URI, shareHost.getmID());
        DbAssistant.update(mContext, mContext.getContentResolver(), uri, values, null, null);
    }

    private void updateDataAfterFetchDirsFail(ShareHostInfo shareHost) {
        ContentValues values = new ContentValues(2);

        // Reset the anonymous flag and update the host state
        values.put("enable_anonymous", 0);
        // Only these two columns are written; the connect count and time keep their previous
        // values.
        values.put("state", 4);
        Uri uri = ContentUris.withAppendedId(Shares.ConnectHost.CONTENT_URI, shareHost.getmID());
        DbAssistant.update(mContext, mContext.getContentResolver(), uri, values, null, null);
    }

    private void startShareDirsActivity(ShareHostInfo shareHost) {
        mUiHandler.isDialogNeedShow = false;

        // The host is handed over both through ShareManager.setHostInfo and as its id in the
        // share_host extra.
        ShareManager.setHostInfo(shareHost);
        Intent intent = new Intent(this, DirectoryListActivity.class);
        intent.setAction(DirectoryListActivity.PREVIEW_DIR_ACTION);
        intent.putExtra(DirectoryListActivity.SHARE_HOST_EXTRA, shareHost.getmID());
        startActivity(intent);
        // The two animation resources passed here set the forward transition into the directory
        // screen.
        overridePendingTransition(R.xml.animation_out_to_left,
                R.xml.animation_in_to_left);
    }

    private void toastWithErrorCode(int errCode) {
        String info = null;

        // Codes without a case of their own fall through to the general scan message. For example,
        // SCAN_ERROR_NON_INIT_PARAMS shows scan_later_general.
        switch (errCode) {
        case ShareUtils.SCAN_ERROR_WIFI_DISCONNECTED:
            info = mContext.getString(R.string.scan_later_wifi_disconnect);
            break;
        case ShareUtils.SCAN_ERROR_SCANNER_BUSY:
            info = mContext.getString(R.string.scan_later_busy);
            break;
        case ShareUtils.SCAN_ERROR_FAIL_TO_CONNECT_HOST:
            info = mContext.getString(R.string.connect_host_fail);
            break;
        default:
            info = mContext.getString(R.string.scan_later_general);
            break;
        }

        if (!TextUtils.isEmpty(info)) {
            Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
        }
    }

    private void initProcessDialog() {
        // The dialog is created only once, even if this method is called again.
        if (mProgressDialog == null) {
            mProgressDialog = createProcessDialogNoTitle(R.string.waiting);
        }
    }

    private void startAsyncOperate(ShareHostInfo shareHost, int canBeCancelled) {
        // Show dialog
        if (!mProgressDialog.isShowing()) {
            Log.d(TAG, "will show dialog after 500ms");
            mUiHandler.sendShowDialogDelay(canBeCancelled);
        }

        ShareManager mgr = ShareManager.getDefault();
        ShareHostInfo currHost = null;
        switch (mCurrentOperation) {
        case CONNECT_HOST_QUERY_ALL_OP:
            // startAsyncQuery starts the full query; its completion in onQueryComplete dismisses
            // the dialog.
            startAsyncQuery(mCurrentOperation);
            break;
        case SCAN_SHARED_HOST_QUERY_OP:
            Log.d(TAG, "try to scan shared host");
            // The scan runs asynchronously and reports its results to mUiHandler.
            mgr.queryShareHostsAsync(this, mUiHandler);
            break;
        case FETCH_SHARED_DIRS_OP:
            // An explicitly passed host, as from the config dialog, takes precedence. A list click
            // passes null and the host is read from the row at mSelectPosition.
            currHost = (shareHost == null) ? getCurrentShareHost() : shareHost;
            if (currHost == null) {
                mUiHandler.isDialogNeedShow = false;
                return;
            }

            Log.d(TAG, "sharehost id:" + currHost.getmID()
                    + ", anonymous:" + currHost.ismEnableAnonymous());

            // Check if this host has been accessed.
            if (isAlreadyAccessedHost(currHost)) {
                // Update host connect date.
                updateShareHostDataWhileAccess(currHost, currHost.ismEnableAnonymous() ? 1 : 0);
                // A host that already has shared-directory rows skips the network fetch: its
                // access data is updated and the directory screen opens directly.
                startShareDirsActivity(currHost);
                return;
            }

            // The stored anonymous flag chooses the first attempt. Anonymous attempts report
            // EVENT_FETCH_SHARE_DIRS_ANONYMOUS_COMPLETE or _FAILED, credentialed ones
            // EVENT_FETCH_SHARE_DIRS_COMPLETE or _FAILED, and a timeout _TIMEOUT.
            if (currHost.ismEnableAnonymous()) {
                // Start fetch share dirs asynchronous.
                // Try to connect the host using anonymous.
                if (!mFetchAsyncTask.fetchShareDirsAsync(currHost, true, false, false)) {
                    // A false return means no fetch started, so no completion message will come.
                    // The pending dialog is suppressed here instead.
                    mUiHandler.isDialogNeedShow = false;
                }
            } else {
                if (!mFetchAsyncTask.fetchShareDirsAsync(currHost, false, false, false)) {
                    mUiHandler.isDialogNeedShow = false;
                }
            }
            break;
        case DELETE_SHARED_HOST_OP:
            // Only the context-menu path triggers a delete, and it always passes the host
            // explicitly.
            if (shareHost == null) {
                Log.e(TAG, "try to delete host, but currHost is null");
                mUiHandler.isDialogNeedShow = false;
                return;
            }
            // Completion arrives as EVENT_DELETE_SHARED_HOST_COMPLETE, which requeries the list.
            clearShareHostAsync(shareHost.getmID());
            break;
        default:
            Log.e(TAG, "Unkown operation type:" + mCurrentOperation);
            break;
        }
    }

    private void startAsyncQuery(int queryType) {
        // Only the full-host query is handled; any other value does nothing.
        switch (queryType) {
        case CONNECT_HOST_QUERY_ALL_OP:
            Log.d(TAG, "startAsyncQuery(): CONNECT_HOST_QUERY_ALL_OP");
            HandleQuery(mBackgroundQueryHandler, CONNECT_HOST_QUERY_TOKEN);
            break;
        default:
            break;
        }
    }

    private void HandleQuery(AsyncQueryHandler handler, int token){
        // Filter the host which belongs to this bssid local.
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(WIFI_SERVICE);
        String bssid = null;
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                bssid = wifiInfo.getBSSID();
            }
        }

        // A null BSSID usually means Wi-Fi is not connected. The list is emptied,
        // no_share_host_tip is queued as the one-shot empty text, and the UI is finished
        // synchronously without a query.
        if (bssid == null) {
            Log.d(TAG, "bssid is null, change empty string");
            changeEmptyString(R.string.no_share_host_tip);
            mListAdapter.changeCursor(null);
            updateUiAfterOperate();
        } else {
            // Any pending query with the same token is cancelled first, so only the latest request
            // delivers a cursor.
            handler.cancelOperation(token);

            // Only hosts marked visible and recorded for this BSSID are listed. The BSSID is bound
            // as a selection argument rather than concatenated into the SQL.
            String selection = "visible = 1 AND bssid = ?";
            String bssidBind[] = new String[] {
                bssid
            };

            handler.startQuery(token, null, Shares.ConnectHost.CONTENT_URI,
                    Shares.ConnectHost.PROJECTION_ALL, selection, bssidBind,
                    null /* sortOrder */);
        }
    }

    private boolean isAlreadyAccessedHost(ShareHostInfo shareHost) {
        boolean ret = false;
        int hostID = shareHost.getmID();
        // A host counts as already accessed when the shared-info table holds at least one row with
        // its host_id.
        String selection = "host_id = " + hostID;
        Cursor cursor = DbAssistant.query(mContext, mContext.getContentResolver(),
                Shares.SharedInfo.CONTENT_URI,Shares.SharedInfo.PROJECTION_ALL,
                selection,null /* selectionArgs */,null /* sortOrder */);

        // A null cursor or an exception while counting both give false, which sends the caller
        // down the network fetch path. The cursor is always closed in the finally block.
        if (cursor == null) {
            Log.w(TAG,"Cursor is null of host id:" + hostID);
            return ret;
        }

        try {
            if (cursor.getCount() == 0) {
                Log.w(TAG,"Nothig in the cursor of host id:" + hostID);
            } else {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return ret;
    }

    private ShareHostInfo getCurrentShareHost() {
        ListView listView = getListView();
        // The host is rebuilt from whatever row the adapter returns for mSelectPosition at call
        // time, so it reflects the current cursor contents.
        Cursor cursor = (Cursor) listView.getItemAtPosition(mSelectPosition);
        if (cursor == null) {
            return null;
        }

        // A null result from ShareHostInfo.from is returned unchanged. A host with an invalid id is
        // turned into null, so callers only need to check for null.
        ShareHostInfo shareHost = ShareHostInfo.from(this, cursor);
        if (shareHost != null && shareHost.getmID() == ShareHostInfo.INVALID_HOST_ID)
        {
            Log.d(TAG, "getCurrentShareHost share host ID is INVALID_HOST_ID");
            return null;
        }

        return shareHost;
    }

    private void updateUiAfterOperate() {
        Log.d(TAG, "updateUiAfterOperate, isshowing():" + (mProgressDialog != null && mProgressDialog.isShowing()));

        // Notice: might be cancelled dialog, but thread still running
        mUiHandler.isDialogNeedShow = false;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            // The dialog is made cancelable again before dismissing, so the next showWaitingDialog
            // starts from a known state.
            mProgressDialog.setCancelable(true);
            mProgressDialog.dismiss();
        }

        resetBackground();
    }

    /**
     * Show or hide the empty view depending on the list content.
     */
    private void resetBackground() {
        Log.v(TAG, "resetBackground");

        // Nothing is updated once the activity is finishing, because the views are about to go
        // away.
        if (isFinishing()) {
            return;
        } else {
            Log.d(TAG, "mListAdapter:" + mListAdapter + ", mListAdapter.getCount():" + (mListAdapter != null ? mListAdapter.getCount() : "null"));
        }

        // For example, with zero rows after HandleQuery set no_share_host_tip, that tip is shown
        // once and the override is reset. The next empty result shows no_share_host_found. When
        // the adapter is null, nothing changes.
        if (mListAdapter != null && mListAdapter.getCount() >= 1) {
            // Show shared path list
            mEmpty.setVisibility(View.GONE);
        } else if (mListAdapter != null && mListAdapter.getCount() < 1) {
            Log.d(TAG, "EmptyStringID:" + EmptyStringID);
            if (EmptyStringID != 0) {
                mEmpty.setText(EmptyStringID);
                EmptyStringID = 0;
            } else {
                mEmpty.setText(R.string.no_share_host_found);
            }
            mEmpty.setVisibility(View.VISIBLE);
        }
    }

    private void changeEmptyString(int id) {
        // The stored id is read and reset by the next resetBackground call.
        EmptyStringID = id;
    }

    private void initListAdapter() {
        // The cursor is null until the first query completes.
        mListAdapter = new HostListAdapter(this, null);
        setListAdapter(mListAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Try to connect this share host.
        // If it get no access, pop dialog ask for user name and password.

        Log.d(TAG, "onListItemClick: pos=" + position);
        // The position is stored before the operation starts, so getCurrentShareHost can find the
        // host both now and in the later fetch callbacks.
        mSelectPosition = position;
        mCurrentOperation = FETCH_SHARED_DIRS_OP;
        startAsyncOperate(null, MainUiHandler.ENABLE_CANCEL);
    }

    private void stopCurrOperate() {
        Log.d(TAG, "stop current operation:" + mCurrentOperation);
        // Only a scan is stopped here. A directory fetch is cancelled separately by the dialog's
        // cancel listener.
        if (mCurrentOperation == SCAN_SHARED_HOST_QUERY_OP) {
            ShareManager mgr = ShareManager.getDefault();
            mgr.stopCurrentScan();
        }
    }

    private ProgressDialog createProcessDialogNoTitle(String content) {
        ProgressDialog progressDialog = new ProgressDialog(this) {
            @Override
            public boolean onSearchRequested() {
                return false;
            }
        };

        progressDialog.setMessage(content);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // Make the progress dialog not cancelable when touched outside the
        // dialog.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // On user cancel, any scan is stopped first. The fetch task is then marked as
                // cancelled by the user before its loader is cancelled, and the UI is reset.
                stopCurrOperate();

                // Cancel this task when dialog is cancel by user.
                mFetchAsyncTask.setAsyncDirLoadCancelledByUser();
                mFetchAsyncTask.cancelAsyncDirsLoader();

                updateUiAfterOperate();
            }
        });
        return progressDialog;
    }

    private ProgressDialog createProcessDialogNoTitle(int stringId) {
        // The resource id is resolved to its text before the dialog is built.
        return createProcessDialogNoTitle(getString(stringId));
    }

}
