/*
 * Runs a prism-delay lesson on a simulated flaw detector. The user puts an oblique probe on sample
 * 1 or 5, catches echoes from two reflectors in two gates, then alternates between the prism-delay
 * step and the sound-speed step until gate 2 reads the far reflector within 0.2 mm. Per-frame work
 * in ProcessLessonConditions refreshes the panel beam text and collects echo flags.
 * LessonAcceptUser moves `stage` when the button is pressed. AcceptStepDescription and
 * AcceptSetParam write device parameters through `dev_par.change_flag` and step the inherited
 * `state` value. `start` must reset every field, because flags carry over between stages.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

/**
 * Урок «Задержка в призме».
 */
public class SimLesson2Scenario extends SimLessonScenario
{
	/**
	 * Stage numbers are consecutive from 0, so comparisons such as `stage >= STAGE_PRISM1` and
	 * `current - 1` in PreviousStage depend on this order.
	 */
	static final int STAGE_SAMPLE = 0;
	static final int STAGE_CATCH = 1;
	static final int STAGE_PRISM1 = 2;
	static final int STAGE_SPEED = 3;
	static final int STAGE_PRISM2 = 4;
	static final int STAGE_CHECK = 5;
	static final int STAGE_DONE = 6;

	private static final int LESSON_STEP_R = 8;
	/** Текст панели, когда число не показывается. */
	static final String PANEL_NO_NUMBER = "____";
	/**
	 * A probe counts as centred when |x| is at most this many millimetres from 0.
	 */
	private static final double CENTER_TOLERANCE_MM = 1.5;
	/** ±0,2 мм — допуск попадания. */
	static final double BEAM_TOLERANCE_MM = 0.2;
	/** Стартовая координата X преобразователя на образце №1. */
	static final double START_X_SO3_MM = -30.0;
	/** Стартовая координата X преобразователя на образце v2. */
	static final double START_X_V2_MM = -15.0;
	/** Gain the lesson writes with its gates, dB. */
	private static final int LESSON_KUS_DB = 0;
	/** Отражатель первого строба, мм. */
	static final double LEN_1 = 55.0;
	/** Отражатель второго строба, мм. */
	static final double LEN_2 = 165.0;
	/** Отражатель первого строба на образце v2, мм. */
	static final double LEN_1_V2 = 50.0;
	/** Отражатель второго строба на образце v2, мм. */
	static final double LEN_2_V2 = 125.0;
	/** Номинальная скорость звука для итогового текста. */
	static final int REFERENCE_CC = 3250;
	/** Допуск номинальной скорости звука. */
	static final int REFERENCE_CC_TOLERANCE = 50;
	/**
	 * Sound speed written when the first cycle step starts.
	 */
	static final int CYCLE_START_CC = 3200;
	/** Минимальная амплитуда эха первого строба при захвате. */
	private static final int ECHO1_MIN_LEVEL = 60;
	/** Минимальная амплитуда эха второго строба при захвате. */
	private static final int ECHO2_MIN_LEVEL = 20;
	/**
	 * Upper bound of prism delay, in microseconds, that the gate lengths are sized to allow.
	 */
	private static final int T_PR_MAX_US = 10;
	/**
	 * V_MIN and V_MAX bound the sound speed that WriteLessonGates sizes each gate for.
	 */
	private static final double V_MIN = 3150.0;
	/**
	 * MISS_* codes returned by CycleMiss in order of priority: wrong gate, then missing echo or
	 * echo before the prism mark, then a reading off the target.
	 */
	private static final int MISS_NONE = 0;

	private static final double V_MAX = 6000.0;

	private static final MenuTab RECALL_TAB = MenuTab.PROBE;
	private static final int MISS_GATE = 1;
	private static final int MISS_ECHO = 2;
	private static final int MISS_BEAM = 3;

	private static final int MISS_PRISM = 4;

	/**
	 * Sample whose reflector distances Len1/Len2 use; 5 selects the v2 distances.
	 */
	private int lessonSample = 1;

	/**
	 * Probe index fixed for the lesson; a mismatch with the scene triggers BackToSampleStep.
	 */
	private int lessonProbe = -1;

	/**
	 * retryHint and clipMiss pick which catch-step text StepText shows after a failed capture.
	 */
	private boolean retryHint = false;
	private boolean clipMiss = false;
	/**
	 * gatesWritten and cycleWritten make the first AcceptStepDescription on a stage write
	 * parameters, and later calls only change state.
	 */
	private boolean gatesWritten = false;
	private boolean cycleWritten = false;

