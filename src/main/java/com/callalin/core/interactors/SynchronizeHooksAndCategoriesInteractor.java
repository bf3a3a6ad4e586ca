/*
 * Mirrors categories and then hooks from one network response into local storage, converting each
 * list of maps into entities and synchronizing them by type. Cancellation is checked before each
 * section, during each conversion loop and before each write, so a cancelled run stops without
 * storing a partly converted list. Once the run is over, it posts the categories notification and
 * then the hooks notification, and it returns no results.
 */
package com.callalin.core.interactors;

import com.callalin.core.HooksCore;
import com.callalin.core.common.NotificationCenter;
import com.callalin.core.entities.Category;
import com.callalin.core.entities.Hook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SynchronizeHooksAndCategoriesInteractor extends AbsInteractor {

    @Override
    public void interact() throws Exception {
        Map<String, Object> allResponse = getNetwork().fetchHooksAndCategories();
        // Categories are written first, so a cancellation arriving between the two sections leaves
        // the new categories in storage alongside the old hooks.
        if (!isCancelled()) {
            List<Map> categoryMaps = (List<Map>) allResponse.get("categories");
            List<Category> categories = new ArrayList<>(categoryMaps.size());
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
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {
        // No state is read here, so both notifications go out the same way on every call,
        // including after a cancelled run.
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidSynchronizeCategories);
        NotificationCenter.getInstance().postNotificationName(HooksCore.Notifications.DidSynchronizeHooks);
    }
}
