// Stand-in for the Facebook SDK 3.x LoginActivity (Facebook can't be reached from here): it names the
// stand-in's Facebook user and asks whether to sign in as them; agreeing answers RESULT_OK.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Map<String, Object> user = Session.user(this);
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);

        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("Facebook sign-in stand-in: Facebook can't be reached from here.\n\nSign in as "
                + user.get("name") + " (" + user.get("email") + ")?");
        layout.addView(text);

        Button agree = new Button(this);
        agree.setText("Continue as " + user.get("name"));
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answers with no data Intent, where the SDK's LoginActivity returns its
                // authorization result in one.
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(agree);

        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        layout.addView(cancel);

        setContentView(layout);
    }
}