	/** Повторный круг после неудачной сверки. */
	private boolean repeatRound = false;
	/** Пользователь нажал «Далее», а текущий строб ещё показывает неверную точку. */
	private boolean cycleMiss = false;
	/** Текущий строб уже содержит захваченный эхоимпульс. */
	private boolean cycleSeen = false;
	/** Эхоимпульс текущего строба стоит до отметки 0 — ещё не прошёл задержку в призме. */
	private boolean cycleBehindPrism = false;

	/** Образец и ПЭП, для которых записаны стробы вводного шага. */
	private int introStandSample = -1;
	/**
	 * -1 means no intro stand is recorded, so IntroStandCurrent is false.
	 */
	private int introStandProbe = -1;
	/** Текст панели луча текущего строба. */
	private String panelBeamText = PANEL_NO_NUMBER;
	/** Показание луча строба текущего шага; NaN — отражения нет. */
	private double stepBeamMm = Double.NaN;
	/**
	 * Last panel-text and gate-flag signature; null forces the next frame to redraw.
	 */
	private String textSignature = null;

	/** Показание луча второго строба в текущем кадре. */
	private double frameBeam2Mm = Double.NaN;
	/** Показание луча второго строба, зафиксированное при переходе к сверке. */
	private double resultBeam2Mm = Double.NaN;

	public SimLesson2Scenario(Resources res, SimScene scene) { super(res, scene); }

	/**
	 * Clears every lesson flag and remembers the scene's current probe as the lesson probe.
	 */
	@Override public void start(DeviceParams params)
	{
		super.start(params);
		lessonSample = 1;
		lessonProbe = scene.GetProbeIndex();
		stage = STAGE_SAMPLE;
		retryHint = false;
		clipMiss = false;
		gatesWritten = false;
		cycleWritten = false;
		repeatRound = false;
		cycleMiss = false;
		cycleSeen = false;
		cycleBehindPrism = false;
		stepBeamMm = Double.NaN;
		panelBeamText = PANEL_NO_NUMBER;
		textSignature = null;
		frameBeam2Mm = Double.NaN;
		resultBeam2Mm = Double.NaN;
		introStandSample = -1;
		introStandProbe = -1;
		state = 0;
	}

	@Override public void OnInterfaceSettingsShown(EhogramProperties ehogram, IndicatorProperties indicator)
	{
		// Урок читает показания луча на панели — их показ должен быть включён.
		if (indicator != null && !indicator.ShowTimeAndBeam) indicator.ShowTimeAndBeam = true;
	}

	/**
	 * Recall text and the v2 face hint replace the whole description. Otherwise the probe-lock
	 * note takes precedence over the cycle-miss prefix, and the clip note always comes first.
	 */
	@Override public String GetDecription()
	{
		if (RecallActive()) return RecallText();
		if (V2FaceHintActive()) return resources.getString(R.string.sim_l2v_face_hint);
		String locked = ProbeLockPrefix();
		return ClipNotePrefix() + (locked.isEmpty() ? CycleMissPrefix() : locked) + StepText();
	}

	@Override protected int ProbeLockNoteRes() { return R.string.sim_l2_probe_locked; }

