/*
 * Base screen for configuring a hook. It loads stored user parameters, builds a form from the
 * hook's elements plus push and sound switches, and turns the filled form into an alert map.
 * loadUserParameter queries storage asynchronously; on success or failure alike it stores a map
 * and calls updateFormView, which fills the layout and reveals the options menu. Subclasses must
 * set hook and hookElements before updateFormView runs. buildForm needs updateFormView to have run
 * first, because it reads the switches created there. Storage interaction ids are kept in a list
 * so that onDestroy can cancel any that are still pending.
 */
package com.callalin.android.fragments.configure;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.callalin.android.Application;
import com.callalin.android.R;
import com.callalin.android.activity.common.AlertCircleBitmapCache;
import com.callalin.android.util.FontHelper;
import com.callalin.android.util.ToastHelper;
import com.callalin.core.HooksCore;
import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Hook;
import com.callalin.core.entities.UserParameter;
import com.rey.material.widget.Switch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import thirdparty.fontawesome.TextAwesome;

import timber.log.Timber;

public abstract class BaseConfigureHookFragment extends Fragment {

    /**
     * These are the keys of the map that buildForm returns and of its nested notification scheme.
     */
    private static final String KEY_HOOK_ID = "hook_id";
    private static final String KEY_ALERT_PARAMS = "alert_params";
    private static final String KEY_NOTIFICATION_SCHEME = "notification_scheme";
    private static final String KEY_NOTIFICATION_PUSH = "display_alert";
    private static final String KEY_NOTIFICATION_SOUND = "sound";

    /**
     * Static, so every instance shares one cache. It is built when the class loads and reads the
     * Application singleton at that moment.
     */
    protected static final AlertCircleBitmapCache roundIconBitmapCache = new AlertCircleBitmapCache(
            Application.getApplication().getApplicationContext(),
            Application.getApplication().getResources().getDimension(R.dimen.round_icon_large)
    );

    protected List<HookElement> hookElements;
    protected Switch push;
    protected Switch sound;
    /**
     * Null until loading finishes; once set, the shown code never sets it back to null.
     * onCreateOptionsMenu relies on that to decide whether to show the menu.
     */
    private Map<String, Object> userParametersMap;
    private long loadUserParametersInteractionId;
    protected List<Long> cancelOnDestroyInteractions = new ArrayList<>();
    protected Hook hook;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not retained, so a configuration change produces a new instance whose userParametersMap
        // starts null again.
        setRetainInstance(false);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu stays hidden until the parameters have loaded. updateFormView calls
        // invalidateOptionsMenu to re-run this check.
        if (userParametersMap != null) {
            inflater.inflate(R.menu.menu_configure_alert, menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_configure_hook, viewGroup, false);
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels every interaction still tracked; interactions that completed have already
        // removed themselves in their callbacks.
        for(Long id:cancelOnDestroyInteractions){
            HooksCore.getInstance().cancelInteraction(id);
        }
    }

    public Map<String, Object> getUserParametersMap() {
        return userParametersMap;
    }

    protected void loadUserParameter() {
        Storage.Request request = new Storage.Request(UserParameter.class);
        loadUserParametersInteractionId = HooksCore.getInstance().queryStorage(request, new HooksCore.InteractionCallback() {
            @Override
            public void onInteractionCompletion(Object[] results) {
                // The long is boxed to Long, so List.remove(Object) removes this id by value
                // instead of treating it as an index.
                removeCancelOnDestroyInteraction(loadUserParametersInteractionId);
                userParametersMap = new HashMap<>();
                try {
                    // Results are cast one element at a time. A result that is not a UserParameter
                    // throws ClassCastException here, and the catch replaces the partly filled map
                    // with an empty one. Duplicate identifiers keep the last value.
                    for (UserParameter userParameter : (List<UserParameter>) (List) Arrays.asList(results)) {
                        userParametersMap.put(userParameter.getIdentifier(), userParameter.getValue());
                    }
                } catch (Throwable t) {
                    Timber.e(t, "Can't build UserParametersMap");
                    userParametersMap = new HashMap<>();
                }

                try {
                    // Any Throwable from updateFormView shows an error toast and finishes the
                    // activity, instead of leaving a half-built form on screen.
                    updateFormView();
                } catch (Throwable t) {
                    ToastHelper.buildToast(getActivity(), R.string.hook_simple_error).show();
                    Timber.e(t, "Can't create ConfigureHookFragment");
                    getActivity().finish();
                }
            }

            @Override
            public void onInteractionException(Exception exception) {
                removeCancelOnDestroyInteraction(loadUserParametersInteractionId);
                Timber.e(exception, "Can't load UserParameters");
                // A failed load still shows the form, just with no stored parameters.
                userParametersMap = new HashMap<>();

                try {
                    updateFormView();
                } catch (Throwable t) {
                    ToastHelper.buildToast(getActivity(), R.string.hook_simple_error).show();
                    Timber.e(t, "Can't create ConfigureHookFragment");
                    getActivity().finish();
                }
            }
        });
        // Tracked after the call returns, so that onDestroy cancels the query if it is still
        // running.
        addCancelOnDestroyInteraction(loadUserParametersInteractionId);
    }

