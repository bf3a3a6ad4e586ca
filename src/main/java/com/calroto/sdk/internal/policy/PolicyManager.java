package com.calroto.sdk.internal.policy;

import com.calroto.sync.executor.TaskExecutor;
import com.calroto.sync.executor.KeepAliveExecutor;
import com.calroto.sdk.internal.LayerSession;
import com.calroto.sdk.internal.utils.Log;
import com.calroto.sdk.internal.utils.Utils;
import com.calroto.sdk.policy.Policy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PolicyManager keeps our block list in sync with the server side supplied one:
 *
 * 1. Local blocks and unblocks that are not yet synced take priority over the list the server gives us.
 * 2. PolicyManager notifies listeners when policies are added or removed.
 */
public class PolicyManager {
    public interface PolicyManagerChangeListener {
        /**
         * Called when the policy list changes
         *
         * @param oldPolicies previous set of Policies
         * @param newPolicies newly set Policies
         */
        void onPoliciesChanged(List<Policy> oldPolicies, List<Policy> newPolicies);

        /**
         * Called after a block or unblock has been posted to the server.
         */
        void onPolicySyncFinished();
    }

    private static final Log.Tag logTag = Log.tag(PolicyManager.class);
    /**
     * Guards destroy so that setting stopped, shutting the executor and clearing listeners happen
     * as one step.
     */
    private final Object syncLock = new Object();
    /**
     * Volatile so sync callbacks on executor threads see the stop flag without taking a lock.
     */
    private volatile boolean stopped = false;

    private final LayerSession session;
    protected final TaskExecutor executor;
    private final ReentrantLock policyLock;

    private final List<PolicyManagerChangeListener> listeners;

    //Sets support fancy ability to grab without repeats
    private final LinkedHashSet<Policy> policies;

    public PolicyManager(LayerSession session) {
        Log.enter(logTag);
        this.executor = new KeepAliveExecutor("PolicyExecutor", 5L, TimeUnit.SECONDS);
        // Fair lock, so local add/remove calls and remote applies take turns in arrival order.
        this.policyLock = new ReentrantLock(true);
        this.listeners = new CopyOnWriteArrayList<PolicyManagerChangeListener>();
        this.policies = new LinkedHashSet<Policy>();
        this.session = session;

        try {
            policyLock.lock();
            // The first sync starts at construction, so the server list can be applied before any
            // caller adds a listener.
            syncPolicies();
        }
        finally {
            policyLock.unlock();
            Log.exit(logTag);
        }
    }

    /**
     * Not guarded by policyLock: the list is copied on write, so notification loops iterate a snapshot.
     */
    public final void addChangeListener(PolicyManagerChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns a copy of the list of current policies
     *
     * @return all policies managed by the policy manager
     */
    public final LinkedHashSet<Policy> getPolicies() {
        // A copy taken under the lock, so callers can iterate while the live set changes.
        try {
            policyLock.lock();
            return new LinkedHashSet<Policy>(policies);
        }
        finally {
            policyLock.unlock();
        }
    }

    /**
     * Add any policies locally - this will spawn a call to the server to add this block
     *
     * @param policy new policy to track
     *
     * @return was this block added to the list of known blocks (false if it already existed or is not a block)
     */
    public final Boolean addBlockPolicy(final Policy policy) {
        Log.enter(logTag);
        try {
            policyLock.lock();
            // Duplicates and non-BLOCK policies are rejected before anything is persisted or
            // notified.
            if (policies.contains(policy) || policy.getPolicyType() != Policy.PolicyType.BLOCK) {
                return false;
            }

            // Snapshots taken before and after the change are what listeners receive.
            List<Policy> oldList = new ArrayList<Policy>(policies);
            policies.add(policy);
            List<Policy> newList = new ArrayList<Policy>(policies);

            // Persisting as unsynced (false) before syncing makes the sync post this block, and
            // keeps a server list fetched meanwhile from undoing it.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    session.getSyncPersistence().persistBlock(policy.getSentByUserID(), false);
                    syncPolicies();
                }
            });

