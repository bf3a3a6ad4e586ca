/*
 * Fetches the conversation list, converts each map into a Conversation and synchronizes them into
 * storage. The synchronization info storage returns is kept and handed back as the only
 * interaction result. The loop has no cancellation checks, so a run always converts and writes the
 * whole fetched list, and no notification is posted.
 */
package com.callalin.core.interactors;

import com.callalin.core.boundaries.storage.Storage;
import com.callalin.core.entities.Conversation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SynchronizeConversationsInteractor extends AbsInteractor {
    Storage.SynchronizationInfo mSynchronizationInfo;

    @Override
    public void interact() throws Exception {
        List<Map> conversationsMap = getNetwork().fetchConversations();
        List<Conversation> conversations = new ArrayList<>(conversationsMap.size());
        for (int i=0; i<conversationsMap.size(); i++) {
            conversations.add(new Conversation(conversationsMap.get(i)));
        }
        mSynchronizationInfo = getStorage().synchronizeEntities((List) conversations, Conversation.class);
    }

    @Override
    public Object[] getInteractionResults() {
        return new Object[] {mSynchronizationInfo};
    }

    @Override
    public void onPostInteraction() {

    }
}
