/*
 * Fetches the server's map of blocked user IDs and turns each key into a BLOCK policy, which
 * becomes the task result when runTask runs. A failed fetch is reported through reportError
 * instead of being thrown, and it still yields an empty list.
 */
package com.calroto.sdk.internal.policy;

import com.calroto.sync.task.TaskError;
import com.calroto.sdk.internal.utils.Log;
import com.calroto.sdk.policy.Policy;
import com.calroto.transport.client.Transport;
import com.calroto.sync.task.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fetches the list of blocked users from the server and returns it as block policies.
 */
public class GetPoliciesTask extends Task<Void, List<Policy>> {
    private static final Log.Tag logTag = Log.tag(GetPoliciesTask.class);

    private final Transport transport;

    public GetPoliciesTask(Transport transport, Void args) {
        super(null);
        this.transport = transport;
    }

    /**
     * Returns null only when there is no transport. PolicySyncMaster skips a null result, but an
     * empty list still reaches applyRemotePolicies.
     */
    private List<Policy> fetchPolicies(Void args) throws Exception {
        if (transport == null) {
            return null;
        }

        List<Policy> toReturn;
        try {
            Map<String, Date> serverBlockedIdsMap = transport.getBlockedUsers();
            if (serverBlockedIdsMap != null) {
                // Only the keys are used and the dates are dropped; for example, three blocked IDs
                // give a list of three policies.
                Set<String> blockIds = serverBlockedIdsMap.keySet();
                toReturn = new ArrayList<Policy>(blockIds.size());
                for (String blockId : blockIds) {
                    Log.d(logTag, "Server says to block: " + blockId);
                    toReturn.add(new PolicyImpl(Policy.PolicyType.BLOCK, blockId));
                }
            }
            else {
                toReturn = new ArrayList<Policy>();
            }
        }
        catch (Exception e) {
            // The error goes to the task's error reporting, so the caller sees an empty list
            // rather than an exception.
            reportError(new TaskError<Void, List<Policy>>(this, args, e.getMessage(), e));
            toReturn = new ArrayList<Policy>();
        }
        return toReturn;
    }

    @Override
    protected final List<Policy> runTask(Void args) throws Exception {
        return fetchPolicies(args);
    }
}