	private String StepText()
	{
		switch(stage)
		{
			// At the sample stage the straight-probe hint wins over the per-sample intro text.
			case STAGE_SAMPLE: return StraightProbeHintActive()
				? resources.getString(R.string.sim_l2_stand_probe_straight)
				: resources.getString(scene.GetSample() == 5
					? R.string.sim_l2v_step0 : R.string.sim_l2_step0);
			case STAGE_CATCH:
			{
				if (clipMiss) return resources.getString(R.string.sim_l2_miss_clip);
				if (retryHint) return resources.getString(R.string.sim_l2_retry);
				// The v2 branch passes 50 and 125 mm plus a literal 25.0 into its format string.
				if (V2Branch()) return SimText.Format(resources.getString(R.string.sim_l2v_step1), LEN_1_V2, LEN_2_V2, 25.0);
				return SimText.Format(resources.getString(R.string.sim_l2_step1), LEN_1, LEN_2);
			}
			case STAGE_PRISM1: return SimText.Format(resources.getString(R.string.sim_l2_prism1), CYCLE_START_CC, Len1(), BeamNow());
			// On a repeat round after a failed check, a different speed text is shown with the
			// same arguments.
			case STAGE_SPEED: return repeatRound
				? SimText.Format(resources.getString(R.string.sim_l2_speed_again), Len2(), BeamNow())
				: SimText.Format(resources.getString(R.string.sim_l2_speed), Len2(), BeamNow());
			case STAGE_PRISM2: return SimText.Format(resources.getString(R.string.sim_l2_prism2), Len1(), BeamNow());
			case STAGE_CHECK: return SimText.Format(resources.getString(Converged()
				? R.string.sim_l2_check_ok : R.string.sim_l2_check_again), Len2(), Beam2Now(), BEAM_TOLERANCE_MM);
			// The final text shows the device's sound speed and prism delay beside TrueSpeed and
			// TrueTpr scaled by 0.01, and the nominal 3250 ± 50.
			default:
			{
				DeviceParams.par_us_t u = Uss();
				return SimText.Format(resources.getString(R.string.sim_l2_done),
					(int) u.cc, TrueSpeed(), REFERENCE_CC, REFERENCE_CC_TOLERANCE,
					SimText.Device("%.2f", u.t_pr * 0.01f), TrueTpr() * 0.01);
			}
		}
	}

	private String BeamNow() { return panelBeamText; }

	/**
	 * Shows the gate-2 reading frozen by EnterCheck, not the live frame value.
	 */
	private String Beam2Now()
	{
		if (Double.isNaN(resultBeam2Mm)) return PANEL_NO_NUMBER;
		return SimText.Device("%.1f", (float) resultBeam2Mm);
	}

	/**
	 * The button stays hidden at the sample stage, during recall, and while the v2 face hint
	 * blocks the step.
	 */
	@Override protected boolean LessonButtonVisible()
	{
		if (RecallActive()) return false;
		if (V2FaceBlocksStep()) return false;
		return stage == STAGE_CATCH || stage >= STAGE_PRISM1;
	}

	@Override protected String LessonButtonText()
	{
		switch(stage)
		{
			case STAGE_CATCH:
			case STAGE_PRISM1:
			case STAGE_SPEED:
			case STAGE_PRISM2: return resources.getString(R.string.sim_lesson_btn_ready);
			// At the check the button reads "next" only when Converged, otherwise "again".
			case STAGE_CHECK: return resources.getString(Converged() ? R.string.scen_next : R.string.sim_l2_btn_again);
			default: return resources.getString(R.string.sim_lesson_btn_done);
		}
	}

	/**
	 * Called when the step description is accepted. Each branch either writes device parameters
	 * (setting state 2) or just moves state on.
	 */
	@Override protected void AcceptStepDescription()
	{
		switch(stage)
		{
			// IntroStandWritten returns true only after writing the gates, which already set state
			// 2.
			case STAGE_SAMPLE: if (!IntroStandWritten()) state = 1; break;
			// The first acceptance on the catch step writes the gates; a later one, with
			// gatesWritten already set, only sets state 6.
			case STAGE_CATCH:
				if (!gatesWritten) { gatesWritten = true; WriteLessonGates(); }
				else state = 6; break;
			case STAGE_PRISM1:
				if (!cycleWritten) { cycleWritten = true; WriteCycleStart(); }
				else state = 6; break;
			case STAGE_SPEED:
			case STAGE_PRISM2: state = 6; break;
			case STAGE_CHECK:
			case STAGE_DONE: state = 5; break;
			default: state = 1;
		}
	}

