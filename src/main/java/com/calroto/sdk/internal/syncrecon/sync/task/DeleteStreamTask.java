/*
 * Deletes a stream on the server and then marks the local copy deleted at the current time. The
 * server call comes first, so a transport failure leaves local state untouched. Either failure is
 * reported through reportError and yields null, while success returns the input stream.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.tasks.errors.TaskError;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.core.Stream;
import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;

import java.util.Date;

public class DeleteStreamTask extends PriorityDependentTask {
    private final Transport transport;
    private final SyncMaster.Persistence persistence;

    public DeleteStreamTask(Transport t, SyncMaster.Persistence p, Stream stream, int priority) {
        super(stream, priority);
        this.transport = t;
        this.persistence = p;
    }

    @Override
    protected final Object execute(Object stream, int priority) throws Exception {
        return deleteStream((Stream) stream);
    }

    private Stream deleteStream(final Stream dbStreamToDelete) throws Exception {
        try {
            // The server is addressed by stream id, not by the local database id.
            transport.deleteStream(dbStreamToDelete.getStreamId());
        } catch (TransportException e) {
            reportError(new TaskError(this, dbStreamToDelete, e.getMessage(), e));
            return null;
        }

        try {
            // The deletion date is the client's clock when the server call has returned.
            persistence.markStreamDeleted(dbStreamToDelete, new Date());
        } catch (LayerException e) {
            reportError(new TaskError(this, dbStreamToDelete, e.getMessage(), e));
            return null;
        }
        return dbStreamToDelete;
    }
}
