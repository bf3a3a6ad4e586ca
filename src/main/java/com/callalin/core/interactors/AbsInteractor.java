/*
 * Base for units of work that each carry out one operation through boundaries handed in from
 * outside (account manager, network, storage, push token provider, Gcm) and then report results. A
 * caller sets the boundaries through the setters. It then calls interact, reads
 * getInteractionResults and calls onPostInteraction. Subclasses fill their result fields inside
 * interact, so the other two methods assume interact has already run. Each getter returns null if
 * its setter was never called. The cancel flag is the only state guarded by a lock.
 */
package com.callalin.core.interactors;

import com.callalin.core.boundaries.accountmanager.AccountManager;
import com.callalin.core.boundaries.gcm.Gcm;
import com.callalin.core.boundaries.network.Network;
import com.callalin.core.boundaries.pushtokenprovider.PushTokenProvider;
import com.callalin.core.boundaries.storage.Storage;

public abstract class AbsInteractor {

    /**
     * Tag the caller assigns to this instance; nothing shown here reads it except the getter.
     */
    private long mIdentifier;
    /**
     * Read and written only under the instance lock, so a cancel from another thread is seen by
     * interact loops that poll isCancelled.
     */
    private boolean mIsCancelled;
    private AccountManager mAccountManager;
    private Network mNetwork;
    private Storage mStorage;
    private PushTokenProvider mPushTokenProvider;
    private Gcm mGcm;



    protected AbsInteractor() {}

    public void setIdentifier(long identifier) {
        this.mIdentifier = identifier;
    }

    public long getIdentifier() {
        return mIdentifier;
    }

    /**
     * Only sets the flag; interact is not interrupted, and only subclasses that poll isCancelled
     * stop early.
     */
    public void cancel() {
        synchronized (this) {
            this.mIsCancelled = true;

        }
    }

    public boolean isCancelled() {

        synchronized (this) {
            return mIsCancelled;
        }
    }

    public void setAccountManager(AccountManager accountManager)
    {
        mAccountManager = accountManager;
    }

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    public void setNetwork(Network network)
    {
        mNetwork = network;
    }

    public Network getNetwork() {
        return mNetwork;
    }

    public void setStorage(Storage storage) {
        mStorage = storage;
    }

    public Storage getStorage() {
        return mStorage;
    }

    public void setPushTokenProvider(PushTokenProvider pushTokenProvider) {
        mPushTokenProvider = pushTokenProvider;
    }

    public PushTokenProvider getPushTokenProvider() {
        return mPushTokenProvider;
    }

    public void setGcm(Gcm gcm) {
        mGcm = gcm;
    }

    public Gcm getGcm() {
        return mGcm;
    }

    /**
     * Here the interactor performs its functions
     */
    public abstract void interact() throws Exception;

    /**
     * Get the results from the interactor
     */
    public abstract Object[] getInteractionResults();

    /**
     * Implment this method to do stuff once the interactor is done
     */
    public abstract void onPostInteraction();

}
