/*
 * Keeps a list of URIs for a query's results, serves items by position, and reloads the list in
 * the background. execute runs the query, registers this object for change events the first time,
 * and posts a non-empty result as an ItemsUpdate callback. onEventAsync runs the query again when
 * an event is relevant and posts the new list. ItemsUpdate swaps the whole list under lock and
 * then notifies the callback; every reader takes the same lock.
 */
package com.calroto.sdk.internal.query;

import android.net.Uri;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.changes.LayerChange;
import com.calroto.sdk.changes.LayerChangeEvent;
import com.calroto.sdk.internal.LayerClientImpl;
import com.calroto.sdk.listeners.LayerChangeEventListener;
import com.calroto.sdk.query.ListViewController;
import com.calroto.sdk.query.Query;
import com.calroto.sdk.query.Queryable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ListViewControllerImpl<Tquery extends Queryable> extends ListViewController<Tquery> implements LayerChangeEventListener.BackgroundThread {

    private final LayerClient client;
    private final Query<Tquery> query;
    private final Set<String> updatableProperties;
    final Callback callback;
    /**
     * Set on the first execute; finalize reads it to decide whether to unregister.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);

    /**
     * Guards items, which ItemsUpdate replaces as a whole.
     */
    final Object lock = new Object();
    /**
     * Swapped as a whole by ItemsUpdate and never changed in place in this class.
     */
    List<Uri> items = new ArrayList<>();

    public ListViewControllerImpl(LayerClient layerClient, Query<Tquery> query, Set<String> updatableProperties,
                                  Callback callback) {
        this.client = layerClient;
        this.query = query;
        this.updatableProperties = updatableProperties;
        this.callback = callback;
    }

    @Override
    protected void finalize() throws Throwable {
        if (registered.get()) {
            client.unregisterEventListener(this);
        }
        super.finalize();
    }

    @Override
    public void execute() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                List<Uri> result = client.executeQueryForIds(query);
                // Registration happens after the first query returns, so events before that point
                // are not delivered.
                if (!registered.get()) {
                    registered.set(true);
                    client.registerEventListener(ListViewControllerImpl.this);
                }

                // A null or empty first result posts nothing, so items stays the empty list and
                // the callback is not called.
                if (result != null && !result.isEmpty()) {
                    ((LayerClientImpl) client).postCallback(
                            new ItemsUpdate(ListViewControllerImpl.this, result));
                }
            }
        };

        ((LayerClientImpl)client).runInBackground(r);
    }

    @Override
    public int getItemCount() {
        synchronized (lock) {
            return items.size();
        }
    }

    @Override
    public Tquery getItem(int position) {
        final Uri uri;
        synchronized (lock) {
            // Throws IndexOutOfBoundsException when the position is outside 0 to count minus 1;
            // fetching the object happens outside the lock.
            uri = items.get(position);
        }

        if (uri == null)
            return null;
        return (Tquery) client.get(uri);
    }

    @Override
    public int getPosition(Tquery queryable) {
        synchronized (lock) {
            // List.indexOf gives -1 when the item's ID is not in the current list.
            return items.indexOf(queryable.getId());
        }
    }

    @Override
    public Uri getItemId(int position) {
        synchronized (lock) {
            return items.get(position);
        }
    }

    @Override
    public void onEventAsync(LayerChangeEvent layerChangeEvent) {
        boolean notify;
        // With no property set, every event triggers a reload.
        if (updatableProperties == null) {
            notify = true;
        } else {
            notify = false;
            List<LayerChange> changes = layerChangeEvent.getChanges();
            for (LayerChange change : changes) {
                // Any change that is not an UPDATE triggers a reload; an UPDATE does so only if
                // its attribute is listed. For example, with set {"name"}, an event holding one
                // UPDATE of "color" gives no reload, and adding an UPDATE of "name" gives one.
                if (change.getChangeType() != LayerChange.Type.UPDATE) {
                    notify = true;
                    continue;
                }

                if (updatableProperties.contains(change.getAttributeName()))
                    notify = true;
            }
        }

        if (notify) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    List<Uri> result = client.executeQueryForIds(query);
                    // Unlike execute, an empty result is posted here, so a list that has become
                    // empty is cleared.
                    if (result != null) {
                        ((LayerClientImpl) client).postCallback(
                                new ItemsUpdate(ListViewControllerImpl.this, result));
                    }
                }
            };

            ((LayerClientImpl)client).runInBackground(r);
        }
    }

    private static final class ItemsUpdate implements Runnable {
        final List<Uri> result;
        final ListViewControllerImpl controller;
        ItemsUpdate(ListViewControllerImpl controller, List<Uri> list) {
            this.controller = controller;
            this.result = list;
        }

        @Override
        public final void run() {
            // The callback runs while holding the lock, so no other update can replace items while
            // it reads them.
            synchronized (this.controller.lock) {
                this.controller.items = this.result;
                this.controller.callback.onQueryDataSetChanged(this.controller);
            }
        }
    }
}
