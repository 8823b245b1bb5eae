/*
 * Draws a scaled cross-section of a test sample with the probe, its in-prism path, the traced ray
 * and the reflectors, and for sample codes 2 and 3 also a top view, and moves the probe when the
 * user drags on it. onDraw picks the effective view mode and lays out one or two regions. Each
 * region's draw method first sets a mm-to-pixel transform (PrepareTransform for the side view, the
 * top scale and origin fields for the top view), which Px/Py or PxTop/PzTop then apply. The scene
 * supplies the sample code, sizes, reflectors, probe and ray trace. Touch handling relies on the
 * transforms, the sideActive/topActive flags and topRegionTop left by the last drawn frame; it
 * writes the probe position back into the scene and runs the change and drag-end callbacks.
 * V2Layout computes the V2 outline points, arc angles and scale ticks for the normal and flipped
 * orientation.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Разрез тестового образца и положение ПЭП в масштабе.
 *
 * Рисует:
 *   • образец в разрезе X–Y (глубина отложена вниз) со шкалами и надписями;
 *   • корпус ПЭП с призмой и путь ультразвука внутри призмы;
 *   • луч из {@link SimRayTracer} по участкам (сплошной, пунктир, редкий
 *     пунктир), границу ближней зоны и точку отражения;
 *   • для сварного шва и образца с зарубкой — вид сверху X–Z.
 *
 * Положение ПЭП меняется перетаскиванием по экрану.
 *
 * <p>Координаты — мм образца; глубина (Y) отложена вниз. Масштаб и отступы
 * пересчитываются при каждой отрисовке.
 */
public class SimSceneView extends View {

    // ---- режим вида ----
    /** Только боковой разрез X–Y. */
    public static final int VIEW_SIDE = 0;
    /** Только вид сверху X–Z. */
    public static final int VIEW_TOP  = 1;
    /** Разделённый экран: сверху разрез, снизу вид сверху. */
    public static final int VIEW_BOTH = 2;

    /**
     * Colors are packed ARGB; the top byte 0xFF is fully opaque, while lower top bytes such as
     * 0x66 or 0x40 make a paint see-through.
     */
    private static final int COLOR_BG          = 0xFF1A1D22;
    private static final int COLOR_BLOCK       = 0xFF2C333D;
    private static final int COLOR_OUTLINE     = 0xFF8FA1B3;
    private static final int COLOR_NEAR_FIELD  = 0xFF2196F3;   // граница ближней зоны
    private static final int COLOR_SO2_METAL_TOP = 0xFF3D4650;
    private static final int COLOR_SO2_METAL_BOT = 0xFF262D36;
    private static final int COLOR_RAY         = 0xFFFFC107;
    private static final int COLOR_RAY_LEG2    = 0x66FFC107;   // второй участок луча, полупрозрачный
    private static final int COLOR_PROBE       = 0xFFB0BEC5;
    private static final int COLOR_PROBE_PRISM = 0xFF78868F;   // призма
    private static final int COLOR_ENGRAVE      = 0xFFB6C6D6;  // засечки шкал
    private static final int COLOR_ENGRAVE_TEXT = 0xFFC9D5E1;   // подписи шкал
    private static final int COLOR_STAMP        = 0xFF7E8C9B;   // клеймо образца
    /**
     * Package-private so other code can match this color; here it fills the echo hit dot and its
     * halo ring.
     */
    static final int SYNC_COLOR        = 0xFFFF7043;   // точка отражения

    /**
     * The probe body is sized in sample millimetres, so it grows and shrinks with the sample scale
     * instead of keeping a fixed pixel size.
     */
    private static final float PROBE_W_MM = 18f;          // ширина корпуса ПЭП
    private static final float PROBE_H_MM = 12f;          // высота корпуса ПЭП
    private static final float SO2_LABEL_TOP_CLEAR_DP = 24f;
    private static final float SO2_LABEL_BOT_CLEAR_DP = 24f;
    /**
     * Share of the view height given to the side view in VIEW_BOTH; for a 1000 px tall view the
     * side view gets 450 px and the top view the remaining 550 px.
     */
    private static final float SIDE_VIEW_FRACTION = 0.45f;

    /**
     * Stays null until SetScene; while null, onDraw paints only the background and onTouchEvent
     * does not consume touches.
     */
    private SimScene scene = null;
    private Runnable onSceneChanged = null;
    private Runnable onDragEnd = null;
    /**
     * Rewritten by each successful PrepareTransform; touch conversion in MoveProbeToSidePixel uses
     * whatever values the last drawn frame left here.
     */
    private float scale  = 1f;            // px на мм
    private float originX = 0f, originY = 0f;   // px точки (x=0, y=0)

