/*
 * Replaces the local stream list with the server's list for one user. fetchStreams loads both
 * lists, keys them by stream id and marks local streams absent from the server as deleted. It then
 * inserts remote streams that are new locally and hands existing ones to updateStream, which
 * writes only when something differs. The returned server list has been modified along the way,
 * with member ids and database ids set on its entries. Transport failures and LayerExceptions are
 * reported and return null.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.tasks.errors.TaskError;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.core.Stream;
import com.calroto.transport.core.Transport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GetStreamsTask extends PriorityDependentTask {
    /**
     * layerUserId identifies the user to the transport; userId is the member id added to each
     * stream's member list.
     */
    private final UUID layerUserId;
    private final String userId;
    private final Transport transport;
    private final SyncMaster.Persistence persistence;


    public GetStreamsTask(UUID layerUserId, String userId, Transport t, SyncMaster.Persistence eventPersistence, int priority) {
        super(null, priority);
        this.layerUserId = layerUserId;
        this.userId = userId;
        this.transport = t;
        this.persistence = eventPersistence;
    }


    @Override
    protected final Object execute(Object aVoid, int priority) throws Exception {
        return fetchStreams((Void) aVoid);
    }

    private List<Stream> fetchStreams(final Void aVoid) throws Exception {
        List<Stream> streams = null;
        try {
            streams = transport.getStreams(layerUserId);
        } catch (Exception e) {
            reportError(new TaskError(this, aVoid, e.getMessage(), e));
            return null;
        }

        try {
            // If either list holds a stream id twice, the map keeps the last one.
            List<Stream> localStreams = persistence.getStreams();
            Map<UUID, Stream> localStreamMap = new HashMap<>();
            for (Stream localStream : localStreams) {
                localStreamMap.put(localStream.getStreamId(), localStream);
            }
            Map<UUID, Stream> remoteStreamMap = new HashMap<>();
            for (Stream remoteStream : streams) {
                remoteStreamMap.put(remoteStream.getStreamId(), remoteStream);
            }

            // remove local streams that are not represented in this list
            for (Stream localStream : localStreams) {
                if (!remoteStreamMap.containsKey(localStream.getStreamId())) {
                    // Each missing stream gets its own current time as deletion date.
                    persistence.markStreamDeleted(localStream, new Date());
                }
            }

            // save or update remote streams
            List<Stream> remoteNeedsInsert = new ArrayList<>();
            for (Stream remoteTransportStream : streams) {
                Stream localStream = localStreamMap.get(remoteTransportStream.getStreamId());
                // Only streams that arrive with a member list get the local user added; new ones
                // are collected and inserted after the loop.
                if (remoteTransportStream.hasMemberIds() && remoteTransportStream.memberIds != null) {

                    // Add local user to list of members
                    if (remoteTransportStream.memberIds == null) {
                        remoteTransportStream.memberIds = new HashSet<>();
                    }
                    remoteTransportStream.memberIds.add(userId);
                    //check if insert is needed, update otherwise
                    if (localStream == null) {
                        remoteNeedsInsert.add(remoteTransportStream);
                    } else {
                        updateStream(localStream, remoteTransportStream);
                    }
                } else {
                    // streams without a member list get an empty one
                    remoteTransportStream.memberIds = new HashSet<>();
                    if (localStream == null) {
                        saveStream(remoteTransportStream);
                    } else {
                        updateStream(localStream, remoteTransportStream);
                    }
                }

            }
            //save only if not existing locally
            for (Stream toInsert : remoteNeedsInsert) {
                saveStream(toInsert);
            }

        } catch (LayerException e) {
            reportError(new TaskError(this, aVoid, e.getMessage(), e));
            return null;
        }

        return streams;
    }

    /**
     * Unsignaled streams are persisted directly and signaled ones are merged, the same split used
     * by updateStream and CreateStreamTask.
     */
    private void saveStream(Stream stream) {
        if (!stream.signaled) {
            persistence.persistStream(stream);
        } else {
            persistence.mergeStream(stream, true);
        }
    }

    /**
     * Carries the local database id and any local data onto the remote copy, then writes it only
     * if the version grew, the data bytes differ, the signaled flag differs or the member sets
     * differ. dbStream.memberIds must be non-null. Example: local members {u, a, b} and remote {u,
     * a, c}: c triggers an update, and b is removed through removeStreamMember with the current
     * time before the write.
     */
    private void updateStream(Stream dbStream, Stream remoteStream) {
        remoteStream.setDatabaseId(dbStream.getDatabaseId());
        if (dbStream.hasLocalData()) {
            remoteStream.setLocalData(dbStream.getLocalData());
        }
        boolean needsUpdate = false;
        if (remoteStream.version > dbStream.version) {
            needsUpdate = true;
        }
        // A null remote data array never counts as a change.
        if (remoteStream.getData() != null
                && !Arrays.equals(remoteStream.getData(), dbStream.getData())) {
            needsUpdate = true;
        }
        for (String remoteMemberId : remoteStream.memberIds) {
            if (!dbStream.memberIds.contains(remoteMemberId)) {
                needsUpdate = true;
            }
        }
        Date now = new Date();
        for (String cachedMemberId : dbStream.memberIds) {
            if (!remoteStream.memberIds.contains(cachedMemberId)) {
                persistence.removeStreamMember(dbStream, cachedMemberId, now);
                needsUpdate = true;
            }
        }
        if (remoteStream.signaled != dbStream.signaled) {
            needsUpdate = true;
        }
        if (needsUpdate) {
            if (!remoteStream.signaled) {
                persistence.persistStream(remoteStream);
            } else {
                persistence.mergeStream(remoteStream, true);
            }
        }

    }

}
