/*
 * Turns a deep link's hook id, alert-parameter JSON and notification-scheme JSON into a new alert,
 * with a dialog showing progress. loadHookAndCreateAlert reads all stored hooks, picks the one
 * whose identifier matches, builds and shows a dialog styled from it, then calls createAlert.
 * createAlert builds the request map with createMapAlertFromMetadata and sends it to HooksCore.
 * One dialog object is passed along and changed in place: on success it switches to a created
 * state, and the failure routes shown here go through showErrorOnDialog. The dialog starts with
 * its positive button disabled and its negative button invisible until a result arrives.
 */
package com.callalin.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.callalin.android.R;
import com.callalin.android.activity.main.CreateAlertActivity;
import com.callalin.android.tracking.TrackingPlatform;
import com.callalin.android.widget.SafeMaterialDialog;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Hook;
import com.pixable.pixalytics.core.Event;
import com.pixable.pixalytics.core.Pixalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thirdparty.fontawesome.TextAwesome;

import timber.log.Timber;

public class DeepLinkHelper {

  /**
   * The hook is found by scanning every stored hook and keeping the first whose identifier equals
   * hookId.
   */
  public static void loadHookAndCreateAlert(final Activity context, final String hookId,
        final String alertParams, final String notificationScheme) {

    Storage.Request request = new Storage.Request(Hook.class);
    HooksCore.getInstance().queryStorage(request, new HooksCore.InteractionCallback() {
      @Override public void onInteractionCompletion(Object[] results) {

        Hook foundHook = null;

        try {
          // If results is null or holds a non-Hook element, the exception is caught below and
          // foundHook stays null, so the dialog falls back to the generic message.
          List<Hook> hooksList = new ArrayList(Arrays.asList(results));
          for (Hook hook : hooksList) {
            if (hook.getIdentifier().equals(hookId)) {
              foundHook = hook;
              break;
            }
          }
        } catch (Exception e) {
          Timber.e(e, "Could not get the hook associated with this alert: " + hookId);
        }

        /* The dialog is shown in any case; without a found hook it uses a generic message and icon */
        MaterialDialog dialog = buildCreateAlertDialog(context, foundHook);

        dialog.show();

        // Runs after show so the dialog is on screen while the request is in flight, and the
        // callbacks can rewrite its title and buttons.
        createAlert(context, hookId, alertParams, notificationScheme, dialog);
      }

      // On a storage failure only a log line is written: no dialog is shown and no alert is
      // created.
      @Override public void onInteractionException(Exception exception) {
        Timber.e(exception, "We could not query the storage looking for the deep linking hook" + hookId);
      }
    });
  }

