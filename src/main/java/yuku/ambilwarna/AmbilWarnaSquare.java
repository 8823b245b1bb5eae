package yuku.ambilwarna;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Saturation/value square of the colour picker for one hue: saturation grows from left (0) to
 * right (1), value from bottom (0) to top (1).
 */
public class AmbilWarnaSquare extends View {
    private final Paint paint = new Paint();
    private final float[] color = { 1.f, 1.f, 1.f };
    /** Horizontal white-to-hue gradient, rebuilt when the size or the hue changes. */
    private Shader satShader;
    /** Vertical transparent-to-black overlay that lowers the value towards the bottom. */
    private Shader valShader;
    private int shaderWidth = -1;
    private int shaderHeight = -1;
    private float shaderHue = -1.f;

    public AmbilWarnaSquare(Context context) {
        super(context);
    }

    public AmbilWarnaSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmbilWarnaSquare(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Sets the hue (0..360) the square shows and redraws it. */
    void setHue(float hue) {
        color[0] = hue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int w = getWidth();
        final int h = getHeight();
        if (w <= 0 || h <= 0)
            return;
        if (w != shaderWidth || h != shaderHeight || color[0] != shaderHue) {
            // At full value the colour of saturation s is white + s * (hue - white), so a linear
            // RGB gradient from white to the pure hue is exact; the black overlay with alpha
            // (1 - v) then scales it by v.
            final int hueColor = Color.HSVToColor(color);
            satShader = new LinearGradient(0.f, 0.f, w, 0.f, Color.WHITE, hueColor, Shader.TileMode.CLAMP);
            valShader = new LinearGradient(0.f, 0.f, 0.f, h, 0x00000000, 0xFF000000, Shader.TileMode.CLAMP);
            shaderWidth = w;
            shaderHeight = h;
            shaderHue = color[0];
        }
        paint.setShader(satShader);
        canvas.drawRect(0.f, 0.f, w, h, paint);
        paint.setShader(valShader);
        canvas.drawRect(0.f, 0.f, w, h, paint);
    }
}
