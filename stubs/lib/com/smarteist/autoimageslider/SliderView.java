// Stand-in for autoimageslider's com.smarteist.autoimageslider.SliderView (not served): a FrameLayout showing the
// adapter's current slide with a row of indicator dots, moving on by itself every few seconds once auto cycling
// is started (while it is attached to a window).
package com.smarteist.autoimageslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Slides change only through auto cycling here, with no touch handling, whereas the library's
 * slider is a pager that the user can swipe.
 */
public class SliderView extends FrameLayout {
    private static final int AUTO_CYCLE_DIRECTION_RIGHT = 0;
    private static final int AUTO_CYCLE_DIRECTION_LEFT = 1;
    private static final int AUTO_CYCLE_DIRECTION_BACK_AND_FORTH = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Runnable cycle = this::cycleOnce;
    private SliderViewAdapter<SliderViewAdapter.ViewHolder> adapter;
    private SliderViewAdapter.ViewHolder holder;
    private int current;
    private int step = 1;
    private int direction = AUTO_CYCLE_DIRECTION_RIGHT;
    private int scrollTimeSec = 2;
    private boolean autoCycle;
    private int selectedColor = 0xffffffff;
    private int unselectedColor = 0x55ffffff;
    private IndicatorAnimations indicatorAnimation = IndicatorAnimations.WORM;

    public SliderView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public SliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @SuppressWarnings("unchecked")
    public void setSliderAdapter(SliderViewAdapter<?> adapter) {
        this.adapter = (SliderViewAdapter<SliderViewAdapter.ViewHolder>) adapter;
        removeAllViews();
        holder = null;
        current = 0;
        show();
    }

    /**
     * The choice only decides whether the selected dot is drawn stretched, and nothing moves
     * between dots when the slide changes, unlike the library's animated indicator.
     */
    public void setIndicatorAnimation(IndicatorAnimations animation) {
        indicatorAnimation = animation;
    }

    public void setSliderTransformAnimation(SliderAnimations animation) {
        // The stand-in switches slides without a transform animation, whichever is asked for.
    }

    /** 0: to the right, 1: to the left, 2: back and forth. */
    public void setAutoCycleDirection(int direction) {
        this.direction = direction;
        step = direction == AUTO_CYCLE_DIRECTION_LEFT ? -1 : 1;
    }

    public void setIndicatorSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setIndicatorUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    public void setScrollTimeInSec(int seconds) {
        scrollTimeSec = Math.max(1, seconds);
    }

    public void startAutoCycle() {
        autoCycle = true;
        schedule();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(cycle);
        super.onDetachedFromWindow();
    }

    private void schedule() {
        handler.removeCallbacks(cycle);
        if (autoCycle && isAttachedToWindow()) handler.postDelayed(cycle, scrollTimeSec * 1000L);
    }

    private void cycleOnce() {
        int count = adapter != null ? adapter.getCount() : 0;
        if (count > 1) {
            int next = current + step;
            if (direction == AUTO_CYCLE_DIRECTION_BACK_AND_FORTH && (next < 0 || next >= count)) {
                step = -step;
                next = current + step;
            }
            current = (next % count + count) % count;
            show();
        }
        schedule();
    }

    private void show() {
        if (adapter == null || adapter.getCount() == 0) {
            removeAllViews();
            holder = null;
            invalidate();
            return;
        }
        if (holder == null) {
            holder = adapter.onCreateViewHolder(this);
            addView(holder.itemView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        adapter.onBindViewHolder(holder, current);
        invalidate();
    }

    /** The indicator: one dot per slide at the bottom, the current one in the selected colour (stretched for WORM). */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = adapter != null ? adapter.getCount() : 0;
        if (count < 2) return;
        float d = getResources().getDisplayMetrics().density;
        float r = 3 * d, gap = 10 * d, y = getHeight() - 12 * d;
        float x = getWidth() / 2f - (count - 1) * gap / 2f;
        for (int i = 0; i < count; i++, x += gap) {
            paint.setColor(i == current ? selectedColor : unselectedColor);
            if (i == current && indicatorAnimation == IndicatorAnimations.WORM)
                canvas.drawRoundRect(x - 2 * r, y - r, x + 2 * r, y + r, r, r, paint);
            else canvas.drawCircle(x, y, r, paint);
        }
    }
}