	/** Стробы для захвата эхоимпульсов от обоих отражателей. */
	private void WriteLessonGates()
	{
		// Configures two identical gates that differ in threshold and position, with gate 2 as the
		// selected one.
		DeviceParams.par_us_t u = Uss();
		u.num_strb = 2;
		dev_par.par_dop.curr_strob = 1;
		u.strb[0].on_strb = 1;
		u.strb[0].down_up = 0;
		u.strb[0].vibro = 0;
		u.strb[0].por = '\u0080';
		// Gate 2 copies gate 1's switches before its own threshold and window override them.
		u.strb[1].Copy(u.strb[0]);
		// Gate 2's threshold comes from CalibrationGate with 35 on the v2 branch and 32 otherwise.
		u.strb[1].por = (char)CalibrationGate.SecondGatePor(V2Branch() ? 35 : 32);
		double len1 = Len1(), len2 = Len2();
		// Each gate window is derived from its reflector distance and the V_MIN/V_MAX speed
		// bounds, with the length also allowing T_PR_MAX_US.
		u.strb[0].beg = (char)CalibrationGate.BegTicks(len1, V_MAX);
		u.strb[0].len = (char)CalibrationGate.LenTicks(len1, V_MIN, V_MAX, T_PR_MAX_US);
		u.strb[1].beg = (char)CalibrationGate.BegTicks(len2, V_MAX);
		u.strb[1].len = (char)CalibrationGate.LenTicks(len2, V_MIN, V_MAX, T_PR_MAX_US);
		u.kus = LESSON_KUS_DB;
		dev_par.par_dop.curr_begr = 0;
		dev_par.par_dop.curr_step_r = LESSON_STEP_R;
		dev_par.par_dop.curr_endr = '\u0480';
		dev_par.change_flag |= 0xe70;
		// An enabled vrch is switched off, and that change adds its own flag bit.
		if (u.vrch.on_vrch != 0) { u.vrch.on_vrch = 0; dev_par.change_flag |= 0x4000; }
		state = 2;
	}

	/**
	 * True only while the scene still shows the sample and probe the intro gates were written for.
	 */
	private boolean IntroStandCurrent()
	{
		return OnLessonSample()
			&& scene.GetSample() == introStandSample
			&& scene.GetProbeIndex() == introStandProbe;
	}

	/**
	 * Writes the intro gates once per new sample/probe pair at the sample stage, after the device
	 * snapshot exists. If only the probe changed since the last write, the probe is first moved
	 * back to its start X.
	 */
	private boolean IntroStandWritten()
	{
		if (stage != STAGE_SAMPLE || !DeviceSnapshotTaken() || !OnLessonSample()
			|| IntroStandCurrent()) return false;
		if (introStandProbe >= 0 && scene.GetProbeIndex() != introStandProbe) ProbeToStart();
		introStandSample = scene.GetSample();
		introStandProbe = scene.GetProbeIndex();
		lessonSample = introStandSample;
		WriteLessonGates();
		return true;
	}

	/**
	 * Retries the intro write on frames while state is 1 or 6, so a stand switched after the
	 * description still gets gates.
	 */
	private void IntroStandOnFrame(EhogramData data)
	{
		if (data != null && !StepDoneArmed() && (state == 1 || state == 6))
			IntroStandWritten();
	}

	/** Координата преобразователя на старте урока. */
	private void ProbeToStart()
	{
		// On the v2 small face the probe position is left as it is.
		if (V2OnSmallFace()) return;
		scene.SetProbeX(scene.GetSample() == 5 ? START_X_V2_MM : START_X_SO3_MM);
	}

	@Override public int LearnedParams() { return 6; }

	boolean StraightProbeHintActive()
	{
		return stage == STAGE_SAMPLE && !scene.GetProbe().transverse && !StandReplacedStraightProbe();
	}

	/**
	 * Starts the first cycle: speed 3200, prism delay 0, gate 1 selected and axis_x_mode 1, then
	 * state 2 awaits the parameter write.
	 */
	private void WriteCycleStart()
	{
		DeviceParams.par_us_t u = Uss();
		u.cc = CYCLE_START_CC;
		u.t_pr = 0;
		dev_par.par_dop.curr_strob = 0;
		dev_par.par_dop.axis_x_mode = 1;
		dev_par.change_flag |= 0x1400200;
		state = 2;
	}

	/**
	 * Consumes the parameter-write confirmation only when a write is pending (state 2) and picks
	 * the next state by stage.
	 */
	@Override public boolean AcceptSetParam()
	{
		if (state != 2) return false;
		switch(stage)
		{
			case STAGE_SAMPLE: state = 1; break;
			case STAGE_CATCH:  state = 6; break;
			case STAGE_PRISM1:
			case STAGE_SPEED:
			case STAGE_CHECK: state = 0; break;
			default: state = 1;
		}
		return true;
	}

