/*
 * Draws a fixed diagram whose layout depends only on the view's size. A grey rectangle is inset 20
 * px and a red triangle sits near its top right. A blue dashed line runs from the point (width-40,
 * 60) down to (60, height-60), where a dot marks the point. That point carries a two-line label,
 * and beside it a short black mark with a 45° label.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class BeamExitPointView extends View {


    private Paint paint, textPaint;

    public BeamExitPointView(Context context) {
        super(context);
        init();
    }

    public BeamExitPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(12);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // Draw the handle
        paint.setColor(0xFFCCCCCC);
        paint.setStyle(Paint.Style.FILL);
        // The same paint is reused across draws, so the dash effect left by the previous onDraw
        // must be cleared before filling the rectangle.
        paint.setPathEffect(null);
        canvas.drawRect(20, 20, width - 20, height - 20, paint);
        paint.setColor(0xFFFF0000);
        // Right-angled triangle with corners at (width-80,40), (width-40,40) and (width-40,80).
        Path path = new Path();
        path.moveTo(width - 80, 40);
        path.lineTo(width - 40, 40);
        path.lineTo(width - 40, 80);
        path.close();
        canvas.drawPath(path, paint);

        // Draw the exit point position on the handle
        paint.setColor(0xFF0000FF);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        // Dashes 10 px long with 5 px gaps, starting at the line's beginning.
        paint.setPathEffect(new DashPathEffect(new float[]{10, 5}, 0));
        canvas.drawLine(width - 40, 60, 60, height - 60, paint);
        
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF0000FF);
        canvas.drawCircle(width - 40, 60, 5, paint); // точка выхода

        
        // The labels use 10 px text; the size is set back to 12 before the angle text, so every
        // draw starts from the same size.
        textPaint.setTextSize(10);
        // Draw the text for the exit point
        
        canvas.drawText("точка", width - 70, 50, textPaint);
        canvas.drawText("выхода", width - 70, 62, textPaint);

        // Draw the angle label
        paint.setColor(0xFF000000);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(width - 40 - 35, 55, width - 40 - 5, 55, paint);
        textPaint.setTextSize(12);
        // The angle sits left of its mark, clear of the exit-point label.
        canvas.drawText("45°", width - 40 - 35 - 25, 59, textPaint);
    }

}
