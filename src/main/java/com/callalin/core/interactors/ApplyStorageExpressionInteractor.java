/*
 * Applies one storage expression and hands back whatever value the storage returns as the single
 * result.
 */
package com.callalin.core.interactors;

import com.callalin.core.boundaries.storage.Storage;

public class ApplyStorageExpressionInteractor extends AbsInteractor {
    Storage.Expression mExpression;
    Object mResult;

    public ApplyStorageExpressionInteractor(Storage.Expression exp) {
        this.mExpression = exp;
    }

    @Override
    public void interact() throws Exception {
        mResult = getStorage().applyExpression(mExpression);
    }

    @Override
    public Object[] getInteractionResults() {
        // A null result gives an empty array, not a one-element array holding null, so callers
        // test the length.
        if (mResult!=null)
            return new Object[] {mResult};
        return new Object[0];
    }

    @Override
    public void onPostInteraction() {

    }
}
