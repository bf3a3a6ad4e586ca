/*
 * Pulls a stream's syncable metadata from the server and reconciles the locally stored keyed
 * values with it. With a null timestamp, local keys missing from the server's values are marked
 * deleted and every server value is saved. With a non-null timestamp, the returned values are
 * saved and the returned deletions are applied as given. The server timestamp is recorded with
 * setMetadataTimestamp only after the local writes succeed, so a LayerException part way leaves
 * the previous timestamp in place. Transport and persistence errors are reported and return null;
 * otherwise the server metadata is returned.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.tasks.errors.TaskError;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.messaging.models.RemoteKeyedValueImpl;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.sdk.internal.utils.MetadataUtils;
import com.calroto.transport.core.Stream;
import com.calroto.transport.core.Transport;
import com.calroto.transport.thrift.sync.StreamMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class GetStreamMetadataTask extends PriorityDependentTask {
    private final Stream stream;
    private final Long timestamp;
    private final Transport transport;
    private final SyncMaster.Persistence persistence;

    public GetStreamMetadataTask(Stream stream, Long timestamp, Transport t, SyncMaster.Persistence p, int priority) {
        // The task argument is null; the stream, timestamp and collaborators live in fields
        // instead.
        super(null, priority);
        this.stream = stream;
        this.timestamp = timestamp;
        this.transport = t;
        this.persistence = p;
    }

    @Override
    protected final Object execute(Object aVoid, int priority) throws Exception {
        return fetchStreamMetadata((Void) aVoid);
    }

    private StreamMetadata fetchStreamMetadata(Void aVoid) throws Exception {
        StreamMetadata metadata = null;
        try {
            // The timestamp is passed through unchanged, and the same null or non-null split
            // decides full versus delta handling below.
            metadata = transport.getStreamMetadata(stream.getStreamId(), timestamp);
        } catch (Exception e) {
            reportError(new TaskError(this, aVoid, e.getMessage(), e));
            return null;
        }

        try {
            if (timestamp == null) {
                // Existing local values are loaded as a key-path map so they can be compared
                // against the server's keys.
                MetadataUtils.MetadataKeyPathMap existingKeyPathMap = RemoteKeyedValueImpl.buildKeyPathMap(
                        persistence.getKeyedValues(RemoteKeyedValueImpl.ObjectType.STREAM, stream.getDatabaseId(),
                                RemoteKeyedValueImpl.KeyType.SYNCABLE_METADATA));
                List<String> deletions;
                Long localUpdatedAt;

                if (metadata == null) {
                    // If the server has no metadata, our timestamp is now.
                    // Delete everything that we currently have stored locally.
                    Collection<MetadataUtils.KeyPath> keysToDelete = existingKeyPathMap.keySet();
                    deletions = new ArrayList<>(keysToDelete.size());
                    for (MetadataUtils.KeyPath keyPath : keysToDelete) {
                        deletions.add(keyPath.toString());
                    }
                    // Example: with local keys a and b and no server metadata, both are marked
                    // deleted at the current time and nothing is saved.
                    localUpdatedAt = new Date().getTime();

                } else {
                    // If the server has metadata, our timestamp is its timestamp when set, otherwise now.
                    // Anything currently stored locally that is not included in the server's metadata
                    // should be deleted.
                    MetadataUtils.MetadataKeyPathMap syncedKeyPathMap = new MetadataUtils.MetadataKeyPathMap();
                    // Example: local keys a and b, server values {a: "1"} with timestamp 5000: b
                    // is marked deleted at 5000 and a is saved with timestamp 5000.
                    localUpdatedAt = metadata.isSetTimestamp() ? metadata.timestamp : new Date().getTime();

                    if (metadata.isSetValues() && metadata.values != null) {
                        for (Map.Entry<String, String> keyPathValue : metadata.values.entrySet()) {
                            syncedKeyPathMap.putValue(
                                    keyPathValue.getKey(),
                                    new MetadataUtils.MetadataString(keyPathValue.getValue(), localUpdatedAt));
                        }
                    }
                    Collection<MetadataUtils.KeyPath> keysToDelete = MetadataUtils.getMissingKeyPaths(existingKeyPathMap, syncedKeyPathMap);
                    deletions = new ArrayList<>(keysToDelete.size());
                    for (MetadataUtils.KeyPath keyPath : keysToDelete) {
                        deletions.add(keyPath.toString());
                    }
                }

                if (!deletions.isEmpty()) {
                    deleteMetadata(localUpdatedAt, deletions);
                }
                if (metadata != null && metadata.isSetValues()) {
                    saveMetadata(localUpdatedAt, metadata.values);
                }

            } else if (metadata != null) {
                // In delta mode the server timestamp is used as-is, both as the saved timestamp
                // and as the deletion date; no metadata means nothing changed.
                Long localUpdatedAt = metadata.timestamp;
                // Values are saved before deletions are applied, so a key present in both lists
                // ends up marked deleted.
                if (metadata.isSetValues()) {
                    saveMetadata(localUpdatedAt, metadata.values);
                }
                if (metadata.isSetDeletions()) {
                    deleteMetadata(localUpdatedAt, metadata.deletions);
                }
            }
            // Runs only after all local writes succeeded; a delta response with no metadata leaves
            // the stored timestamp unchanged.
            if (metadata != null) {
                persistence.setMetadataTimestamp(stream.getStreamId(), metadata.timestamp);
            }
        } catch (LayerException e) {
            reportError(new TaskError(this, aVoid, e.getMessage(), e));
            return null;
        }
        return metadata;
    }

    /**
     * Builds one fresh keyed value per entry, stamped with the given timestamp and with a null
     * deletedAt so it reads as live, and saves them in a single call.
     */
    private void saveMetadata(Long timestamp, Map<String, String> keyPathMap) {
        List<RemoteKeyedValueImpl> remoteKeyedValues = new ArrayList<>(keyPathMap.size());

        for (Map.Entry<String, String> keyPathValue : keyPathMap.entrySet()) {
            RemoteKeyedValueImpl remoteKeyedValue = new RemoteKeyedValueImpl();
            remoteKeyedValue.setObjectType(RemoteKeyedValueImpl.ObjectType.STREAM);
            remoteKeyedValue.setObjectDatabaseId(stream.getDatabaseId());
            remoteKeyedValue.setKeyType(RemoteKeyedValueImpl.KeyType.SYNCABLE_METADATA);
            remoteKeyedValue.setKey(keyPathValue.getKey());
            remoteKeyedValue.setValue(keyPathValue.getValue());
            remoteKeyedValue.setTimestamp(timestamp);
            remoteKeyedValue.setDeletedAt(null);
            remoteKeyedValues.add(remoteKeyedValue);
        }
        persistence.saveKeyedValues(remoteKeyedValues);
    }

    /**
     * The given timestamp doubles as the deletion date for every key path on this stream.
     */
    private void deleteMetadata(Long timestamp, Iterable<String> keyPaths) {
        Date deletedAt = new Date(timestamp);

        for (String deletion : keyPaths) {
            persistence.markKeyedValueDeleted(RemoteKeyedValueImpl.ObjectType.STREAM, stream.getDatabaseId(), deletion, deletedAt);
        }
    }
}
