package yuku.ambilwarna;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvador.velograph_ii.R;

/**
 * HSV colour picker dialog: a hue strip with a cursor, a saturation/value square with a target,
 * and the old and new colour side by side. The alpha of the colour is not edited: it is kept from
 * the start (the old colour's alpha, or the given initial alpha) and put into the result.
 * The phone variant uses its own layout, can start from a draft HSV (after rotation) and fits its
 * sizes to the screen in PhoneRefit.
 */
public class AmbilWarnaDialog {

    /** Receives the user's answer: onOk with the picked colour, or onCancel. */
    public interface OnAmbilWarnaListener {
        void onCancel(AmbilWarnaDialog dialog);

        void onOk(AmbilWarnaDialog dialog, int color);
    }

    final AlertDialog dialog;
    final OnAmbilWarnaListener listener;
    final Context context;
    final boolean phone;
    final View viewHue;
    final AmbilWarnaSquare viewSatVal;
    final ImageView viewCursor;
    final ImageView viewTarget;
    final View viewOldColor;
    final View viewNewColor;
    final ViewGroup viewContainer;
    final LinearLayout viewState;
    final LinearLayout viewPhoneRoot;

    final int oldColor;
    final float[] currentColorHsv = new float[3];
    int alpha;

    /** Picker for color, keeping its alpha; the tablet layout. */
    public AmbilWarnaDialog(final Context context, int color, OnAmbilWarnaListener listener) {
        this(context, color, listener, false, null, Color.alpha(color));
    }

    /**
     * @param color        old colour, shown beside the new one and the start of the pick
     * @param phone        true => phone layout fitted to the screen
     * @param initialHsv   draft HSV to start from instead of color (null => from color)
     * @param initialAlpha alpha (0..255) of the picked colour
     */
    public AmbilWarnaDialog(final Context context, int color, OnAmbilWarnaListener listener,
                            boolean phone, float[] initialHsv, int initialAlpha) {
        this.context = context;
        this.listener = listener;
        this.phone = phone;
        this.oldColor = color;

        if (initialHsv != null && initialHsv.length >= 3) {
            currentColorHsv[0] = Clamp(initialHsv[0], 0.f, 360.f);
            if (currentColorHsv[0] >= 360.f)
                currentColorHsv[0] = 0.f;
            currentColorHsv[1] = Clamp(initialHsv[1], 0.f, 1.f);
            currentColorHsv[2] = Clamp(initialHsv[2], 0.f, 1.f);
        } else
            Color.colorToHSV(color, currentColorHsv);
        alpha = Math.max(0, Math.min(255, initialAlpha));

        final View view = LayoutInflater.from(context).inflate(
                phone ? R.layout.ambilwarna_dialog_phone : R.layout.ambilwarna_dialog, null);
        viewHue = view.findViewById(R.id.ambilwarna_viewHue);
        viewSatVal = (AmbilWarnaSquare) view.findViewById(R.id.ambilwarna_viewSatBri);
        viewCursor = (ImageView) view.findViewById(R.id.ambilwarna_cursor);
        viewTarget = (ImageView) view.findViewById(R.id.ambilwarna_target);
        viewOldColor = view.findViewById(R.id.ambilwarna_oldColor);
        viewNewColor = view.findViewById(R.id.ambilwarna_newColor);
        viewContainer = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);
        viewState = (LinearLayout) view.findViewById(R.id.ambilwarna_state);
        viewPhoneRoot = phone ? (LinearLayout) view.findViewById(R.id.ambilwarna_phoneRoot) : null;

        viewHue.setBackground(HueGradient());
        viewSatVal.setHue(getHue());
        viewOldColor.setBackgroundColor(color);
        viewNewColor.setBackgroundColor(getColor());

