package com.callalin.android.activity.main;

import android.accounts.Account;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.callalin.android.R;
import com.callalin.core.HooksCore;

import timber.log.Timber;

/**
 * Debug settings, for debug users: sends a debug push to the signed-in user, with the action and
 * the password typed in, and shows the server's answer.
 */
public class DebugSettingsActivity extends Activity {

    private EditText mActionEditText;
    private EditText mPasswordEditText;
    private Button mSendButton;
    private TextView mResponseTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_settings);
        setTitle(R.string.debug_settings_menu_title);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mActionEditText = (EditText) findViewById(R.id.debugPushActionEditText);
        mPasswordEditText = (EditText) findViewById(R.id.debugPushPasswordEditText);
        mResponseTextView = (TextView) findViewById(R.id.debugPushResponseTextView);
        mSendButton = (Button) findViewById(R.id.debugPushSendButton);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDebugPush();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Both fields are read once, before the asynchronous account lookup. The button stays disabled
     * until showResponse runs on any of the three outcomes, so only one push is in flight at a
     * time.
     */
    private void sendDebugPush() {
        final String action = mActionEditText.getText().toString().trim();
        // The password is sent exactly as typed, with its whitespace kept. Only the action is
        // trimmed.
        final String password = mPasswordEditText.getText().toString();
        mSendButton.setEnabled(false);
        mResponseTextView.setText(R.string.debug_push_sending);

        HooksCore.getInstance().getUserAccount(new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                // An empty result means no account is signed in. The message is shown, the button
                // is enabled again and no push is sent.
                if (results.length == 0) {
                    showResponse(getString(R.string.debug_push_no_account));
                    return;
                }
                Account account = (Account) results[0];
                // The push is addressed by the account's "id" data rather than the account name.
                String userId = HooksCore.getInstance().getAccountManager().getAccountData(account, "id");
                HooksCore.getInstance().sendDebugPush(userId, action, password, new HooksCore.InteractionCallback() {
                    @Override
                    public void onInteractionCompletion(Object[] results) {
                        showResponse((String) results[0]);
                    }

                    @Override
                    public void onInteractionException(Exception exception) {
                        Timber.e(exception, "Could not send the debug push");
                        showResponse(exception.toString());
                    }
                });
            }

            @Override
            public void onInteractionException(Exception exception) {
                Timber.e(exception, "Could not read the signed-in account");
                showResponse(exception.toString());
            }
        });
    }

    private void showResponse(String response) {
        mResponseTextView.setText(response);
        mSendButton.setEnabled(true);
    }
}