	/**
	 * Handles the lesson button. A blocking v2 face hint ignores the press, and a changed sample
	 * or probe sends the lesson back to the sample stage before any stage logic.
	 */
	@Override protected void LessonAcceptUser()
	{
		if (V2FaceBlocksStep()) return;
		if (SceneChangedMidLesson()) { BackToSampleStep(); return; }
		switch(stage)
		{
			case STAGE_CATCH:
				// Захват засчитывается, только если эхо есть в обоих стробах, а ПЭП стоит у центра.
				if (ClipNoteActive()) { clipMiss = true; retryHint = false; state = 0; }
				else if (collectedAny && collected[0].ampl >= ECHO1_MIN_LEVEL && collected[1].ampl >= ECHO2_MIN_LEVEL && collected[1].time != 0
					&& !(Math.abs(scene.GetProbeX()) > CENTER_TOLERANCE_MM))
				{
					// The probe is locked for the cycle steps and unlocked again at the check
					// success or when stepping back.
					LockProbe();
					retryHint = false; clipMiss = false; cycleWritten = false;
					repeatRound = false; cycleMiss = false; cycleSeen = false; cycleBehindPrism = false; stepBeamMm = Double.NaN; textSignature = null;
					stage = STAGE_PRISM1;
					state = 0;
				}
				else { retryHint = true; clipMiss = false; state = 0; }
				break;
			case STAGE_PRISM1:
			case STAGE_SPEED:
			case STAGE_PRISM2:
				// A press while a parameter write is pending (state 2) is ignored.
				if (state != 2)
				{
					// «Далее» продвигает шаг, только если строб показывает луч на отражателе.
					int miss = CycleMiss();
					if (miss == MISS_NONE) AdvanceCycle();
					else { cycleMiss = true; state = 0; }
				}
				break;
			case STAGE_CHECK:
				// The check compares the frozen gate-2 reading. Failure returns to the speed step
				// and reselects gate 2 if needed, waiting for that write through state 2.
				if (Converged()) { UnlockProbe(); stage = STAGE_DONE; state = 0; }
				else
				{
					// Сверка не сошлась — повторяем шаг скорости звука.
					repeatRound = true;
					cycleMiss = false; cycleSeen = false; cycleBehindPrism = false; stage = STAGE_SPEED; stepBeamMm = Double.NaN; textSignature = null;
					if (dev_par.par_dop.curr_strob != CycleGate())
					{
						dev_par.par_dop.curr_strob = (byte)CycleGate();
						dev_par.change_flag |= 0x200;
						state = 2;
					}
					else state = 0;
				}
				break;
			default:
				// After the final stage the recall question is started once; state becomes 8 when
				// StartRecallOnce returns false.
				if (stage >= STAGE_DONE)
				{
					state = StartRecallOnce(RECALL_TAB) ? 0 : 8;
				}
		}
	}

	/**
	 * Sample 5 gets a v2 stand at −15 mm. Any other sample gets sample 1 at −30 mm, both with an
	 * oblique probe and a ray.
	 */
	@Override protected Stand LessonStand()
	{
		if (scene.GetSample() == 5)
			return new Stand().ObliqueInsteadOfStraight(65.0).V2Dir(true).V2Face(false).Freq(2.5)
				.ProbeX(START_X_V2_MM).Ray(true);
		return new Stand().Sample(1).ObliqueInsteadOfStraight(65.0).Freq(2.5).ProbeX(START_X_SO3_MM).Ray(true);
	}

	@Override public int[] LessonSamples() { return new int[]{ 1, 5 }; }

	/**
	 * Each stage points the highlight at the control the user must change: the probe tab prism
	 * field, the object tab speed field, or the scene.
	 */
	@Override protected HighlightSpec LessonHighlightSpec()
	{
		switch(stage)
		{
			case STAGE_SAMPLE: return HighlightStandPanel("Урок «Задержка в призме»: панель стенда");
			case STAGE_CATCH: return HighlightScene("Урок «Задержка в призме»: ПЭП на риске");
			case STAGE_PRISM1: return HighlightSpec.withNavigation(MenuTab.PROBE, Ids(R.id.T_prizm_deskr), "Урок «Задержка в призме»: поле T призмы");
			case STAGE_SPEED: return HighlightSpec.withNavigation(MenuTab.OBJECT, Ids(R.id.C_sound), "Урок «Задержка в призме»: поле C звука");
			case STAGE_PRISM2: return HighlightSpec.withNavigation(MenuTab.PROBE, Ids(R.id.T_prizm_deskr), "Урок «Задержка в призме»: поле T призмы");
			case STAGE_CHECK: return HighlightScene("Урок «Задержка в призме»: сверка на втором стробе");
			default: return HighlightSpec.none("Урок «Задержка в призме»: финал");
		}
	}

