/*
 * Counts the storage records that match one request and returns that count as the single result.
 */
package com.callalin.core.interactors;

import com.callalin.core.boundaries.storage.Storage;

public class CountStorageInteractor extends AbsInteractor {
    private Storage.Request mRequest;
    /**
     * Starts at 0, so results read before interact, or after it throws, report a count of zero.
     */
    private Integer mCount = 0;

    public CountStorageInteractor(Storage.Request request) {
        this.mRequest = request;
    }

    @Override
    public void interact() throws Exception {
        mCount = getStorage().countForRequest(mRequest);
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[] {mCount};
    }

    @Override
    public void onPostInteraction() {

    }
}
