/*
 * Keeps the chat list pinned to its newest content by scrolling to bottom() from anchor(), which
 * runs after each layout, after each scroll computation and before every frame, and does nothing
 * while the Host reports not following. The Host owns the following flag: user input writes false
 * through it, and latest() writes true. changed() is called after layout, before each draw and
 * from latest(), so the host can refresh controls that depend on the scroll position. The activity
 * constructor binds the Host to MainActivity.followLatest and updateLatest.
 */
package ir.renrovel.app;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

/**
 * ScrollView that stays at the bottom while the host follows. Any touch, drag or wheel scroll by
 * the user turns following off.
 */
final class LatestScroll extends ScrollView {
    interface Host { void changed(); void follows(boolean follows); boolean follows(); }
    final Host host;
    boolean userScrolling = false;
    boolean layingOut = false;
    /**
     * touchY is the y position of the last ACTION_DOWN, and a move counts as a drag only once it
     * is more than touchSlop pixels away from it.
     */
    float touchY;
    int touchSlop;

    LatestScroll(Context context, Host host) {
        super(context);
        this.host = host;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setSmoothScrollingEnabled(false);
    }

    LatestScroll(final MainActivity activity) {
        this(activity, new Host() {
            @Override public void changed() { activity.updateLatest(); }
            @Override public void follows(boolean value) { activity.followLatest = value; }
            @Override public boolean follows() { return activity.followLatest; }
        });
    }

    int bottom() {
        if (getChildCount() == 0) return 0;
        View content = getChildAt(0);
        // Largest scroll offset. It is 0 when the content is shorter than the view.
        return Math.max(0, content.getBottom() + getPaddingBottom() - getHeight());
    }

    private void anchor() {
        // Returning early while not following means a position the user scrolled to is never
        // overridden.
        if (!host.follows() || getChildCount() == 0) return;
        // The previous flag is restored rather than cleared, so calls nested inside onLayout or
        // computeScroll keep it set.
        boolean previous = layingOut;
        layingOut = true;
        // With content bottom 2400, no bottom padding and a height of 1000, this is scrollTo(0,
        // 1400).
        try { scrollTo(0, bottom()); }
        finally { layingOut = previous; }
    }

    /**
     * Turns following back on and jumps to the bottom at once.
     */
    void latest() {
        userScrolling = false;
        host.follows(true);
        anchor();
        // Requesting layout and a redraw makes onLayout and the pre-draw listener anchor again
        // once any grown content has been measured.
        requestLayout();
        invalidate();
        host.changed();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so the view tree only holds it
        // while the view is in a window.
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override protected void onDetachedFromWindow() {
        // Calling remove on a dead ViewTreeObserver throws, so check isAlive() first.
        if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = this::beforePreDraw;

    /**
     * Re-anchors before every frame, in case content grew after layout. Returning true lets the
     * draw proceed.
     */
    private boolean beforePreDraw() { anchor(); host.changed(); return true; }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layingOut = true;
        // anchor() runs after super.onLayout because the child's bottom is only final once layout
        // has placed it.
        try { super.onLayout(changed, left, top, right, bottom); anchor(); }
        finally { layingOut = false; }
        // The host is told after the flag is cleared, so work it does there is not marked as part
        // of layout.
        host.changed();
    }

    @Override public void computeScroll() {
        boolean previous = layingOut;
        layingOut = true;
        // Anchoring after super.computeScroll overrides any scroll step the ScrollView applied,
        // for example from a fling, while following is still on.
        try { super.computeScroll(); anchor(); }
        finally { layingOut = previous; }
    }

    @Override public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        // While following, child focus requests may not scroll, so focus changes cannot pull the
        // view away from the bottom.
        return host.follows() ? false : super.requestChildRectangleOnScreen(child, rect, immediate);
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        // A finger down stops following before any movement, so content growth cannot move the
        // view under the finger.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchY = event.getY();
            userScrolling = true;
            host.follows(false);
        }
        // With a touch slop of 24 px, a move 30 px from the down point counts as a drag and a move
        // of 10 px does not.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - touchY) > touchSlop) {
            userScrolling = true;
            host.follows(false);
        }
        // The event still reaches ScrollView, so the user's scroll itself proceeds normally.
        return super.dispatchTouchEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event) {
        // Mouse wheel and other generic scroll input also stop following.
        if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
            userScrolling = true;
            host.follows(false);
        }
        return super.onGenericMotionEvent(event);
    }
}
