/*
 * Runs a storage request and returns the matching entities as an array.
 */
package com.callalin.core.interactors;

import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Entity;

import java.util.List;

public class QueryStorageInteractor extends AbsInteractor {

    private Storage.Request mRequest;
    private Entity[] mEntities;

    public QueryStorageInteractor(Storage.Request request) {
        mRequest = request;
    }


    @Override
    public void interact() throws Exception {

        List<Entity> entities = getStorage().executeRequest(mRequest);
        // The array is sized to the list, so toArray fills it exactly; no matches give a
        // zero-length array, not null.
        mEntities = new Entity[entities.size()];
        entities.toArray(mEntities);
    }

    @Override
    public Object[] getInteractionResults() {
        return mEntities;
    }

    @Override
    public void onPostInteraction() {

    }
}
