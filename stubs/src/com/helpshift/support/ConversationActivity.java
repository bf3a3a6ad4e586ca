// Stand-in for the Helpshift SDK's conversation screen (Helpshift's service can't be reached from here):
// it only says so.
package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ConversationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setText("Support conversations are not available here: this is the Helpshift stand-in.");
        setContentView(text);
    }
}
