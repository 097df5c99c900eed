// Stand-in for swipe-reveal-layout's com.chauthai.swipereveallayout.SwipeRevealLayout (not served): a FrameLayout
// whose second child (the main layout) slides aside under the finger to reveal its first child (the secondary
// layout, e.g. a delete button) at the drag edge; released past half way it stays open, else it closes.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    /** The secondary layout sits at the left edge and is revealed by swiping right. */
    public static final int DRAG_EDGE_LEFT = 1;
    /** The secondary layout sits at the right edge and is revealed by swiping left. */
    public static final int DRAG_EDGE_RIGHT = 2;

    private int dragEdge = DRAG_EDGE_LEFT;
    private final int touchSlop;
    private float downX;
    private float startTranslation;
    private boolean dragging;

    public SwipeRevealLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** DRAG_EDGE_LEFT or DRAG_EDGE_RIGHT; the layout closes and lays out again. */
    public void setDragEdge(int edge) {
        dragEdge = edge;
        View main = mainView();
        if (main != null) main.setTranslationX(0);
        requestLayout();
    }

    private View mainView() {
        return getChildCount() >= 2 ? getChildAt(1) : null;
    }

    private float openTranslation() {
        float w = getChildCount() >= 2 ? getChildAt(0).getWidth() : 0;
        return dragEdge == DRAG_EDGE_LEFT ? w : -w;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) return;
        View secondary = getChildAt(0);
        int w = secondary.getMeasuredWidth();
        int l = dragEdge == DRAG_EDGE_LEFT ? getPaddingLeft() : right - left - getPaddingRight() - w;
        secondary.layout(l, secondary.getTop(), l + w, secondary.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mainView() == null) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            startTranslation = mainView().getTranslationX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View main = mainView();
        if (main == null) return super.onTouchEvent(ev);
        float open = openTranslation();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startTranslation = main.getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float t = startTranslation + ev.getX() - downX;
                main.setTranslationX(Math.max(Math.min(0, open), Math.min(Math.max(0, open), t)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                boolean stayOpen = open != 0 && main.getTranslationX() / open > 0.5f;
                main.animate().translationX(stayOpen ? open : 0).setDuration(200).start();
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
