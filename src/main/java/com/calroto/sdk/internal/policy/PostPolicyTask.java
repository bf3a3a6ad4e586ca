/*
 * Sends a block or unblock request for one user to the server through the transport, then records
 * the same change in local persistence. If it succeeds, it returns the same arguments. For the
 * listed transport error types, and for any persistence failure, the error goes to reportError
 * with the user ID and the task returns null instead of throwing. Callers must set both fields of
 * PolicyArguments before building the task.
 */
package com.calroto.sdk.internal.policy;

import com.calroto.common.task.Task;
import com.calroto.common.task.TaskError;
import com.calroto.sdk.exceptions.LayerException;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.internal.utils.Log;
import com.calroto.transport.client.Transport;
import com.calroto.transport.client.TransportException;

public class PostPolicyTask extends Task<PostPolicyTask.PolicyArguments, PostPolicyTask.PolicyArguments> {
    private static final Log.Tag tag = Log.tag(PostPolicyTask.class);

    private final Transport transport;
    private final SyncPersistence persistence;

    public PostPolicyTask(Transport transport, SyncPersistence persistence, PolicyArguments arg) {
        super(arg);
        this.transport = transport;
        this.persistence = persistence;
    }

    @Override
    protected PolicyArguments execute(PolicyArguments arg) throws Exception {
        String userId = arg.userId;
        Boolean block = arg.block;
        // Both fields are boxed and can be null, so a missing user ID or flag is rejected before
        // any network call is made.
        if (userId == null || block == null) {
            throw new IllegalArgumentException("Expected 2 arguments but got " + arg.toString());
        }

        if (userId == null || block == null) {
            throw new IllegalArgumentException("Expected valid policy but got " + userId);
        }
        try {
            if (block) {
                Log.log(tag, "Telling the server to block: " + userId);
                transport.blockUser(userId);
            } else {
                Log.log(tag, "Telling the server to unblock: " + userId);
                transport.unblockUser(userId);
            }
        } catch (TransportException e) {
            // Retryable and unrecoverable errors are handled the same way here: the error is
            // reported and the task ends with null, so the local blocked list is never touched.
            switch (e.getErrorType()) {
                case RETRYABLE_RECERTIFIABLE:
                case RETRYABLE_CHALLENGE:
                case RETRYABLE_UNKNOWN:
                    reportError(new TaskError(this, userId, e.getMessage(), e));
                    return null;
                case UNRECOVERABLE:
                    reportError(new TaskError(this, userId, e.getMessage(), e));
                    return null;
            }
        }
        // The local blocked-user list changes only after the server call, so a reported transport
        // failure leaves local state as it was.
        try {
            if (block) {
                persistence.addBlockedUser(userId);
            } else {
                persistence.removeBlockedUser(userId);
            }
        } catch (LayerException e) {
            reportError(new TaskError(this, userId, e.getMessage(), e));
            return null;
        }
        // Returning the input marks success; null from the branches above marks a failure that has
        // already been reported.
        return arg;
    }

    static final class PolicyArguments {
        public String userId;
        public Boolean block;
    }
}
