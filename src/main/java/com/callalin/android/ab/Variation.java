package com.callalin.android.ab;

/**
 * The variations an {@link Experiment} can answer.
 */
public enum Variation {
    /** Chat feature: the chat entry points are shown. */
    ENABLE,
    /** Chat feature, control: no chat entry points. */
    DISABLE,
    /** Share alert: a newly created alert is offered for sharing. */
    SHARE,
    /** Share alert, control: the related alerts are shown instead. */
    NO_SHARE
}
