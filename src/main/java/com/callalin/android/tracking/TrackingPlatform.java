package com.callalin.android.tracking;

/**
 * The analytics platforms that tracked events are sent to.
 */
public enum TrackingPlatform {
    /**
     * getId() gives the lowercase key, not the enum constant's name.
     */
    FLURRY("flurry");

    private final String mId;

    TrackingPlatform(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }
}
