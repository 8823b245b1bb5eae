/*
 * A RadioButton that paints under its normal drawing according to a state flag. When the flag is
 * on, it fills the whole view with the current color. When it is off, it draws a line_width-pixel
 * frame in that color.
 */
package android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

public class GateStateRadioButton extends RadioButton {

    int curr_color = Color.RED;
    Paint curr_paint = new Paint();
    boolean curr_state = false;
    int line_width = 3;
    Rect temp_rect = new Rect();

    public GateStateRadioButton(Context context) {
        super(context);
        curr_paint.setColor(curr_color);
    }

    public GateStateRadioButton(Context context, AttributeSet attrs) {
        // The platform radioButtonStyle attribute is looked up by name and passed as the default
        // style. The background is made transparent so only onDraw's fill or frame shows.
        super(context, attrs, Resources.getSystem().getIdentifier("radioButtonStyle", "attr", "android"));
        setBackgroundColor(Color.TRANSPARENT);
        curr_paint.setColor(curr_color);
    }

    protected final void onDraw(Canvas canvas) {
        int view_width = getWidth();
        int view_height = getHeight();

        if(curr_state){
            canvas.drawColor(curr_color);
        } else {
            // Top, left, bottom and right strips. For a 100x40 view with width 3, the bottom strip
            // covers y 37 to 40 and the right strip covers x 97 to 100.
            temp_rect.set(0,0,view_width,line_width);
            canvas.drawRect(temp_rect, curr_paint);
            temp_rect.set(0,0,line_width,view_height);
            canvas.drawRect(temp_rect, curr_paint);
            temp_rect.set(0,view_height - line_width,view_width,view_height);
            canvas.drawRect(temp_rect, curr_paint);
            temp_rect.set(view_width - line_width,0,view_width,view_height);
            canvas.drawRect(temp_rect, curr_paint);
        }

        // Called last, so the button and its text are drawn over the fill or frame.
        super.onDraw(canvas);
    }

    /**
     * Does not invalidate, so the new color shows on the next draw, for example after SetState.
     */
    public void SetCurrentColor(int rgb) {
        curr_color = rgb;
        curr_paint.setColor(curr_color);
    }

    public void SetState(boolean onoff) {
        curr_state = onoff;
        this.invalidate();
    }
}
