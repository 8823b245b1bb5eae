/*
 * Lets the user edit the display settings: grid size, line width, ten display colors, indicator
 * check boxes and a gain step. The settings come either from a Bundle passed in the launching
 * Intent or, when no Bundle is given, from the "Velograph II" shared preferences. Color buttons
 * record which color is being edited in req_color_type and open a color dialog; OnPaletteOk writes
 * the chosen color back and repaints the button. The apply button clamps the typed numbers and
 * either saves them to preferences or returns them to the caller as a result Bundle. On phones the
 * activity sizes its own window and keeps the draft settings and an open palette across rotation
 * through onSaveInstanceState.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Holds two working copies of the settings that every handler edits in place; nothing leaves the
 * activity until the apply button runs.
 */
public class PropertiesActivity extends Activity {

	/** Kluc Bundle s vlastnostami v Intent extra (vstup aj vysledok). */
	public static final String ACTION_PROPERTIES_SET = "com.syvador.velograph_ii.properties";
	
	public static final int REQUEST_PROPERTIES = 2;
	/**
	 * Working copy of the display settings, filled in onCreate and changed by OnPaletteOk and the
	 * apply handler.
	 */
	private EhogramProperties OscProp = new EhogramProperties();
	/**
	 * Working copy of the indicator settings; the check boxes are only read back into it when
	 * apply is pressed.
	 */
	private IndicatorProperties IndProp = new IndicatorProperties();
	
	/** fromMenu == true => nacitaj zo shared preferences a po potvrdeni uloz.
	 *  Inak z Bundle a vysledok cez setResult. */
	private boolean fromMenu = false;
	
	/** true => telefonny profil: vlastny layout, velkost okna cez setLayout
	 *  a paleta zachovavana cez rotaciu. */
	private boolean phoneLayout = false;
	
	/** Otvorena paleta v telefonnom layoute. */
	private AmbilWarnaDialog phonePalette = null;
	
	/** Stav palety po rotacii, otvori sa az po zmontovani layoutu. */
	private Bundle pendingPaletteState = null;
	
	/** Kluce ulozeneho stavu v telefonnom layoute. */
	private static final String STATE_PHONE_PROPS = "f2i2_props";
	/**
	 * These keys are written only when a palette is open or waiting to reopen, and
	 * RestorePhoneState reads them back under the same names.
	 */
	private static final String STATE_PALETTE_OPEN = "f2i2_palette_open";
	private static final String STATE_PALETTE_TYPE = "f2i2_palette_type";
	private static final String STATE_PALETTE_OLD = "f2i2_palette_old";
	private static final String STATE_PALETTE_HSV = "f2i2_palette_hsv";
	private static final String STATE_PALETTE_ALPHA = "f2i2_palette_alpha";
	
	// UI
	private Button BackgroundButton ;
	private Button OscillogramButton ;
	private Button CellButton ;
	private Button TextButton ;
	/**
	 * Index n here matches StrobColor[n] and the STROB_n_REQ_TYPE constant.
	 */
	private Button [] StrobButton = new Button[4] ;
	private Button EnvelopeButton;
	private Button VRChButton ;
	
	/**
	 * Each check box is set from the matching IndProp flag in onCreate and copied back only on
	 * apply.
	 */
	private CheckBox ShowGateAmpl ;
	private CheckBox ShowGateAmplDb ;
	private CheckBox ShowTimeAndBeam ;	
	private CheckBox ShowYcoord ;
	private CheckBox ShowXcoord ;
	private CheckBox ShowDeltaTimeCoord ;
	private CheckBox ShowDACAmplDb ;
	


	/** Typ vybranej farby: do OscProp ide cez OnPaletteOk. */
	private byte req_color_type ;
	/**
	 * Values of req_color_type; each one selects one branch in OnPaletteOk.
	 */
	private static final byte BACKGROUND_REQ_TYPE = 0;
	private static final byte OSCILLOGRAM_REQ_TYPE = 1;
	private static final byte CELL_REQ_TYPE = 2;
	private static final byte TEXT_REQ_TYPE = 3;
	private static final byte STROB_0_REQ_TYPE = 4;
	private static final byte STROB_1_REQ_TYPE = 5;
	private static final byte STROB_2_REQ_TYPE = 6;
	private static final byte STROB_3_REQ_TYPE = 7;
	private static final byte ENVEL_REQ_TYPE = 8;
	private static final byte VRCh_REQ_TYPE = 9;
	
