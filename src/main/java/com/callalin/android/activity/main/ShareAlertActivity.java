package com.callalin.android.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.android.R;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.util.BitmapHelper;
import com.callalin.android.util.FontHelper;
import com.callalin.android.util.ShareHelper;
import com.callalin.core.entities.Alert;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.io.Serializable;

import thirdparty.fontawesome.TextAwesome;

/**
 * Offers to share an alert just created or edited with friends. The screen closes once the user
 * shares it or lets it be.
 */
public class ShareAlertActivity extends ActionBarActivity {

    private static final String EXTRA_ALERT = "alert";

    public static void startActivity(Context context, Alert alert) {
        Intent intent = new Intent(context, ShareAlertActivity.class);
        // The cast picks the Serializable overload of putExtra, which matches getSerializableExtra
        // in onCreate.
        intent.putExtra(EXTRA_ALERT, (Serializable) alert);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_alert);

        // The alert is read from the intent on every create, so it survives recreation without any
        // saved state.
        final Alert alert = (Alert) getIntent().getSerializableExtra(EXTRA_ALERT);

        ((ImageView) findViewById(R.id.round_icon_background))
                .setImageBitmap(BitmapHelper.drawBitmapOfColor(Color.parseColor(alert.getColor())));
        FontHelper.setFontAwesomeIcon(this, (TextAwesome) findViewById(R.id.round_icon_foreground),
                alert.getIcon(), getPackageName());
        ((TextView) findViewById(R.id.alertTitleText)).setText(alert.getTitle());

        // The offer is counted once per opening, not again after a rotation.
        if (savedInstanceState == null) {
            Pixalytics.get().trackEvent(this, new Event.Builder()
                    .name("shareableCreatedAlert")
                    .property("alert_id", alert.getIdentifier())
                    .property("alert_title", alert.getTitle())
                    .property("category_id", alert.getCategoryIdentifier())
                    .property("category_text", alert.getCategoryText())
                    .build(), TrackingPlatform.FLURRY.getId());
        }

        findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share is handed off first, then tracked with the sharer "generic". The
                // screen then closes, so coming back from the share target does not return here.
                ShareHelper.shareAlertGeneric(ShareAlertActivity.this, alert);
                Pixalytics.get().trackEvent(ShareAlertActivity.this, new Event.Builder()
                        .name("shareCreatedAlert")
                        .property("alert_id", alert.getIdentifier())
                        .property("alert_title", alert.getTitle())
                        .property("category_id", alert.getCategoryIdentifier())
                        .property("category_text", alert.getCategoryText())
                        .property("sharer", "generic")
                        .build(), TrackingPlatform.FLURRY.getId());
                finish();
            }
        });

        // Skipping closes the screen without tracking any event.
        findViewById(R.id.skipShareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