        viewHue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_UP) {
                    final int h = v.getHeight();
                    if (h <= 0)
                        return true;
                    // Top is hue 360, bottom hue 0; the very bottom is kept just above 0 so the
                    // cursor stays where the finger is (hue 0 is drawn at the top).
                    float y = Clamp(event.getY(), 0.f, h - 0.001f);
                    float hue = 360.f - 360.f / h * y;
                    if (hue >= 360.f)
                        hue = 0.f;
                    currentColorHsv[0] = hue;
                    viewSatVal.setHue(hue);
                    MoveCursor();
                    viewNewColor.setBackgroundColor(getColor());
                    return true;
                }
                return false;
            }
        });
        viewSatVal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                        || action == MotionEvent.ACTION_UP) {
                    final int w = v.getWidth();
                    final int h = v.getHeight();
                    if (w <= 0 || h <= 0)
                        return true;
                    final float x = Clamp(event.getX(), 0.f, w);
                    final float y = Clamp(event.getY(), 0.f, h);
                    currentColorHsv[1] = x / w;
                    currentColorHsv[2] = 1.f - y / h;
                    MoveTarget();
                    viewNewColor.setBackgroundColor(getColor());
                    return true;
                }
                return false;
            }
        });

        // Markers are placed from the laid-out positions of the strip and the square, so they
        // follow every layout pass (first show, PhoneRefit, configuration change).
        viewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                MoveCursor();
                MoveTarget();
            }
        });

        dialog = new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.p_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (AmbilWarnaDialog.this.listener != null)
                            AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, getColor());
                    }
                })
                .setNegativeButton(R.string.p_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (AmbilWarnaDialog.this.listener != null)
                            AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back key or a touch outside the dialog.
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (AmbilWarnaDialog.this.listener != null)
                            AmbilWarnaDialog.this.listener.onCancel(AmbilWarnaDialog.this);
                    }
                })
                .create();

        if (phone)
            PhoneRefit();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void show() {
        dialog.show();
    }

    /** The colour the picker was opened for. */
    public int GetOldColor() {
        return oldColor;
    }

    /** A copy of the HSV being picked (hue 0..360, saturation and value 0..1). */
    public float[] GetDraftHsv() {
        return currentColorHsv.clone();
    }

    /** Alpha (0..255) the picked colour gets. */
    public int GetDraftAlpha() {
        return alpha;
    }

    /**
     * Phone layout only: sizes the square and the hue strip to the current screen and lays the
     * swatches under the picker (portrait) or beside it (landscape).
     */
    public void PhoneRefit() {
        if (!phone || viewPhoneRoot == null)
            return;
        final Resources res = context.getResources();
        final DisplayMetrics dm = res.getDisplayMetrics();
        final float dp = dm.density;
        final int hueW = res.getDimensionPixelSize(R.dimen.ambilwarna_hueWidth);
        final int spacer = res.getDimensionPixelSize(R.dimen.ambilwarna_spacer);
        final boolean landscape = dm.widthPixels > dm.heightPixels;

        // The dialog is at most 600dp wide and keeps 16dp free on each side of the screen; its
        // frame, the buttons and the swatches take the rest of the room.
        final int winW = Math.min(dm.widthPixels - Math.round(32 * dp), Math.round(600 * dp));
        int availW = winW - Math.round(48 * dp) - hueW - 3 * spacer;
        int availH;
        if (landscape) {
            // Swatch column beside the picker.
            availW -= Math.round(72 * dp) + spacer;
            availH = dm.heightPixels - Math.round(160 * dp);
        } else
            availH = dm.heightPixels - Math.round(260 * dp);
        final int side = Math.max(Math.round(64 * dp), Math.min(availW, availH));

        viewPhoneRoot.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        viewState.setOrientation(landscape ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // The arrow between the swatches points from the old colour to the new one.
        for (int i = 0; i < viewState.getChildCount(); i++) {
            final View child = viewState.getChildAt(i);
            if (child instanceof ImageView)
                ((ImageView) child).setImageResource(landscape
                        ? R.drawable.ambilwarna_arrow_down : R.drawable.ambilwarna_arrow_right);
        }

        ViewGroup.LayoutParams lp = viewSatVal.getLayoutParams();
        lp.width = side;
        lp.height = side;
        viewSatVal.setLayoutParams(lp);
        lp = viewHue.getLayoutParams();
        lp.width = hueW;
        lp.height = side;
        viewHue.setLayoutParams(lp);
        viewContainer.requestLayout();
    }

    float getHue() {
        return currentColorHsv[0];
    }

    /** The picked colour with the kept alpha. */
    int getColor() {
        return (alpha << 24) | (Color.HSVToColor(currentColorHsv) & 0x00ffffff);
    }

    /** Puts the cursor across the hue strip at the current hue (0 at the top). */
    void MoveCursor() {
        final int h = viewHue.getHeight();
        if (h <= 0)
            return;
        float y = h - getHue() * h / 360.f;
        if (y >= h)
            y = 0.f;
        viewCursor.setX(viewHue.getLeft() + (viewHue.getWidth() - viewCursor.getWidth()) / 2.f);
        viewCursor.setY(viewHue.getTop() + y - viewCursor.getHeight() / 2.f);
    }

    /** Puts the target on the square at the current saturation and value. */
    void MoveTarget() {
        final int w = viewSatVal.getWidth();
        final int h = viewSatVal.getHeight();
        if (w <= 0 || h <= 0)
            return;
        final float x = currentColorHsv[1] * w;
        final float y = (1.f - currentColorHsv[2]) * h;
        viewTarget.setX(viewSatVal.getLeft() + x - viewTarget.getWidth() / 2.f);
        viewTarget.setY(viewSatVal.getTop() + y - viewTarget.getHeight() / 2.f);
    }

    /** Hue spectrum from 360 (top) down to 0 (bottom), matching the touch mapping. */
    static GradientDrawable HueGradient() {
        final int[] colors = new int[7];
        final float[] hsv = { 0.f, 1.f, 1.f };
        for (int i = 0; i < colors.length; i++) {
            hsv[0] = 360.f - 60.f * i;
            if (hsv[0] >= 360.f)
                hsv[0] = 0.f;
            colors[i] = Color.HSVToColor(hsv);
        }
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    static float Clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }
}