	/**
	 * Loads the settings, restores any phone draft on top of them, fills the widgets, then wires
	 * every button; widgets are filled after the restore, so they show the draft and not the
	 * stored values.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Telefonny profil: vlastny layout a okno s pevnou sirkou cez setLayout.
		phoneLayout = SimUx.IsPhoneProfile(this);
		if( phoneLayout ){
			setContentView(R.layout.activity_properties_phone);
			ApplyPhoneWindowSize();
		}
		else
			setContentView(R.layout.activity_properties);
		// Set first, so back or cancel returns RESULT_CANCELED to a caller that passed a Bundle.
		setResult(RESULT_CANCELED);
		
		Intent intent = getIntent();
		Bundle parameters = intent.getBundleExtra(ACTION_PROPERTIES_SET);
		// A missing Bundle is the only thing that selects menu mode.
		if( parameters == null )
			fromMenu = true;
		if( fromMenu ){
			// The same preferences file is later written by apply and by the simulator size
			// dialog.
			SharedPreferences prefs = getSharedPreferences("Velograph II", MODE_PRIVATE);
			OscProp.FromPreferences(prefs);
			IndProp.FromPreferences(prefs);
		}
		else{
			OscProp.FromBundle(parameters);
			IndProp.FromBundle(parameters);
		}
		// Runs after loading, so a saved draft replaces the values just read from the Bundle or
		// preferences.
		if( phoneLayout && savedInstanceState != null )
			RestorePhoneState(savedInstanceState);
		
		((EditText)findViewById(R.id.editText_X)).setText(String.valueOf(OscProp.column_number));
		((EditText)findViewById(R.id.editText_Y)).setText(String.valueOf(OscProp.row_number));
		((EditText)findViewById(R.id.editText_LineWidth)).setText(String.format(Locale.US, "%.1f", OscProp.oscillogram_width));
		
		// Background
		BackgroundButton = (Button)findViewById(R.id.button_background);
		// Each color button sets req_color_type before opening the dialog, because OnPaletteOk
		// decides which color to change from that field alone.
		BackgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = BACKGROUND_REQ_TYPE;
				openDialog(OscProp.BackgroundColor.getColor());
			}
		});
		// Paints the button with the current color so it works as a swatch.
		SetBacgroundColor();


		OscillogramButton = (Button)findViewById(R.id.button_Oscillogram);
		OscillogramButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = OSCILLOGRAM_REQ_TYPE;
				openDialog(OscProp.OscillogramColor.getColor());
			}
		});
		SetOscillogramColor();


		CellButton = (Button)findViewById(R.id.button_grid);
		CellButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = CELL_REQ_TYPE;
				openDialog(OscProp.GridColor.getColor());
			}
		});
		SetCellColor();

		TextButton = (Button)findViewById(R.id.button_text);
		TextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = TEXT_REQ_TYPE;
				openDialog(OscProp.TextColor.getColor());
			}
		});
		SetTextColor();
		
		// The four gate buttons repeat the same pattern with indices 0 to 3.
		StrobButton[0] = (Button) findViewById(R.id.button_gate0);
		StrobButton[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = STROB_0_REQ_TYPE;
				openDialog(OscProp.StrobColor[0].getColor());
			}
		});
		SetStrobColor(0);
		
		StrobButton[1] = (Button) findViewById(R.id.button_gate1);
		StrobButton[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = STROB_1_REQ_TYPE;
				openDialog(OscProp.StrobColor[1].getColor());
			}
		});
		SetStrobColor(1);
		
		StrobButton[2] = (Button) findViewById(R.id.button_gate2);
		StrobButton[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = STROB_2_REQ_TYPE;
				openDialog(OscProp.StrobColor[2].getColor());
			}
		});
		SetStrobColor(2);
		
		StrobButton[3] = (Button) findViewById(R.id.button_gate3);
		StrobButton[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = STROB_3_REQ_TYPE;
				openDialog(OscProp.StrobColor[3].getColor());
			}
		});
		SetStrobColor(3);
		
		EnvelopeButton = (Button)findViewById(R.id.button_envelope);
		EnvelopeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = ENVEL_REQ_TYPE;
				openDialog(OscProp.OscillEnvelopColor.getColor());
			}
		});
		SetEnvelopeColor();
		
		VRChButton = (Button)findViewById(R.id.button_vrch);
		VRChButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				req_color_type = VRCh_REQ_TYPE;
				openDialog(OscProp.VRChColor.getColor());
			}
		});
		SetVRChColor();
		
		// Check boxes start from IndProp and are read back into it only by the apply handler.
		ShowGateAmpl = (CheckBox)findViewById(R.id.checkBox_ShowGateAmpl);
		ShowGateAmpl.setChecked(IndProp.ShowGateAmpl);

		ShowGateAmplDb = (CheckBox)findViewById(R.id.checkBox_ShowGateAmplDb);
		ShowGateAmplDb.setChecked(IndProp.ShowGateAmplDb);

		ShowTimeAndBeam = (CheckBox)findViewById(R.id.checkBox_ShowTimeAndBeam);
		ShowTimeAndBeam.setChecked(IndProp.ShowTimeAndBeam);

		ShowYcoord = (CheckBox)findViewById(R.id.checkBox_ShowYcoord);
		ShowYcoord.setChecked(IndProp.ShowYcoord);

		ShowXcoord = (CheckBox)findViewById(R.id.checkBox_ShowXcoord);
		ShowXcoord.setChecked(IndProp.ShowXcoord);
		
		ShowDeltaTimeCoord = (CheckBox)findViewById(R.id.checkBox_ShowDeltaTimeCoord);
		ShowDeltaTimeCoord.setChecked(IndProp.ShowDeltaTimeCoord);
		
		ShowDACAmplDb = (CheckBox)findViewById(R.id.checkBox_ShowDACAmplDb);
		ShowDACAmplDb.setChecked(IndProp.ShowDACAmplDb);
		
		((EditText)findViewById(R.id.editText_AmplifStep)).setText(String.valueOf(IndProp.ButtonAmplifStep));
		
		// Dotykový displej — otvorí TouchScreenSettingsActivity.
		Button touchBtn = (Button)findViewById(R.id.button_touch_screen_settings);
		// The button may be absent from the inflated layout, so it is wired only when found.
		if( touchBtn != null )
			touchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(PropertiesActivity.this,
							TouchScreenSettingsActivity.class));
				}
			});

		// Veľkosť simulátora: nastavenie sim_panel_wide (Standard / Wide).
		final Button simPanelBtn = (Button)findViewById(R.id.button_sim_panel_size);
		// Made visible here, so the button only shows when this code finds it.
		if( simPanelBtn != null ){
			simPanelBtn.setVisibility(View.VISIBLE);
			simPanelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final SharedPreferences prefs =
							getSharedPreferences("Velograph II", MODE_PRIVATE);
					// When the key was never stored, Wide is assumed.
					final boolean wasWide = prefs.getBoolean("sim_panel_wide", true);
					// [Standard, Wide]
					final String[] sizeValues = new String[] {
						getString(R.string.p_sim_panel_size_standard),
						getString(R.string.p_sim_panel_size_wide)
					};
					// The preselected row is 1 for Wide and 0 for Standard, matching the order of
					// sizeValues.
					new AlertDialog.Builder(PropertiesActivity.this)
						.setTitle(R.string.p_sim_panel_size)
						.setSingleChoiceItems(sizeValues,
								wasWide ? 1 : 0, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								// Row 1 is Wide; any other row means Standard.
								final boolean wide = (which == 1);
								// Saved at once, regardless of whether the settings are later
								// applied or cancelled.
								prefs.edit().putBoolean("sim_panel_wide", wide).apply();
								dlg.dismiss();
								// The hint toast appears only when the choice differs from the
								// stored value.
								if( wide != wasWide )
									Toast.makeText(PropertiesActivity.this,
											R.string.p_sim_panel_size_hint,
											Toast.LENGTH_LONG).show();
							}
						})
						.setNegativeButton(R.string.p_cancel, null)
						.show();
				}
			});
		}
		
		Button btn;
		// Apply: reads every field into the working copies, clamps them, then stores or returns
		// them.
		btn = (Button)findViewById(R.id.button_pr_apply);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText_X = (EditText)findViewById(R.id.editText_X);
				// The typed text is parsed with the current value passed as the fallback.
				OscProp.column_number = IntFieldInput.ParseOr(
						editText_X.getText().toString(), OscProp.column_number);
				// Columns are clamped to 1..100; for example 250 becomes 100 and -3 becomes 1.
				if( OscProp.column_number < 1 )
					OscProp.column_number = 1;
				if( OscProp.column_number > 100 )
					OscProp.column_number = 100;
				EditText editText_Y = (EditText)findViewById(R.id.editText_Y);
				OscProp.row_number = IntFieldInput.ParseOr(
						editText_Y.getText().toString(), OscProp.row_number);
				// Rows use the same 1..100 range as columns.
				if( OscProp.row_number < 1 )
					OscProp.row_number = 1;
				if( OscProp.row_number > 100 )
					OscProp.row_number = 100;
				EditText editText_LineWidth = (EditText)findViewById(R.id.editText_LineWidth);
				// Unlike the integer fields, a line width that cannot be parsed becomes 0 and not
				// the previous value.
				try{
					OscProp.oscillogram_width = Float.parseFloat(editText_LineWidth.getText().toString());
				}
				catch( NumberFormatException e ){
					OscProp.oscillogram_width = 0.f;
				}
				IndProp.ShowGateAmpl = ShowGateAmpl.isChecked();
				IndProp.ShowGateAmplDb = ShowGateAmplDb.isChecked();
				IndProp.ShowTimeAndBeam = ShowTimeAndBeam.isChecked();
				IndProp.ShowYcoord = ShowYcoord.isChecked();
				IndProp.ShowXcoord = ShowXcoord.isChecked();
				IndProp.ShowDeltaTimeCoord = ShowDeltaTimeCoord.isChecked();
				IndProp.ShowDACAmplDb = ShowDACAmplDb.isChecked();
				EditText editText_AmplifStep = (EditText)findViewById(R.id.editText_AmplifStep);
				IndProp.ButtonAmplifStep = IntFieldInput.ParseOr(
						editText_AmplifStep.getText().toString(), IndProp.ButtonAmplifStep);
				// The gain step is clamped to 1..36; for example 40 becomes 36.
				if( IndProp.ButtonAmplifStep < 1 )
					IndProp.ButtonAmplifStep = 1;
				if( IndProp.ButtonAmplifStep > 36 )
					IndProp.ButtonAmplifStep = 36;
				// Menu mode writes both settings groups through one editor and commits them
				// together before closing.
				if( fromMenu ){
					SharedPreferences.Editor editor = getSharedPreferences("Velograph II", MODE_PRIVATE).edit();
					editor = OscProp.ToEditor(editor);
					IndProp.ToEditor(editor).commit();
					finish();
				}
				else{
					// Caller mode packs both groups into one Bundle under ACTION_PROPERTIES_SET
					// and returns RESULT_OK.
					Bundle result_bundle = new Bundle();
					result_bundle = OscProp.ToBundle(result_bundle);
					result_bundle = IndProp.ToBundle(result_bundle);
					Intent resultIntent = new Intent();
					resultIntent.putExtra(ACTION_PROPERTIES_SET, result_bundle);
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			}
		});
		
		// Cancel only closes the activity: the result stays RESULT_CANCELED and no preferences are
		// written.
		btn = (Button)findViewById(R.id.button_pr_cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Paletu otvorenu pred rotaciou znovu otvori az nad zmontovanym layoutom (post).
		if( pendingPaletteState != null )
			getWindow().getDecorView().post(new Runnable(){
				@Override
				public void run(){
					// Posted so it runs after layout; it exits if the activity is closing or a
					// palette has already been opened.
					final Bundle pb = pendingPaletteState;
					if( pb == null || isFinishing() || isDestroyed() || phonePalette != null )
						return;
					// Cleared before opening, so onSaveInstanceState does not save the same
					// palette twice.
					pendingPaletteState = null;
					// Restores which color the palette edits, so a later OK updates the right
					// field.
					req_color_type = pb.getByte(STATE_PALETTE_TYPE, req_color_type);
					OpenPhonePalette(pb.getInt(STATE_PALETTE_OLD),
							pb.getFloatArray(STATE_PALETTE_HSV),
							pb.getInt(STATE_PALETTE_ALPHA, 255));
				}
			});
	}
	
	/** Obnoví rozpracované vlastnosti a stav palety z onSaveInstanceState Bundle. */
	private void RestorePhoneState(Bundle savedInstanceState){
		// The draft settings overwrite what onCreate just loaded, which keeps unapplied edits
		// across rotation.
		final Bundle propsB = savedInstanceState.getBundle(STATE_PHONE_PROPS);
		if( propsB != null ){
			OscProp.FromBundle(propsB);
			IndProp.FromBundle(propsB);
		}
		// Ak bola paleta otvorená, jej stav sa odloží a otvorí sa v onCreate.
		if( savedInstanceState.getBoolean(STATE_PALETTE_OPEN, false) ){
			// Only the palette keys are copied into a separate Bundle, which the posted runnable
			// in onCreate consumes.
			pendingPaletteState = new Bundle();
			pendingPaletteState.putByte(STATE_PALETTE_TYPE,
					savedInstanceState.getByte(STATE_PALETTE_TYPE));
			pendingPaletteState.putInt(STATE_PALETTE_OLD,
					savedInstanceState.getInt(STATE_PALETTE_OLD));
			pendingPaletteState.putFloatArray(STATE_PALETTE_HSV,
					savedInstanceState.getFloatArray(STATE_PALETTE_HSV));
			pendingPaletteState.putInt(STATE_PALETTE_ALPHA,
					savedInstanceState.getInt(STATE_PALETTE_ALPHA, 255));
			// Set now as well, so req_color_type is already right even before the palette reopens.
			req_color_type = savedInstanceState.getByte(STATE_PALETTE_TYPE, req_color_type);
		}
	}
	
