/*
 * Declares storage operations for syncable objects: bulk persisting of Changeable items, plus
 * lookup, insert and delete of conversations, messages, participants and message parts. Several
 * lookups take a Uri. The last group resolves Uris from stream types, a database id or identifier
 * lists, so their results can feed the Uri-based getters.
 */
package com.calroto.sdk.internal.persistence;

import android.net.Uri;

import com.calroto.sdk.internal.messaging.Changeable;
import com.calroto.sdk.internal.messaging.models.ConversationImpl;
import com.calroto.sdk.internal.messaging.models.ConversationParticipantImpl;
import com.calroto.sdk.internal.messaging.models.MessageImpl;
import com.calroto.sdk.internal.messaging.models.MessagePartImpl;
import com.calroto.sdk.messaging.Conversation;
import com.calroto.sdk.messaging.Message;
import com.calroto.transport.thrift.sync.StreamType;

import java.util.List;

// Persistence operations used with syncable objects.
public interface ChangeablePersistence {

    /**
     * Persists a batch of Changeables. The boolean chooses whether change notification is
     * requested, as it does in upsertConversation.
     */
    public void persistChangeables(Iterable<Changeable> _changeables, boolean _notifyOnChanged);

    // Operations on ConversationImpl
    ConversationImpl getConversation(Uri uri);
    /**
     * Unlike persistConversation, takes a generic Changeable and returns the resulting
     * ConversationImpl.
     */
    public ConversationImpl upsertConversation(Changeable changeable, boolean _notifyOnChanged);
    public void persistConversation(Conversation _conversation);
    public void persistConversationWithFlag(Conversation _conversation, boolean _flag);
    void deleteConversation(Long databaseId);

    // Operations on MessageImpl and participants
    MessageImpl getMessage(Uri uri);
    public void persistMessage(Message _message);
    void persistConversationParticipant(ConversationParticipantImpl participant);
    Integer getParticipantCount(ConversationImpl conversation);

    // Operations on MessagePartImpl
    MessagePartImpl getMessagePart(Uri uri);
    public void deleteMessagePart(Long databaseId);

    // Methods for resolving Changeable URI
    List<Uri> getUrisByStreamType(StreamType... streamTypes);
    List<Uri> getUrisByDatabaseId(Long databaseId);
    List<Uri> getUrisByIdentifiers(List<String> identifiers);
    /**
     * Returns a single Uri for the identifier list, whereas getUrisByIdentifiers returns a list.
     */
    Uri getUriForIdentifiers(List<String> identifiers);
}