	/**
	 * If the stand changed after the intro, the step-done state is disarmed. Otherwise the lesson
	 * sample and probe are fixed, and the intro record is cleared so a later return to the sample
	 * stage rewrites the gates.
	 */
	@Override protected void OnIntroAccepted()
	{
		if (!IntroStandCurrent()) { DisarmStepDone(); return; }
		lessonSample = scene.GetSample();
		lessonProbe = scene.GetProbeIndex();
		introStandSample = -1;
		introStandProbe = -1;
	}

	/** Образец или ПЭП сменились посреди урока. */
	private boolean SceneChangedMidLesson()
	{
		// Only checked between the catch stage and the check stage, and not during recall.
		return stage > STAGE_SAMPLE && stage < STAGE_DONE && !RecallActive()
			&& (scene.GetSample() != lessonSample || scene.GetProbeIndex() != lessonProbe);
	}

	/**
	 * Returns to the sample stage, clearing collected echoes, write flags, the probe lock and
	 * cached readings. The probe is moved to its start X only if the probe changed.
	 */
	private void BackToSampleStep()
	{
		if (scene.GetProbeIndex() != lessonProbe) ProbeToStart();
		stage = STAGE_SAMPLE;
		retryHint = false; clipMiss = false; ClearClipNote();
		ResetCollected();
		gatesWritten = false; cycleWritten = false; repeatRound = false;
		cycleMiss = false; cycleSeen = false; cycleBehindPrism = false; UnlockProbe(); stepBeamMm = Double.NaN; textSignature = null; frameBeam2Mm = Double.NaN;
		state = 0;
	}

	@Override protected void ProcessLessonConditions(EhogramData data)
	{
		// The panel text is refreshed first, so the step text and the miss checks read this
		// frame's value.
		if (data != null) panelBeamText = PanelBeamText(Uss(), data, dev_par.par_dop.curr_strob);
		if (SceneChangedMidLesson()) { BackToSampleStep(); return; }
		if (V2FaceGate(false)) { IntroStandReady(false); IntroStandOnFrame(data); return; }
		switch(stage)
		{
			case STAGE_CATCH: CollectFrame(data); ClipGate(); break;
			case STAGE_PRISM1: case STAGE_SPEED: case STAGE_PRISM2: HoldProbe(); CycleFrame(data); break;
			case STAGE_CHECK: HoldProbe(); break;
			case STAGE_SAMPLE:
			{
				// Sample 5 additionally requires the probe aimed right; any other sample passes
				// this test.
				boolean backFaceProbe = scene.GetSample() != 5 || scene.IsV2DirRight();
				IntroStandReady(OnLessonSample() && backFaceProbe
					&& scene.GetProbe().transverse && IntroStandCurrent());
				IntroStandOnFrame(data);
				break;
			}
		}
	}

	/** Луч до эхоимпульса в стробе strobe, мм. */
	double BeamMm(EhogramData data, int strobe)
	{
		DeviceParams.par_us_t u = Uss();
		return PanelBeamMm(data.strobData[strobe].time, u.t_pr, u.cc);
	}

	/**
	 * Converts gate time to beam path. For example, time 4000, tPr 250 and cc 3250 give 50 − 5 =
	 * 45 µs, and 45 × 0.5 × 0.001 × 3250 = 73.125, shown as 73.1.
	 */
	static float PanelBeamMm(int time, int tPr, int cc)
	{
		float timeUs = PanelTimeUs(time, tPr);
		return timeUs * 0.5f * 0.001f * cc;
	}

	/** Текст панели луча; «____», если в стробе нет эха или оно раньше конца задержки в призме. */
	static String PanelBeamText(DeviceParams.par_us_t u, EhogramData data, int strobe)
	{
		// Dashes appear when the echo is at or below the threshold, or when its time falls before
		// the prism delay ends (negative microseconds).
		if (!PanelCountsEcho(u, data, strobe)) return PANEL_NO_NUMBER;
		int time = data.strobData[strobe].time;
		if (PanelTimeUs(time, u.t_pr) < 0) return PANEL_NO_NUMBER;
		return SimText.Device("%.1f", PanelBeamMm(time, u.t_pr, u.cc));
	}

	/** Число на панели видно, только если эхо не раньше конца задержки в призме. */
	boolean PanelShowsNumber(EhogramData data, int strobe)
	{
		return PanelTimeUs(data.strobData[strobe].time, Uss().t_pr) >= 0;
	}