  /**
   * Every branch ends either in the success update inside the callback or in showErrorOnDialog, so
   * the dialog always leaves its loading state unless it is no longer attached.
   */
  private static void createAlert(final Context context, final String hookId, final String alertParams,
                                  final String notificationScheme, final MaterialDialog dialog) {

    try {
      // Compose the alert data for the service from the deep link metadata
      Map alertInfo = createMapAlertFromMetadata(hookId, alertParams, notificationScheme);
      if (alertInfo != null) {
        HooksCore.getInstance().createAlert(alertInfo, new HooksCore.InteractionCallback() {
          @Override
          public void onInteractionCompletion(Object[] results) {
            try {
              // Only the first result is used, and only when it is an Alert; an empty or mistyped
              // result counts as an error.
              if (results != null && results.length != 0 && results[0] instanceof Alert) {

                Alert alert = (Alert) results[0];
                ((TextView) dialog.findViewById(R.id.hook_title)).setText(
                      String.format(context.getResources().getString(R.string.dialog_deeplink_msg_created_alert), alert.getTitle()));
                // The positive button, disabled with a loading label at build time, is relabelled
                // and enabled, and the hidden negative button becomes visible.
                dialog.setActionButton(DialogAction.POSITIVE, R.string.dialog_deeplink_positive_button);
                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.VISIBLE);

                // The creation is tracked only on success, with referrer "deepLink", on the Flurry
                // platform id.
                Pixalytics.get().trackEvent(context, new Event.Builder()
                    .name("didCreateAlert")
                    .property("referrer", "deepLink")
                    .property("hook_id", alert.getHookIdentifier())
                    .property("alert_id", alert.getIdentifier())
                    .property("alert_title", alert.getTitle())
                    .property("category_id", alert.getCategoryIdentifier())
                    .property("category_text", alert.getCategoryText())
                    .build(), TrackingPlatform.FLURRY.getId());

              } else {
                Timber.e("Seems there is an error in the return of the interactor while " +
                            "creating the alert, the results are empty. Payload: " + hookId + ", " +
                              "params: " + alertParams + ", notif: " + notificationScheme);
                showErrorOnDialog(dialog);
              }
            } catch (IllegalStateException ise) {
              // Updating the dialog after the activity has gone can throw IllegalStateException;
              // showErrorOnDialog catches the same case itself, so calling it here does no harm.
              Timber.e("Not attached to Activity, " +
                          "seems the user left too early while creating the alert from the deeplink");
              showErrorOnDialog(dialog);
            } catch (Exception e) {
              Timber.e("Problem after creating the alert from the deeplink");
              showErrorOnDialog(dialog);
            }
          }

          @Override
          public void onInteractionException(Exception exception) {
            Timber.e(exception,"Error creating Alert from deep link");
            showErrorOnDialog(dialog);
          }
        });
      } else {
        Timber.e("Could not create the map to create the alert. Payload: " + hookId + ", " +
                        "params: " + alertParams + ", scheme: " + notificationScheme);
        showErrorOnDialog(dialog);
      }
    } catch (Exception e) {
      Timber.e("Unknown error while creating the alert coming from the deep link. Payload: " +
                      hookId + ", params: " + alertParams + ", scheme: " + notificationScheme);
      showErrorOnDialog(dialog);
    }
  }

  /**
   * With a hook, the message is formatted with the hook title and the circle uses the hook's
   * colour and icon; without one, a generic message, the fixed colour "#666B69" and the fa_link
   * icon are used.
   */
  private static MaterialDialog buildCreateAlertDialog(Activity context, Hook hook){

    MaterialDialog dialog;
    if (hook != null) {

      String message = String.format(context.getResources().getString(R.string.dialog_deeplink_msg_creating_alert), hook.getTitle());
      dialog = buildCreateAlertDialogInternal(context, message, hook.getColor(),
                                              hook.getIconAsStringId(context));
    } else {
      String message = context.getResources().getString(R.string.dialog_deeplink_msg_creating_alert_without_hook_found);
      dialog = buildCreateAlertDialogInternal(context, message, "#666B69",
                                              R.string.fa_link);
    }

    return dialog;
  }

  private static MaterialDialog buildCreateAlertDialogInternal(final Activity context,
                                                               final String messageDialog,
                                                               final String circleColorHex,
                                                               final int iconResId) {

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(R.layout.dialog_deeplink_create_alert, null);

    ((TextView) v.findViewById(R.id.hook_title)).setText(messageDialog);

    ImageView hookIcon = (ImageView) v.findViewById(R.id.round_icon_background);
    // Color.parseColor accepts forms such as "#RRGGBB" and throws IllegalArgumentException on
    // anything else; this method does not catch it.
    int circleBackgroundColor = Color.parseColor(circleColorHex);
    hookIcon.setImageBitmap(BitmapHelper.drawBitmapOfColor(circleBackgroundColor));

    // If iconResId does not resolve to a string resource, setText throws and the bell icon is set
    // through FontHelper instead.
    try {
      ((TextAwesome) v.findViewById(R.id.round_icon_foreground)).setText(iconResId);
    } catch (Exception e) {
      FontHelper.setFontAwesomeIcon(context,
                                    ((TextAwesome) v.findViewById(R.id.round_icon_foreground)),
                                    "fa-bell-o", context.getPackageName());
    }

    // Positive only closes the dialog; negative closes it and opens CreateAlertActivity so the
    // user can build an alert by hand.
    MaterialDialog dialog = new SafeMaterialDialog.Builder(context)
        .customView(v, true)
        .positiveText(R.string.dialog_deeplink_positive_button_loading)
        .negativeText(R.string.dialog_deeplink_negative_button)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            super.onPositive(dialog);
            dialog.dismiss();
          }

          @Override
          public void onNegative(MaterialDialog dialog) {
            super.onNegative(dialog);
            dialog.dismiss();
            context.startActivity(new Intent(context, CreateAlertActivity.class));
          }
        }).build();

    // This is the loading state; INVISIBLE rather than GONE keeps the negative button's space so
    // the layout does not shift when it appears.
    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
    dialog.getActionButton(DialogAction.NEGATIVE).setVisibility(View.INVISIBLE);
    return dialog;
  }

  /**
   * Sets the error message and an enabled positive button so the user can close the dialog; the
   * negative button is left as it is.
   */
  private static void showErrorOnDialog(MaterialDialog dialog){
    try {
      ((TextView) dialog.findViewById(R.id.hook_title)).setText(R.string.dialog_deeplink_msg_creating_alert_error);
      dialog.setActionButton(DialogAction.POSITIVE, R.string.dialog_deeplink_positive_button);
      dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
    }catch (IllegalStateException ise){
      //we are gone from the Activity, so only log it
      Timber.w("We are not attached to the Activity anymore, seems the user left too early");
    }catch (Exception e ){
      Timber.w("Problem while accessing the dialog");
    }
  }

  /**
   * Example: hookId "h1", alertParams "{\"q\":\"x\"}", scheme "{\"sound\":false}" give
   * {hook_id=h1, alert_params={q=x}, notification_scheme={sound=false, display_alert=true}}. Gson
   * parses JSON numbers into Double values in these untyped maps.
   */
  private static Map createMapAlertFromMetadata(String hookId, String alertParams,
                                                String notificationScheme) {
    Gson gson = new Gson();

    // The empty HashMap only supplies its class to Gson; the parsed map replaces it.
    Map notificationSchemeMap = new HashMap<String, Object>();
    notificationSchemeMap = gson.fromJson(notificationScheme,
                                          notificationSchemeMap.getClass());
    /* display_alert and sound default to true when they are missing from the scheme */
    notificationSchemeMap.put("display_alert",
                              notificationSchemeMap.containsKey("display_alert") ?
                                  notificationSchemeMap.get("display_alert") : true);
    notificationSchemeMap.put("sound",
                              notificationSchemeMap.containsKey("sound") ?
                                  notificationSchemeMap.get("sound") :  true);

    Map alertParamsMap = new HashMap<String, Object>();
    // A null alertParams makes Gson return null, which is stored as the alert_params value without
    // an error here.
    alertParamsMap = gson.fromJson(alertParams, alertParamsMap.getClass());

    Map alertInfo = new HashMap<String, Object>();
    alertInfo.put("hook_id", hookId);
    alertInfo.put("alert_params", alertParamsMap);
    alertInfo.put("notification_scheme", notificationSchemeMap);

    return alertInfo;
  }



}