	/** Zachová rozpracované vlastnosti a otvorenú paletu cez rotáciu. */
	@Override
	protected void onSaveInstanceState(Bundle outState){
		// Saves nothing extra in the tablet layout, so a rotation there reloads from the Bundle or
		// preferences.
		super.onSaveInstanceState(outState);
		// Len v telefónnom layoute.
		if( phoneLayout ){
			Bundle propsB = new Bundle();
			propsB = OscProp.ToBundle(propsB);
			propsB = IndProp.ToBundle(propsB);
			outState.putBundle(STATE_PHONE_PROPS, propsB);
			// Otvorená paleta: ulož jej rozpracovaný stav.
			if( phonePalette != null && phonePalette.getDialog().isShowing() ){
				// The dialog's draft HSV and alpha are saved, so the user's unconfirmed choice
				// survives, not only the old color.
				outState.putBoolean(STATE_PALETTE_OPEN, true);
				outState.putByte(STATE_PALETTE_TYPE, req_color_type);
				outState.putInt(STATE_PALETTE_OLD, phonePalette.GetOldColor());
				outState.putFloatArray(STATE_PALETTE_HSV, phonePalette.GetDraftHsv());
				outState.putInt(STATE_PALETTE_ALPHA, phonePalette.GetDraftAlpha());
			}
			else if( pendingPaletteState != null ){
				// Paleta čakajúca na otvorenie sa tiež musí zachovať.
				outState.putBoolean(STATE_PALETTE_OPEN, true);
				// The pending Bundle uses the same key names, so putAll writes it in the form
				// RestorePhoneState expects.
				outState.putAll(pendingPaletteState);
			}
		}
	}
	
