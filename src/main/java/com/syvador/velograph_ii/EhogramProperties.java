/*
 * Holds display and weld settings for the echogram view: Paint objects for each drawn element,
 * scaled pixel sizes, the envelope display mode and weld geometry values. The constructor sets
 * defaults and derives dependent paints from base colors: dashed strob lines, DAC lines, peak
 * markers (each channel cut to 65%) and a translucent envelope fill. ToBundle/FromBundle and
 * ToEditor/FromPreferences save and restore only the base values. The restore methods then
 * re-derive the dependent paints and reapply oscillogram_width as the stroke width, so the derived
 * paints stay in step with the restored colors.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;

public class EhogramProperties {
	/**
	 * Valid envelope modes are 0 to 2; ClampEnvelopeDisplayMode maps any other value to 0.
	 */
	public static final int ENVELOPE_MODE_FILL_AND_PEAK = 0;
	public static final int ENVELOPE_MODE_FILL_ONLY = 1;
	public static final int ENVELOPE_MODE_PEAK_ONLY = 2;
	/**
	 * These weld datum and object constants are stored as plain ints, and the restore methods pass
	 * stored values through without a range check.
	 */
	public static final int WELD_DATUM_END_NEAR = 0;
	public static final int WELD_DATUM_END_FAR = 1;
	public static final int WELD_DATUM_DIR_CW = 0;
	public static final int WELD_DATUM_DIR_CCW = 1;
	public static final int WELD_OBJECT_PLATE = 0;
	public static final int WELD_OBJECT_PIPE = 1;
	/**
	 * Maps a list position to an envelope mode. Both list-position helpers search this array, so
	 * reordering it changes which position selects which mode while the saved mode values stay the
	 * same.
	 */
	private static final int[] ENVELOPE_MODE_LIST_ORDER = new int[] {
		ENVELOPE_MODE_FILL_AND_PEAK,
		ENVELOPE_MODE_FILL_ONLY,
		ENVELOPE_MODE_PEAK_ONLY
	};
	public Paint BackgroundColor = new Paint();
	public Paint OscillogramColor = new Paint();
	public Paint GridColor = new Paint();
	public Paint TextColor = new Paint();
	/**
	 * The four strob arrays are indexed 0 to 3 in step: StrobColor holds the base color, and
	 * StrobDachColor, DACColor and EnvelopePeakStrobColor take or derive their color from the same
	 * index.
	 */
	public Paint[] StrobColor = new Paint[4];
	public Paint[] StrobDachColor = new Paint[4];
	public Paint[] DACColor = new Paint[4];
	public Paint VRChColor = new Paint();
	public Paint OscillEnvelopColor = new Paint();
	/**
	 * Same RGB as OscillEnvelopColor with alpha 0x4d (77 of 255, about 30%); it is rebuilt
	 * whenever that color is restored.
	 */
	public Paint OscillEnvelopFillColor = new Paint();
	public Paint[] EnvelopePeakStrobColor = new Paint[4];

	/**
	 * One dash pattern shared by StrobDachColor and ThickLineColor, so one change to it affects
	 * both paints.
	 */
	DashPathEffect Dach_ef;
	public Paint ThickLineColor = new Paint();

	public int row_number = 12;
	public int column_number = 20;
	public int envelopeDisplayMode = ENVELOPE_MODE_FILL_AND_PEAK;
	/**
	 * These defaults are repeated as the fallbacks in FromBundle, so a change here needs the same
	 * change there.
	 */
	public float weld_param_s = 5.0f;
	public float weld_param_c = 0.5f;
	public float weld_param_b = 1.0f;
	public float weld_param_a = 30.0f;
	public int weld_standard_index = 2;
	public int weld_joint_type_index = 0;
	public boolean mirror_mode = false;
	public int weld_object_type = WELD_OBJECT_PLATE;
	public float weld_pipe_outer_diameter = 0.0f;
	public float weld_length = 0.0f;
	public int weld_datum_reference_end = WELD_DATUM_END_NEAR;
	public int weld_datum_direction = WELD_DATUM_DIR_CW;
	public String weld_id = "";
	public String weld_side = "";

	/**
	 * Base sizes at scale 1.0. SetScalingIndex always multiplies these, not the current values, so
	 * repeated calls do not compound.
	 */
	protected final int def_frame_width = 32;
	protected final int def_textSize = 16;
	protected final int def_textDisplY = 6;
	protected final int def_x_sign_step = 40;
	protected final int def_y_sign_step = 19;
	protected final int def_VRChPtCrossDim = 45;
	protected final int def_pix_per_scan = 4;

	/**
	 * Stroke width for the oscillogram, DAC, VRCh, envelope and thick-line paints; each restore
	 * method reapplies it after reading it.
	 */
	public float oscillogram_width = 1.7f;
	public int frame_width; 
	/**
	 * Private, so it reaches drawing only through the text size of TextColor.
	 */
	private int textSize; 
	public int textDisplY;
	public int x_sign_step;
	public int y_sign_step;
	public int VRChPtCrossDim;
	public int pix_per_scan;

	public boolean B_scan_mode;
	public boolean Ampl_scan_mode; 
	public boolean Weld_simulator_mode;

	public EhogramProperties() {
		super();

		frame_width = def_frame_width;
		textSize = def_textSize;
		textDisplY = def_textDisplY;
		x_sign_step = def_x_sign_step;
		y_sign_step = def_y_sign_step;
		VRChPtCrossDim = def_VRChPtCrossDim;
		pix_per_scan = def_pix_per_scan;

		// Dashes 4 px on and 4 px off, starting 5 px into the pattern.
		Dach_ef = new DashPathEffect(new float[] {4.0f, 4.0f}, 5.0f);

		BackgroundColor.setARGB(255, 255, 255, 255);
		BackgroundColor.setStyle(Paint.Style.FILL);

		OscillogramColor.setARGB(255, 0, 0, 255);
		OscillogramColor.setStrokeWidth(oscillogram_width);
		OscillogramColor.setStyle(Paint.Style.STROKE);
		OscillogramColor.setAntiAlias(true);

		GridColor.setARGB(255, 170, 170, 170);

		TextColor.setARGB(255, 0, 0, 0);
		TextColor.setTextSize(textSize);
		TextColor.setTextAlign(Paint.Align.CENTER);
		TextColor.setAntiAlias(true);

		for(int i = 0; i < 4; i++) {
			StrobColor[i] = new Paint();
			StrobColor[i].setStrokeWidth(2.0f);
			StrobColor[i].setStyle(Paint.Style.FILL_AND_STROKE);
		}
		StrobColor[0].setARGB(255, 255, 0, 0);
		StrobColor[1].setARGB(255, 90, 90, 255);
		StrobColor[2].setARGB(255, 200, 200, 200);
		StrobColor[3].setARGB(255, 180, 0, 180);

		// These loops run after the StrobColor colors are set, so each derived paint copies its
		// strob's color; placed earlier, they would copy the default Paint color instead.
		for(int i = 0; i < 4; i++) {
			EnvelopePeakStrobColor[i] = new Paint();
			EnvelopePeakStrobColor[i].setStyle(Paint.Style.FILL);
			EnvelopePeakStrobColor[i].setAntiAlias(true);
			// For example, strob 0 red (255, 0, 0) becomes (165, 0, 0), because 255 * 0.65 =
			// 165.75 is truncated.
			EnvelopePeakStrobColor[i].setColor(DarkenForPeakMarker(StrobColor[i].getColor()));
		}

		for(int i = 0; i < 4; i++) {
			StrobDachColor[i] = new Paint();
			StrobDachColor[i].setColor(StrobColor[i].getColor());
			StrobDachColor[i].setStrokeWidth(1.0f);
			StrobDachColor[i].setPathEffect(Dach_ef);
		}

		for(int i = 0; i < 4; i++) {
			DACColor[i] = new Paint();
			DACColor[i].setColor(StrobColor[i].getColor());
			DACColor[i].setStrokeWidth(oscillogram_width);
			DACColor[i].setStyle(Paint.Style.STROKE);
			DACColor[i].setAntiAlias(true);
		}

		VRChColor.setARGB(255, 0, 200, 0);
		VRChColor.setStrokeWidth(oscillogram_width);
		VRChColor.setStyle(Paint.Style.STROKE);
		VRChColor.setAntiAlias(true);

		OscillEnvelopColor.setARGB(255, 150, 150, 150);
		OscillEnvelopColor.setStrokeWidth(oscillogram_width);
		OscillEnvelopColor.setStyle(Paint.Style.STROKE);
		OscillEnvelopColor.setAntiAlias(true);
		// Keeps the RGB of the envelope color and forces alpha 0x4d: gray (150, 150, 150) becomes
		// 0x4d969696.
		OscillEnvelopFillColor.setColor((OscillEnvelopColor.getColor() & 0x00ffffff) | 0x4d000000);
		OscillEnvelopFillColor.setStyle(Paint.Style.FILL);
		OscillEnvelopFillColor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		ThickLineColor.setColor(TextColor.getColor());
		ThickLineColor.setStrokeWidth(oscillogram_width);
		ThickLineColor.setStyle(Paint.Style.STROKE);
		ThickLineColor.setPathEffect(Dach_ef);
		ThickLineColor.setAntiAlias(true);

		B_scan_mode = false;
		Ampl_scan_mode = false;
		Weld_simulator_mode = false;
	}

	/**
	 * Out-of-range positions fall back to FILL_AND_PEAK; for example, -1 or 3 returns 0.
	 */
	public static int EnvelopeModeFromListPos(int position) {
		if(position < 0 || position >= ENVELOPE_MODE_LIST_ORDER.length) {
			return ENVELOPE_MODE_FILL_AND_PEAK;
		}
		return ENVELOPE_MODE_LIST_ORDER[position];
	}

	/**
	 * Clamps first, so an invalid mode reports the position of FILL_AND_PEAK; the final return 0
	 * is reached only if the array lacks the clamped mode.
	 */
	public static int EnvelopeModeToListPos(int mode) {
		int normalizedMode = ClampEnvelopeDisplayMode(mode);
		for(int i = 0; i < ENVELOPE_MODE_LIST_ORDER.length; i++) {
			if(ENVELOPE_MODE_LIST_ORDER[i] == normalizedMode) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Each size is the default times scaling, truncated to int: at 1.5, frame_width 32 becomes 48
	 * and y_sign_step 19 gives 28.5, stored as 28. At 0.2, pix_per_scan gives 0.8, stored as 0.
	 * Stroke widths are not scaled.
	 */
	public void SetScalingIndex(float scaling) {
		frame_width = (int)(def_frame_width * scaling);

		textSize = (int)(def_textSize * scaling);
		textDisplY = (int)(def_textDisplY * scaling);
		x_sign_step = (int)(def_x_sign_step * scaling);
		y_sign_step = (int)(def_y_sign_step * scaling);

		VRChPtCrossDim = (int)(def_VRChPtCrossDim * scaling);
		pix_per_scan = (int)(def_pix_per_scan * scaling);

		// textSize is applied only through this paint, so without this call the new size would
		// never reach drawn text.
		TextColor.setTextSize(textSize);
	}

	/**
	 * Writes into the given bundle and returns it. Only base colors are stored; the keys here are
	 * "GridColor" and "OscillEnvelopColor", while ToEditor uses "CellColor" and "EnvelopColor", so
	 * the two formats do not share keys.
	 */
	public Bundle ToBundle(Bundle bundle) {
		bundle.putInt("row_number", row_number);
		bundle.putInt("column_number", column_number);
		bundle.putInt("BackgroundColor", BackgroundColor.getColor());
		bundle.putInt("OscillogramColor", OscillogramColor.getColor());
		bundle.putInt("GridColor", GridColor.getColor());
		bundle.putInt("TextColor", TextColor.getColor());
		for(int i = 0; i < 4; i++) {
			bundle.putInt("StrobColor" + i, StrobColor[i].getColor());
		}
		bundle.putInt("VRChColor", VRChColor.getColor());
		bundle.putInt("OscillEnvelopColor", OscillEnvelopColor.getColor());
		bundle.putInt("EnvelopeDisplayMode", envelopeDisplayMode);
		bundle.putFloat("oscillogram_width", oscillogram_width);
		bundle.putBoolean("B_scan_mode", B_scan_mode);
		bundle.putBoolean("Ampl_scan_mode", Ampl_scan_mode);
		bundle.putBoolean("Weld_simulator_mode", Weld_simulator_mode);
		bundle.putFloat("weld_param_s", weld_param_s);
		bundle.putFloat("weld_param_c", weld_param_c);
		bundle.putFloat("weld_param_b", weld_param_b);
		bundle.putFloat("weld_param_a", weld_param_a);
		bundle.putInt("weld_standard_index", weld_standard_index);
		bundle.putInt("weld_joint_type_index", weld_joint_type_index);
		bundle.putBoolean("mirror_mode", mirror_mode);
		bundle.putInt("weld_object_type", weld_object_type);
		bundle.putFloat("weld_pipe_outer_diameter", weld_pipe_outer_diameter);
		bundle.putFloat("weld_length", weld_length);
		bundle.putInt("weld_datum_reference_end", weld_datum_reference_end);
		bundle.putInt("weld_datum_direction", weld_datum_direction);
		bundle.putString("weld_id", weld_id);
		bundle.putString("weld_side", weld_side);

		return bundle;
	}

	/**
	 * Restores from a bundle written by ToBundle. The first reads have no fallback, so a missing
	 * key there gives 0: zero rows and columns, a width of 0 and colors of transparent black. The
	 * later reads fall back to the field defaults.
	 */
	public void FromBundle(Bundle bundle) {
		row_number = bundle.getInt("row_number");
		column_number = bundle.getInt("column_number");
		// Read before any paint is touched, because the stroke widths set below depend on it.
		oscillogram_width = bundle.getFloat("oscillogram_width");

		BackgroundColor.setColor(bundle.getInt("BackgroundColor"));
		OscillogramColor.setColor(bundle.getInt("OscillogramColor"));
		OscillogramColor.setStrokeWidth(oscillogram_width);
		GridColor.setColor(bundle.getInt("GridColor"));
		TextColor.setColor(bundle.getInt("TextColor"));

		// Each stored strob color is pushed to all four paints of that index, with the peak marker
		// darkened again.
		for(int i = 0; i < 4; i++) {
			int color = bundle.getInt("StrobColor" + i);
			StrobColor[i].setColor(color);
			StrobDachColor[i].setColor(color);
			EnvelopePeakStrobColor[i].setColor(DarkenForPeakMarker(color));
			DACColor[i].setColor(color);
			DACColor[i].setStrokeWidth(oscillogram_width);
		}

		VRChColor.setColor(bundle.getInt("VRChColor"));
		VRChColor.setStrokeWidth(oscillogram_width);

		OscillEnvelopColor.setColor(bundle.getInt("OscillEnvelopColor"));
		// Set after OscillEnvelopColor, because it is derived from the color just restored.
		OscillEnvelopFillColor.setColor((OscillEnvelopColor.getColor() & 0x00ffffff) | 0x4d000000);
		OscillEnvelopColor.setStrokeWidth(oscillogram_width);

		// A missing key keeps the current mode, and an out-of-range value such as 7 becomes 0.
		envelopeDisplayMode = ClampEnvelopeDisplayMode(bundle.getInt("EnvelopeDisplayMode", envelopeDisplayMode));
		B_scan_mode = bundle.getBoolean("B_scan_mode", false);
		Ampl_scan_mode = bundle.getBoolean("Ampl_scan_mode", false);
		Weld_simulator_mode = bundle.getBoolean("Weld_simulator_mode", false);
		weld_param_s = bundle.getFloat("weld_param_s", 5.0f);
		weld_param_c = bundle.getFloat("weld_param_c", 0.5f);
		weld_param_b = bundle.getFloat("weld_param_b", 1.0f);
		weld_param_a = bundle.getFloat("weld_param_a", 30.0f);
		weld_standard_index = bundle.getInt("weld_standard_index", 2);
		weld_joint_type_index = bundle.getInt("weld_joint_type_index", 0);
		mirror_mode = bundle.getBoolean("mirror_mode", false);
		weld_object_type = bundle.getInt("weld_object_type", WELD_OBJECT_PLATE);
		weld_pipe_outer_diameter = bundle.getFloat("weld_pipe_outer_diameter", 0.0f);
		weld_length = bundle.getFloat("weld_length", 0.0f);
		weld_datum_reference_end = bundle.getInt("weld_datum_reference_end", WELD_DATUM_END_NEAR);
		weld_datum_direction = bundle.getInt("weld_datum_direction", WELD_DATUM_DIR_CW);
		weld_id = bundle.getString("weld_id", "");
		weld_side = bundle.getString("weld_side", "");

		// ThickLineColor follows TextColor, so it must come after TextColor is restored.
		ThickLineColor.setColor(TextColor.getColor());
		ThickLineColor.setStrokeWidth(oscillogram_width);
	}

	/**
	 * Only stages the values and returns the editor; committing or applying is left to the caller.
	 * Dependent paints are not stored.
	 */
	public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) {
		editor.putInt("BackgroundColor", BackgroundColor.getColor());
		editor.putInt("OscillogramColor", OscillogramColor.getColor());
		editor.putInt("CellColor", GridColor.getColor());
		editor.putInt("TextColor", TextColor.getColor());
		for(int i = 0; i < 4; i++) {
			editor.putInt("StrobColor" + i, StrobColor[i].getColor());
		}
		editor.putInt("EnvelopColor", OscillEnvelopColor.getColor());
		editor.putInt("EnvelopeDisplayMode", envelopeDisplayMode);
		editor.putInt("VRChColor", VRChColor.getColor());
		editor.putInt("column_number", column_number);
		editor.putInt("row_number", row_number);
		editor.putFloat("oscillogram_width", oscillogram_width);
		editor.putBoolean("B_scan_mode", B_scan_mode);
		editor.putBoolean("Ampl_scan_mode", Ampl_scan_mode);
		editor.putBoolean("Weld_simulator_mode", Weld_simulator_mode);
		editor.putFloat("weld_param_s", weld_param_s);
		editor.putFloat("weld_param_c", weld_param_c);
		editor.putFloat("weld_param_b", weld_param_b);
		editor.putFloat("weld_param_a", weld_param_a);
		editor.putInt("weld_standard_index", weld_standard_index);
		editor.putInt("weld_joint_type_index", weld_joint_type_index);
		editor.putBoolean("mirror_mode", mirror_mode);
		editor.putInt("weld_object_type", weld_object_type);
		editor.putFloat("weld_pipe_outer_diameter", weld_pipe_outer_diameter);
		editor.putFloat("weld_length", weld_length);
		editor.putInt("weld_datum_reference_end", weld_datum_reference_end);
		editor.putInt("weld_datum_direction", weld_datum_direction);
		editor.putString("weld_id", weld_id);
		editor.putString("weld_side", weld_side);

		return editor;
	}

	/**
	 * Every read falls back to the field's current value, so a missing key leaves that setting
	 * unchanged, unlike the no-fallback reads in FromBundle.
	 */
	public void FromPreferences(SharedPreferences prefs) {
		oscillogram_width = prefs.getFloat("oscillogram_width", oscillogram_width);

		BackgroundColor.setColor(prefs.getInt("BackgroundColor", BackgroundColor.getColor()));
		OscillogramColor.setColor(prefs.getInt("OscillogramColor", OscillogramColor.getColor()));
		OscillogramColor.setStrokeWidth(oscillogram_width);
		// Reads the "CellColor" key that ToEditor writes for the grid color.
		GridColor.setColor(prefs.getInt("CellColor", GridColor.getColor()));
		TextColor.setColor(prefs.getInt("TextColor", TextColor.getColor()));

		for(int i = 0; i < 4; i++) {
			int color =prefs.getInt("StrobColor"+i, StrobColor[i].getColor());
			StrobColor[i].setColor(color);
			StrobDachColor[i].setColor(color);
			EnvelopePeakStrobColor[i].setColor(DarkenForPeakMarker(color));
			DACColor[i].setColor(color);
			DACColor[i].setStrokeWidth(oscillogram_width);
		}

		VRChColor.setColor(prefs.getInt("VRChColor", VRChColor.getColor()));
		VRChColor.setStrokeWidth(oscillogram_width);

		// Uses the "EnvelopColor" key written by ToEditor, and re-derives the fill right after it.
		OscillEnvelopColor.setColor(prefs.getInt("EnvelopColor", OscillEnvelopColor.getColor()));
		OscillEnvelopFillColor.setColor((OscillEnvelopColor.getColor() & 0x00ffffff) | 0x4d000000);
		OscillEnvelopColor.setStrokeWidth(oscillogram_width);
		envelopeDisplayMode = ClampEnvelopeDisplayMode(prefs.getInt("EnvelopeDisplayMode", envelopeDisplayMode));

		ThickLineColor.setColor(TextColor.getColor());
		ThickLineColor.setStrokeWidth(oscillogram_width);

		column_number = prefs.getInt("column_number", column_number);
		row_number = prefs.getInt("row_number", row_number);
		B_scan_mode = prefs.getBoolean("B_scan_mode", B_scan_mode);
		Ampl_scan_mode = prefs.getBoolean("Ampl_scan_mode", Ampl_scan_mode);
		Weld_simulator_mode = prefs.getBoolean("Weld_simulator_mode", Weld_simulator_mode);
		weld_param_s = prefs.getFloat("weld_param_s", weld_param_s);
		weld_param_c = prefs.getFloat("weld_param_c", weld_param_c);
		weld_param_b = prefs.getFloat("weld_param_b", weld_param_b);
		weld_param_a = prefs.getFloat("weld_param_a", weld_param_a);
		weld_standard_index = prefs.getInt("weld_standard_index", weld_standard_index);
		weld_joint_type_index = prefs.getInt("weld_joint_type_index", weld_joint_type_index);
		mirror_mode = prefs.getBoolean("mirror_mode", mirror_mode);
		weld_object_type = prefs.getInt("weld_object_type", weld_object_type);
		weld_pipe_outer_diameter = prefs.getFloat("weld_pipe_outer_diameter", weld_pipe_outer_diameter);
		weld_length = prefs.getFloat("weld_length", weld_length);
		weld_datum_reference_end = prefs.getInt("weld_datum_reference_end", weld_datum_reference_end);
		weld_datum_direction = prefs.getInt("weld_datum_direction", weld_datum_direction);
		weld_id = prefs.getString("weld_id", weld_id);
		weld_side = prefs.getString("weld_side", weld_side);
	}

	/**
	 * For example, -1 and 3 both return 0, while 1 is returned unchanged.
	 */
	public static int ClampEnvelopeDisplayMode(int mode) {
		if(mode < ENVELOPE_MODE_FILL_AND_PEAK || mode > ENVELOPE_MODE_PEAK_ONLY) {
			return ENVELOPE_MODE_FILL_AND_PEAK;
		}
		return mode;
	}

	/**
	 * Keeps the alpha byte and scales each color channel by 0.65, truncating. Masking with 0xff
	 * drops the sign bits that >> carries in. For example, 0xFF5A5AFF gives red and green 90 *
	 * 0.65 = 58.5, stored as 58 (0x3A), and blue 255 becomes 165 (0xA5), so the result is
	 * 0xFF3A3AA5.
	 */
	public static int DarkenForPeakMarker(int color) {
		int alpha = color & 0xff000000;
		int red = (int)(((color >> 16) & 0xff) * 0.65f);
		int green = (int)(((color >> 8) & 0xff) * 0.65f);
		int blue = (int)((color & 0xff) * 0.65f);
		return alpha | (red << 16) | (green << 8) | blue;
	}
}
