/*
 * Sends each user parameter to the network one by one, in list order, then asks HooksCore to
 * resynchronize user parameters; it produces no results.
 */
package com.callalin.core.interactors;

import com.callalin.core.HooksCore;
import com.callalin.core.entities.UserParameter;

import java.util.List;

public class AddUserParameterInteractor extends AbsInteractor {

    private List<UserParameter> userParameters;

    public AddUserParameterInteractor(List<UserParameter> userParameters) {
        this.userParameters = userParameters;
    }

    @Override
    public void interact() throws Exception {
        // An exception on one parameter ends the loop, and the parameters before it stay sent.
        for (UserParameter userParameter : this.userParameters) {
            getNetwork().addUserParameter(userParameter);
        }
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {
        HooksCore.getInstance().synchronizeUserParameters(null);
    }

}
