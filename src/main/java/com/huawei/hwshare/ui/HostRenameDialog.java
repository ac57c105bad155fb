/*
 * A dialog with a text field prefilled with a host's display name, whose OK and Cancel buttons
 * both go to the caller's listener. The caller reads the edited name with getRenamedHostInfo,
 * which trims and caps it on a copy of the host. It then passes that copy to renameShareHost. That
 * call rejects blank names and names already used by any host, and otherwise writes the alias to
 * the connect-host table.
 */
package com.huawei.hwshare.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.huawei.hwshare.R;
import com.huawei.hwshare.model.DbAssistant;
import com.huawei.hwshare.model.ShareHostInfo;
import com.huawei.hwshare.model.Shares;

public class HostRenameDialog extends AlertDialog {

    private final DialogInterface.OnClickListener mListener;
    private View mView;
    private Context mContext;
    private EditText mRenameEdit;
    private ShareHostInfo mHostInfo = null;
    /**
     * Longest alias kept, counted in characters after trimming.
     */
    public static final int MAX_HOSTNAME_LENGTH = 256;
    private static final String TAG = "HwShare/RenameDialog";

    public HostRenameDialog(Context context, DialogInterface.OnClickListener listener,
            ShareHostInfo hostInfo) {
        super(context);

        mContext = context;
        mListener = listener;
        mHostInfo = hostInfo;
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        Log.v(TAG, getClass().getName() + " onCreate");
        Context context = getContext();
        mView = getLayoutInflater().inflate(R.layout.share_host_rename, null);
        // The view, title and buttons are all set before super.onCreate, which builds the
        // AlertDialog from them.
        setView(mView);
        setInverseBackgroundForced(true);
        setTitle(R.string.rename_title);

        mRenameEdit = (EditText) mView.findViewById(R.id.share_host_rename_edit);

        if (mHostInfo != null) {
            mRenameEdit.setText(mHostInfo.getDisplayName());
            // The whole name is selected, so typing replaces it.
            mRenameEdit.selectAll();
        }

        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.button_ok), mListener);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), mListener);

        super.onCreate(savedInstance);
    }

    public ShareHostInfo getRenamedHostInfo() {
        // Works on a copy, so mHostInfo keeps the old name. A null from duplicate, as with no host
        // given, is returned as null.
        ShareHostInfo reNamed = ShareHostInfo.duplicate(mHostInfo);

        if (null == reNamed) {
            return null;
        }

        String newName = cutHostName(mRenameEdit.getText().toString());
        // A blank entry becomes an empty alias, which renameShareHost later rejects with
        // RENAME_EMPTY_NAME.
        if (TextUtils.isEmpty(newName)) {
            reNamed.setmHostAliasName("");
        } else {
            reNamed.setmHostAliasName(newName);
        }

        return reNamed;
    }

    public static final int RENAME_OK = 0;
    public static final int RENAME_SAME_NAME_CONFLICT = 1;
    public static final int RENAME_EMPTY_NAME = 2;

    /**
     * Returns one of the RENAME_ codes. On RENAME_OK, the row whose _id equals the host id gets
     * the new alias_name. The update result is not checked, so RENAME_OK only means the name
     * passed validation.
     */
    public int renameShareHost(ShareHostInfo host) {
        Log.d(TAG, "host:" + host.getmID() + ", renamed to:" + host.getDisplayName());

        // validate the name for host to rename, to make sure it is a valid one.
        int checkRst = validateHostName(host.getmHostAliasName());
        if (checkRst != RENAME_OK) {
            Log.e(TAG, "Rename host name failed, error:" + checkRst);
            return checkRst;
        }

        // update the new alias name of host to database
        ContentValues values = new ContentValues(1);
        values.put("alias_name", host.getmHostAliasName());
        String where =
                "_id = " + host.getmID();

        DbAssistant.update(mContext,
                mContext.getContentResolver(),
                Shares.ConnectHost.CONTENT_URI,
                values, where, null);

        return RENAME_OK;
    }

    private int validateHostName(String name) {
        int res = RENAME_OK;

        // A null, empty or all-whitespace name gives RENAME_EMPTY_NAME before any query runs.
        if (null == name || TextUtils.isEmpty(name.trim())) {
            res = RENAME_EMPTY_NAME;
            return res;
        }

        // A match on the alias, host name or IP of any row, including the renamed host's own row,
        // is a conflict. For example, renaming a host to its own IP returns
        // RENAME_SAME_NAME_CONFLICT.
        String selection = "(alias_name =? OR host_name =? OR ip =?)";

        String[] projection = new String[] {
                "_id", "host_name"
        };

        String selectionArgs[] = new String[] {
                name, name, name
        };

        Cursor cursor = DbAssistant.query(mContext, mContext.getContentResolver(),
                Shares.ConnectHost.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
        // No cursor is treated as no conflict.
        if (null == cursor) {
            return res;
        }

        try {
            if (cursor.getCount() > 0) {
                res = RENAME_SAME_NAME_CONFLICT;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An error while counting is also treated as no conflict.
            res = RENAME_OK;
        } finally {
            cursor.close();
        }

        return res;
    }

    private String cutHostName(String name) {
        String newName = "";
        if (null == name || TextUtils.isEmpty(name.trim())) {
            Log.d(TAG, "cutHostName:" + newName);
            return newName;
        }

        // The name is trimmed, then at most its first 256 characters are kept. For example, a
        // 300-character name after trimming becomes its first 256.
        if (name.trim().length() > MAX_HOSTNAME_LENGTH) {
            newName = name.trim().substring(0, MAX_HOSTNAME_LENGTH);
        } else {
            newName = name.trim();
        }

        Log.d(TAG, "cutHostName:" + newName);
        return newName;
    }
}
