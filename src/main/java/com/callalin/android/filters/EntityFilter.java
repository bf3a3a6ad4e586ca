/*
 * Filters a fixed snapshot of entities by a text constraint, matching the normalized constraint as
 * a substring of each entity's normalized texts. The constructor copies the given items into its
 * own list. performFiltering, which android.widget.Filter runs off the main thread, walks that
 * list through isFilteredEntity and returns the matches. Subclasses must still supply
 * publishResults to deliver the results.
 */
package com.callalin.android.filters;

import android.widget.Filter;

import com.callalin.core.entities.Alert;
import com.callalin.core.entities.Entity;
import com.callalin.core.entities.Event;
import com.callalin.core.entities.Hook;
import com.callalin.core.entities.Notification;
import com.callalin.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class EntityFilter extends Filter {

    /**
     * Every item here must be an Entity. The unchecked cast in the constructor lets other objects
     * in, and those then fail with ClassCastException when performFiltering iterates.
     */
    private final List<Entity> entityList = new ArrayList<>();

    public EntityFilter(List<?> entities) {
        entityList.addAll((Collection<? extends Entity>) entities);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults result = new FilterResults();
        String filterSeq = StringUtils.normalize(constraint);
        if (filterSeq != null && filterSeq.length() > 0) {
            List<Entity> filteredItems = new ArrayList<>();
            for (Entity entity : entityList) {
                if (isFilteredEntity(entity, filterSeq)) {
                    filteredItems.add(entity);
                }
            }
            result.values = filteredItems;
            result.count = filteredItems.size();
        } else {
            // A null or empty constraint returns the backing list itself, not a copy, so every
            // item shows.
            result.values = entityList;
            result.count = entityList.size();
        }
        return result;
    }

    /**
     * Entities of any type other than the four below never match. For an Event, the ternary binds
     * before the `||`: ALERT_CREATED events match on the alert title only, and any other type
     * matches on either the notification message or the alert text.
     */
    private boolean isFilteredEntity(Entity entity, String filterSeq) {
        boolean result = false;
        if (entity instanceof Alert) {
            result = StringUtils.normalize(((Alert) entity).getTitle()).contains(filterSeq);
        } else if (entity instanceof Notification) {
            result = StringUtils.normalize(((Notification) entity).getAlertText()).contains(filterSeq);
        } else if (entity instanceof Event) {
            result = (((Event) entity).getType().equals(Event.Type.ALERT_CREATED)) ?
                StringUtils.normalize(((Event) entity).getAlert().getTitle()).contains(filterSeq) :
                StringUtils.normalize(((Event) entity).getNotification().getMessage()).contains(filterSeq) ||
                    StringUtils.normalize(((Event) entity).getNotification().getAlertText()).contains(filterSeq);
        } else if (entity instanceof Hook) {
            result = StringUtils.normalize(((Hook) entity).getTitle()).contains(filterSeq) ||
                StringUtils.normalize(((Hook) entity).getCategoryText()).contains(filterSeq);
        }
        return result;
    }

}
