/*
 * Fetches the user parameters, converts each map into a UserParameter and synchronizes them into
 * storage, keeping the returned synchronization info as the only interaction result. Cancellation
 * only ends the conversion loop early; whatever was converted so far is still written.
 */
package com.callalin.core.interactors;

import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.UserParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SynchronizeUserParametersInteractor extends AbsInteractor {

    Storage.SynchronizationInfo mSynchronizationInfo;

    @Override
    public void interact() throws Exception {
        List<Map> parametersMaps = getNetwork().fetchUserParameters();
        List<UserParameter> userParameters = new ArrayList<>(parametersMaps.size());
        for (int i = 0; i < parametersMaps.size() && !isCancelled(); i++) {
            userParameters.add(new UserParameter(parametersMaps.get(i)));
        }
        mSynchronizationInfo = getStorage().synchronizeEntities((List) userParameters, UserParameter.class);
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[] {mSynchronizationInfo};
    }

    @Override
    public void onPostInteraction() {

    }
}
