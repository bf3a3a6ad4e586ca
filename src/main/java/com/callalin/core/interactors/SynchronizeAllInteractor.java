/*
 * Pulls the user's whole remote state in one network fetch and mirrors it into local storage
 * section by section. User info goes into the account data; categories, hooks, alerts, optionally
 * events, and user parameters are each converted from maps to entities and synchronized by type.
 * Cancellation is checked before each section, inside each conversion loop and again before each
 * storage write, so a cancelled run stops between steps and never stores a partly converted list.
 * Afterwards onPostInteraction announces each synchronized kind and finally the overall
 * completion.
 */
package com.callalin.core.interactors;

import android.accounts.Account;

import com.callalin.core.HooksCore;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Category;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Hook;
import com.callalin.core.entities.UserParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SynchronizeAllInteractor extends AbsInteractor {
    /**
     * When true, events are neither read from the response nor stored and their notification is
     * skipped; the same flag is also passed to the network fetch.
     */
    private boolean mExcludeEvents;
    /**
     * Copied onto every kept event as its unseen flag, so events from this run can be shown as new
     * or not.
     */
    private boolean mMarkNewContentAsUnseen;
    /**
     * When true, local storage is dropped before fetching, so this run refills it from the server
     * response alone.
     */
    private boolean upgradedDatabase;

    public SynchronizeAllInteractor(boolean excludeEvents, boolean markNewContentAsUnseen, boolean upgradedDatabase) {
        mExcludeEvents = excludeEvents;
        mMarkNewContentAsUnseen = markNewContentAsUnseen;
        this.upgradedDatabase = upgradedDatabase;
    }

    @Override
    public void interact() throws Exception {
        if (this.upgradedDatabase) {
            getStorage().drop();
        }
        Map<String, Object>allResponse = getNetwork().fetchAll(mExcludeEvents);

        if (!isCancelled()) {
            Map userInfo = (Map) allResponse.get("user_info");
            Account account = getAccountManager().getAccount();
            // An account must exist before any entities are stored; without one the run throws
            // here, so categories and every later section stay untouched.
            if (account != null) {
                // The user info map is stored on the account as a JSON string under the user_info
                // key, replacing the previous value.
                JSONObject userInfoJSON = new JSONObject(userInfo);
                getAccountManager().setAccountData(account, "user_info", userInfoJSON.toString());
            } else {
                throw new RuntimeException("Trying to synchronize remote entities without setting user account");
            }
        }
        if (!isCancelled()) {
            List<Map> categoryMaps = (List<Map>) allResponse.get("categories");
            List<Category> categories = new ArrayList<>(categoryMaps.size());
            // Each conversion loop also ends on cancellation, leaving the list partial; the check
            // right after it then skips the storage write for that list.
            for (int i = 0; i < categoryMaps.size() && !isCancelled(); i++) {
                categories.add(new Category(categoryMaps.get(i)));
            }
            if (!isCancelled()) {
                getStorage().synchronizeEntities((List) categories, Category.class);
            }
        }
        if (!isCancelled()) {
            List<Map> hookMaps = (List<Map>) allResponse.get("hooks");
            List<Hook> hooks = new ArrayList<>(hookMaps.size());
            for (int i = 0; i < hookMaps.size() && !isCancelled(); i++) {
                hooks.add(new Hook(hookMaps.get(i)));
            }
            if (!isCancelled()) {
                getStorage().synchronizeEntities((List) hooks, Hook.class);
            }
        }
        if (!isCancelled()) {
            List<Map> alertMaps = (List<Map>) allResponse.get("alerts");
            List<Alert> alerts = new ArrayList<>(alertMaps.size());
            for (int i = 0; i < alertMaps.size() && !isCancelled(); i++) {
                alerts.add(new Alert(alertMaps.get(i)));
            }
            if (!isCancelled()) {
                getStorage().synchronizeEntities((List) alerts, Alert.class);
            }
        }
        if (!isCancelled() && !mExcludeEvents) {
            List<Map> eventMaps = (List<Map>) allResponse.get("events");
            List<Event> events = new ArrayList<>(eventMaps.size());
            for (int i = 0; i < eventMaps.size() && !isCancelled(); i++) {
                Event event = new Event(eventMaps.get(i));
                // Events whose type is UNKNOWN are dropped before storing; for example, a reply
                // with 5 events, 1 of them unknown, stores 4.
                if (event.getType() != Event.Type.UNKNOWN) {
                    event.setUnseen(mMarkNewContentAsUnseen);
                    events.add(event);
                }
            }
            if (!isCancelled()) {
                getStorage().synchronizeEntities((List) events, Event.class);
            }
        }
        if (!isCancelled()) {
            // User parameters are synchronized last, so a cancellation anywhere earlier leaves
            // them unchanged.
            List<Map> parametersMaps = (List<Map>) allResponse.get("user_parameters");
            List<UserParameter> userParameters = new ArrayList<>(parametersMaps.size());
            for (int i = 0; i < parametersMaps.size() && !isCancelled(); i++) {
                userParameters.add(new UserParameter(parametersMaps.get(i)));
            }
            if (!isCancelled()) {
                getStorage().synchronizeEntities((List) userParameters, UserParameter.class);
            }
        }
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {
        // Notifications are posted in a fixed order with DidSynchronizeAll last;
        // DidSynchronizeEvents only when events were synchronized.
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidSynchronizeCategories);
        // Each name is posted without checking cancellation, so listeners are told about every
        // kind even when a cancelled run skipped its write.
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidSynchronizeHooks);
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidSynchronizeAlerts);
        if (!mExcludeEvents) {
            NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidSynchronizeEvents);
        }
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidSynchronizeAll);
    }
}