	/**
	 * With bit 0x02 of on_strb_link set, every gate is tested against gate 1's threshold. The
	 * amplitude must strictly exceed it.
	 */
	static boolean PanelCountsEcho(DeviceParams.par_us_t u, EhogramData data, int strobe)
	{
		char level = data.strobData[strobe].ampl;
		if ((u.on_strb_link & 0x02) != 0) return u.strb[0].por < level;
		return u.strb[strobe].por < level;
	}

	/** Строб текущего шага: второй на шаге скорости звука, иначе первый. */
	private int CycleGate()
	{
		return stage == STAGE_SPEED ? 1 : 0;
	}

	private double CycleTargetMm()
	{
		return stage == STAGE_SPEED ? Len2() : Len1();
	}

	/**
	 * Classifies this frame's echo in the step's gate as absent, before the prism mark, or
	 * readable, and stores its beam. It also keeps a separate gate-2 reading for EnterCheck.
	 */
	private void CycleFrame(EhogramData data)
	{
		if (data == null) return;
		int gate = CycleGate();
		boolean current = PanelCountsEcho(Uss(), data, gate);
		cycleBehindPrism = current && !PanelShowsNumber(data, gate);
		cycleSeen = current && !cycleBehindPrism;
		stepBeamMm = cycleSeen ? BeamMm(data, gate) : Double.NaN;
		frameBeam2Mm = PanelCountsEcho(Uss(), data, 1) && PanelShowsNumber(data, 1)
			? BeamMm(data, 1) : Double.NaN;

		// A pending miss clears itself once the user's adjustment makes CycleMiss return none.
		if (cycleMiss && CycleMiss() == MISS_NONE) { cycleMiss = false; state = 0; }
		int gateBit = dev_par.par_dop.curr_strob == gate ? 2 : 0;
		// Bits in the signature are 2 for the right gate selected, 1 for a readable echo and 4 for
		// an echo before the prism mark. For example, "55.0|3" is a readable echo in the selected
		// gate.
		String signature = panelBeamText + '|' + (gateBit + (cycleSeen ? 1 : 0) + (cycleBehindPrism ? 4 : 0));
		// Текст шага перерисовывается только при смене панели или состояния строба.
		if (!signature.equals(textSignature))
		{
			textSignature = signature;
			state = 0;
		}
	}

	/**
	 * Prism → speed → prism; the third pass goes to the check.
	 */
	private void AdvanceCycle()
	{
		stepBeamMm = Double.NaN;
		textSignature = null;
		cycleMiss = false; cycleSeen = false; cycleBehindPrism = false;
		switch(stage)
		{
			case STAGE_PRISM1: stage = STAGE_SPEED; state = 0; break;
			case STAGE_SPEED: stage = STAGE_PRISM2; state = 0; break;
			default: EnterCheck();
		}
	}

	/**
	 * Freezes the latest gate-2 reading as the result and selects gate 2, with state 2 awaiting
	 * the write.
	 */
	private void EnterCheck()
	{
		resultBeam2Mm = frameBeam2Mm;
		dev_par.par_dop.curr_strob = 1;
		dev_par.change_flag |= 0x200;
		stage = STAGE_CHECK;
		state = 2;
	}

	/**
	 * In a repeat round, stepping back from the speed step returns to the check rather than to the
	 * first prism step.
	 */
	@Override protected int PreviousStage(int current)
	{
		if (current == STAGE_SPEED && repeatRound) return STAGE_CHECK;
		return current - 1;
	}

	/**
	 * Stepping back to the catch stage or earlier forces the gates to be rewritten and unlocks the
	 * probe. Going back to the first prism step forces the start speed to be rewritten.
	 */
	@Override protected void OnStepBack(int restored)
	{
		retryHint = false; clipMiss = false;
		cycleMiss = false; cycleSeen = false; cycleBehindPrism = false; stepBeamMm = Double.NaN; textSignature = null;
		if (restored <= STAGE_CATCH) { gatesWritten = false; UnlockProbe(); }
		if (restored <= STAGE_PRISM1) { cycleWritten = false; repeatRound = false; }
		// Returning to the check refreezes the result from the current frame.
		if (restored == STAGE_CHECK) { EnterCheck(); return; }
		if (restored == STAGE_SPEED && repeatRound && dev_par != null
			&& dev_par.par_dop.curr_strob != CycleGate())
		{
			dev_par.par_dop.curr_strob = (byte)CycleGate();
			dev_par.change_flag |= 0x200;
			state = 2;
		}
	}

