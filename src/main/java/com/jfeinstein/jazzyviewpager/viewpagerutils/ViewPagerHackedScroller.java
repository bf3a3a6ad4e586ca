/*
 * Replaces a ViewPager's private mScroller field, by reflection, with a Scroller that runs every
 * startScroll with a fixed duration, so page changes take that long whatever duration the pager
 * asks for.
 */
package com.jfeinstein.jazzyviewpager.viewpagerutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ViewPagerHackedScroller extends Scroller {

    /**
     * In milliseconds, the unit Scroller durations use.
     */
    public static final int DEFAULT_HACK_DURATION = 2000;
	private int duration;

    public static void hack(ViewPager viewPager){
        hack(viewPager, DEFAULT_HACK_DURATION);
    }

    public static void hack(ViewPager viewPager, int hackDuration){
        // If the field is missing or cannot be set, the exception is dropped and the pager keeps
        // its own scroller.
        try {
            Field scroller;
            scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            // A null interpolator gives Scroller's default easing.
            ViewPagerHackedScroller newScroller = new ViewPagerHackedScroller(viewPager.getContext(), null, hackDuration);
            scroller.set(viewPager, newScroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }

	public ViewPagerHackedScroller(Context context) {
		super(context);
	}

	/**
	 * The only constructor that stores a duration; hack builds its replacement scroller through
	 * it.
	 */
	public ViewPagerHackedScroller(Context context, Interpolator interpolator, int duration) {
		super(context, interpolator);
		this.duration = duration;
	}

	@SuppressLint("NewApi")
	public ViewPagerHackedScroller(Context context, Interpolator interpolator, boolean flywheel) {
		super(context, interpolator, flywheel);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Uses the duration given at construction in place of the caller's; the one- and
		// three-argument constructors give none, so the caller's duration stays.
		super.startScroll(startX, startY, dx, dy, this.duration > 0 ? this.duration : duration);
	}

}
