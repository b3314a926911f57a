/*
 * Draws a transparent view crossed by two white vertical and two white horizontal lines, splitting
 * it into a three-by-three grid.
 */
package yyc.xk.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class LineView extends View {
    Paint paint;
    int width=0,height=0;
    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Color 0 is fully transparent, so only the lines show.
        this.setBackgroundColor(0);

        // Integer division: a width of 100 puts the lines at x 33 and 66. Each group of four
        // values is one segment's start and end.
        float[] verticalLines={ width/3,0,width/3,height,width*2/3,0,width*2/3,height };
        float[] horizontalLines={ 0,height/3,width,height/3,0,height*2/3,width,height*2/3 };
        float[] lines=Arrays.copyOf(verticalLines,8+8);
        System.arraycopy(horizontalLines, 0, lines, 8, 8);

        //绘制直线
        canvas.drawLines(lines, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored for onDraw; until the first size change both are zero and every line collapses to
        // the origin.
        this.width=w;
        this.height=h;
    }

    /**
     * 初始化画笔
     */
    public void initPaint() {
        paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
    }

}
