package com.calroto.sdk.internal.query;

import java.util.List;

final class ListViewControllerImpl$3 implements Runnable {
    final List val$result;
    final ListViewControllerImpl controller;
    ListViewControllerImpl$3(ListViewControllerImpl controller, List list) {
        this.controller = controller;
        this.val$result = list;
    }

    @Override
    public final void run() {
        // The list swap and the callback happen under the same lock, so readers never see the new
        // list before the callback sees it.
        synchronized (this.controller.lock) {
            this.controller.items = this.val$result;
            this.controller.callback.onQueryDataSetChanged(this.controller);
        }
    }
}