	/**
	 * The field is cleared before dismiss so the activity holds no reference to a dialog that is
	 * closing.
	 */
	@Override
	protected void onDestroy(){
		if( phoneLayout && phonePalette != null ){
			AmbilWarnaDialog od = phonePalette;
			phonePalette = null;
			od.getDialog().dismiss();
		}
		super.onDestroy();
	}
	
	/** Šírka okna: šírka obrazovky mínus 32dp, najviac 600dp, aspoň 1px;
	 *  výška WRAP_CONTENT. */
	private void ApplyPhoneWindowSize(){
		// Example: density 2 and a 720 px wide screen give 720 - 64 = 656, which is under the 1200
		// px cap, so the width is 656.
		final Window win = getWindow();
		final float dp = getResources().getDisplayMetrics().density;
		int panelW = getResources().getDisplayMetrics().widthPixels - Math.round(32f * dp);
		final int maxW = Math.round(600f * dp);
		int w = Math.max(1, Math.min(panelW, maxW));
		final int h = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		final WindowManager.LayoutParams lp = win.getAttributes();
		// setLayout is called only when the size actually changes.
		if( lp.width != w || lp.height != h )
			win.setLayout(w, h);
	}
	
	/**
	 * On phones the window and any open palette are refitted to the new screen size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		if( phoneLayout ){
			ApplyPhoneWindowSize();
			if( phonePalette != null )
				phonePalette.PhoneRefit();
		}
	}
	
	/** Otvor paletu pre daný old + počiatočný stav (pri rotácii uložený,
	 *  inak prázdny). Predošlú otvorenú paletu zatvorí. */
	private void OpenPhonePalette(int oldColor, float[] initialHsv, int initialAlpha){
		// Only one phone palette is open at a time; the old one is dropped from the field before
		// it is dismissed.
		if( phonePalette != null ){
			AmbilWarnaDialog od = phonePalette;
			phonePalette = null;
			od.getDialog().dismiss();
		}
		// Each callback clears the field only if it still points to this dialog, so a callback
		// from an older, replaced dialog leaves the newer one in place.
		phonePalette = new AmbilWarnaDialog(this, oldColor, new AmbilWarnaDialog.OnAmbilWarnaListener(){
				@Override
				public void onOk(AmbilWarnaDialog d, int color){
					if( phonePalette == d )
						phonePalette = null;
					OnPaletteOk(color);
				}
				@Override
				public void onCancel(AmbilWarnaDialog d){
					if( phonePalette == d )
						phonePalette = null;
				}
			}, true, initialHsv, initialAlpha);
		phonePalette.show();
	}
	
