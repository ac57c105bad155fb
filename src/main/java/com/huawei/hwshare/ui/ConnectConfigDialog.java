/*
 * Edits the domain, username and password of one share host in an AlertDialog. onCreate fills
 * three fields from the host passed in, shows the domain field only when a domain exists or its
 * checkbox is ticked, and routes both buttons to the caller's listener. While typing, the username
 * field auto-completes from a string resource once a fixed prefix is entered, and spaces and
 * commas are stripped from the password. getConfig returns a copy of the host carrying the entered
 * values and needs the views made in onCreate; updateHostConfig writes a host's three fields to
 * its ConnectHost row.
 */
package com.huawei.hwshare.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.huawei.hwshare.R;
import com.huawei.hwshare.model.DbAssistant;
import com.huawei.hwshare.model.ShareHostInfo;
import com.huawei.hwshare.model.Shares;

public class ConnectConfigDialog extends AlertDialog implements
        TextWatcher {

    private static final String TAG = "HwShare/ConnectConfig";

    private static final String AUTO_FILL_USERNAME_PREFIX = "ad";

    private Context mContext;

    private EditText mUserName;
    private EditText mPassword;
    private EditText mDomain;

    private View mView;

    private final DialogInterface.OnClickListener mListener;

    private ShareHostInfo mConfigHostInfo = null;

    /**
     * Picks the positive button's label, connect when true and OK otherwise; isNeedConnect returns
     * it unchanged.
     */
    private boolean mIsConnect = false;


    public ConnectConfigDialog(Context context, DialogInterface.OnClickListener listener,
            ShareHostInfo configHostInfo, boolean isNeedConnect) {
        super(context);
        mContext = context;
        mListener = listener;
        mConfigHostInfo = configHostInfo;
        mIsConnect = isNeedConnect;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, getClass().getName() + " onCreate");

        Context context = getContext();

        // With no host, the dialog dismisses itself and no views are made, so the EditText fields
        // stay null and getConfig must not be called.
        if (mConfigHostInfo == null) {
            Log.e(TAG, "ConfigHostInfo in null, create config Dialog failed");
            dismiss();
        } else {
            mView = getLayoutInflater().inflate(R.layout.connect_config_dialog, null);
            setView(mView);
            setInverseBackgroundForced(true);
            setTitle(mConfigHostInfo.getDisplayName());

            mDomain = (EditText) mView.findViewById(R.id.domain_edit);
            mUserName = (EditText) mView.findViewById(R.id.username_edit);
            mPassword = (EditText) mView.findViewById(R.id.password_edit);

            //未设置过，显示空
            mDomain.setText(mConfigHostInfo.getmDomain() != null ? mConfigHostInfo.getmDomain() : "");
            mUserName.setText(mConfigHostInfo.getmUsername() != null ? mConfigHostInfo.getmUsername() : "");
            mPassword.setText(mConfigHostInfo.getmPassword() != null ? mConfigHostInfo.getmPassword() : "");

            // Puts the cursor after the stored username so typing appends to it.
            if (mConfigHostInfo.getmUsername() != null) {
                mUserName.setSelection(mConfigHostInfo.getmUsername().length());
            }

            int btnId = R.string.button_ok;
            if (mIsConnect) {
                btnId = R.string.connect;
            }

            // Both buttons share one listener, which tells them apart by the which argument
            // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
            setButton(BUTTON_POSITIVE, context.getString(btnId), mListener);
            setButton(BUTTON_NEGATIVE, context.getString(R.string.button_cancel), mListener);

            // One watcher serves both fields, so the callbacks check which field has focus before
            // acting.
            mUserName.addTextChangedListener(this);
            mPassword.addTextChangedListener(this);

            //为用户名加填写域名的功能，已填写，则显示；未填写，不显示
            final CheckBox domain = (CheckBox) mView.findViewById(R.id.domain_check);
            // A null or empty domain counts as absent. Hiding the field never clears its text, so
            // getConfig still returns whatever was typed there.
            if (mConfigHostInfo.getmDomain() != null && !mConfigHostInfo.getmDomain().isEmpty()) {
                domain.setChecked(true);
                mDomain.setVisibility(View.VISIBLE);
            } else {
                domain.setChecked(false);
                mDomain.setVisibility(View.GONE);
            }

            // Ticking shows the domain field with the cursor at the end of its text; unticking
            // only hides it.
            domain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        mDomain.setVisibility(View.VISIBLE);
                        mDomain.requestFocus();
                        mDomain.setSelection(mDomain.getText().toString().length());
                    } else {
                        mDomain.setVisibility(View.GONE);
                    }
                }
            });
            // The view and buttons are set before super.onCreate, which builds the dialog content
            // from them.
            super.onCreate(savedInstanceState);

            validate();
        }
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        setOnCancelListener(listener);
    }

    /**
     * Only logs the username; it checks nothing and changes no button state.
     */
    private void validate() {
        String userNameText = mUserName.getText().toString();
        Log.d(TAG, "validate username:" + userNameText);
    }

    /**
     * Returns null when duplicate does; otherwise each setter below is given a non-null string,
     * with empty text mapped to "".
     */
    public ShareHostInfo getConfig() {
        ShareHostInfo shareHost = null;

        shareHost = ShareHostInfo.duplicate(mConfigHostInfo);
        if (shareHost == null) {
            return shareHost;
        }

        String domain = mDomain.getText().toString();
        if (TextUtils.isEmpty(domain)) {
            shareHost.setmDomain("");
        } else {
            shareHost.setmDomain(domain);
        }

        String username = mUserName.getText().toString();
        if (TextUtils.isEmpty(username)) {
            shareHost.setmUsername("");
        } else {
            shareHost.setmUsername(username);
        }

        String password = mPassword.getText().toString();
        if (TextUtils.isEmpty(password)) {
            shareHost.setmPassword("");
        } else {
            shareHost.setmPassword(password);
        }

        return shareHost;
    }

    public boolean isNeedConnect() {
        return mIsConnect;
    }

    public void updateHostConfig(ShareHostInfo shareHost) {
        Log.d(TAG, "updateHostConfig host:" + shareHost.getDisplayName());

        ContentValues cv = new ContentValues(3);

        cv.put("domain", shareHost.getmDomain());
        cv.put("username", shareHost.getmUsername());
        cv.put("password", shareHost.getmPassword());

        // The row is chosen by the host's numeric id joined straight into the where clause, and
        // all three columns are overwritten, empty strings included.
        String whereClause = "_id" + " = " + shareHost.getmID();
        DbAssistant.update(mContext, mContext.getContentResolver(), Shares.ConnectHost.CONTENT_URI, cv,
                whereClause, null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (null == s) {
            return;
        }

        if (mUserName.isFocused()) {
            Log.d(TAG, "onTextChanged s:" + s
                    + ", start:" + start + ", before:" + before + ", count:" + count);

            // count >= before means text was added, so deleting back down to the prefix does not
            // refill. Example: typing "a" then "d" gives "ad" with before 0 and count 1; the text
            // becomes the default_usename string and everything after its first two characters is
            // selected, so the next keystroke replaces that part.
            if ((count >= before) && s.toString().equalsIgnoreCase(AUTO_FILL_USERNAME_PREFIX)) {
                String defUsername = mContext.getString(R.string.default_usename);
                if (!TextUtils.isEmpty(defUsername)) {
                    CharSequence defUsernameSeq = defUsername.subSequence(0, defUsername.length());

                    mUserName.setText(defUsernameSeq);
                    mUserName.setSelection(AUTO_FILL_USERNAME_PREFIX.length(),
                            defUsernameSeq.length());
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for both fields but filters only while the password has focus and is non-empty.
        if (mPassword.isFocused() && (null != s) && (s.length() > 0)) {
            int spacePos = s.toString().indexOf(' ');

            if (spacePos != -1) {
                Log.d(TAG, "Not allow to input SPACE for password");
                Toast.makeText(mContext, R.string.unspport_password, Toast.LENGTH_SHORT).show();
                // Each pass removes only the first space and the first comma. Changing the
                // Editable here calls the watchers again, so a pasted value with several of them
                // is cleaned over repeated calls, showing a toast each time.
                s.delete(spacePos, spacePos +1);
            }

            // Look up the comma after the space removal, since deleting shifts positions
            int commaPos = s.toString().indexOf(',');

            if (commaPos != -1) {
                Log.d(TAG, "Not allow to input COMMA for password");
                Toast.makeText(mContext, R.string.unspport_password, Toast.LENGTH_SHORT).show();
                s.delete(commaPos, commaPos +1);
            }
        }

        validate();
    }
}
