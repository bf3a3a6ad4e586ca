/*
 * Asks the network for form items that match a term within a named search engine and hands back
 * the list it returns.
 */
package com.callalin.core.interactors;

import java.util.List;
import java.util.Map;

public class SearchFormItemsInteractor extends AbsInteractor {

    private String mSearchEngine;
    private String mSearchTerm;
    private List<Map> mFormItems;

    public SearchFormItemsInteractor(String searchEngine, String searchTerm) {
        super();

        mSearchEngine = searchEngine;
        mSearchTerm = searchTerm;

    }


    @Override
    public void interact() throws Exception {
        mFormItems = getNetwork().searchFormItems(mSearchEngine,mSearchTerm);
    }

    @Override
    public Object[] getInteractionResults() {
        // The whole list is a single element, not spread out; it is null if interact has not run
        // or threw.
        return new Object[] {mFormItems};
    }

    @Override
    public void onPostInteraction() {

    }
}
