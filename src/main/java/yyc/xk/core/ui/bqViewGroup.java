/*
 * Lays out children left to right with 8dp gaps, starting a new row whenever the next child would
 * pass the container's width. The row height is the first child's measured height plus 8dp, so
 * every row is spaced as if its children were that tall. onMeasure counts rows with the same wrap
 * rule that onLayout uses to place the children, so the measured height matches the laid-out rows.
 * With no children, measuring keeps the superclass result and layout does nothing.
 */
package yyc.xk.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class bqViewGroup extends ViewGroup {
    Context context;

    public bqViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildAt(0) != null) {
            int parentWidth = getMeasuredWidth();
            int x = 0;
            // Children are placed from 10 px below the top, while the height from onMeasure only
            // counts whole rows.
            int y = 10;
            int rl = getChildAt(0).getMeasuredHeight()+dpToPx(8);
            for (int i = 0, size = getChildCount(); i<size; i++) {
                View v = getChildAt(i);
                int dw = v.getMeasuredWidth();
                int dh = v.getMeasuredHeight();
                // Wrap rule shared with onMeasure: if the child would cross the right edge, it
                // starts the next row at x 0.
                if (x + dw > parentWidth) {
                    x = 0;
                    y += rl;
                }
                v.layout(x, y, x + dw, y + dh);
                x += dw+dpToPx(8);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getChildAt(0) == null) {
            return;
        }
        // The rows below come from the children's sizes, so they are measured first.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int rl = getChildAt(0).getMeasuredHeight()+dpToPx(8);
        int x = 0;
        // Counts rows, starting at one, rather than holding a pixel offset.
        int y = 1;
        for (int i = 0, size = getChildCount(); i<size; i++) {
            View v = getChildAt(i);
            int dw = v.getMeasuredWidth();
            if (x + dw > w) {
                x = 0;
                y++;
            }
            x += dw+dpToPx(8);
        }
        // For example, three rows of 40 px children at density 2 give rl 56 and h 168.
        int h = y * rl;
        setMeasuredDimension(widthMeasureSpec, h);
    }


    /**
     * dp转px的方法
     */
    public int dpToPx(float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; 8dp at density 1.5 gives 12.
        return (int) (dpValue * scale + 0.5f);
    }
}