    /**
     * Several of these paints (blockFill, scaleText, labelPaint, defectPaint) have their color,
     * shader, alignment, size or alpha changed for a single draw call. Most of those changes are
     * put back afterwards, so later drawing sees the values set in InitPaints.
     */
    private final Paint blockFill      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blockOutline   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint holePaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rayLeg1        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rayLeg2        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rayLeg3     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nearFieldPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hitPaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hitHalo        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint probeBody      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint probePrism     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint probeExit      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint prismRayPaint  = new Paint(Paint.ANTI_ALIAS_FLAG);  // путь в призме
    private final Paint piezoPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);  // пьезоэлемент
    private final Paint textPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint weldBead       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint defectPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scaleTick      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint scaleText      = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);  // клеймо образца
    private final Paint leaderPaint    = new Paint(Paint.ANTI_ALIAS_FLAG);  // выноски
    private final Paint bevelPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);  // блик фаски
    /**
     * Shared by the probe body and the prism outline; DrawProbe resets it before each shape.
     */
    private final Path  probePath      = new Path();
    private final Path  weldPath       = new Path();
    private final Path  zarubkaNotchPath = new Path();   // вырез зарубки

    // ---- вид сверху X–Z ----
    private int viewMode = VIEW_SIDE;
    /** Масштаб и отступ активного вида сверху (обновляются каждым кадром). */
    private float topScaleX = 0f, topScaleZ = 0f;
    /**
     * In VIEW_BOTH these copy the side view's originX and scale, so the X axis of both views lines
     * up.
     */
    private float topOriginX = 0f, topOriginZ = 0f;
    /** Какие виды были отрисованы в последнем кадре (для маршрутизации касаний). */
    private boolean sideActive = false, topActive = false;
    /** Верхняя граница области вида сверху. */
    private float topRegionTop = 0f;

    /**
     * Translucent fill for the scanning zone beside the weld cap in the top view.
     */
    private final Paint zonePaint  = new Paint(Paint.ANTI_ALIAS_FLAG); // зона прозвучивания
    private final Paint seamPaint  = new Paint(Paint.ANTI_ALIAS_FLAG); // ось шва

    /**
     * Set on ACTION_DOWN, so MOVE and UP events move the probe only after a down event that
     * reached this view.
     */
    private boolean dragging = false;
    /** Декоративные надписи и шкалы. */
    private boolean decorEnabled = true;
    /** Маркер точки выхода луча. */
    private boolean exitMarkVisible = true;

    /**
     * Both constructors call InitPaints, since the paints depend on the display density taken from
     * resources.
     */
    public SimSceneView(Context c) { super(c); InitPaints(); }
    public SimSceneView(Context c, AttributeSet a) { super(c, a); InitPaints(); }

    /**
     * Every stroke width, dash length and text size is given in dp and multiplied by density; at
     * density 2 the 2 dp first ray leg is 4 px wide.
     */
    private void InitPaints() {
        float dp = getResources().getDisplayMetrics().density;
        blockFill.setStyle(Paint.Style.FILL);
        blockFill.setColor(COLOR_BLOCK);
        blockOutline.setStyle(Paint.Style.STROKE);
        blockOutline.setStrokeWidth(1.5f * dp);
        blockOutline.setColor(COLOR_OUTLINE);
        holePaint.setStyle(Paint.Style.STROKE);
        holePaint.setStrokeWidth(1.5f * dp);
        holePaint.setColor(0xFFE3EAF2);

        rayLeg1.setStyle(Paint.Style.STROKE);
        rayLeg1.setStrokeWidth(2f * dp);
        rayLeg1.setColor(COLOR_RAY);
        rayLeg2.setStyle(Paint.Style.STROKE);
        rayLeg2.setStrokeWidth(1.5f * dp);
        rayLeg2.setColor(COLOR_RAY_LEG2);
        // Second leg dash pattern: 6 dp drawn, 4 dp gap; the third leg uses 3 dp on, 4 dp off and
        // a fainter color.
        rayLeg2.setPathEffect(new DashPathEffect(new float[]{6f * dp, 4f * dp}, 0));
        rayLeg3.setStyle(Paint.Style.STROKE);
        rayLeg3.setStrokeWidth(1.2f * dp);
        rayLeg3.setColor(0x40FFC107);
        rayLeg3.setPathEffect(new DashPathEffect(new float[]{3f * dp, 4f * dp}, 0));
        nearFieldPaint.setStyle(Paint.Style.STROKE);
        nearFieldPaint.setStrokeWidth(3f * dp);
        nearFieldPaint.setStrokeCap(Paint.Cap.ROUND);
        nearFieldPaint.setColor(COLOR_NEAR_FIELD);

        weldBead.setStyle(Paint.Style.FILL);
        weldBead.setColor(0xFF3A4450);

        defectPaint.setStyle(Paint.Style.STROKE);
        defectPaint.setStrokeWidth(2f * dp);
        defectPaint.setColor(0xFFE57373);

        hitPaint.setStyle(Paint.Style.FILL);
        hitPaint.setColor(SYNC_COLOR);
        hitHalo.setStyle(Paint.Style.STROKE);
        hitHalo.setStrokeWidth(2f * dp);
        hitHalo.setColor(SYNC_COLOR);
        // Alpha 120 of 255 makes the halo ring about half transparent around the solid hit dot.
        hitHalo.setAlpha(120);

        probeBody.setStyle(Paint.Style.FILL);
        probeBody.setColor(COLOR_PROBE);
        probePrism.setStyle(Paint.Style.FILL);
        probePrism.setColor(COLOR_PROBE_PRISM);
        probeExit.setStyle(Paint.Style.STROKE);
        probeExit.setStrokeWidth(1.6f * dp);
        probeExit.setStrokeCap(Paint.Cap.BUTT);
        probeExit.setColor(0xFFEF5350);
        prismRayPaint.setStyle(Paint.Style.STROKE);
        prismRayPaint.setStrokeWidth(1.6f * dp);
        prismRayPaint.setColor(0xB0FFD54F);
        piezoPaint.setStyle(Paint.Style.STROKE);
        piezoPaint.setStrokeWidth(3f * dp);
        piezoPaint.setStrokeCap(Paint.Cap.ROUND);
        piezoPaint.setColor(0xFFCFD8DC);
        textPaint.setColor(0xFFB6C2CE);
        textPaint.setTextSize(10f * dp);

        scaleTick.setStyle(Paint.Style.STROKE);
        scaleTick.setStrokeWidth(1.2f * dp);
        scaleTick.setColor(COLOR_ENGRAVE);
        scaleText.setColor(COLOR_ENGRAVE_TEXT);
        scaleText.setTextSize(9f * dp);
        scaleText.setTextAlign(Paint.Align.CENTER);

        leaderPaint.setStyle(Paint.Style.STROKE);
        leaderPaint.setStrokeWidth(1f * dp);
        leaderPaint.setColor(COLOR_ENGRAVE);

        labelPaint.setStyle(Paint.Style.FILL);
        labelPaint.setColor(COLOR_STAMP);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);

        bevelPaint.setStyle(Paint.Style.STROKE);
        bevelPaint.setStrokeWidth(1f * dp);
        bevelPaint.setColor(0x33FFFFFF);

        // зона прозвучивания и ось шва на виде сверху
        zonePaint.setStyle(Paint.Style.FILL);
        zonePaint.setColor(0x2255C1B8);
        seamPaint.setStyle(Paint.Style.STROKE);
        seamPaint.setStrokeWidth(1f * dp);
        seamPaint.setColor(COLOR_OUTLINE);
        seamPaint.setPathEffect(new DashPathEffect(new float[]{5f * dp, 4f * dp}, 0));
    }

    /**
     * Stores the scene and both callbacks, either of which may be null, and requests a redraw.
     */
    public void SetScene(SimScene aScene, Runnable aOnChanged, Runnable aOnDragEnd) {
        scene = aScene;
        onSceneChanged = aOnChanged;
        onDragEnd = aOnDragEnd;
        invalidate();
    }

    /** Показывает или скрывает декоративные надписи и шкалы. */
    public void SetDecorEnabled(boolean aEnabled) {
        // Returning early when nothing changes avoids an extra invalidate and redraw.
        if (decorEnabled == aEnabled) return;
        decorEnabled = aEnabled;
        invalidate();
    }

    /** Показывает или скрывает маркер точки выхода луча. */
    public void SetExitMarkVisible(boolean aVisible) {
        if (exitMarkVisible == aVisible) return;
        exitMarkVisible = aVisible;
        invalidate();
    }

    /** Задаёт вид: VIEW_SIDE / VIEW_TOP / VIEW_BOTH. */
    public void SetViewMode(int aMode) {
        // Values outside 0..2 are ignored and the current mode is kept.
        if (aMode < VIEW_SIDE || aMode > VIEW_BOTH) return;
        if (aMode == viewMode) return;
        viewMode = aMode;
        invalidate();
    }

    public int GetViewMode() { return viewMode; }

    /**
     * Координата X образца → пиксель экрана по X (бокового разреза).
     * @param aXMm Координата вдоль разреза, мм.
     * @return Пиксель экрана.
     */
    public float PixelForXMm(double aXMm) { return Px(aXMm); }

    /**
     * Эффективный вид для отрисовки. Вид сверху есть только у сварного шва (2)
     * и образца с зарубкой (3); остальные образцы всегда рисуются сбоку.
     */
    private int EffectiveViewMode() {
        // Needs a non-null scene. Samples other than 2 and 3 get VIEW_SIDE whatever viewMode
        // holds, so the stored mode takes effect again once such a sample is selected.
        int sample = scene.GetSample();
        if (sample != 2 && sample != 3) return VIEW_SIDE;
        return viewMode;
    }

    /** Левая граница образца по X, мм. */
    private float SampleMinX() {
        // Left edge used for centring: the SO-3 semicircle is centred on x = 0 and so starts at
        // -55 mm, V2 takes its edge from V2Layout, and every other sample starts at 0.
        switch (scene.GetSample()) {
            case 1:  return -55f;                               // СО-3
            case 5:  return (float)V2Layout.MinXMm(scene);      // V2
            default: return 0f;
        }
    }

    /** Ширина образца (мм), которая должна полностью поместиться на экране. */
    private float SampleWidthMm() {
        // Width that PrepareTransform fits horizontally; for sample codes 2, 4 and 5 it depends on
        // the current thickness or V2 orientation.
        switch (scene.GetSample()) {
            case 1:  return 110f;   // СО-3: полукруг R55
            case 2:  return (float)SimSceneConstants.WeldLengthMm(scene.GetWeldThickness());
            case 3:  return 150f;   // образец с зарубкой
            case 4:  return (float)SimSceneConstants.BcoLengthMm(scene.GetBcoThickness());
            case 5:  return (float)V2Layout.WidthMm(scene);
            default: return 210f;   // СО-2
        }
    }

    /** Высота образца (мм). */
    private float SampleHeightMm() {
        // For the weld the extra 1.5 mm matches the root bulge drawn in DrawWeld, whose quadratic
        // curve peaks 1.5 mm below the bottom face.
        switch (scene.GetSample()) {
            case 1:  return 55f;
            case 2:  return (float)(scene.GetWeldThickness() + 1.5);
            case 3:  return (float)scene.GetWeldThickness();
            case 4:  return (float)scene.GetBcoThickness();
            case 5:  return (float)V2Layout.HeightMm(scene);
            default: return 59f;
        }
    }

    /**
     * Подбирает масштаб и отступы под область; над образцом оставляется 20 мм
     * под корпус ПЭП, под образцом с зарубкой — место под подписи.
     * @return false, если область вырождена.
     */
    private boolean PrepareTransform(float a_x0, float a_y0, float a_w, float a_h)
    {
        // Example at density 2 (pad 16 px) in a 1080 × 600 px area with SO-2 (210 × 59 mm): availW
        // = 1048 and availH = 568. The scale is min(1048/210 ≈ 4.99, 568/79 ≈ 7.19) = 4.99 px/mm.
        // That gives originX = 16, and originY = 16 + 99.8 + (568 − 394.2)/2 ≈ 202.7.
        float dp = getResources().getDisplayMetrics().density;
        float pad = 8f * dp;
        float labelArea = (scene.GetSample() == 3) ? 40f * dp : 0f;
        float availW = a_w - 2f * pad;
        float availH = a_h - 2f * pad - labelArea;
        // A region too small for the padding returns false and leaves scale and origin from the
        // previous frame.
        if (availW <= 0f || availH <= 0f) return false;
        scale = Math.min(availW / SampleWidthMm(), availH / (SampleHeightMm() + 20f));
        // центрирование по ширине и высоте
        originX = a_x0 + pad + (availW - SampleWidthMm() * scale) * 0.5f - SampleMinX() * scale;
        // The surface y = 0 lies 20 mm (scaled) below the top of the fitted box, which is the room
        // left above the sample for the probe body.
        originY = a_y0 + pad + scale * 20f + (availH - (SampleHeightMm() + 20f) * scale) * 0.5f;
        return true;
    }

    /**
     * Side-view mapping from sample mm to pixels; depth grows downward because screen Y grows
     * downward.
     */
    private float Px(double aX) { return originX + (float)aX * scale; }
    private float Py(double aY) { return originY + (float)aY * scale; }

    // Преобразования вида сверху
    private float PxTop(double aX) { return topOriginX + (float)aX * topScaleX; }
    /**
     * Top-view mapping; X and Z have separate scales, so the top view is generally not drawn to
     * equal proportions.
     */
    private float PzTop(double aZ) { return topOriginZ + (float)aZ * topScaleZ; }

    @Override
    protected void onDraw(Canvas aCanvas) {
        // The background is painted first, so a view without a scene still shows a plain fill.
        aCanvas.drawColor(COLOR_BG);
        if (scene == null) return;

        float w = getWidth(), h = getHeight();
        // Both flags are cleared each frame and set only by the views that actually draw, so touch
        // routing matches the latest layout.
        sideActive = false;
        topActive = false;
        int eff = EffectiveViewMode();
        if (eff == VIEW_TOP) {
            DrawTopView(aCanvas, 0f, 0f, w, h);
        } else if (eff == VIEW_BOTH) {
            // Split view: the side view gets the upper SIDE_VIEW_FRACTION of the height, the top
            // view the rest, with a separator line at the split.
            float split = h * SIDE_VIEW_FRACTION;
            DrawSideView(aCanvas, 0f, 0f, w, split);
            aCanvas.drawLine(0f, split, w, split, blockOutline);
            DrawTopView(aCanvas, 0f, split, w, h - split);
        } else {
            DrawSideView(aCanvas, 0f, 0f, w, h);
        }
    }

    /** Вид сбоку X–Y в переданной области. */
    private void DrawSideView(Canvas aCanvas, float aX0, float aY0, float aW, float aH) {
        // If the transform fails, nothing is drawn here and sideActive stays false, so touches are
        // not sent to the side view.
        if (!PrepareTransform(aX0, aY0, aW, aH)) return;
        sideActive = true;
        aCanvas.save();
        // The clip keeps labels and the probe inside this region, so in split view they do not
        // spill into the top view below.
        aCanvas.clipRect(aX0, aY0, aX0 + aW, aY0 + aH);

        // Sample codes: 1 SO-3, 2 weld, 3 notch plate, 4 plate with a row of holes, 5 V2; any
        // other code draws SO-2.
        switch (scene.GetSample()) {
            case 1:  DrawSO3(aCanvas); break;
            case 2:  DrawWeld(aCanvas); break;
            case 3:  DrawZarubka(aCanvas); break;
            case 4:  DrawBco(aCanvas); break;
            case 5:  DrawV2(aCanvas); break;
            default: DrawSO2(aCanvas); break;
        }

        SimRayTracer.Trace t = scene.GetTrace();
        if (scene.IsRayVisible() && t != null) {
            // поперечная черта на границе ближней зоны
            if (scene.IsNearFieldVisible() && t.segments.length > 0) {
                // The near-field tick goes at the end of the last segment that NearFieldSegments
                // returns for the near-field length. When it returns none, the tick goes at the
                // start of the first trace segment and takes that segment's direction.
                double nearMm = SimSceneConstants.NearFieldInMetalMm(scene.GetFreqMhz(), scene.GetProbe());
                SimRayTracer.Segment[] nf = SimRayTracer.NearFieldSegments(t.segments, nearMm);
                float dp = getResources().getDisplayMetrics().density;
                SimRayTracer.Segment boundary = nf.length > 0
                        ? nf[nf.length - 1] : t.segments[0];
                float bx = Px(nf.length > 0 ? boundary.x1 : boundary.x0);
                float by = Py(nf.length > 0 ? boundary.y1 : boundary.y0);
                float dx = Px(boundary.x1) - Px(boundary.x0);
                float dy = Py(boundary.y1) - Py(boundary.y0);
                float len = (float)Math.hypot(dx, dy);
                // Segments shorter than 1 px are skipped, since their direction cannot be
                // normalised reliably.
                if (len > 1f) {
                    // (nx, ny) is the segment direction turned 90° and scaled to 6 dp; a
                    // horizontal segment with dx = 10, dy = 0 gives nx = 0, ny = 6 dp, so the tick
                    // is vertical and 12 dp long.
                    float nx = -dy / len * (6f * dp);
                    float ny = dx / len * (6f * dp);
                    aCanvas.drawLine(bx - nx, by - ny, bx + nx, by + ny, nearFieldPaint);
                }
            }
            // Leg 1 is drawn solid, leg 2 dashed and half transparent, and any other leg number
            // with the faint sparse dash.
            for (SimRayTracer.Segment s : t.segments) {
                float x0 = Px(s.x0), y0 = Py(s.y0), x1 = Px(s.x1), y1 = Py(s.y1);
                aCanvas.drawLine(x0, y0, x1, y1, s.leg == 1
                        ? rayLeg1
                        : (s.leg == 2 ? rayLeg2 : rayLeg3));
            }
            // The echo point gets a 4 dp filled dot and a 7 dp semi-transparent ring.
            if (t.HasEcho()) {
                float dp = getResources().getDisplayMetrics().density;
                float hx = Px(t.hitXMm), hy = Py(t.hitYMm);
                aCanvas.drawCircle(hx, hy, 4f * dp, hitPaint);
                aCanvas.drawCircle(hx, hy, 7f * dp, hitHalo);
            }
        }
        // The probe is drawn after the sample and the ray so it sits on top of them; restore then
        // removes this region's clip.
        DrawProbe(aCanvas);
        aCanvas.restore();
    }

    /**
     * Вид сверху X–Z сварного образца: пластина длиной 200 мм вдоль шва,
     * валик, ось шва, зона прозвучивания, отражатели и ПЭП.
     */
    private void DrawTopView(Canvas aCanvas, float aX0, float aY0, float aW, float aH) {
        // The notch plate has its own top view geometry.
        if (scene.GetSample() == 3) {
            DrawZarubkaTopView(aCanvas, aX0, aY0, aW, aH);
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        float pad = 8f * dp;
        // The weld plate width in X comes from thickness, while its length along the seam is fixed
        // at 200 mm.
        double wMm = SimSceneConstants.WeldLengthMm(scene.GetWeldThickness());
        topOriginZ = aY0 + pad;
        float longMm = 200f;   // длина пластины вдоль шва
        // Z is scaled so the 200 mm plate length fills the height minus padding.
        topScaleZ = (aH - 2f * pad) / longMm;
        // In split view X reuses the side view transform, so the probe and reflectors sit
        // vertically above their side-view positions; otherwise the plate width fills the region.
        if (EffectiveViewMode() == VIEW_BOTH) {
            // разделённый экран: X совпадает с видом сбоку
            topOriginX = originX;
            topScaleX  = scale;
        } else {
            topOriginX = aX0 + pad;
            topScaleX  = (aW - 2f * pad) / (float)wMm;
        }
        // A non-positive scale means the region is too small; topActive stays false, so touches go
        // to the side view.
        if (topScaleX <= 0f || topScaleZ <= 0f) return;
        topActive = true;
        topRegionTop = aY0;

        aCanvas.save();
        aCanvas.clipRect(aX0, aY0, aX0 + aW, aY0 + aH);

        float outX0 = PxTop(0), outX1 = PxTop(wMm);
        float outZ0 = PzTop(0),  outZ1 = PzTop(longMm);

        aCanvas.drawRect(outX0, outZ0, outX1, outZ1, blockFill);

        float centerMm = (float)SimSceneConstants.WeldCenterXMm(scene.GetWeldThickness());
        float halfMm = (float)SimSceneConstants.WeldCapHalfWidthMm(scene.GetWeldThickness());
        // Зона прозвучивания по обе стороны валика: 2·t·tg(α) для наклонного ПЭП, иначе 25 мм.
        double dMm = (scene.GetProbe().angleDeg > 0)
                ? scene.GetWeldThickness() * 2.0 * Math.tan(Math.toRadians(scene.GetProbe().angleDeg))
                : 25.0;
        // Zone edges are clamped to the plate [0, wMm]. At 10 mm thickness and 45°, d = 10·2·tan
        // 45° = 20 mm on each side of the cap; at 70° it is about 55 mm.
        float zoneFarLX = PxTop(Math.max(0, centerMm - halfMm - dMm));
        float zoneFarRX = PxTop(Math.min(wMm, centerMm + halfMm + dMm));
        // The zone is drawn as two bands left and right of the cap, and the cap rectangle is then
        // filled over the middle.
        aCanvas.drawRect(zoneFarLX, outZ0, PxTop(centerMm - halfMm), outZ1, zonePaint);
        aCanvas.drawRect(PxTop(centerMm + halfMm), outZ0, zoneFarRX, outZ1, zonePaint);
        aCanvas.drawRect(PxTop(centerMm - halfMm), outZ0, PxTop(centerMm + halfMm), outZ1, weldBead);
        // ось шва
        aCanvas.drawLine(PxTop(centerMm), outZ0, PxTop(centerMm), outZ1, seamPaint);

        // The outline is drawn after the fills so it stays visible along the plate edges.
        aCanvas.drawRect(outX0, outZ0, outX1, outZ1, blockOutline);

        // отражатели: крестик в круге
        if (scene.IsRayVisible()) {
            // Alpha is reset to 255 here because DrawWeld leaves defectPaint at a distance-based
            // alpha after the side view has been drawn.
            for (SimSceneConstants.Reflector r : scene.GetReflectors()) {
                float cx = PxTop(r.xMm);
                float ca = PzTop(r.alongZMm);
                defectPaint.setAlpha(255);
                float sz = 4f * dp;
                aCanvas.drawLine(cx - sz, ca - sz, cx + sz, ca + sz, defectPaint);
                aCanvas.drawLine(cx - sz, ca + sz, cx + sz, ca - sz, defectPaint);
                aCanvas.drawCircle(cx, ca, sz + 1.5f * dp, defectPaint);
            }
        }

        DrawProbeTop(aCanvas, dp);
        aCanvas.restore();
    }

    /**
     * ПЭП на виде сверху: корпус, маркер точки выхода и стрелка направления луча.
     */
    private void DrawProbeTop(Canvas aCanvas, float aDp) {
        // The direction arrow points to +X when the frame is right-facing and to −X otherwise.
        SimSceneConstants.ProbeFrame pf = scene.GetProbeFrame();
        float dirx = pf.IsRight() ? 1f : -1f;
        // The exit point uses the probe X; the Z station is the along-seam position, or for the
        // notch plate the notch Z.
        float prx = PxTop(scene.GetProbeX()), prz = PzTop(TopStationZMm());
        // The body is centred on the sole centre, which is offset from the exit point, so the exit
        // mark does not sit in the middle of the body.
        float ccx = PxTop(ProbeSoleCenterMm(pf));
        // The body spans 18 mm in X (9 mm each side) in the top X scale and 12 mm in Z (6 mm each
        // side) in the top Z scale.
        float hw = PROBE_W_MM * topScaleX * 0.5f;
        float hh = 6f * topScaleZ;
        android.graphics.RectF body = new android.graphics.RectF(ccx - hw, prz - hh, ccx + hw, prz + hh);
        aCanvas.drawRoundRect(body, 3f * aDp, 3f * aDp, probeBody);
        aCanvas.drawRoundRect(body, 3f * aDp, 3f * aDp, blockOutline);
        if (exitMarkVisible) {
            // The exit mark is a short cross line covering 30 % of the half height on each side of
            // the probe centre line.
            float hc = hh * 0.3f;
            aCanvas.drawLine(prx, prz - hc, prx, prz + hc, probeExit);
        }
        // стрелка направления луча
        float beam = 14f * dirx * aDp, back = 5f * dirx * aDp, wing = 4f * aDp;
        float tx = prx + beam;
        aCanvas.drawLine(prx, prz, tx, prz, rayLeg1);
        aCanvas.drawLine(tx, prz, tx - back, prz - wing, rayLeg1);
        aCanvas.drawLine(tx, prz, tx - back, prz + wing, rayLeg1);
    }

    /**
     * Вид сверху образца с зарубкой: пластина 150 × 50 мм и зарубка у x = 30 мм.
     */
    private void DrawZarubkaTopView(Canvas aCanvas, float aX0, float aY0, float aW, float aH) {
        // The notch plate top view is a 150 × 50 mm rectangle, scaled like the weld top view.
        float dp = getResources().getDisplayMetrics().density;
        float pad = 8f * dp;
        float lengthMm = 150f;
        float widthMm = 50f;
        topOriginZ = aY0 + pad;
        topScaleZ  = (aH - 2f * pad) / widthMm;
        if (EffectiveViewMode() == VIEW_BOTH) {
            topOriginX = originX;          // разделённый экран: X совпадает с видом сбоку
            topScaleX  = scale;
        } else {
            topOriginX = aX0 + pad;
            topScaleX  = (aW - 2f * pad) / lengthMm;
        }
        if (topScaleX <= 0f || topScaleZ <= 0f) return;
        topActive = true;
        topRegionTop = aY0;

        aCanvas.save();
        aCanvas.clipRect(aX0, aY0, aX0 + aW, aY0 + aH);

        float outX0 = PxTop(0), outX1 = PxTop(lengthMm);
        float outZ0 = PzTop(0), outZ1 = PzTop(widthMm);
        aCanvas.drawRect(outX0, outZ0, outX1, outZ1, blockFill);

        // Зарубка на виде сверху — прямоугольник по центру ширины.
        SimSceneConstants.ZarubkaSize az = SimSceneConstants.ZarubkaSizeForThickness(scene.GetWeldThickness());
        // The notch sits at x = 30 mm and extends to the left of that line, matching the side-view
        // triangle, with its width centred on z = 25 mm.
        float xStep = PxTop(30.0);
        // Minimum pixel sizes (5 dp in X, 2.5 dp half width in Z) keep a small notch visible at
        // low scales.
        float wx = Math.max((float)az.heightMm * topScaleX, 5f * dp);
        float spanZ  = (float)(az.widthMm * 0.5) * topScaleZ;
        float z0 = PzTop(25.0);
        float z1 = Math.max(spanZ, 2.5f * dp);
        // When flipped, the notch is on the top face, as DrawZarubka draws it. It is shown here as
        // a background-coloured cut with a solid outline; otherwise only a dashed outline is
        // drawn.
        if (scene.IsZarubkaFlipped()) {
            // blockFill is turned to the background color for one rectangle and put back to the
            // block color right after.
            blockFill.setColor(COLOR_BG);
            aCanvas.drawRect(xStep - wx, z0 - z1, xStep, z0 + z1, blockFill);
            blockFill.setColor(COLOR_BLOCK);
            aCanvas.drawRect(xStep - wx, z0 - z1, xStep, z0 + z1, holePaint);
        } else {
            aCanvas.drawRect(xStep - wx, z0 - z1, xStep, z0 + z1, seamPaint);
        }
        aCanvas.drawRect(outX0, outZ0, outX1, outZ1, blockOutline);

        DrawProbeTop(aCanvas, dp);
        aCanvas.restore();
    }

    /**
     * Образец с рядом отверстий: пластина, отверстия с подписями глубины
     * (подписи не накладываются друг на друга), клеймо и диаметр.
     */
    private void DrawBco(Canvas aCanvas) {
        // The plate gets a vertical gradient, a bevel highlight line, the holes with depth labels,
        // a stamp, and a diameter mark under the last label.
        float dp = getResources().getDisplayMetrics().density;
        float x0 = Px(0);
        float x1 = Px(SimSceneConstants.BcoLengthMm(scene.GetBcoThickness()));
        float y0 = Py(0);
        float y1 = Py(scene.GetBcoThickness());
        // The gradient shader is attached only for this fill and removed before the outline,
        // because blockFill is shared with other samples.
        blockFill.setShader(new LinearGradient(0, y0, 0, y1, COLOR_SO2_METAL_TOP, COLOR_SO2_METAL_BOT, Shader.TileMode.CLAMP));
        aCanvas.drawRect(x0, y0, x1, y1, blockFill);
        blockFill.setShader(null);
        aCanvas.drawRect(x0, y0, x1, y1, blockOutline);
        aCanvas.drawLine(x0 + 2f * dp, y0 + 1.5f * dp, x1 - 2f * dp, y0 + 1.5f * dp, bevelPaint);

        SimSceneConstants.Reflector[] refs = scene.GetReflectors();
        // Depth labels are kept at least 12 dp apart: lastY = max(hole y, previous label y +
        // step). With step 24 px and holes at 100, 105 and 130 px, the labels land at 100, 124 and
        // 148 px.
        float step = 12f * dp;
        float lastY = Float.NEGATIVE_INFINITY;
        for (SimSceneConstants.Reflector r : refs) {
            float cx = Px(r.xMm), cy = Py(r.depthMm);
            // A 2.5 dp minimum radius keeps small holes visible at low scale.
            float rr = Math.max((float)(r.diamMm * 0.5) * scale, 2.5f * dp);
            aCanvas.drawCircle(cx, cy, rr, holePaint);
            aCanvas.drawPoint(cx, cy, holePaint);
            float tx = cx + rr + 10f * dp;
            lastY = Math.max(cy, lastY + step);
            aCanvas.drawLine(cx + rr * 0.7f, cy, tx - 2f * dp, lastY, leaderPaint);
            // scaleText is centre aligned by default; left alignment is set for this label and put
            // back so the other scales are unaffected.
            scaleText.setTextAlign(Paint.Align.LEFT);
            aCanvas.drawText(FormatMm(r.depthMm), tx, lastY + 3.5f * dp, scaleText);
            scaleText.setTextAlign(Paint.Align.CENTER);
        }
        DrawBcoStamp(aCanvas, x0, x1, y0, y1, dp);
        // The diameter mark uses the last reflector in the array and starts one label step below
        // the last depth label.
        DrawBcoDiamMark(aCanvas, refs[refs.length - 1], lastY + step, dp);
    }

    /** Целое число мм без дробной части, иначе два знака после точки. */
    private static String FormatMm(double mm) {
        // Whole values print without decimals and others with two: 12.0 gives "12", 12.5 gives
        // "12.50".
        if (mm == Math.rint(mm)) return Integer.toString((int)mm);
        return String.format(Locale.US, "%.2f", mm);
    }

    private void DrawBcoStamp(Canvas aCanvas, float aX0, float aX1, float aY0, float aY1, float aDp) {
        // The text height is max(8 dp, 4.4 mm scaled), capped at 40 % of the plate height, and the
        // stamp is centred 28 % of the plate width right of the middle.
        String s = getResources().getString(R.string.sim_bco_label);
        float maxH = Math.min(Math.max(8f * aDp, scale * 4.4f), (aY1 - aY0) * 0.4f);
        labelPaint.setTextSize(maxH);
        float maxW = (aX1 - aX0) * 0.30f;
        // Text width grows in proportion to text size, so multiplying the size by maxW/width makes
        // it fit exactly; a 300 px label with maxW 240 px gets a size factor of 0.8.
        if (labelPaint.measureText(s) > maxW) { maxH *= maxW / labelPaint.measureText(s); labelPaint.setTextSize(maxH); }
        labelPaint.setLetterSpacing(0.06f);
        aCanvas.drawText(s, (aX0 + aX1) * 0.5f + (aX1 - aX0) * 0.28f, (aY0 + aY1) * 0.5f + maxH * 0.35f, labelPaint);
    }

    /** Выноска с диаметром отверстий, ниже подписей глубины. */
    private void DrawBcoDiamMark(Canvas aCanvas, SimSceneConstants.Reflector aRef, float aBaseY, float aDp) {
        float cx = Px(aRef.xMm), cy = Py(aRef.depthMm);
        float rr = Math.max((float)(aRef.diamMm * 0.5) * scale, 2.5f * aDp);
        float tx = cx + rr + 10f * aDp;
        // The label sits at least 10 dp below the hole centre and no higher than aBaseY, so it
        // stays under the depth labels.
        float ty = Math.max(cy + 10f * aDp, aBaseY);
        aCanvas.drawLine(cx + rr * 0.7f, cy + rr * 0.7f, tx - 2f * aDp, ty, leaderPaint);
        scaleText.setTextAlign(Paint.Align.LEFT);
        aCanvas.drawText("Ø" + FormatMm(aRef.diamMm), tx, ty + 3.5f * aDp, scaleText);
        scaleText.setTextAlign(Paint.Align.CENTER);
    }

    // ----------------------------------------------------------------- V2
    // Контур из дуг R25 и R50 и малой наклонной грани.
    private void DrawV2(Canvas aCanvas) {
        // The flipped V2 uses the point-based outline from V2Layout; the normal one is built
        // directly from arcs centred at the origin.
        if (scene.IsV2Flipped()) {
            DrawV2Flipped(aCanvas);
            return;
        }
        float dp = getResources().getDisplayMetrics().density;
        float y0 = Py(0);
        // Both bounding squares are centred on (0, 0); arcTo uses them to trace circles of radius
        // 25 and 50 mm.
        RectF inner = new RectF(Px(-25), Py(-25), Px(25), Py(25));
        RectF outer = new RectF(Px(-50), Py(-50), Px(50), Py(50));

        // arcTo angles are in screen coordinates with Y down. Starting at 180° (−25, 0) and
        // sweeping −60° ends at 120°, the point (−12.5, 21.65) mm inside the sample.
        float aUp = 60f;
        // cut is the angle of the small face end on the R50 arc; sweeping by −cut brings the arc
        // back to 0°, the surface point (50, 0).
        float cut = (float)Math.toDegrees(Math.atan2(SimSceneConstants.V2SmallFaceEndYMm(),
                SimSceneConstants.V2SmallFaceEndXMm()));
        double fEx = SimSceneConstants.V2SmallFaceEndXMm(); // конец малой грани на дуге R50
        double fEy = SimSceneConstants.V2SmallFaceEndYMm();
        Path p = new Path();
        p.moveTo(Px(-25), y0);                                 // R25 на поверхности (y=0)
        p.arcTo(inner, 180f, -aUp, false);                     // дуга R25: 180° → 120°
        p.lineTo(Px(fEx), Py(fEy));                            // малая грань до дуги R50
        p.arcTo(outer, cut, -cut, false);                      // дуга R50 до y=0
        // close adds the straight surface edge from (50, 0) back to the start at (−25, 0).
        p.close();                                             // замыкание по поверхности

        // The gradient runs from the surface to the depth of the small face end, the lowest point
        // of the outline.
        blockFill.setShader(new LinearGradient(0, y0, 0, Py(fEy), COLOR_SO2_METAL_TOP, COLOR_SO2_METAL_BOT, Shader.TileMode.CLAMP));
        aCanvas.drawPath(p, blockFill);
        blockFill.setShader(null);
        aCanvas.drawPath(p, blockOutline);
        // The bevel highlight spans the surface from −25 to 50 mm, minus 2 dp at each end.
        aCanvas.drawLine(Px(-25) + 2f * dp, y0 + 1.5f * dp, Px(50) - 2f * dp, y0 + 1.5f * dp, bevelPaint);

        aCanvas.drawLine(Px(0), y0, Px(0), y0 + 9f * dp, scaleTick); // отметка центра
        aCanvas.drawText("0", Px(0) - 3f * dp, y0 + 20f * dp, textPaint);

        // Each hole's label sits 8 mm right of and 4 mm below the hole centre, with a leader from
        // the circle's right edge.
        for (SimSceneConstants.Reflector r : scene.GetReflectors()) {
            float cx = Px(r.xMm), cy = Py(r.depthMm);
            float rr = Math.max((float)(r.diamMm * 0.5) * scale, 2.5f * dp);
            aCanvas.drawCircle(cx, cy, rr, holePaint);
            aCanvas.drawPoint(cx, cy, holePaint);
            float tx = Px(r.xMm + 8), ty = Py(r.depthMm + 4);
            aCanvas.drawLine(cx + rr * 0.7f, cy, tx - 2f * dp, ty, leaderPaint);
            // The label string takes the diameter rounded to whole mm and the depth from
            // DepthText.
            aCanvas.drawText(getResources().getString(R.string.sim_v2_hole_label, (int)Math.round(r.diamMm),
                    V2Layout.DepthText(r.depthMm)), tx, ty + 4f * dp, textPaint);
        }

        DrawV2AngleScale(aCanvas, dp);
        DrawV2SmallFaceScale(aCanvas, dp);
        DrawV2RadiusMarks(aCanvas, dp, 25, 50);
    }

    /** Угломерная шкала на большой грани. */
    private void DrawV2AngleScale(Canvas aCanvas, float aDp) {
        DrawV2Ticks(aCanvas, aDp, V2Layout.BigFaceTicks(scene));
    }

    /** Угломерная шкала на малой наклонной грани. */
    private void DrawV2SmallFaceScale(Canvas aCanvas, float aDp) {
        DrawV2Ticks(aCanvas, aDp, V2Layout.SmallFaceTicks(scene));
    }

    /** Рисует засечки шкалы внутрь образца и подписи у главных засечек. */
    private void DrawV2Ticks(Canvas aCanvas, float aDp, V2Layout.Tick[] aTicks) {
        // Each tick is drawn from its face point along the inward direction (inX, inY): 6 dp for
        // major ticks, 3.5 dp for minor ones. Major ticks get their angle label 11 dp inward on
        // the working scale and 13.2 dp on the other, shifted 5 dp left and 4 dp down around the
        // point.
        for (V2Layout.Tick tk : aTicks) {
            float px = Px(tk.xMm), py = Py(tk.yMm);
            float len = (tk.major ? 6f : 3.5f) * aDp;
            aCanvas.drawLine(px, py, px + (float)tk.inX * len, py + (float)tk.inY * len, blockOutline);
            if (tk.major) {
                float off = (tk.working ? 11f : 13.2f) * aDp;
                float ox = (float)tk.inX * off;
                float oy = (float)tk.inY * off;
                aCanvas.drawText(Integer.toString(tk.angleDeg), px + ox - 5f * aDp, py + oy + 4f * aDp, textPaint);
            }
        }
    }

    /** Подписи радиусов R25 и R50. */
    private void DrawV2RadiusMarks(Canvas aCanvas, float aDp, float aR25, float aR50) {
        // The R25 label goes just right of the left end of the inner arc at 95 % of its radius in
        // depth; the R50 label goes at x = 37 mm, depth 40 mm.
        aCanvas.drawText(getResources().getString(R.string.sim_v2_radius_label, (int)aR25),
                Px(-aR25) + 2f * aDp, Py(aR25 * 0.95f), textPaint);
        aCanvas.drawText(getResources().getString(R.string.sim_v2_radius_label, (int)aR50),
                Px(0.74f * aR50), Py(aR50 * 0.8f), textPaint);
    }

    /**
     * Перевёрнутый V2: контур строится по точкам {@link V2Layout}.
     */
    private void DrawV2Flipped(Canvas aCanvas) {
        float dp = getResources().getDisplayMetrics().density;
        V2Layout g = V2Layout.Of(scene);
        // The gradient spans from the small face start, which becomes the surface when flipped,
        // down to the flipped body height.
        float y0 = Py(g.smallStartY), y1 = Py(V2Layout.HeightMm(scene));
        float gcx = Px(g.centerX), gcy = Py(g.centerY);           // центр дуг
        RectF inner = new RectF(Px(g.centerX - 25), Py(g.centerY - 25), Px(g.centerX + 25), Py(g.centerY + 25));
        RectF outer = new RectF(Px(g.centerX - 50), Py(g.centerY - 50), Px(g.centerX + 50), Py(g.centerY + 50));

        Path p = new Path();
        // The outline runs from bigStart along R25 to smallStart, straight along the small face to
        // smallEnd, along R50 to bigEnd, and close returns to bigStart; V2Layout computes all
        // start angles and sweeps.
        p.moveTo(Px(g.bigStartX), Py(g.bigStartY));
        p.arcTo(inner, g.arcSmallStartDeg, g.arcSmallSweepDeg, false);          // дуга R25
        p.lineTo(Px(g.smallEndX), Py(g.smallEndY));               // малая грань
        p.arcTo(outer, g.arcBigStartDeg, g.arcBigSweepDeg, false); // дуга R50
        p.close();

        blockFill.setShader(new LinearGradient(0, y0, 0, y1, COLOR_SO2_METAL_TOP, COLOR_SO2_METAL_BOT, Shader.TileMode.CLAMP));
        aCanvas.drawPath(p, blockFill);
        blockFill.setShader(null);
        aCanvas.drawPath(p, blockOutline);
        aCanvas.drawLine(Px(g.smallStartX) + 2f * dp, y0 + 1.5f * dp, Px(g.smallEndX) - 2f * dp, y0 + 1.5f * dp, bevelPaint);

        // отметка центра «0»
        aCanvas.drawLine(gcx, gcy, gcx + (float)g.bigInX * 9f * dp, gcy + (float)g.bigInY * 9f * dp, scaleTick);
        // The "0" label sits 16 dp from the arc centre along the big-face inward direction, just
        // past the 9 dp centre tick.
        aCanvas.drawText("0", gcx + (float)g.bigInX * 16f * dp - 3f * dp,
                gcy + (float)g.bigInY * 16f * dp + 4f * dp, textPaint);

        for (SimSceneConstants.Reflector r : scene.GetReflectors()) {
            float cx = Px(r.xMm), cy = Py(r.depthMm);
            float rr = Math.max((float)(r.diamMm * 0.5) * scale, 2.5f * dp);
            aCanvas.drawCircle(cx, cy, rr, holePaint);
            aCanvas.drawPoint(cx, cy, holePaint);
            // Hole labels go 14 dp right of and 16 dp below the circle edge, with a leader from
            // the circle's lower right.
            float tx = cx + rr + 14f * dp, ty = cy + rr + 16f * dp;
            aCanvas.drawLine(cx + rr * 0.7f, cy + rr * 0.7f, tx - 2f * dp, ty, leaderPaint);
            aCanvas.drawText(getResources().getString(R.string.sim_v2_hole_label, (int)Math.round(r.diamMm),
                    V2Layout.DepthText(r.depthMm)), tx, ty + 4f * dp, textPaint);
        }

        DrawV2AngleScale(aCanvas, dp);
        DrawV2SmallFaceScale(aCanvas, dp);

        // Подписи радиусов в строке на 13 dp ниже поверхности: R25 слева от дуги R25,
        // R50 справа от дуги R50 в точках их пересечения с этой строкой.
        float yRow = y0 + 13f * dp;
        // dh is the row's vertical offset from the arc centre in mm; a circle of radius R meets
        // the row at centre ± √(R² − dh²), with 625 = 25² and 2500 = 50². With dh = 15 the R25
        // crossing is 20 mm left of centre and its label ends 4 dp left of it; max(0, …) puts the
        // label at the centre when the row misses the circle.
        double dh = (yRow - gcy) / scale;
        String l25 = getResources().getString(R.string.sim_v2_radius_label, 25);
        String l50 = getResources().getString(R.string.sim_v2_radius_label, 50);
        aCanvas.drawText(l25, Px(g.centerX - Math.sqrt(Math.max(0, 625 - dh * dh))) - 4f * dp - textPaint.measureText(l25), yRow, textPaint);
        aCanvas.drawText(l50, Px(g.centerX + Math.sqrt(Math.max(0, 2500 - dh * dh))) + 4f * dp, yRow, textPaint);
    }

    // ----------------------------------------------------------------- СО-3
    private void DrawSO3(Canvas aCanvas) {
        // SO-3 is a half disk of radius 55 mm below the surface, with a mm scale, a stamp and an
        // R55 leader.
        float dp = getResources().getDisplayMetrics().density;
        float y0 = Py(0);
        RectF arc = new RectF(Px(-55), Py(-55), Px(55), Py(55));
        Path p = new Path();
        p.moveTo(Px(-55), y0);
        // With Y down, sweeping from 180° to 0° passes through 90°, the point (0, 55), so the arc
        // is the lower half below the surface.
        p.arcTo(arc, 180f, -180f, false);                // полукруг R55
        p.close();                                       // замыкание по поверхности (y=0)

        blockFill.setShader(new LinearGradient(0, y0, 0, Py(55), COLOR_SO2_METAL_TOP, COLOR_SO2_METAL_BOT, Shader.TileMode.CLAMP));
        aCanvas.drawPath(p, blockFill);
        blockFill.setShader(null);
        aCanvas.drawPath(p, blockOutline);
        aCanvas.drawLine(Px(-55) + 2f * dp, y0 + 1.5f * dp, Px(55) - 2f * dp, y0 + 1.5f * dp, bevelPaint);

        // отметка центра на дуге
        aCanvas.drawLine(Px(0), Py(55), Px(0), Py(55) - 5f * dp, scaleTick);
        DrawSO3MmScale(aCanvas, dp);
        DrawSO3Stamp(aCanvas, dp);
        DrawSO3RadiusMark(aCanvas, dp);
    }

    /**
     * Миллиметровая шкала ±25 мм на поверхности: засечки через 5 мм,
     * через 1 мм — только при достаточном масштабе; подписи через 10 мм.
     */
    private void DrawSO3MmScale(Canvas aCanvas, float aDp) {
        // 1 mm ticks appear only at 2.5 dp or more per mm (5 px/mm at density 2). Tick lengths are
        // 6, 3.5 and 2 dp, and labels show |x| at 0, 10 and 20 mm.
        float y0 = Py(0);
        boolean fine = scale >= 2.5f * aDp;
        for (int xi = -25; xi <= 25; xi++) {
            boolean tenth = (xi % 10 == 0), fifth = (xi % 5 == 0);
            if (!fifth && !fine) continue;
            float px = Px(xi);
            float len = (tenth ? 6f : fifth ? 3.5f : 2f) * aDp;
            aCanvas.drawLine(px, y0, px, y0 + len, scaleTick);
            if (tenth && Math.abs(xi) <= 20) {
                aCanvas.drawText(Integer.toString(Math.abs(xi)), px, y0 + 15f * aDp, scaleText);
            }
        }
    }

    /** Клеймо СО-3, ужатое по ширине хорды на глубине 34.1 мм. */
    private void DrawSO3Stamp(Canvas aCanvas, float aDp) {
        // The text height is max(8 dp, 6 mm scaled) before any width shrinking.
        String s = getResources().getString(R.string.sim_so3_label);
        float maxH = Math.max(8f * aDp, scale * 6f);
        labelPaint.setTextSize(maxH);
        // 0.6156 = 1 − (34.1/55)², so √0.6156·55 ≈ 43.15 mm is the half chord at depth 34.1. The
        // stamp may use 80 % of the full chord, about 69 mm scaled.
        float maxW = (float)(Math.sqrt(0.6155999999999999) * 55) * 2f * scale * 0.8f;
        if (labelPaint.measureText(s) > maxW) { maxH *= maxW / labelPaint.measureText(s); labelPaint.setTextSize(maxH); }
        labelPaint.setLetterSpacing(0.06f);
        aCanvas.drawText(s, Px(0), Py(34.1) + maxH * 0.35f, labelPaint);
    }

    /** Выноска «R55» от дуги под углом 38° наружу. */
    private void DrawSO3RadiusMark(Canvas aCanvas, float aDp) {
        // The leader starts on the arc 38° from the downward vertical, at (−33.86, 43.34) mm, and
        // continues 7 dp outward along the radius; the right-aligned label ends 2 dp before its
        // tip.
        double a = Math.toRadians(38);
        float sx = Px(-55 * Math.sin(a)), sy = Py(55 * Math.cos(a));
        float len = 7f * aDp;
        float tx = sx - len * (float)Math.sin(a), ty = sy + len * (float)Math.cos(a);
        aCanvas.drawLine(sx, sy, tx, ty, leaderPaint);
        scaleText.setTextAlign(Paint.Align.RIGHT);
        aCanvas.drawText("R55", tx - 2f * aDp, ty + 3.5f * aDp, scaleText);
        scaleText.setTextAlign(Paint.Align.CENTER);
    }

    // ---------------------------------------------------------------- СО-2
    private void DrawSO2(Canvas aCanvas) {
        // SO-2 is a 210 × 59 mm block drawn with 3 dp rounded corners and a top-to-bottom
        // gradient.
        float dp = getResources().getDisplayMetrics().density;
        float x0 = Px(0), x1 = Px(210), y0 = Py(0), y1 = Py(59);
        float rr = 3f * dp;
        blockFill.setShader(new LinearGradient(0, y0, 0, y1,
                COLOR_SO2_METAL_TOP, COLOR_SO2_METAL_BOT, Shader.TileMode.CLAMP));
        aCanvas.drawRoundRect(x0, y0, x1, y1, rr, rr, blockFill);
        blockFill.setShader(null);
        aCanvas.drawRoundRect(x0, y0, x1, y1, rr, rr, blockOutline);
        aCanvas.drawLine(x0 + rr, y0 + 1.5f * dp, x1 - rr, y0 + 1.5f * dp, bevelPaint); // фаска верха

        // The stamp and the decorative scales depend on decorEnabled; the holes and the working
        // angle scale are drawn either way.
        if (decorEnabled) DrawSO2Stamp(aCanvas, x0, x1, y0, y1);
        DrawSO2Holes(aCanvas, dp);
        DrawSO2AngleScale(aCanvas);
        if (decorEnabled) DrawSO2DecorScales(aCanvas, dp);
    }

    /** Клеймо СО-2 по центру образца, ужатое до 82 % ширины. */
    private void DrawSO2Stamp(Canvas aCanvas, float aX0, float aX1, float aY0, float aY1) {
        float dp = getResources().getDisplayMetrics().density;
        String s = getResources().getString(R.string.sim_so2_label);
        float maxH = Math.max(8f * dp, scale * 4.4f);
        labelPaint.setTextSize(maxH);
        float maxW = (aX1 - aX0) * 0.82f;
        if (labelPaint.measureText(s) > maxW) {
            maxH *= maxW / labelPaint.measureText(s);
            labelPaint.setTextSize(maxH);
        }
        labelPaint.setLetterSpacing(0.06f);
        // The baseline is offset by 0.35 of the text size so the stamp looks vertically centred on
        // the 27.14 mm line.
        aCanvas.drawText(s, (aX0 + aX1) * 0.5f, Py(27.14) + maxH * 0.35f, labelPaint);
    }

    /**
     * Отверстия — круг с точкой и выноской с диаметром; подписи держатся
     * в 24 dp от верхней и нижней граней.
     */
    private void DrawSO2Holes(Canvas aCanvas, float aDp) {
        // Labels are confined to the band 24 dp inside the top and bottom faces.
        float top = Py(0) + 24f * aDp;
        float bot = Py(59) - 24f * aDp;
        for (SimSceneConstants.Reflector r : scene.GetReflectors()) {
            float cx = Px(r.xMm), cy = Py(r.depthMm);
            float rr = Math.max((float)(r.diamMm * 0.5) * scale, 2.5f * aDp);
            aCanvas.drawCircle(cx, cy, rr, holePaint);
            aCanvas.drawPoint(cx, cy, holePaint);
            // Holes right of 157.5 mm get their label on the left, so it stays inside the block.
            // The label Y is the hole centre minus 4 dp, clamped into the band.
            float side = r.xMm > 157.5 ? -1f : 1f;     // у правых отверстий подпись слева
            float ty = Math.min(Math.max(cy - 4f * aDp, top), bot);
            float tx = cx + side * (rr + 9f * aDp);
            // The leader leaves the circle from its lower side when the label is at or below the
            // centre and from its upper side otherwise.
            aCanvas.drawLine(cx + side * rr * 0.7f, cy + (ty >= cy ? rr * 0.7f : -rr * 0.7f), tx, ty, leaderPaint);
            scaleText.setTextAlign(side > 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
            aCanvas.drawText("Ø" + (int)r.diamMm, tx + side * 2f * aDp, ty + 3.5f * aDp, scaleText);
            scaleText.setTextAlign(Paint.Align.CENTER);
        }
    }

    /**
     * Декоративные угловые шкалы от отверстия Ø6: на верхней грани 0–25°
     * (если образец не перевёрнут), на нижней — 0–70° или 50–80°.
     */
    private void DrawSO2DecorScales(Canvas aCanvas, float aDp) {
        SimSceneConstants.Reflector r6 = null;
        // Finds the hole with diameter exactly 6 mm; if several match, the last one in the array
        // is used, and with none no scale is drawn.
        for (SimSceneConstants.Reflector r : scene.GetReflectors()) if (r.diamMm == 6) r6 = r;
        if (r6 == null) return;
        boolean flip = scene.IsSo2Flipped();
        // hHole is the hole's distance to the bottom face of the 59 mm block, used for the
        // bottom-face scales.
        double hHole = 59 - r6.depthMm;
        // Not flipped: 0–25° on the top face and 50–80° on the bottom face. Flipped: only 0–70° on
        // the bottom face.
        if (!flip) DrawDegreeTicks(aCanvas, r6.xMm, r6.depthMm, 0, 25, true, aDp);
        if (flip) {
            DrawDegreeTicks(aCanvas, r6.xMm, hHole, 0, 70, false, aDp);
        } else {
            DrawDegreeTicks(aCanvas, r6.xMm, hHole, 50, 80, false, aDp);
        }
    }

    /**
     * Засечки через 5° на верхней (aFromBottom = true) или нижней грани:
     * x = aXMm + aHole·tg(угол); подписи через 10°.
     */
    private void DrawDegreeTicks(Canvas aCanvas, double aXMm, double aHole, int aDegLo, int aDegHi, boolean aFromBottom, float aDp) {
        // Each tick marks where a line from the hole at deg from the vertical meets the face at
        // distance aHole. A hole at x = 100 with aHole = 15 puts 45° at x = 115. Points outside
        // 3–207 mm are skipped, and ticks point into the block from either face.
        float y0 = Py(aFromBottom ? 0 : 59);
        float sign = aFromBottom ? +1f : -1f;
        for (int deg = aDegLo; deg <= aDegHi; deg += 5) {
            double x = aXMm + aHole * Math.tan(Math.toRadians(deg));
            if (x < 3.0 || x > 207.0) continue;
            boolean tenth = (deg % 10) == 0;
            float px = Px(x);
            aCanvas.drawLine(px, y0, px, y0 + sign * (tenth ? 6f : 3.5f) * aDp, scaleTick);
            if (tenth) {
                aCanvas.drawText(Integer.toString(deg), px, y0 + (aFromBottom ? 15f : -8f) * aDp, scaleText);
            }
        }
    }

    /**
     * Рабочая угловая шкала на верхней грани от отверстия Ø6: 30–70°
     * или 50–80° для перевёрнутого образца.
     */
    private void DrawSO2AngleScale(Canvas aCanvas) {
        // Uses the same last-matching Ø6 hole as the decorative scales; with no such hole the
        // working scale is not drawn.
        SimSceneConstants.Reflector r6 = null;
        for (SimSceneConstants.Reflector r : scene.GetReflectors()) {
            if (r.diamMm == 6) r6 = r;
        }
        if (r6 == null) return;
        float dp = getResources().getDisplayMetrics().density;
        float y0 = Py(0);
        int first = scene.IsSo2Flipped() ? 50 : 30;
        int last = scene.IsSo2Flipped() ? 80 : 70;
        for (int deg = first; deg <= last; deg += 5) {
            // The tick X is where a beam from the hole at deg from the vertical reaches the top
            // surface, hole depth below; positions outside 2–208 mm are dropped.
            double x = r6.xMm + r6.depthMm * Math.tan(Math.toRadians(deg));
            if (x < 2.0 || x > 208.0) continue;
            // Labelled angles are multiples of 10, the last angle and 65°: for 30–70 these are 30,
            // 40, 50, 60, 65 and 70; for 50–80 they are 50, 60, 65, 70 and 80.
            boolean tenth = (deg % 10) == 0 || deg == last || deg == 65; // подписанные засечки
            float px = Px(x);
            float len = (tenth ? 6f : 3.5f) * dp;
            aCanvas.drawLine(px, y0, px, y0 + len, blockOutline);
            if (tenth) {
                aCanvas.drawText(Integer.toString(deg), px - 5f * dp, y0 + 15f * dp, textPaint);
            }
        }
    }

    // ---------------------------------------------------------------- сварной шов
    private void DrawWeld(Canvas aCanvas) {
        // The weld plate is a flat rectangle with bevel lines, a cap above, a root below and, when
        // the ray is shown, reflectors faded by their distance along the seam.
        float t = (float)scene.GetWeldThickness();
        float cxMm = (float)SimSceneConstants.WeldCenterXMm(t);

        float x0 = Px(0), x1 = Px(SimSceneConstants.WeldLengthMm(t));
        float y0 = Py(0), y1 = Py(t);
        aCanvas.drawRect(x0, y0, x1, y1, blockFill);
        aCanvas.drawRect(x0, y0, x1, y1, blockOutline);

        // кромки разделки
        float half = (float)SimSceneConstants.WeldGrooveHalfWidthMm(0, t);
        // Each groove edge runs from the half width at the surface down to ±1.5 mm from the centre
        // at the bottom face.
        aCanvas.drawLine(Px(cxMm - half), y0, Px(cxMm - 1.5f), y1, blockOutline);
        aCanvas.drawLine(Px(cxMm + half), y0, Px(cxMm + 1.5f), y1, blockOutline);

        float capH = (float)SimSceneConstants.WeldCapRenderHeightMm(t);
        float capHalf = (float)SimSceneConstants.WeldCapHalfWidthMm(t);

        // валик усиления сверху
        weldPath.reset();
        weldPath.moveTo(Px(cxMm - capHalf), y0);
        // A quadratic curve peaks halfway between its chord and its control point, so placing the
        // control at −2·capH raises the cap exactly capH above the surface.
        weldPath.quadTo(Px(cxMm), Py(-capH * 2f), Px(cxMm + capHalf), y0);
        weldPath.close();
        aCanvas.drawPath(weldPath, weldBead);
        aCanvas.drawPath(weldPath, blockOutline);

        // корень шва снизу
        weldPath.reset();
        weldPath.moveTo(Px(cxMm - 3f), y1);
        // The control point 3 mm below the bottom face gives a root bulge peaking 1.5 mm below it
        // and 6 mm wide.
        weldPath.quadTo(Px(cxMm), Py(t + 3f), Px(cxMm + 3f), y1);
        weldPath.close();
        aCanvas.drawPath(weldPath, weldBead);
        aCanvas.drawPath(weldPath, blockOutline);

        if (scene.IsRayVisible()) {
            float dp = getResources().getDisplayMetrics().density;
            double az = scene.GetAlongZ();
            for (SimSceneConstants.Reflector r : scene.GetReflectors()) {
                // непрозрачность зависит от удалённости отражателя вдоль шва
                int alpha = (int)Math.round(SimRayTracer.AlongFactor(az, r) * 215 + 40);
                defectPaint.setAlpha(alpha);
                switch (r.type) {
                    // Type 3 is a vertical line rising diamMm from the depth point; type 4 is a
                    // segment of length diamMm centred on the point and tilted tiltDeg from
                    // vertical; any other type is a circle of at least 1.5 dp radius.
                    case 3: {
                        // вертикальная риска высотой diamMm
                        aCanvas.drawLine(Px(r.xMm), Py(r.depthMm),
                                Px(r.xMm), Py(r.depthMm - r.diamMm), defectPaint);
                        break;
                    }
                    case 4: {
                        // наклонный отрезок длиной diamMm под углом tiltDeg
                        double halfLen = r.diamMm * 0.5;
                        double a = Math.toRadians(r.tiltDeg);
                        // At tiltDeg = 0 the segment is vertical (dx = 0); at 90° it is horizontal
                        // with half length diamMm/2 on each side.
                        double dx = halfLen * Math.sin(a), dy = halfLen * Math.cos(a);
                        aCanvas.drawLine(Px(r.xMm - dx), Py(r.depthMm + dy),
                                Px(r.xMm + dx), Py(r.depthMm - dy), defectPaint);
                        break;
                    }
                    default: {
                        float rr = Math.max((float)(r.diamMm * 0.5) * scale, dp * 1.5f);
                        aCanvas.drawCircle(Px(r.xMm), Py(r.depthMm), rr, defectPaint);
                        break;
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- образец с зарубкой
    private void DrawZarubka(Canvas aCanvas) {
        // A 150 mm plate of the current thickness with a triangular notch at x = 30 mm, then a
        // stamp, dimensions and an equivalent-area badge.
        float dp = getResources().getDisplayMetrics().density;
        float t = (float)scene.GetWeldThickness();
        boolean flip = scene.IsZarubkaFlipped();
        float x0 = Px(0), x1 = Px(150.0);
        float y0 = Py(0), y1 = Py(t);

        blockFill.setShader(new LinearGradient(0, y0, 0, y1, COLOR_SO2_METAL_TOP, COLOR_SO2_METAL_BOT, Shader.TileMode.CLAMP));
        aCanvas.drawRect(x0, y0, x1, y1, blockFill);
        blockFill.setShader(null);
        aCanvas.drawRect(x0, y0, x1, y1, blockOutline);
        aCanvas.drawLine(x0 + 2f * dp, y0 + 1.5f * dp, x1 - 2f * dp, y0 + 1.5f * dp, bevelPaint); // фаска верха

        // Зарубка у x = 30 мм: треугольный вырез у нижней грани (у верхней, если образец перевёрнут),
        // не глубже половины толщины.
        SimSceneConstants.ZarubkaSize z = SimSceneConstants.ZarubkaSizeForThickness(scene.GetWeldThickness());
        float zx = Px(30.0);
        // The notch size is heightMm scaled, at least 5 dp but no more than half the plate height
        // in pixels. The triangle has a vertical reflecting face at x = 30 of height zw and a
        // slanted face back to x = 30 − zw on the plate face.
        float zw = Math.min(Math.max((float)z.heightMm * scale, 5f * dp), (y1 - y0) * 0.5f);
        float zy0 = flip ? y0 : y1;
        float zy1 = flip ? y0 + zw : y1 - zw;
        zarubkaNotchPath.rewind();
        zarubkaNotchPath.moveTo(zx, zy0);
        zarubkaNotchPath.lineTo(zx, zy1);
        zarubkaNotchPath.lineTo(zx - zw, zy0);
        zarubkaNotchPath.close();
        // The notch is filled with the background color so it looks cut out, then blockFill gets
        // its block color back.
        blockFill.setColor(COLOR_BG);
        aCanvas.drawPath(zarubkaNotchPath, blockFill);
        blockFill.setColor(COLOR_BLOCK);
        aCanvas.drawLine(zx, zy0, zx, zy1, holePaint);   // отражающая грань
        aCanvas.drawLine(zx, zy1, zx - zw, zy0, holePaint);   // наклонная грань

        DrawZarubkaStamp(aCanvas, x0, x1, y0, y1, dp);
        DrawZarubkaDims(aCanvas, x0, y1, zx, zy1, z, dp);
        DrawZarubkaEquivBadge(aCanvas, x0, x1, y1, z, dp);
    }

    /** Клеймо образца; не рисуется, если образец ниже 14 dp. */
    private void DrawZarubkaStamp(Canvas aCanvas, float aX0, float aX1, float aY0, float aY1, float aDp) {
        // The height is max(8 dp, 4.4 mm scaled) capped at 55 % of the plate height, then shrunk
        // to fit half the plate width; the stamp is centred 15 % of the width right of the middle.
        float maxH = aY1 - aY0;
        if (maxH < 14f * aDp) return;
        String s = getResources().getString(R.string.sim_zarubka_label);
        float h = Math.min(Math.max(8f * aDp, scale * 4.4f), maxH * 0.55f);
        labelPaint.setTextSize(h);
        float maxW = (aX1 - aX0) * 0.5f;
        if (labelPaint.measureText(s) > maxW) { h *= maxW / labelPaint.measureText(s); labelPaint.setTextSize(h); }
        labelPaint.setLetterSpacing(0.06f);
        aCanvas.drawText(s, (aX0 + aX1) * 0.5f + (aX1 - aX0) * 0.15f, (aY0 + aY1) * 0.5f + h * 0.35f, labelPaint);
    }

    /** Размер 30 мм до зарубки и выноска с размерами зарубки. */
    private void DrawZarubkaDims(Canvas aCanvas, float aX0, float aY1, float aFx, float aFy1, SimSceneConstants.ZarubkaSize aSize, float aDp) {
        float yDim = aY1 + 8f * aDp;
        aCanvas.drawLine(aX0, yDim, aFx, yDim, leaderPaint);
        aCanvas.drawLine(aX0, yDim - 3f * aDp, aX0, yDim + 3f * aDp, leaderPaint);
        aCanvas.drawLine(aFx, yDim - 3f * aDp, aFx, yDim + 3f * aDp, leaderPaint);
        aCanvas.drawText(Integer.toString(30), (aX0 + aFx) * 0.5f, yDim + 11f * aDp, scaleText);
        // The notch-size leader starts at the notch tip when flipped and at the bottom face under
        // the notch otherwise, and ends beside the size text.
        float ly = scene.IsZarubkaFlipped() ? aFy1 : aY1;
        float tx = aFx + 16f * aDp;
        aCanvas.drawLine(aFx, ly, tx - 2f * aDp, yDim + 11f * aDp - 4f * aDp, leaderPaint);
        scaleText.setTextAlign(Paint.Align.LEFT);
        aCanvas.drawText(String.format(Locale.US, "%.1f×%.1f", aSize.widthMm, aSize.heightMm), tx, yDim + 11f * aDp, scaleText);
        scaleText.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Две строки под образцом: размеры и площадь зарубки и эквивалентная
     * площадь для текущего угла ПЭП (или «н/д», если она не определена).
     */
    private void DrawZarubkaEquivBadge(Canvas aCanvas, float aX0, float aX1, float aY1, SimSceneConstants.ZarubkaSize aSize, float aDp) {
        // A NaN equivalent area shows the not-available string instead of a number.
        double eq = SimSceneConstants.ZarubkaEquivSquareMm2(scene.GetWeldThickness(), scene.GetProbe().angleDeg);
        String bw = String.format(Locale.US,
                getResources().getString(R.string.sim_zarubka_sy_badge), aSize.widthMm, aSize.heightMm, aSize.SquareMm());
        String beq = Double.isNaN(eq)
                ? getResources().getString(R.string.sim_zarubka_seqv_na_badge)
                : String.format(Locale.US, getResources().getString(R.string.sim_zarubka_seqv_badge), eq);
        // Both badge lines share one text size between 8 and 12 dp, shrunk if the longer line
        // exceeds half the plate width; the second line sits 1.25 text heights below the first.
        float h = Math.min(Math.max(8f * aDp, scale * 2.2f), 12f * aDp);
        labelPaint.setTextSize(h);
        labelPaint.setLetterSpacing(0.02f);
        float maxW = (aX1 - aX0) * 0.5f;
        float w = Math.max(labelPaint.measureText(bw), labelPaint.measureText(beq));
        if (w > maxW) { h *= maxW / w; labelPaint.setTextSize(h); }
        float tx = (aX0 + aX1) * 0.5f + (aX1 - aX0) * 0.15f;
        float by = aY1 + 19f * aDp;
        aCanvas.drawText(bw, tx, by, labelPaint);
        aCanvas.drawText(beq, tx, by + h * 1.25f, labelPaint);
        // Letter spacing goes back to 0.06, the value the stamps set before drawing.
        labelPaint.setLetterSpacing(0.06f);
    }

    /** Центр подошвы ПЭП по X, мм: точка выхода минус смещение в сторону луча. */
    private double ProbeSoleCenterMm(SimSceneConstants.ProbeFrame aPf) {
        // With probe X = 50 mm, dir = 1 and exitOffsetMm = 8, the sole centre is at 42 mm, behind
        // the exit point relative to the beam direction.
        return scene.GetProbeX() - aPf.dir * aPf.exitOffsetMm;
    }

    // ---------------------------------------------------------------- ПЭП
    /**
     * Корпус ПЭП, призма и путь ультразвука внутри призмы.
     */
    private void DrawProbe(Canvas aCanvas) {
        // The body is 18 mm wide centred on the sole centre and 12 mm tall above the surface; an
        // angled probe adds a prism wedge and in-prism ray, a straight probe a thin strip.
        float dp = getResources().getDisplayMetrics().density;
        SimSceneConstants.Probe pr = scene.GetProbe();
        SimSceneConstants.ProbeFrame pf = scene.GetProbeFrame();
        float px = Px(scene.GetProbeX());
        float surfaceY = Py(0);
        float bodyH = PROBE_H_MM * scale;
        float ccx = Px(ProbeSoleCenterMm(pf));
        float bx0 = ccx - PROBE_W_MM * scale * 0.5f;
        float bx1 = ccx + PROBE_W_MM * scale * 0.5f;
        float top = surfaceY - bodyH;

        // корпус со скруглёнными верхними углами
        float c = 2.5f * dp;
        // The body outline goes up the left side, rounds both top corners with 2.5 dp quadratic
        // curves and comes down the right side; close runs along the surface.
        probePath.reset();
        probePath.moveTo(bx0, surfaceY);
        probePath.lineTo(bx0, top + c);
        probePath.quadTo(bx0, top, bx0 + c, top);
        probePath.lineTo(bx1 - c, top);
        probePath.quadTo(bx1, top, bx1, top + c);
        probePath.lineTo(bx1, surfaceY);
        probePath.close();
        aCanvas.drawPath(probePath, probeBody);

        if (pr.angleDeg > 0) {
            // призма: высокий край сзади (у bx0 для правого ПЭП, у bx1 для левого)
            float sole = pf.IsRight() ? bx0 : bx1;
            float tail = pf.IsRight() ? bx1 : bx0;
            float sideT = surfaceY - bodyH * 0.55f;
            float tailT = surfaceY - bodyH * 0.22f;
            probePath.reset();
            probePath.moveTo(sole, surfaceY);
            probePath.lineTo(sole, sideT);
            probePath.lineTo(tail, tailT);
            probePath.lineTo(tail, surfaceY);
            probePath.close();
            aCanvas.drawPath(probePath, probePrism);
            aCanvas.drawLine(sole, sideT, tail, tailT, leaderPaint);

            // путь в призме под углом трассы, длина по задержке в призме; на его начале — пьезоэлемент
            SimRayTracer.Trace t = scene.GetTrace();
            if (t != null) {
                // The in-prism ray ends at the exit point and runs back and up at the trace's
                // prism angle. Its length in mm is prismDelayOneWayUs × 2.73, scaled to pixels.
                // The horizontal part points away from the beam direction.
                double a = Math.toRadians(t.prismAngleDeg);
                float l = (float)(pr.prismDelayOneWayUs * 2.73) * scale;
                float sx = (pf.IsRight() ? 1f : -1f) * (float)Math.sin(a);
                float cy = (float)Math.cos(a);
                float ox = px - sx * l, oy = surfaceY - l * cy;
                aCanvas.drawLine(ox, oy, px, surfaceY, prismRayPaint);
                // The piezo line is centred on the ray's start and perpendicular to it: the
                // direction (cos a, −sx) is at right angles to (sx, cos a). Its full length is
                // max(3 mm scaled, 4 dp).
                float h = Math.max(scale * 3f, dp * 4f) * 0.5f;  // половина длины пьезоэлемента
                float tx = cy * h, ty = sx * h;
                aCanvas.drawLine(ox - tx, oy + ty, ox + tx, oy - ty, piezoPaint);
            }
        } else {
            // прямой ПЭП: тонкий протектор
            aCanvas.drawRect(bx0, surfaceY - bodyH * 0.16f, bx1, surfaceY, probePrism);
        }

        // маркер точки выхода
        if (exitMarkVisible) {
            // The exit mark rises a quarter of the body height from the surface at the exit point.
            aCanvas.drawLine(px, surfaceY, px,
                    surfaceY - bodyH * 0.25f, probeExit);
        }

        // подпись угла ПЭП
        String lbl = pr.angleDeg > 0
                ? String.format(Locale.US, "%.0f°", pr.angleDeg) : "0°";
        // The label is placed 8 dp left of the sole centre and 4 dp above the body top; the value
        // is rounded to whole degrees.
        aCanvas.drawText(lbl, ccx - 8f * dp, top - 4f * dp, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent aEvent) {
        // Without a scene the event is not consumed.
        if (scene == null) return false;
        int act = aEvent.getActionMasked();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
                // The probe jumps to the touch point on ACTION_DOWN, before any move.
                dragging = true;
                HandleDrag(aEvent.getX(), aEvent.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) HandleDrag(aEvent.getX(), aEvent.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The release point is applied as the final position before onDragEnd runs; CANCEL
                // is handled the same way.
                if (dragging) {
                    dragging = false;
                    HandleDrag(aEvent.getX(), aEvent.getY());
                    if (onDragEnd != null) onDragEnd.run();
                }
                return true;
            default:
                // Other actions, such as extra pointers going down, are not consumed.
                return false;
        }
    }

    /** Направляет касание в вид сверху или сбоку по текущей координате Y. */
    private void HandleDrag(float aTouchX, float aTouchY) {
        // The touch goes to the top view if it was drawn and either the side view was not drawn or
        // the touch is at or below the top region's upper edge; in split view that edge is the
        // split line.
        boolean topEvent = topActive && (!sideActive || aTouchY >= topRegionTop);
        if (topEvent) {
            MoveProbeToTopPixel(aTouchX, aTouchY);
        } else if (sideActive) {
            MoveProbeToSidePixel(aTouchX);
        }
    }

    /** Перемещает ПЭП по X по касанию в виде сбоку. */
    private void MoveProbeToSidePixel(float aTouchX) {
        // X in mm is (pixel − originX)/scale: with originX 16 and scale 4.99, a touch at 515 px
        // gives 100 mm. The change callback runs after the redraw is requested.
        if (scale <= 0f) return;
        scene.SetProbeX((aTouchX - originX) / scale);
        invalidate();
        if (onSceneChanged != null) onSceneChanged.run();
    }

    /**
     * Касание в виде сверху: X — положение ПЭП, Z — положение вдоль шва
     * (для образца с зарубкой — положение вдоль зарубки).
     */
    private void MoveProbeToTopPixel(float aTouchX, float aTouchY) {
        if (topScaleX <= 0f || topScaleZ <= 0f) return;
        // X uses the top view's own origin and scale; Z goes to the notch position for sample 3
        // and to the along-seam position otherwise.
        scene.SetProbeX((aTouchX - topOriginX) / topScaleX);
        double zMm = (aTouchY - topOriginZ) / topScaleZ;
        if (scene.GetSample() == 3) scene.SetZarubkaZ(zMm);
        else scene.SetAlongZ(zMm);
        invalidate();
        if (onSceneChanged != null) onSceneChanged.run();
    }

    /** Положение ПЭП по Z на виде сверху. */
    private double TopStationZMm() {
        // Returns the same value that MoveProbeToTopPixel writes for the current sample, so the
        // drawn probe follows the finger in Z.
        return scene.GetSample() == 3
                ? scene.GetZarubkaZ() : scene.GetAlongZ();
    }

    /**
     * Геометрия образца V2 в обычном и перевёрнутом положении: опорные точки
     * контура, углы дуг и засечки угловых шкал.
     */
    static final class V2Layout
    {
        /**
         * All points are in sample mm after the optional flip; the arc angles are relative to
         * (centerX, centerY) in screen orientation, ready for arcTo.
         */
        final double centerX, centerY;
        final double bigStartX, bigStartY; final double smallStartX, smallStartY;
        final double smallEndX, smallEndY; final double bigEndX, bigEndY;
        final float arcSmallStartDeg, arcSmallSweepDeg;
        final float arcBigStartDeg, arcBigSweepDeg;
        final double bigInX, bigInY;
        /**
         * Ticks closer than this to a face's end are skipped.
         */
        private static final double SCALE_EDGE_CLEAR_MM = 1.0;    // отступ засечек от края грани
        private static final int BIG_FACE_FROM_DEG = 35, BIG_FACE_TO_DEG = 70;
        private static final int SMALL_FACE_FROM_DEG = 65, SMALL_FACE_TO_DEG = 75;
        private static final int SCALE_STEP_DEG = 5;

        /** Засечка шкалы: точка на грани, направление внутрь образца и признаки. */
        static final class Tick {
            /**
             * inX and inY give the direction from the face point into the sample; major ticks are
             * longer and labelled, and working ones have their label closer to the face.
             */
            final int angleDeg;
            final double xMm, yMm, inX, inY;
            final boolean major, working;
            Tick(int aA, double aX, double aY, double aIx, double aIy, boolean aMajor, boolean aWorking) {
                angleDeg = aA; xMm = aX; yMm = aY; inX = aIx; inY = aIy; major = aMajor; working = aWorking;
            }
        }

        /** Засечки 35–70° на большой грани; главные — через 10° и 65°. */
        static Tick[] BigFaceTicks(SimScene aScene) {
            // Each angle's point lies on the surface y = 0 at V2ScaleXMm(deg), with inward
            // direction (0, 1), both mapped through the flip. Major ticks are multiples of 10 and
            // 65; they count as working only when not flipped.
            boolean f = aScene.IsV2Flipped();
            ArrayList<Tick> out = new ArrayList<>();
            for (int deg = BIG_FACE_FROM_DEG; deg <= BIG_FACE_TO_DEG; deg += SCALE_STEP_DEG) {
                double aug = SimSceneConstants.V2ScaleXMm(deg);
                if (aug > SimSceneConstants.V2SurfaceMaxXMm() - SCALE_EDGE_CLEAR_MM) continue;
                out.add(new Tick(deg, X(f, aug, 0), Y(f, aug, 0), DirX(f, 0, 1), DirY(f, 0, 1),
                        deg % 10 == 0 || deg == 65, !f));
            }
            return out.toArray(new Tick[0]);
        }

        /** Засечки 65–75° на малой наклонной грани; все главные. */
        static Tick[] SmallFaceTicks(SimScene aScene) {
            // (u, v) is the small face normal. Steps along the face use (v, −u), at right angles
            // to it, and −(u, v) points inward. Every tick is major, and counts as working only
            // when flipped.
            boolean f = aScene.IsV2Flipped();
            double u = SimSceneConstants.V2SmallFaceNormalX();
            double v = SimSceneConstants.V2SmallFaceNormalY();
            ArrayList<Tick> out = new ArrayList<>();
            for (int deg = SMALL_FACE_FROM_DEG; deg <= SMALL_FACE_TO_DEG; deg += SCALE_STEP_DEG) {
                double s = SimSceneConstants.V2SmallFaceScaleXMm(deg);
                if (s > SimSceneConstants.V2SmallFaceLengthMm() - SCALE_EDGE_CLEAR_MM) continue;
                double x = SimSceneConstants.V2SmallFaceStartXMm() + s * v;
                double y = SimSceneConstants.V2SmallFaceStartYMm() - s * u;
                out.add(new Tick(deg, X(f, x, y), Y(f, x, y), DirX(f, -u, -v), DirY(f, -u, -v), true, f));
            }
            return out.toArray(new Tick[0]);
        }

        /**
         * The left edge for layout is the flipped body's minimum X or the surface's minimum X.
         */
        static double MinXMm(SimScene aScene) {
            return aScene.IsV2Flipped() ? SimSceneConstants.V2FlippedBodyMinXMm() : SimSceneConstants.V2SurfaceMinXMm();
        }

        static double WidthMm(SimScene aScene) {
            return aScene.IsV2Flipped()
                    ? SimSceneConstants.V2FlippedBodyMaxXMm() - SimSceneConstants.V2FlippedBodyMinXMm()
                    : SimSceneConstants.V2SurfaceMaxXMm() - SimSceneConstants.V2SurfaceMinXMm();
        }

        /**
         * Flipped height is the flipped Y of the surface's right end; unflipped it is the small
         * face end depth.
         */
        static double HeightMm(SimScene aScene) {
            return aScene.IsV2Flipped()
                    ? SimSceneConstants.V2FlipYMm(SimSceneConstants.V2SurfaceMaxXMm(), 0)
                    : SimSceneConstants.V2SmallFaceEndYMm();
        }

        static String DepthText(double aDepth) {
            // Values within 0.005 of a whole number print as integers, so 14.999 gives "15";
            // others get two decimals with the ru-RU locale's comma, so 12.5 gives "12,50".
            if (Math.abs(aDepth - Math.rint(aDepth)) < 0.005) return Integer.toString((int)Math.rint(aDepth));
            return String.format(new Locale("ru", "RU"), "%.2f", aDepth); // десятичная запятая
        }

        /**
         * Each helper applies the flip mapping only when aF is true and otherwise returns its
         * input, so one code path serves both orientations.
         */
        private static double X(boolean aF, double aX, double aY) { return aF ? SimSceneConstants.V2FlipXMm(aX, aY) : aX; }
        private static double Y(boolean aF, double aX, double aY) { return aF ? SimSceneConstants.V2FlipYMm(aX, aY) : aY; }
        private static double DirX(boolean aF, double aX, double aY) { return aF ? SimSceneConstants.V2FlipDirX(aX, aY) : aX; }
        private static double DirY(boolean aF, double aX, double aY) { return aF ? SimSceneConstants.V2FlipDirY(aX, aY) : aY; }

        static V2Layout Of(SimScene aScene) {
            return new V2Layout(aScene.IsV2Flipped());
        }

        private V2Layout(boolean aFlip) {
            double sx0 = SimSceneConstants.V2SurfaceMinXMm();
            double sx2 = SimSceneConstants.V2SurfaceMaxXMm();
            double smallStartXRaw = SimSceneConstants.V2SmallFaceStartXMm();
            double smallStartYRaw = SimSceneConstants.V2SmallFaceStartYMm();
            double smallEndXRaw = SimSceneConstants.V2SmallFaceEndXMm();
            double smallEndYRaw = SimSceneConstants.V2SmallFaceEndYMm();

            // Each outline point is mapped through the flip; the arc centre is the mapped origin,
            // and big-face points start from the surface ends at y = 0.
            centerX = X(aFlip, 0, 0);
            centerY = Y(aFlip, 0, 0);
            bigStartX = X(aFlip, sx0, 0);
            bigStartY = Y(aFlip, sx0, 0);
            smallStartX = X(aFlip, smallStartXRaw, smallStartYRaw);
            smallStartY = Y(aFlip, smallStartXRaw, smallStartYRaw);
            smallEndX = X(aFlip, smallEndXRaw, smallEndYRaw);
            smallEndY = Y(aFlip, smallEndXRaw, smallEndYRaw);
            bigEndX = X(aFlip, sx2, 0);
            bigEndY = Y(aFlip, sx2, 0);
            bigInX = DirX(aFlip, 0, 1);
            bigInY = DirY(aFlip, 0, 1);

            // Angles come from atan2 on Y-down coordinates, so they follow the same
            // clockwise-on-screen convention as arcTo.
            double bigStartAngle = AngleDeg(centerX, centerY, bigStartX, bigStartY);
            double smallStartAngle = AngleDeg(centerX, centerY, smallStartX, smallStartY);
            double smallEndAngle = AngleDeg(centerX, centerY, smallEndX, smallEndY);
            double bigEndAngle = AngleDeg(centerX, centerY, bigEndX, bigEndY);
            arcSmallStartDeg = (float)bigStartAngle;
            // Each sweep is taken the short way between two angles, so the arc runs toward its end
            // point rather than around the long side.
            arcSmallSweepDeg = (float)SweepDeg(bigStartAngle, smallStartAngle);
            arcBigStartDeg = (float)smallEndAngle;
            arcBigSweepDeg = (float)SweepDeg(smallEndAngle, bigEndAngle);
        }

        private static double AngleDeg(double anX0, double anY0, double anX1, double anY1) {
            // Returns degrees in (−180, 180] from the first point toward the second.
            return Math.toDegrees(Math.atan2(anY1 - anY0, anX1 - anX0));
        }

        /** Разность углов, приведённая к диапазону [-180°, 180°]. */
        private static double SweepDeg(double anA0, double anA1) {
            // Java's % keeps the dividend's sign. From 170° to −170°, −340 becomes +20; from −170°
            // to 170°, 340 becomes −20.
            double sweep = (anA1 - anA0) % 360.0;
            if (sweep > 180.0) return sweep - 360.0;
            if (sweep < -180.0) return sweep + 360.0;
            return sweep;
        }
    }
}