    protected void updateFormView() throws Throwable {
        ImageView hookIcon = (ImageView) getView().findViewById(R.id.round_icon_background);
        // Color.parseColor throws IllegalArgumentException for a string it can't parse; the
        // callbacks in loadUserParameter catch it.
        int circleBackgroundColor = Color.parseColor(hook.getColor());
        hookIcon.setImageBitmap(roundIconBitmapCache.getBitmapOfColor(circleBackgroundColor));

        TextAwesome roundIcon = (TextAwesome) getView().findViewById(R.id.round_icon_foreground);
        FontHelper.setFontAwesomeIcon(getActivity(), roundIcon, hook.getIcon(), getActivity().getPackageName());

        LinearLayout container = (LinearLayout) getView().findViewById(R.id.elements_container);
        // Dividers go only between elements: three elements give element, divider, element,
        // divider, element.
        boolean addDivider = false;
        for (final HookElement element : hookElements) {
            if (addDivider) {
                container.addView(View.inflate(getActivity(), R.layout.item_hook_element_divider, null));
            }
            container.addView(element.getView());
            addDivider = true;
        }

        //notification settings
        container.addView(View.inflate(getActivity(), R.layout.item_hook_notification_settings, null));
        // These lookups only work after the settings layout has been added to the container just
        // above.
        push = (Switch) getView().findViewById(R.id.switch_push);
        sound = (Switch) getView().findViewById(R.id.switch_sound);
        final View soundGroup = getView().findViewById(R.id.switch_sound_group);
        final View settingsDivider = getView().findViewById(R.id.settings_divider);
        // Only changes fire this listener; the initial checked states come from the layout.
        // Turning push off also unchecks and hides sound, and turning it on checks and shows it.
        push.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (checked) {
                    sound.setChecked(true);
                    soundGroup.setVisibility(View.VISIBLE);
                    settingsDivider.setVisibility(View.VISIBLE);
                } else {
                    sound.setChecked(false);
                    soundGroup.setVisibility(View.GONE);
                    settingsDivider.setVisibility(View.GONE);
                }
            }
        });


        getView().findViewById(R.id.form_scroll).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.progress_bar).setVisibility(View.GONE);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Returns null as soon as one element fails, after shaking that element and showing a toast.
     * Otherwise it returns a map with the hook id, the element values keyed by name, and the push
     * and sound flags. An optional element is skipped only when its value is null, so an optional
     * element holding "" still fails checkValue.
     */
    protected Map buildForm() {
        Map<String, Object> alertInfo = null;
        Map<String, Object> alertParams = new HashMap<>();

        for (HookElement element : hookElements) {
            if (element.getValue() == null) {
                if (element.isOptional()) {
                    continue;
                }
                showElementError(element);
                return alertInfo;
            }
            if (!checkValue(element.getValue())) {
                showElementError(element);
                return alertInfo;
            }
            alertParams.put(element.getName(), element.getValue());
        }

        Map<String, Boolean> notificationScheme = new HashMap<>();
        notificationScheme.put(KEY_NOTIFICATION_PUSH, push.isChecked());
        notificationScheme.put(KEY_NOTIFICATION_SOUND, sound.isChecked());

        alertInfo = new HashMap<>();
        alertInfo.put(KEY_HOOK_ID, hook.getIdentifier());
        alertInfo.put(KEY_ALERT_PARAMS, alertParams);
        alertInfo.put(KEY_NOTIFICATION_SCHEME, notificationScheme);
        return alertInfo;
    }

    /**
     * Rejects only empty strings, lists and maps; any other type passes and just logs a warning.
     * The caller has already ruled out null, which would fail on getClass here.
     */
    private boolean checkValue(Object elementValue) {
        boolean result = true;
        if (elementValue instanceof String) {
            if (((String) elementValue).isEmpty()) {
                result = false;
            }
        } else if (elementValue instanceof List) {
            if (((List) elementValue).isEmpty()) {
                result = false;
            }
        } else if (elementValue instanceof Map) {
            if (((Map) elementValue).isEmpty()) {
                result = false;
            }
        } else {
            Timber.w("New input data detected: " + elementValue.getClass());
        }
        return result;
    }

    private void showElementError(HookElement element) {
        element.getView().startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.shake));
        ToastHelper.buildToast(getActivity(), getActivity().getString(R.string.hook_error_message, element.getTitle())).show();
    }

    /**
     * Saves the current value of each element that has a field uid and a non-null value, so empty
     * values are stored too. This call is not tracked for cancellation, and its outcome is only
     * logged.
     */
    protected void addUserParameters() {
        List<UserParameter> userParameters = new ArrayList<>();
        final List<String> fields = new ArrayList<>();
        for (HookElement element:hookElements){
            if(element.getFieldUid()==null) continue;
            if(element.getValue()==null) continue;
            userParameters.add(UserParameter.newInstance(element.getFieldUid(),element.getValue()));
            fields.add(element.getFieldUid());
        }
        if(!userParameters.isEmpty()) {
            HooksCore.getInstance().addUserParameter(userParameters, new HooksCore.InteractionCallback() {
                @Override
                public void onInteractionCompletion(Object[] results) {
                    Timber.i("User parameters "+fields+" added");
                }

                @Override
                public void onInteractionException(Exception exception) {
                    Timber.e(exception, "Failed to add user parameters " + fields);
                }
            });
        }
    }

    /**
     * Ids are stored boxed, so removeCancelOnDestroyInteraction matches them by value.
     */
    protected void addCancelOnDestroyInteraction(Long id){
        cancelOnDestroyInteractions.add(id);
    }
    protected void removeCancelOnDestroyInteraction(Long id){
        cancelOnDestroyInteractions.remove(id);
    }

}
