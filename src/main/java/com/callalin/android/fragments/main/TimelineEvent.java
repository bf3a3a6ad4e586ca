/*
 * Wraps one Event with its place in a timeline group and the unseen count to show, and for a
 * group's tail, the events hidden behind it. It carries all of this through a Parcel so the
 * grouped list can be saved in a Bundle. Child events are written recursively as a typed list and
 * rebuilt through CREATOR.
 */
package com.callalin.android.fragments.main;

import android.os.Parcel;
import android.os.Parcelable;

import com.callalin.core.entities.Event;

import java.util.ArrayList;

@Deprecated
public class TimelineEvent implements Parcelable {

    public enum OrderingType {
        /**
         * NONE is the default until grouping assigns one of the others.
         */
        NONE, HEAD, MIDDLE, TAIL, UNGROUPED
    }

    // Attributes
    OrderingType mOrderingType = OrderingType.NONE;
    int mUnseenCount = 0;
    Event mEvent;
    ArrayList<TimelineEvent> mChildEvents;

    

    @Override
    public int describeContents() {
        return 0;
    }

    public TimelineEvent(Event event) {
        super();
        this.mEvent = event;
        // The count starts at 1 for an unseen event and 0 otherwise; a group's first element later
        // gets the group total through setUnseenCount.
        this.mUnseenCount = event.getUnseen() ? 1 : 0;
    }

    public void setOrderingType(OrderingType orderingType) {
        this.mOrderingType = orderingType;
    }

    public OrderingType getOrderingType() {
        return this.mOrderingType;
    }

    public void setUnseenCount(int unseenCount) {
        this.mUnseenCount = unseenCount;
    }

    public int getUnseenCount() {
        return mUnseenCount;
    }

    public void setEvent(Event event) {
        this.mEvent = event;
    }

    public Event getEvent() {
        return this.mEvent;
    }

    public void setChildEvents(ArrayList<TimelineEvent> childEvents) {
        this.mChildEvents = childEvents;
    }

    public ArrayList<TimelineEvent> getChildEvents() {
        return this.mChildEvents;
    }



    /*
     *
     * Parcelables
     *
     */
    public static final Parcelable.Creator<TimelineEvent> CREATOR = new Creator<TimelineEvent>() {

        @Override
        public TimelineEvent createFromParcel(Parcel parcel) {
            return new TimelineEvent(parcel);
        }

        @Override
        public TimelineEvent[] newArray(int size) {
            return new TimelineEvent[size];
        }
    };


    private TimelineEvent(Parcel parcel) {
        super();
        readFromParcel(parcel);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order readFromParcel reads them, and the enum goes by its
        // name. A null children list is written as an empty one.
        dest.writeString(mOrderingType.toString());
        dest.writeInt(mUnseenCount);
        dest.writeParcelable(mEvent, flags);

        if (mChildEvents != null && !mChildEvents.isEmpty()) {
            dest.writeTypedList(mChildEvents);
        } else {
            dest.writeTypedList(new ArrayList<TimelineEvent>());
        }
    }

    private void readFromParcel(Parcel parcel) {
        mOrderingType = OrderingType.valueOf(parcel.readString());
        mUnseenCount = parcel.readInt();
        mEvent = parcel.readParcelable(Event.class.getClassLoader());

        mChildEvents = new ArrayList<TimelineEvent>();
        parcel.readTypedList(mChildEvents, CREATOR);

        // Empty is mapped back to null, so after a round trip a TAIL with no hidden children holds
        // null, like elements that never had children set.
        if (mChildEvents.isEmpty())
            mChildEvents = null;
    }
}