            for (PolicyManagerChangeListener listener : listeners) {
                listener.onPoliciesChanged(oldList, newList);
            }
        }
        finally {
            policyLock.unlock();
        }
        Log.exit(logTag);
        return true;
    }

    /**
     * Remove any policies locally - this will spawn a call to the server to remove this block
     *
     * @param policy new policy to remove if it exists
     *
     * @return if the block was removed
     */
    public final Boolean removeBlockPolicy(final Policy policy) {
        Log.enter(logTag);
        try {
            policyLock.lock();
            // Unknown policies and non-BLOCK policies return false without side effects.
            if (!policies.contains(policy) || policy.getPolicyType() != Policy.PolicyType.BLOCK) {
                return false;
            }

            List<Policy> oldList = new ArrayList<Policy>(policies);
            policies.remove(policy);
            List<Policy> newList = new ArrayList<Policy>(policies);

            // Marks the unblock unsynced before syncing so it is posted to the server and wins
            // over a stale server list.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    session.getSyncPersistence().persistUnblock(policy.getSentByUserID(), false);
                    syncPolicies();
                }
            });

            for (PolicyManagerChangeListener listener : listeners) {
                listener.onPoliciesChanged(oldList, newList);
            }
        }
        finally {
            policyLock.unlock();
        }
        Log.exit(logTag);
        return true;
    }

    /**
     * Shuts down this PolicyManager's executor
     */
    public final void shutdownExecutor() {
        executor.shutdown();
    }

    /**
     * Prevents this PolicyManager from doing additional work, and frees up resources
     */
    public final void destroy() {
        synchronized (syncLock) {
            stopped = true;
            // Waits for queued tasks to finish before clearing listeners, so no running task
            // notifies a cleared list.
            Utils.shutdown(executor);
            Utils.awaitTermination(executor);
            listeners.clear();
        }
    }

    /**
     * Wraps plain user ids as BLOCK policies so they can be compared against the policy set.
     */
    private static LinkedHashSet<Policy> toPolicySet(List<String> userIds) {
        LinkedHashSet<Policy> toReturn = new LinkedHashSet<Policy>();
        for (String userId : userIds) {
            PolicyImpl p = new PolicyImpl(Policy.PolicyType.BLOCK, userId);
            toReturn.add(p);
        }
        return toReturn;
    }

    /**
     * Pulls a list of user Ids out of policies.
     *
     * @param policiesSet set of policies we want to extract user ids from
     * @return strings of user ids to block
     */
    public static Set<String> getBlockedUserIds(LinkedHashSet<Policy> policiesSet) {
        LinkedHashSet<String> toReturn = new LinkedHashSet<String>();
        for (Policy p : policiesSet) {
            // Null policies and policies without a user id are skipped.
            if (p != null && p.getSentByUserID() != null) {
                toReturn.add(p.getSentByUserID());
            }
        }
        return toReturn;
    }

    /**
     * Apply the server's policy list to local persistence and our policy set.
     *
     * Blocks and unblocks that conflict with local changes not yet synced are skipped.
     *
     * @param remoteBlockList set of policies from server
     */
    final void applyRemotePolicies(List<Policy> remoteBlockList) {
        // A null list means nothing was fetched and is ignored; an empty list clears all local
        // blocks.
        if (stopped || remoteBlockList == null) {
            return;
        }
        LinkedHashSet<Policy> remotePolicySet = new LinkedHashSet<Policy>(remoteBlockList);

        try {
            policyLock.lock();
            if ((remoteBlockList.isEmpty() && policies.isEmpty()) || remotePolicySet.equals(policies)) {
                //Nothing to do
                return;
            }
            LinkedHashSet<Policy> toBlockSet = new LinkedHashSet<Policy>(remotePolicySet);
            LinkedHashSet<Policy> toUnblockSet = new LinkedHashSet<Policy>(policies);
            // The set differences give the server's additions and removals, e.g. local {a,b},
            // server {b,c} gives block {c}, unblock {a}.
            toBlockSet.removeAll(policies);
            toUnblockSet.removeAll(remotePolicySet);

            LinkedHashSet<Policy> unsyncedBlockSet = toPolicySet(session.getSyncPersistence().getUnsyncedBlocks());
            LinkedHashSet<Policy> unsyncedUnblockSet = toPolicySet(session.getSyncPersistence().getUnsyncedUnblocks());

            //Unsynced local changes win over the server's list
            toBlockSet.removeAll(unsyncedUnblockSet);
            // A user blocked locally but not yet posted stays off the unblock set, and an unsynced
            // unblock stays off the block set.
            toUnblockSet.removeAll(unsyncedBlockSet);

            if (toBlockSet.isEmpty() && toUnblockSet.isEmpty()) {
                Log.d(logTag, "Nothing new in toBlockSet and toUnblockSet, bailing");
                return;
            }

            for (Policy p : toBlockSet) {
                if (p != null && p.getSentByUserID() != null) {
                    Log.d(logTag, "Persisting block for: " + p.getSentByUserID());
                    // Persisted as already synced (true), since these changes came from the
                    // server.
                    session.getSyncPersistence().persistBlock(p.getSentByUserID(), true);
                }
            }

            for (Policy p : toUnblockSet) {
                if (p != null && p.getSentByUserID() != null) {
                    Log.d(logTag, "Persisting unblock for: " + p.getSentByUserID());
                    session.getSyncPersistence().persistUnblock(p.getSentByUserID(), true);
                }
            }

            List<Policy> oldList = new ArrayList<Policy>(policies);

            // The server's additions and removals are applied, except those skipped above for an
            // unsynced local change.
            policies.addAll(toBlockSet);
            policies.removeAll(toUnblockSet);
            List<Policy> newList = new ArrayList<Policy>(policies);

            for (PolicyManagerChangeListener listener : listeners) {
                listener.onPoliciesChanged(oldList, newList);
            }
        }
        finally {
            policyLock.unlock();
        }
    }

    /**
     * Notifies any listeners present that a block or unblock has been posted.
     */
    final void notifyPolicyPosted(PostPolicyTask.PolicyArguments arg) {
        if (stopped) {
            return;
        }
        for (PolicyManagerChangeListener listener : listeners) {
            // The loop reads the posted block flag but passes only the bare event on.
            arg.block.booleanValue();
            listener.onPolicySyncFinished();
        }
    }

    /**
     * Starts a sync that posts unsynced blocks and unblocks, or fetches the server's block list if there are none.
     */
    public final void syncPolicies() {
        if (stopped) {
            return;
        }
        // A new sync master is built for each sync, so task lists never carry over between syncs.
        final PolicySyncMaster policySyncMaster = new PolicySyncMaster(executor, session.getTransport(), session.getSyncPersistence(), this);

        policySyncMaster.performSync();
    }
}
