package com.valrovel.mymoney;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Row that is swiped to the left. Its first child (right_view) lies under the others at the right
 * edge; its last child (the centre) follows the finger and uncovers it, at most by its width.
 * Released past half of that width the centre sticks open, otherwise it slides back.
 */
public class SwipeLayout extends FrameLayout {

    public interface OnSwipeListener {
        void onBeginSwipe(SwipeLayout swipeLayout, boolean moveToRight);
        // the centre settled back at the left edge: right_view is covered
        void onLeftStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);
        // the centre settled open: right_view is fully uncovered
        void onRightStickyEdge(SwipeLayout swipeLayout, boolean moveToRight);
        // the finger dragged the centre as far as right_view's width allows
        void onSwipeClampReached(SwipeLayout swipeLayout, boolean moveToRight);
    }

    private OnSwipeListener listener;
    private final int touchSlop;
    private float downX, downY;
    private float startOffset;
    private boolean dragging;
    private boolean clamped;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.listener = listener;
    }

    private View center() {
        return getChildAt(getChildCount() - 1);
    }

    private int right_width() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return true;
    }

    private void track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startOffset = center().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    clamped = false;
                    center().animate().cancel();
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                    if (listener != null)
                        listener.onBeginSwipe(this, dx > 0);
                }
                if (dragging) {
                    float offset = Math.max(-right_width(), Math.min(0, startOffset + dx));
                    center().setTranslationX(offset);
                    boolean at_clamp = offset <= -right_width();
                    if (at_clamp && !clamped && listener != null)
                        listener.onSwipeClampReached(this, false);
                    clamped = at_clamp;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle(center().getTranslationX() < -right_width() / 2f);
                }
                break;
        }
    }

    private void settle(final boolean open) {
        center().animate().translationX(open ? -right_width() : 0).setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null)
                            return;
                        if (open)
                            listener.onRightStickyEdge(SwipeLayout.this, false);
                        else
                            listener.onLeftStickyEdge(SwipeLayout.this, true);
                    }
                }).start();
    }

    /**
     * Slides the centre back over right_view.
     */
    public void animateReset() {
        center().animate().translationX(0).setDuration(200).start();
    }

    /**
     * Puts the centre back at once, with no animation.
     */
    public void reset() {
        center().animate().cancel();
        center().setTranslationX(0);
        dragging = false;
    }
}
