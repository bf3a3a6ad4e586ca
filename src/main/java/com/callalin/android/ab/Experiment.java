package com.callalin.android.ab;

import android.content.Context;

/**
 * The A/B experiments the app asks about. There is no A/B service here: an experiment answers its
 * control variation unless another one has been set for it.
 */
public enum Experiment {
    CHAT_FEATURE(Variation.DISABLE),
    SHARE_ALERT(Variation.NO_SHARE);

    private final Variation mControl;
    private volatile Variation mVariation;

    Experiment(Variation control) {
        mControl = control;
    }

    public Variation getVariation(Context context) {
        Variation variation = mVariation;
        return variation != null ? variation : mControl;
    }

    /**
     * Makes this experiment answer the given variation; null goes back to the control one.
     */
    public void setVariation(Variation variation) {
        mVariation = variation;
    }
}
