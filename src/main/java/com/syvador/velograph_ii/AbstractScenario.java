/*
 * Base scenario whose every interface method has a default, so a concrete scenario overrides only
 * what it needs. It keeps the shared progress fields: state, stage, the device parameters handed
 * to start, and the ogib and max-value flags. start and end bracket a run: start stores the
 * parameters and resets state and flags, and end drops the parameters and returns state and stage
 * to their initial values. The highlight queries chain, so overriding GetHighlightedMenuTab alone
 * changes both the reported target and the tab.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.syvador.velograph_ii.phoneui.LessonAreaPolicy;

//Abstract class with empty stubs of ScenarioInterface functions
//so they can only override functions they need
public class AbstractScenario implements ScenarioInterface {
	DeviceParams dev_par = null;
	// Bit flags of learned parameters
	public static final int LEARNED_ARROW = 0x1;
	public static final int LEARNED_SPEED = 0x2;
	public static final int LEARNED_PRISM = 0x4;
	public static final int LEARNED_ANGLE = 0x8;
	/**
	 * Set to 1 by start, end and AcceptDecription, and to 4 by AcceptValueActivity; state()
	 * reports it.
	 */
	public int state = 1;
	public int stage = 0;
	public int recallOk = 0;
	public int recallTotal = 0;
	boolean ogib_state = false;
	boolean val_collected = false;
	public boolean reset_ogib = false;
	Resources resources;
	
	AbstractScenario(Resources resources) {
		this.resources = resources;
	}
	
	@Override
	public int state() {
		return state;
	}
	@Override
	public void start(DeviceParams device_params) {
		dev_par = device_params;
		state = 1;
		ogib_state = false;
		val_collected = false;
	}
	@Override
	public void end(boolean completed) {
		dev_par = null;
		state = 1;
		stage = 0;
	}
	@Override
	public void FromPreferences(SharedPreferences preferences) {
		
	}
	@Override
	public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) {
		return editor;
	}
	@Override
	public void ProcessConditions(EhogramData data) {
	}
	@Override
	public boolean AcceptSetParam() {
		return false;
	}
	@Override
	public void AcceptUser() {


	}

	public int LearnedParams() {
		return 0;
	}

	public boolean ActionAllowed(ScenarioAction action) {
		return true;
	}

	public String ActionDeniedReason(ScenarioAction action) {
		return "";
	}

	public void NoteActionDenied(ScenarioAction action) {
	}

	public boolean Auto80Allowed() {
		return false;
	}

	public boolean IsSimLesson() { return false; }
	public String LessonAreaKey() { return null; }
	public LessonAreaPolicy.RecallPhase recallPhase() {
		return LessonAreaPolicy.RecallPhase.NONE;
	}

	public HighlightTarget GetHighlightTarget() {
		// A non-null highlighted tab means that tab's content is highlighted; otherwise nothing
		// is.
		if (GetHighlightedMenuTab() != null) return HighlightTarget.MENU_TAB_CONTENT;
		return HighlightTarget.NONE;
	}

	public MenuTab GetHighlightedTabIndex() {
		return GetHighlightedMenuTab();
	}

	public HighlightSpec getHighlightSpec() {
		return null;
	}

	public void OnMenuTabShown(MenuTab tab) {
	}

	public void OnMenuTabSelected(MenuTab tab) {
	}

	public MenuTab GetHighlightedMenuTab() { return null; }

	public MenuTab RequestedMenuTab() { return null; }

	public void ClearRequestedMenuTab() {
	}

	public void NotePreStartDeviceState(DeviceParams dp) {
	}

	public void OnReferenceOpened() {
	}

	public boolean TouchesInterfaceSettings() {
		return false;
	}

	public void OnInterfaceSettingsShown(EhogramProperties eh, IndicatorProperties ind) {
	}

	public boolean HidesProbeExitMark() { return false; }
	@Override
	public boolean UserButtonVisible() {
		return true;
	}

	@Override
	public String GetUserButtonText() {
		// A subclass that keeps this default gets the localized "next" string from the resources
		// passed to the constructor.
		return resources.getString(R.string.scen_next);
	}
	@Override
	public String GetDecription() {
		return "";
	}
	public int StepCount() { return 0; }
	/**
	 * Derived from stage, which end resets to 0.
	 */
	public int StepNumber() { return StepBadge.HumanNumber(stage); }
	public boolean StepBackVisible() { return false; }
	public boolean StepBack() { return false; }
	public String PendingDeniedReason() { return ""; }
	public void OnConnectionRestored() {
	}
	@Override
	public void AcceptDecription() {
		state = 1;
	}
	@Override
	public void ToggleOgibMode(boolean ogib) {
		ogib_state = ogib;
	}
	@Override
	public void ResetMaxValue() {
		val_collected = false;
	}
	@Override
	public void CollectMaxValue(EhogramData egData) {
	}
	@Override
	public ValueActivityProp GetValueActivityProp() {
		// The default value dialog has an empty title and every input disabled.
		ValueActivityProp prop = new ValueActivityProp();
		prop.title = "";
		prop.MainInformation = null;
		prop.value_enabled = false;
		prop.limits_enabled = false;
		prop.checkbox_enabled = false;
		return prop;
	}
	@Override
	public void ApplyValue(float val, boolean limits) {
	}
	/**
	 * Declared final, so every scenario records an accepted value dialog the same way.
	 */
	@Override
	public final void AcceptValueActivity() {
		state = 4;
	}
	public void CancelValueActivity() {}

	public void SetSavedProbeSetup(SimLessonProgress.ProbeSetup setup) {
	}

	public void SetDeviceBeforeLesson(DeviceParams dp) {
	}

	public int[] LessonSamples() {
		return null;
	}

	public enum HighlightTarget {
		NONE,
		MAIN_MENU_SPINNER,
		MENU_TAB_DROPDOWN,
		MENU_TAB_CONTENT
	}

	public enum ScenarioAction {
		AUTO80,
		CALIBRATION_WIZARD,
		AUTO_THICKNESS,
		SETTINGS_LOAD,
		SETTINGS_SAVE,
		PROPERTIES,
		OTHER_MENU
	}
}
