// Stand-in for SlidingMenu (the library can't be had here): a FrameLayout that takes the activity's
// window content and slides it aside to show a left menu or, in LEFT_RIGHT mode, a right secondary menu,
// with shadows along the content's edges and the menus fading in as they open. A drag from the content's
// edge opens a menu; a tap on the content left in view closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int LEFT_RIGHT = 2;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnOpenListener {
        void onOpen();
    }

    private static final int SHOWING_CONTENT = 0;
    private static final int SHOWING_MENU = 1;
    private static final int SHOWING_SECONDARY = 2;
    private static final long DURATION_MS = 250;
    private static final int MARGIN_DP = 48;

    private final FrameLayout menu;
    private final FrameLayout secondaryMenu;
    private View content;
    private int mode = LEFT;
    /**
     * Starts at -1, so an edge drag opens nothing until setTouchModeAbove(TOUCHMODE_MARGIN) is
     * called, while the library starts in margin mode. Any other mode also turns dragging off
     * here, where the library's full-screen mode lets a drag start anywhere on the content.
     */
    private int touchModeAbove = -1;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private Drawable secondaryShadow;
    private float fadeDegree;
    private int showing = SHOWING_CONTENT;
    private float offset;
    private ValueAnimator animator;
    private OnOpenedListener openedListener;
    private OnOpenListener secondaryOpenListener;
    private final int touchSlop;
    private float downX;
    private int edge;
    private boolean closeOnUp;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        menu = new FrameLayout(context);
        secondaryMenu = new FrameLayout(context);
        addView(menu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
        addView(secondaryMenu, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        applyOffset(0);
    }

    public void setMode(int mode) {
        this.mode = mode;
        if (mode == LEFT && showing == SHOWING_SECONDARY) {
            slideTo(SHOWING_CONTENT, false);
        }
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int dimenRes) {
        shadowWidth = getResources().getDimensionPixelSize(dimenRes);
        invalidate();
    }

    public void setShadowDrawable(int drawableRes) {
        shadow = getContext().getDrawable(drawableRes);
        invalidate();
    }

    public void setSecondaryShadowDrawable(int drawableRes) {
        secondaryShadow = getContext().getDrawable(drawableRes);
        invalidate();
    }

    public void setBehindOffsetRes(int dimenRes) {
        behindOffset = getResources().getDimensionPixelSize(dimenRes);
        ((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
        ((LayoutParams) secondaryMenu.getLayoutParams()).leftMargin = behindOffset;
        requestLayout();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
        applyOffset(offset);
    }

    public void setMenu(int layoutRes) {
        menu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, menu, true);
    }

    public void setSecondaryMenu(int layoutRes) {
        secondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, secondaryMenu, true);
    }

    /** Moves the window's whole content, action bar included, into this view and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is not read: this stub always moves the whole window content, action bar
        // included. The library does that only for SLIDING_WINDOW and slides just the content view
        // for SLIDING_CONTENT.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View above = decor.getChildAt(0);
        decor.removeView(above);
        if (above.getBackground() == null) {
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
            above.setBackground(a.getDrawable(0));
            a.recycle();
        }
        content = above;
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decor.addView(this, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        applyOffset(offset);
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        slideTo(SHOWING_MENU, animate);
    }

    public void showSecondaryMenu() {
        showSecondaryMenu(true);
    }

    public void showSecondaryMenu(boolean animate) {
        if (mode != LEFT_RIGHT) {
            return;
        }
        if (showing != SHOWING_SECONDARY && secondaryOpenListener != null) {
            secondaryOpenListener.onOpen();
        }
        slideTo(SHOWING_SECONDARY, animate);
    }

    public void toggle() {
        slideTo(showing == SHOWING_CONTENT ? SHOWING_MENU : SHOWING_CONTENT, true);
    }

    public boolean isMenuShowing() {
        // True only for the left menu, while the library's isMenuShowing is also true while the
        // secondary menu is open, so toggle() here closes a secondary menu just as it closes the
        // left one.
        return showing == SHOWING_MENU;
    }

    public boolean isSecondaryMenuShowing() {
        return showing == SHOWING_SECONDARY;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setSecondaryOnOpenListner(OnOpenListener listener) {
        secondaryOpenListener = listener;
    }

    private float targetOffset() {
        float open = Math.max(0, getWidth() - behindOffset);
        return showing == SHOWING_MENU ? open : showing == SHOWING_SECONDARY ? -open : 0;
    }

    private void slideTo(int target, boolean animate) {
        showing = target;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float to = targetOffset();
        if (!animate || getWidth() == 0 || to == offset) {
            applyOffset(to);
            opened();
            return;
        }
        animator = ValueAnimator.ofFloat(offset, to);
        animator.setDuration(DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    animator = null;
                    opened();
                }
            }
        });
        animator.start();
    }

    private void opened() {
        if (showing != SHOWING_CONTENT && openedListener != null) {
            openedListener.onOpened();
        }
    }

    private void applyOffset(float value) {
        offset = value;
        if (content != null) {
            content.setTranslationX(value);
        }
        float open = Math.max(1, getWidth() - behindOffset);
        float fraction = Math.min(1, Math.abs(value) / open);
        // Fades each menu through its own alpha, so whatever lies under it shows through, where
        // the library darkens the menu by drawing a black layer over it.
        float alpha = 1 - fadeDegree * (1 - fraction);
        menu.setVisibility(value > 0 ? VISIBLE : INVISIBLE);
        menu.setAlpha(alpha);
        secondaryMenu.setVisibility(value < 0 ? VISIBLE : INVISIBLE);
        secondaryMenu.setAlpha(alpha);
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (animator == null) {
            applyOffset(targetOffset());
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (content == null || shadowWidth == 0) {
            return;
        }
        int left = Math.round(content.getLeft() + offset);
        int right = Math.round(content.getRight() + offset);
        if (offset > 0 && shadow != null) {
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        } else if (offset < 0 && secondaryShadow != null) {
            secondaryShadow.setBounds(right, 0, right + shadowWidth, getHeight());
            secondaryShadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (content == null) {
            return false;
        }
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                edge = SHOWING_CONTENT;
                closeOnUp = false;
                if (showing != SHOWING_CONTENT) {
                    // A touch on the part of the content still in view closes the menu.
                    closeOnUp = x >= content.getLeft() + offset && x <= content.getRight() + offset;
                    return closeOnUp;
                }
                if (touchModeAbove == TOUCHMODE_MARGIN) {
                    int margin = Math.round(MARGIN_DP * getResources().getDisplayMetrics().density);
                    if (x <= margin) {
                        edge = SHOWING_MENU;
                    } else if (mode == LEFT_RIGHT && x >= getWidth() - margin) {
                        edge = SHOWING_SECONDARY;
                    }
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragFromEdge(x);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = closeOnUp || edge != SHOWING_CONTENT;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragFromEdge(ev.getX());
                break;
            case MotionEvent.ACTION_UP:
                if (closeOnUp) {
                    slideTo(SHOWING_CONTENT, true);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                closeOnUp = false;
                edge = SHOWING_CONTENT;
                break;
        }
        return handled;
    }

    /** Opens the menu on the edge the touch started from once it has moved far enough away from it. */
    private boolean dragFromEdge(float x) {
        if (edge == SHOWING_MENU && x - downX > touchSlop) {
            edge = SHOWING_CONTENT;
            showMenu(true);
            return true;
        }
        if (edge == SHOWING_SECONDARY && downX - x > touchSlop) {
            edge = SHOWING_CONTENT;
            showSecondaryMenu(true);
            return true;
        }
        return false;
    }
}
