/*
 * Runs one sync pass for the block list: each user ID persistence holds as an unsynced block or
 * unblock becomes a PostPolicyTask. A single GetPoliciesTask fetching the server's list is queued
 * only when both lists are empty, so no pass both posts and fetches. Queued tasks in state 1 are
 * started, and onTaskStateChanged sends results back to PolicyManager: a fetched list to
 * applyRemotePolicies, and a posted argument to notifyPolicyPosted.
 */
package com.calroto.sdk.internal.policy;

import com.calroto.sync.SyncMaster;
import com.calroto.sync.executor.TaskExecutor;
import com.calroto.sync.task.BaseTask;
import com.calroto.sdk.internal.persistence.SyncPersistence;
import com.calroto.sdk.policy.Policy;
import com.calroto.transport.client.Transport;

import java.util.List;

public class PolicySyncMaster extends SyncMaster {
    private final Transport transport;

    private final SyncPersistence persistence;

    private final PolicyManager policyManager;

    public PolicySyncMaster(TaskExecutor executor, Transport transport, SyncPersistence persistence, PolicyManager policyManager) {
        super(executor);
        this.transport = transport;
        this.persistence = persistence;
        this.policyManager = policyManager;
    }

    @Override
    public final boolean performSync() {
        boolean toReturn;
        // Both lists must be non-null, since isEmpty is called on them directly. Block posts are
        // queued before unblock posts.
        List<String> unsyncedBlocks = persistence.getUnsyncedBlocks();
        List<String> unsyncedUnblocks = persistence.getUnsyncedUnblocks();
        PostPolicyTask postTask;
        PostPolicyTask.PolicyArguments arg;

        //Go ahead and queue up each block/unblock
        if (!unsyncedBlocks.isEmpty()) {
            for (String blockedUserId : unsyncedBlocks) {
                arg = new PostPolicyTask.PolicyArguments();
                arg.userId = blockedUserId;
                arg.block = true;
                postTask = new PostPolicyTask(transport, persistence, arg);
                addTasks(postTask.getTask());
            }
        }

        if (!unsyncedUnblocks.isEmpty()) {
            for (String blockedUserId : unsyncedUnblocks) {
                arg = new PostPolicyTask.PolicyArguments();
                arg.userId = blockedUserId;
                arg.block = false;
                postTask = new PostPolicyTask(transport, persistence, arg);
                addTasks(postTask.getTask());
            }
        }

        //IF we have nothing queued, queue up our policy list call
        if (unsyncedBlocks.isEmpty() && unsyncedUnblocks.isEmpty()) {
            GetPoliciesTask getPoliciesTask = new GetPoliciesTask(transport, null);
            addTasks(getPoliciesTask.getTask());
        }

        //Do we have any work?
        if (getTasks().isEmpty()) {
            // When no task was queued, the state is set to 3 and false tells the caller that no
            // work was started.
            setState(3);
            toReturn = false;
        }
        else {
            //Kick off the waiting tasks
            for (BaseTask task : getTasks()) {
                // Only tasks in state 1 are started here. onTaskStateChanged also starts any task
                // that later moves to state 1.
                if (task.getState() == 1) {
                    startTask(task);
                }
            }
            toReturn = true;
        }
        return toReturn;
    }

    @Override
    protected final void onTaskStateChanged(BaseTask task, int newState) {
        if (newState == 1) {
            startTask(task);
        }
        else if (task instanceof GetPoliciesTask && newState == 3) {
            GetPoliciesTask syncList = (GetPoliciesTask) task;
            @SuppressWarnings("unchecked")
            List<Policy> remotePolicies = (List<Policy>) syncList.getResult();
            // A null list, which GetPoliciesTask returns when there is no transport, is not
            // applied. An empty list is applied and can remove local blocks that no unsynced
            // change protects.
            if (remotePolicies != null) {
                policyManager.applyRemotePolicies(remotePolicies);
            }
        }
        else if (task instanceof PostPolicyTask && newState == 3) {
            PostPolicyTask syncPost = (PostPolicyTask) task;
            // The post task's result is read as its PolicyArguments; a null result sends no
            // notification.
            PostPolicyTask.PolicyArguments arg = (PostPolicyTask.PolicyArguments) syncPost.getResult();
            if (arg != null) {
                policyManager.notifyPolicyPosted(arg);
            }
        }
    }
}
