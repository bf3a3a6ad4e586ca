/*
 * Pushes pending local metadata edits for one stream to the server, then brings local keyed values
 * in line with the server's reply. The pending keyed values become one StreamMetadata patch, which
 * is sent with the timestamp. The reply is applied in the same two modes as a fetch: a null
 * timestamp reconciles against the full returned set, and a non-null one applies the returned
 * values and deletions. Afterwards the pending values are stamped and saved, and the metadata
 * timestamp is recorded. An unrecoverable transport error removes the pending values; any failure
 * is reported and returns null.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.tasks.errors.TaskError;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.messaging.models.RemoteKeyedValueImpl;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.sdk.internal.utils.MetadataUtils;
import com.calroto.transport.core.ErrorType;
import com.calroto.transport.core.Stream;
import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;
import com.calroto.transport.thrift.sync.StreamMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PatchStreamMetadataTask extends PriorityDependentTask {
    private final Stream stream;
    /**
     * Pending edits: each is either a removal (deletedAt set) or a new value, and the same objects
     * are later re-stamped and saved.
     */
    private final Iterable<RemoteKeyedValueImpl> keyedValues;
    private final Long timestamp;

    private final Transport transport;
    private final SyncMaster.Persistence persistence;


    public PatchStreamMetadataTask(Stream stream, Iterable<RemoteKeyedValueImpl> keyedValues, Long timestamp, Transport t, SyncMaster.Persistence p, int priority) {
        super(null, priority);
        this.stream = stream;
        this.keyedValues = keyedValues;
        this.timestamp = timestamp;
        this.transport = t;
        this.persistence = p;
    }

    @Override
    protected final Object execute(Object aVoid, int priority) throws Exception {
        return patchStreamMetadata((Void) aVoid);
    }


    private StreamMetadata patchStreamMetadata(final Void aVoid) throws Exception {
        // Example: pending {a="1"}, {b deleted}, {a="2"} give values {a: "2"} and deletions {b}. A
        // later value for the same key replaces the earlier one, and an empty iterable sends a
        // patch with neither field filled.
        StreamMetadata patch = new StreamMetadata();
        for (RemoteKeyedValueImpl keyedValue : keyedValues) {
            if (keyedValue.getDeletedAt() != null) {
                //removal
                String key = keyedValue.getKey();
                // The collections are created lazily, so a patch with no removals leaves deletions
                // null, and one with no new values leaves values null.
                if (patch.deletions == null) {
                    patch.deletions = new HashSet<>();
                }
                patch.deletions.add(key);

            } else {
                String key = keyedValue.getKey();
                String value = keyedValue.getValue();
                if (patch.values == null) {
                    patch.values = new HashMap<>();
                }
                patch.values.put(key, value);
            }
        }

        StreamMetadata result = null;
        try {
            result = transport.patchStreamMetadata(stream.getStreamId(), patch, timestamp);
        } catch (Exception e) {
            // Only an UNRECOVERABLE TransportException removes the pending values from local
            // storage by database id; every other failure keeps them stored and is only reported.
            if (e instanceof TransportException
                    && ((TransportException) e).getErrorType() == ErrorType.UNRECOVERABLE) {
                for (RemoteKeyedValueImpl remoteKeyedValue : keyedValues) {
                    persistence.removeKeyedValue(remoteKeyedValue.getDatabaseId());
                }
            }
            reportError(new TaskError(this, aVoid, e.getMessage(), e));
            return null;
        }

        try {
            // A full sync runs even when result is null, which marks every stored key deleted at
            // the current time.
            if (timestamp == null) {              // Full sync set
                // Ensure our keyed values are up to date with the metadata we've retrieved from the server.
                syncLocalMetadata(result);

            } else if (result != null) {
                // Update local metadata with the patch we've applied and the server responded to.
                Long localUpdatedAt = result.timestamp;

                // Values are applied before deletions, so a key present in both lists ends up
                // deleted.
                if (result.isSetValues()) {
                    saveMetadata(localUpdatedAt, result.values);
                }
                if (result.isSetDeletions()) {
                    deleteMetadata(localUpdatedAt, result.deletions);
                }
            }

            // The pending keyed values are stamped with the server timestamp (now when the server
            // returned no metadata) and saved, after the server result has been applied.
            for (RemoteKeyedValueImpl remoteKeyedValue : keyedValues) {
                // Example: a reply with timestamp 7000 stamps every pending value with 7000; a
                // null reply uses the current client time instead.
                remoteKeyedValue.setTimestamp(result != null ? result.timestamp : new Date().getTime());
            }
            // Pending removals keep their deletedAt when saved here.
            persistence.saveKeyedValues(keyedValues);

            // Recorded last, so if any local write above throws a LayerException the stored
            // timestamp stays at its previous value.
            if (result != null) {
                persistence.setMetadataTimestamp(stream.getStreamId(), result.timestamp);
            }
        } catch (LayerException e) {
            reportError(new TaskError(this, aVoid, e.getMessage(), e));
            return null;
        }

        return result;
    }

    /**
     * Works like the full-sync branch of GetStreamMetadataTask. It loads the stored syncable
     * metadata and marks deleted every stored key path the server set lacks, or all of them when
     * metadata is null. It then saves each server value, using the server timestamp when set and
     * the current time otherwise.
     */
    private void syncLocalMetadata(StreamMetadata metadata) {
        List<RemoteKeyedValueImpl> cachedKeyedValues = persistence.getKeyedValues(
                RemoteKeyedValueImpl.ObjectType.STREAM, stream.getDatabaseId(), RemoteKeyedValueImpl.KeyType.SYNCABLE_METADATA);

        MetadataUtils.MetadataKeyPathMap existingKeyPathMap = RemoteKeyedValueImpl.buildKeyPathMap(cachedKeyedValues);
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
            localUpdatedAt = new Date().getTime();

        } else {
            // If the server has metadata, our timestamp is its timestamp when set, otherwise now.
            // Anything currently stored locally that is not included in the server's metadata
            // should be deleted.
            MetadataUtils.MetadataKeyPathMap syncedKeyPathMap = new MetadataUtils.MetadataKeyPathMap();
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
    }

    /**
     * Creates a fresh live keyed value (deletedAt null) for each returned entry, stamped with the
     * given timestamp, and saves them all in one call.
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
     * The timestamp doubles as the deletion date for every key path passed in.
     */
    private void deleteMetadata(Long timestamp, Iterable<String> keyPaths) {
        Date deletedAt = new Date(timestamp);

        for (String deletion : keyPaths) {
            persistence.markKeyedValueDeleted(RemoteKeyedValueImpl.ObjectType.STREAM, stream.getDatabaseId(), deletion, deletedAt);
        }
    }
}
