/*
 * Turns a SeekBar vertical, with the bottom at 0 and the top at the maximum. onMeasure swaps the
 * width and height specs, and onDraw rotates and shifts the canvas, so the horizontal superclass
 * draws upward. onTouchEvent maps the touch Y to progress through updateProgressFromTouch, and the
 * dragging flag set by beginDrag and endDrag picks the path for each event. When
 * setInScrollingContainer(true) is set, a drag begins only after the finger moves past the touch
 * slop, so a scrolling parent can still claim the gesture. Each progress change calls
 * onSizeChanged again, which hands the superclass swapped dimensions.
 */
package yyc.xk.core.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar
{
    private boolean dragging;
    /**
     * Added to the progress only when the touch lies inside the padded track; it is never assigned
     * in this class, so it stays 0 unless set from the same package.
     */
    float progressBase;
    private float touchStartY;
    /**
     * Minimum vertical travel, in pixels, before a touch inside a scrolling container becomes a
     * drag.
     */
    private int touchSlop;
    private boolean inScrollingContainer = false;

    public VerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private void updateProgressFromTouch(MotionEvent event)
    {
        int h = this.getHeight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();
        int effectiveHeight = h - paddingTop - paddingBottom;
        int progress;
        int here = (int) event.getY();
        float scale;
        float base;
        // Touches below the bottom padding clamp to 0, and touches above the top padding clamp to
        // getMax(); progressBase is ignored in both clamped cases.
        if (here > (h - paddingBottom))
        {
            scale = 0.0f;
            base = 0.0f;
        }
        else if (here < paddingTop)
        {
            scale = 1.0f;
            base = 0.0f;
        }
        else
        {
            // Distance from the bottom of the track as a fraction: height 200 with padding 10
            // gives effectiveHeight 180, so y 100 gives (180 - 100 + 10) / 180 = 0.5, which is
            // progress 50 at max 100.
            scale = (float) (effectiveHeight - here + paddingTop) / (float) effectiveHeight;
            base = progressBase;
        }

        progress = (int) (base + scale * getMax());
        setProgress(progress);
    }

    private void disallowParentIntercept()
    {
        ViewParent parent = getParent();
        if (parent != null)
        {
            // Keeps the parent from taking over the gesture once this bar is dragging.
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    protected synchronized void onDraw(Canvas c)
    {
        // Rotating by -90 degrees alone would draw the horizontal bar outside the view, so
        // translating by -height brings it back with its track running upward.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    protected synchronized void onMeasure(int widthMeasureSpec,
                                          int heightMeasureSpec)
    {
        // The superclass measures as a horizontal bar of swapped size, and the result is swapped
        // back to give the vertical footprint.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The superclass always receives the dimensions of the horizontal bar it draws.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
        {
            return false;
        }
        int action = event.getAction();
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Inside a scrolling container the press only records where it started and claims
                // the stream, leaving the drag to ACTION_MOVE once it passes the slop.
                if (isInScrollingContainer())
                {
                    touchStartY = event.getY();
                    return true;
                }
                else
                {
                    setPressed(true);
                    invalidate();
                    beginDrag();
                    updateProgressFromTouch(event);
                    disallowParentIntercept();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                if (dragging)
                {
                    updateProgressFromTouch(event);
                }
                else
                {
                    float y = event.getY();
                    // Only once the movement exceeds touchSlop does a drag start, with the same
                    // setup as a direct press.
                    if (Math.abs(y - touchStartY) > touchSlop)
                    {
                        setPressed(true);
                        invalidate();
                        beginDrag();
                        updateProgressFromTouch(event);
                        disallowParentIntercept();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                if (dragging)
                {
                    updateProgressFromTouch(event);
                    endDrag();
                    setPressed(false);
                }
                else
                {
                    // A tap that never turned into a drag still sets the progress at the release
                    // point.
                    beginDrag();
                    updateProgressFromTouch(event);
                    endDrag();
                }
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                invalidate();
                return true;
            }
            default:
                // Any other action, such as a cancel, is consumed without changing the progress.
                return true;
        }
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        return true;
    }

    void endDrag()
    {
        dragging = false;
    }

    void beginDrag()
    {
        dragging = true;
    }

    public boolean isInScrollingContainer()
    {
        return inScrollingContainer;
    }

    public void setInScrollingContainer(boolean inScrollingContainer)
    {
        this.inScrollingContainer = inScrollingContainer;
    }

    public synchronized void setProgress(int progress)
    {
        super.setProgress(progress);
        // Each progress change goes back through onSizeChanged with the current size, so the
        // superclass again sees the swapped dimensions.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