	/** Показание второго строба попало в отражатель с точностью панели. */
	boolean Converged()
	{
		return WithinTolerance(resultBeam2Mm, Len2());
	}

	/**
	 * Rounds through the device's one-decimal format, so comparisons use the number the panel
	 * shows.
	 */
	static double PanelMm(double beamMm)
	{
		return Double.parseDouble(SimText.Device("%.1f", (float)beamMm));
	}

	static boolean WithinTolerance(double beamMm, double targetMm)
	{
		// The tiny margin keeps exact 0.2 differences: 55.2 − 55.0 is 0.20000000000000284 in
		// double and still passes, while 55.3 fails.
		return !Double.isNaN(beamMm)
			&& Math.abs(PanelMm(beamMm) - targetMm) <= 0.200000001;
	}

	/** Причина промаха на шаге цикла; MISS_NONE — промаха нет. */
	private int CycleMiss()
	{
		if (dev_par.par_dop.curr_strob != CycleGate()) return MISS_GATE;
		if (!cycleSeen) return cycleBehindPrism ? MISS_PRISM : MISS_ECHO;
		if (!WithinTolerance(stepBeamMm, CycleTargetMm())) return MISS_BEAM;
		return MISS_NONE;
	}

	private String CycleMissPrefix()
	{
		if (!cycleMiss || stage < STAGE_PRISM1 || stage > STAGE_PRISM2) return "";
		String msg;
		// Gate indices are shown counted from 1.
		int gate = CycleGate() + 1;
		switch(CycleMiss())
		{
			case MISS_GATE: msg = SimText.Format(resources.getString(R.string.sim_l2_miss_gate), gate); break;
			case MISS_ECHO: msg = SimText.Format(resources.getString(R.string.sim_l2_miss_echo), gate); break;
			case MISS_PRISM: msg = resources.getString(R.string.sim_l2_miss_prism); break;
			case MISS_BEAM: msg = SimText.Format(resources.getString(R.string.sim_l2_miss_beam), BeamNow(), CycleTargetMm(), BEAM_TOLERANCE_MM); break;
			default: return "";
		}
		return msg + "\n\n";
	}

	/**
	 * Sample 5 selects the v2 reflector distances and texts.
	 */
	private boolean V2Branch() { return lessonSample == 5; }

	private boolean V2FaceBlocksStep()
	{
		return V2FaceHintActive() && stage < STAGE_DONE;
	}

	double Len1() { return V2Branch() ? LEN_1_V2 : LEN_1; }

	double Len2() { return V2Branch() ? LEN_2_V2 : LEN_2; }

	boolean RetryHintActive()
	{
		return retryHint;
	}

	double ResultBeam2Mm()
	{
		return resultBeam2Mm;
	}

	boolean CycleBehindPrism() { return cycleBehindPrism; }

	boolean CycleMissActive()
	{
		return cycleMiss;
	}

	// ======== Контрольный вопрос ========
	private String RecallText()
	{
		String clue = resources.getString(R.string.sim_recall_clue_prism);
		// A wrong answer switches to the retry wording with the same clue.
		int question = RecallWrongAnswer() ? R.string.sim_recall_wrong : R.string.sim_recall_ask;
		return SimText.Format(resources.getString(question), clue);
	}

	/**
	 * During recall, choosing a menu tab is taken as the answer.
	 */
	@Override public void OnMenuTabSelected(MenuTab tab)
	{
		if (RecallActive()) AnswerRecall(tab);
	}

	/**
	 * Ticks of 0.0125 µs minus the prism delay at 0.02 µs per unit; a negative result means the
	 * echo is before the prism mark.
	 */
	static float PanelTimeUs(int time, int tPr)
	{
		return time * 0.0125f - tPr * 0.02f;
	}

	/**
	 * Matches the seven stage constants 0–6.
	 */
	@Override public int StepCount() { return 7; }

	@Override protected boolean StepBackSupported() { return true; }

	@Override protected int IntroNextStage() { return STAGE_CATCH; }

	@Override protected boolean StandRebuildsOnSampleChange() { return true; }

	@Override public boolean TouchesInterfaceSettings() { return true; }
}
