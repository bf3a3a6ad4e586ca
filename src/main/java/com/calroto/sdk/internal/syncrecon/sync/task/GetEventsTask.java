/*
 * Fetches a set of events by stream id and sequence number, then saves them locally in one batch.
 * fetchEvents issues one transport.getEvent call per sequence, each with a callback that fills a
 * shared ConcurrentLinkedQueue. It blocks on a CountDownLatch until each request has succeeded or
 * failed, and only then calls saveEvents. Failed fetches are reported one by one with an
 * ErroredArg and leave that event out, so the returned queue may be shorter than requested.
 */
package com.calroto.sdk.internal.syncrecon.sync.task;

import com.calroto.tasks.errors.TaskError;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.syncrecon.sync.SyncMaster;
import com.calroto.transport.core.Event;
import com.calroto.transport.core.Transport;
import com.calroto.transport.core.TransportException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class GetEventsTask extends PriorityDependentTask {
    private final Transport transport;
    private final SyncMaster.Persistence persistence;

    /**
     * Bundles the sequences to fetch per stream id with seqCount, which sizes the latch and must
     * equal the total number of sequences across all lists.
     */
    public final static class Arg {
        private final int seqCount;
        private final Map<UUID, List<Integer>> streamSeqs;

        public Arg(int seqCount, Map<UUID, List<Integer>> streamSeqs) {
            this.seqCount = seqCount;
            this.streamSeqs = streamSeqs;
        }

        public final Map<UUID, List<Integer>> getStreamSeqs() {
            return streamSeqs;
        }

        public final int getSeqCount() {
            return seqCount;
        }

        @Override
        public final String toString() {
            return "Arg{mStreamSeqs=" + streamSeqs + '}';
        }
    }

    public GetEventsTask(Transport t, SyncMaster.Persistence p, int priority, Arg arg) {
        super(arg, priority);
        this.transport = t;
        this.persistence = p;
    }

    @Override
    protected final Object execute(Object arg, int priority) throws Exception {
        return fetchEvents((Arg) arg);
    }

    private Iterable<Event> fetchEvents(final Arg arg) throws Exception {
        int seqs = arg.getSeqCount();
        Map<UUID, List<Integer>> streamSeqs = arg.getStreamSeqs();
        // The latch is counted down once per requested sequence, whether by success, by the error
        // callback or by a synchronous throw. If seqCount exceeds the number of sequences, await
        // does not return; if it is smaller, await returns before all callbacks have run.
        CountDownLatch countDownLatch = new CountDownLatch(seqs);
        final ConcurrentLinkedQueue<Event> events = new ConcurrentLinkedQueue<>();
        for (Map.Entry<UUID, List<Integer>> entry : streamSeqs.entrySet()) {
            final UUID streamId = entry.getKey();
            for (final Integer seq : entry.getValue()) {
                try {
                    transport.getEvent(streamId, seq, new Transport.Callback<Event>() {
                        @Override
                        public final void onSuccess(Event event) {
                            // Callbacks may run on other threads, hence the concurrent queue; the
                            // finally keeps the countdown even if filling in the event throws.
                            try {
                                event.setStreamId(streamId);
                                // Events missing a position default to 0, and those missing a
                                // sequence take the requested one.
                                if (!event.hasPosition()) {
                                    event.setPosition(0);
                                }
                                if (!event.hasSeq()) {
                                    event.setSeq(seq);
                                }
                                events.add(event);
                            } finally {
                                countDownLatch.countDown();
                            }
                        }

                        @Override
                        public final void onError(TransportException e) {
                            try {
                                reportError(new TaskError(GetEventsTask.this, new ErroredArg(streamId, seq), e.getMessage(), e));
                            } finally {
                                countDownLatch.countDown();
                            }
                        }
                    });
                } catch (Exception e) {
                    reportError(new TaskError(this, new ErroredArg(streamId, seq), e.getMessage(), e));
                    countDownLatch.countDown();
                }
            }
        }
        // With a seqCount of 0 and empty lists this returns at once, and saveEvents receives an
        // empty queue.
        countDownLatch.await();
        try {
            persistence.saveEvents(events);
        } catch (LayerException e) {
            // A save failure discards the whole result: null is returned even though events were
            // fetched.
            reportError(new TaskError(this, null, e.getMessage(), e));
            return null;
        }
        return events;
    }

    public final static class ErroredArg {
        private final UUID streamId;
        private final Integer seq;

        public ErroredArg(UUID streamUUID, Integer seq) {
            this.streamId = streamUUID;
            this.seq = seq;
        }
    }
}
