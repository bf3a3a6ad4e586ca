/*
 * Creates a locally stored stream on the server and writes the server's copy back into local
 * storage. execute unpacks the stream passed to the PriorityDependentTask constructor and hands it
 * to createStream. createStream calls the transport first and touches persistence only when the
 * server returned a stream. Every TransportException or LayerException is reported through
 * reportError and makes the result null, while other exceptions propagate out of execute.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.tasks.errors.TaskError;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.core.Stream;
import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;

public class CreateStreamTask extends PriorityDependentTask {
    private final Transport transport;
    private final SyncMaster.Persistence persistence;

    public CreateStreamTask(Transport t, SyncMaster.Persistence p, Stream stream, int priority) {
        super(stream, priority);
        this.transport = t;
        this.persistence = p;
    }

    @Override
    protected final Object execute(Object stream, int priority) throws Exception {
        return createStream((Stream) stream);
    }

    /**
     * Returns the stored stream, or null when either the server call or the local write failed.
     */
    private Stream createStream(final Stream dbStreamToCreate) throws Exception {
        Stream streamResult = null;
        Stream streamToMergeWithDatabaseEntry = null;
        try {
            streamToMergeWithDatabaseEntry = transport.createStream(dbStreamToCreate);
        } catch (TransportException e) {
            // Only an UNRECOVERABLE error marks the local row as failed; other error types leave
            // the row as it is, and both cases are reported.
            switch (e.getErrorType()) {
                case UNRECOVERABLE:
                    persistence.markStreamCreateFailed(dbStreamToCreate.getDatabaseId());
                    break;
                default:
                    break;
            }
            reportError(new TaskError(this, dbStreamToCreate, e.getMessage(), e));
        }
        if (streamToMergeWithDatabaseEntry != null) {
            // preserve the local database id
            streamToMergeWithDatabaseEntry.setDatabaseId(dbStreamToCreate.getDatabaseId());

            try {
                // Signaled streams go through mergeStream; when it returns null, the server copy
                // itself is returned so the caller still gets a non-null stream.
                if (streamToMergeWithDatabaseEntry.signaled) {
                    streamResult = persistence
                            .mergeStream(streamToMergeWithDatabaseEntry, true);
                    if (streamResult == null) {
                        streamResult = streamToMergeWithDatabaseEntry;
                    }
                } else {
                    persistence.persistStream(streamToMergeWithDatabaseEntry);
                    streamResult = streamToMergeWithDatabaseEntry;
                }
            } catch (LayerException e) {
                reportError(new TaskError(this, dbStreamToCreate, e.getMessage(), e));
            }
        }

        return streamResult;
    }
}