	/** Otvor paletu pre novo-vybraný typ farby (req_color_type) s existujúcou
	 *  farbou old. Volá sa z klikov na tlačidlá farieb. */
	void openDialog( int old ) {
		// A new palette on a phone starts with no draft HSV and takes its alpha from the old
		// color.
		if( phoneLayout ){
			OpenPhonePalette(old, null, Color.alpha(old));
			return;
		}
		// The tablet dialog is not stored in a field, so it is not kept across rotation.
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, old,new AmbilWarnaDialog.OnAmbilWarnaListener() {
				@Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
					OnPaletteOk(color);
				}
				@Override
				public void onCancel(AmbilWarnaDialog dialog) {
					// cancel was selected by user
				}
			});
		dialog.show();
	}
	
	/** Jediná aplikačná cesta vybranej farby pre oba layouty. */
	private void OnPaletteOk(int color) {
		// Whatever the dialog returns is applied to the color named by req_color_type; a value
		// outside these cases changes nothing.
		switch( req_color_type ){
		case BACKGROUND_REQ_TYPE:
			OscProp.BackgroundColor.setColor(color);
			SetBacgroundColor();
			break;
		case OSCILLOGRAM_REQ_TYPE:
			OscProp.OscillogramColor.setColor(color);
			SetOscillogramColor();
			break;
		case CELL_REQ_TYPE:
			OscProp.GridColor.setColor(color);
			SetCellColor();
			break;
		case TEXT_REQ_TYPE:
			OscProp.TextColor.setColor(color);
			SetTextColor();
			break;
		case STROB_0_REQ_TYPE:
			OscProp.StrobColor[0].setColor(color);
			// Each gate's second color is always set to the same value as its main color.
			OscProp.StrobDachColor[0].setColor(color) ;
			SetStrobColor(0);
			break;
		case STROB_1_REQ_TYPE:
			OscProp.StrobColor[1].setColor(color);
			OscProp.StrobDachColor[1].setColor(color) ;
			SetStrobColor(1);
			break;
		case STROB_2_REQ_TYPE:
			OscProp.StrobColor[2].setColor(color);
			OscProp.StrobDachColor[2].setColor(color) ;
			SetStrobColor(2);
			break;
		case STROB_3_REQ_TYPE:
			OscProp.StrobColor[3].setColor(color);
			OscProp.StrobDachColor[3].setColor(color) ;
			SetStrobColor(3);
			break;
		case ENVEL_REQ_TYPE:
			OscProp.OscillEnvelopColor.setColor(color);
			SetEnvelopeColor();
			break;
		case VRCh_REQ_TYPE:
			OscProp.VRChColor.setColor(color);
			SetVRChColor();
			break;
		}
	}

	
	/**
	 * Button text is black when the HSV value is above 0.5 and white otherwise; for example
	 * 0x202020 has a value of about 0.13, so its text is white.
	 */
	void SetBacgroundColor(){
		int col_new = OscProp.BackgroundColor.getColor();
		BackgroundButton.setBackgroundColor(col_new);
		float [] hsv = new float[3];
		Color.colorToHSV(col_new, hsv);
		if( hsv[2] > 0.5f )
			BackgroundButton.setTextColor(Color.BLACK);
		else
			BackgroundButton.setTextColor(Color.WHITE);
	}
	
	void SetOscillogramColor(){
		int col_new = OscProp.OscillogramColor.getColor();
		OscillogramButton.setBackgroundColor(col_new);
		float [] hsv = new float[3];
		Color.colorToHSV(col_new, hsv);
		if( hsv[2] > 0.5f )
			OscillogramButton.setTextColor(Color.BLACK);
		else
			OscillogramButton.setTextColor(Color.WHITE);
	}
	
	void SetCellColor(){
		int col_new = OscProp.GridColor.getColor();
		CellButton.setBackgroundColor(col_new);
		float [] hsv = new float[3];
		Color.colorToHSV(col_new, hsv);
		if( hsv[2] > 0.5f )
			CellButton.setTextColor(Color.BLACK);
		else
			CellButton.setTextColor(Color.WHITE);
	}
	
	void SetTextColor(){
		int col_new = OscProp.TextColor.getColor();
		TextButton.setBackgroundColor(col_new);
		float [] hsv = new float[3];
		Color.colorToHSV(col_new, hsv);
		if( hsv[2] > 0.5f )
			TextButton.setTextColor(Color.BLACK);
		else
			TextButton.setTextColor(Color.WHITE);
	}

	
	/**
	 * ind must be 0 to 3, the size of both StrobButton and the four gate cases.
	 */
	void SetStrobColor(int ind ){
		int col_new = OscProp.StrobColor[ind].getColor();
		StrobButton[ind].setBackgroundColor(col_new);
		float [] hsv = new float[3];
		Color.colorToHSV(col_new, hsv);
		if( hsv[2] > 0.5f )
			StrobButton[ind].setTextColor(Color.BLACK);
		else
			StrobButton[ind].setTextColor(Color.WHITE);
	}
	
	/**
	 * Same contrast rule as the other swatch painters, applied to the VRCh button.
	 */
	void SetVRChColor(){
		int col_new = OscProp.VRChColor.getColor();
		VRChButton.setBackgroundColor(col_new);
		float [] hsv = new float[3];
		Color.colorToHSV(col_new, hsv);
		if( hsv[2] > 0.5f )
			VRChButton.setTextColor(Color.BLACK);
		else
			VRChButton.setTextColor(Color.WHITE);
	}
	
	/**
	 * Same contrast rule, applied to the envelope button.
	 */
	void SetEnvelopeColor(){
		int col_new = OscProp.OscillEnvelopColor.getColor();
		EnvelopeButton.setBackgroundColor(col_new);
		float [] hsv = new float[3];
		Color.colorToHSV(col_new, hsv);
		if( hsv[2] > 0.5f )
			EnvelopeButton.setTextColor(Color.BLACK);
		else
			EnvelopeButton.setTextColor(Color.WHITE);
	}	
}
