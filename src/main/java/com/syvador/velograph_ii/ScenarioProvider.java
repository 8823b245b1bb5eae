package com.syvador.velograph_ii;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvador.velograph_ii.phoneui.LessonAreaPolicy;

public class ScenarioProvider {

	private VelographII_act parent;
	private Button button_next;
	private Button button_back;
	private Button button_stop;
	private TextView textview_info;
        private ScenInfoCardLimiter card_limiter;
	private Button button_toggle_textview;

	AbstractScenario current_scenario=null;

	ScenarioProvider(VelographII_act p)
	{
		parent=p;
		
		button_next=(Button)p.findViewById(R.id.button_scen_next);
		button_next.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				if(current_scenario != null)
				{
					int state = current_scenario.state();
					// Next only acts in states 5, 6 and 7; in any other state the click is
					// ignored.
					if(state == 5 || 
					   state == 6 || 
					   state == 7) 
					{
						Log.d("HIGHLIGHT", "═══════════════════════════════════════════════════════");
						Log.d("HIGHLIGHT", "Next clicked -> clearAllHighlights() before AcceptUser()");
						Log.d("HIGHLIGHT", "  → Очищаем подсветку перед переходом на следующий шаг");
						// Явно очищаем подсветку перед переходом на следующий шаг
						parent.clearAllHighlights();
						Log.d("HIGHLIGHT", "═══════════════════════════════════════════════════════");
						current_scenario.AcceptUser();
						// Сценарий вернулся к настройке условий – показать новый шаг
						if(current_scenario != null && current_scenario.state() == 0) {
							ProcessConditions(null);
						}
					}
				}
			}
		}
		);

		// «Назад» — только учебные сценарии; кнопки может не быть в разметке.
		button_back=(Button)p.findViewById(R.id.button_scen_back);
		// Every later use goes through SetStepBackVisible, which handles the missing button.
		if(button_back != null)
			button_back.setOnClickListener(new Button.OnClickListener()
			{
				public void onClick(View v)
				{
					StepBackPressed();
				}
			}
			);

		button_stop=(Button)p.findViewById(R.id.button_scen_stop);
		button_stop.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				if(current_scenario == null)
					return;
				// Тренажёр KSS: вместо остановки – подтверждение завершения.
				if (parent.trainer_mode &&
				    parent.getTrainerId() == TrainerId.KSS.getId()) {
					parent.showKssFinishConfirm();
					return;
				}
				// State 8 is set before ending so the scenario sees itself as stopped; it ends
				// with finished=false, so no results, progress or debrief follow.
				current_scenario.state = 8;
				EndScenario(false);
			}
		}
		);
		
		textview_info=(TextView)parent.findViewById(R.id.text_scen_info);
		textview_info.setText("");
                card_limiter = ScenInfoCardLimiter.Attach(textview_info, button_stop);
                ScenAxisClearance.Attach(p);
		
		button_toggle_textview=(Button)p.findViewById(R.id.button_toggle_scen_info);
		button_toggle_textview.setOnClickListener(new Button.OnClickListener()
		{
			public void onClick(View v)
			{
				// With no scenario running the toggle does nothing.
				if(current_scenario == null)
					return;

				text_hidden=!text_hidden;
				textview_info.setVisibility(text_hidden ? View.GONE : View.VISIBLE);
				SetButtonInfoToggleLabel();
				SyncStepBadge();
			}
		}
		);
	}

	private boolean text_hidden=false;
	private final StepBadge step_badge = new StepBadge();
	
	void SetButtonInfoToggleLabel()
	{
		button_toggle_textview.setText(text_hidden ? R.string.scen_info_show_label : R.string.scen_info_hide_label);
		button_toggle_textview.setContentDescription(
				parent.getString(text_hidden ? R.string.scen_info_show : R.string.scen_info_hide));
	}
	
	/**
	 * The parameter means hidden: true hides the text. The label always updates, the view only
	 * while a scenario runs.
	 */
	public void SetInfoHidden(boolean hidden)
	{
		text_hidden = hidden;
		SetButtonInfoToggleLabel();
		if(current_scenario == null)
			return;

		textview_info.setVisibility(hidden ? View.GONE : View.VISIBLE);
		SyncStepBadge();
	}
	
	public boolean IsInfoHidden()
	{
		return text_hidden;
	}

	// Сбросить накопленный максимум при следующем кадре огибающей
	public boolean clean_max_val =false;
	
	public void SetTickStrobOff()
	{
		// Works only on the gate settings of the current tact and current US channel.
		DeviceParams.par_us_t par_us=parent.dev_par.par_trk.takts[parent.dev_par.par_dop.curr_tact].uss[parent.dev_par.par_dop.curr_us];

		// Acts only when bit 2 is set: it clears the bit, reapplies the gate number, pushes
		// properties only once parameters are loaded, and marks change flag 0x1000.
		if( (par_us.on_strb_link & 2) != 0)
		{
			par_us.on_strb_link &= ~2;
			parent.ApplyGateNumber();

			if(parent.dev_par.par_loaded)
				parent.gate_prop.SetDeviceProperties();
			parent.dev_par.change_flag |= 0x1000;
		}
	}

	// Идёт учебный урок и текущий сценарий – учебный
		boolean SimLessonActive()
		{
			return parent.sim_lesson_mode && IsSimLesson(current_scenario);
		}

		// Это учебный сценарий? Решает сам сценарий.
		static boolean IsSimLesson(final AbstractScenario scenario)
		{
			return scenario != null && scenario.IsSimLesson();
		}

		// Кому показывать зону урока для текущего шага.
		public void SetLessonAreaListener(final LessonAreaPolicy.Listener listener)
		{
			lesson_area_listener = listener;
		}

		private final LessonAreaPolicy lesson_area_policy = new LessonAreaPolicy();

		// Номер запуска урока; растёт при каждом старте и шаге назад.
		private long lesson_generation = 0;

		private LessonAreaPolicy.Listener lesson_area_listener = null;

		// Настройка шага: решение о зоне принимает LessonAreaPolicy.
		private void NoteLessonStepSetup(final HighlightSpec spec)
		{
			if(lesson_area_listener == null || current_scenario == null)
				return;

			// LessonAreaPolicy decides from key, stage, recall phase and generation; NONE means
			// nothing is shown.
			final LessonAreaPolicy.Area area = lesson_area_policy.OnStepSetup(
				current_scenario,
				current_scenario.LessonAreaKey(),
				current_scenario.stage,
				current_scenario.recallPhase(),
				lesson_generation);
			if(area == LessonAreaPolicy.Area.NONE)
				return;

			// A failing listener is only logged, so step setup continues.
			try
			{
				lesson_area_listener.ShowLessonArea(area, spec);
			}
			catch(final RuntimeException e)
			{
				Log.w("ScenarioProvider", "ShowLessonArea(" + area + ") failed", e);
			}
		}

		public void StartScenario(AbstractScenario scen)
		{
			Log.d("ScenarioProvider", "StartScenario() called: scenario=" + (scen != null ? scen.getClass().getSimpleName() : "null"));
			
		// Вне режима тренажёра сценарий запускается только при ненулевом состоянии связи
		if(!parent.trainer_mode && parent.GetConnectionState() == 0)
			return;
				
		current_scenario = scen;
		// Raised before anything else in the start, so LessonAreaPolicy sees each start as a new
		// generation.
		lesson_generation++; // новый запуск урока
		button_next.setVisibility(View.VISIBLE);
		button_toggle_textview.setVisibility(View.VISIBLE);
		button_stop.setVisibility(View.VISIBLE);
		SetStepBackVisible(false); // армируется заявкой сценария (StepBackVisible)
		if(!text_hidden)
			textview_info.setVisibility(View.VISIBLE);
                        if(card_limiter != null)
                                card_limiter.Restart();
                        ScenAxisClearance.Apply(parent);
		textview_info.setText("");
		// Бейдж сбрасываем на новый сценарий
		StartStepBadge();
		// учебный сценарий: запомнить состояние прибора и экран до старта
		if(SimLessonActive())
			current_scenario.NotePreStartDeviceState(parent.dev_par);
			if(SimLessonActive())
				parent.NoteSimLessonStartScreen();
		// при старте сценария огибающая выключена
		parent.SetOgibState(false);
		// A new start drops any pending reset of the maximum.
		clean_max_val = false;
		SetTickStrobOff();
		// сценарий может скрыть метку выхода зонда
		parent.SetProbeExitMarkVisible(!current_scenario.HidesProbeExitMark());
		// учебный урок: сохранённая настройка зонда и состояние прибора до урока
		if(SimLessonActive())
		{
			current_scenario.SetSavedProbeSetup(SimLessonProgress.LoadProbeSetup(parent));
			current_scenario.SetDeviceBeforeLesson(parent.SimDeviceBeforeLesson());
		}
		// Журнал интерфейса открываем, только если учебный сценарий меняет настройки интерфейса
		if(SimLessonActive() && current_scenario.TouchesInterfaceSettings())
			SimInterfaceJournal.Open(parent.InterfaceJournalStorage());
		Log.d("ScenarioProvider", "Calling scenario.start() for: " + (current_scenario != null ? current_scenario.getClass().getSimpleName() : "null"));
		current_scenario.start(parent.dev_par);
		Log.d("ScenarioProvider", "After scenario.start(): state=" + (current_scenario != null ? current_scenario.state() : "null"));
		parent.SetSimLessonSamples(current_scenario.LessonSamples());
		// State 0 is shown right away only in trainer mode; state 3 always opens value entry at
		// once.
		if(parent.trainer_mode && current_scenario.state() == 0)
			ProcessConditions(null);
		if(current_scenario.state() == 3)
			StartValueActivity();
	}
	
	// BACK в учебном уроке прерывает сценарий
	// Returns: true - нажатие обработано
		boolean AbortSimLessonOnBack()
		{
			if(!SimLessonActive())
				return false;
			current_scenario.state = 8;
			EndScenario(false);
			return true;
		}

				public void EndScenario(boolean finished)
		{
			// BadgeArmed and SimLessonActive both need a non-null current_scenario, so every flag
			// and statistic used below is read first; EndStepBadge must also run before
			// current_scenario is cleared, or it returns early and the badge stays shown.
			final boolean sim_active = SimLessonActive(); // до обнуления current_scenario
			// статистика рапорта берётся у сценария до его обнуления
				final int recall_ok = current_scenario != null ? current_scenario.recallOk : 0;
				final int recall_total = current_scenario != null ? current_scenario.recallTotal : 0;
			// что ученик научился настраивать (сохраняется ниже)
				final int learned = current_scenario != null ? current_scenario.LearnedParams() : 0;
			// урок менял настройки интерфейса – их надо вернуть из журнала
			final boolean iface_dirty = sim_active && current_scenario.TouchesInterfaceSettings();
			if(current_scenario != null)
				current_scenario.end(finished);
			// Must stay above the nulling on the next line: BadgeArmed checks
			// IsSimLesson(current_scenario), which is false once it is null.
			EndStepBadge();
			current_scenario=null;
			parent.SetSimLessonSamples(null);
			if(sim_active)
				parent.ClearLessonMenuSwitch();

			// Вернуть интерфейс из журнала (если урок его трогал)
			if(iface_dirty && SimInterfaceJournal.CloseAndRestore(parent.InterfaceJournalStorage()))
				parent.ApplyInterfaceSettingsToScreen();

			if(sim_active && finished) {
						parent.NoteSimLessonFinished();

					}
			// урок прерван – восстановить экран
					if(sim_active && !finished) {
						parent.RestoreScreenAfterSimLessonAbort();
					}
			// Before the button and highlight cleanup and before the end callback, which runs for
			// finished and stopped scenarios alike.
			parent.SetProbeExitMarkVisible(true); // вне сценария метка видна всегда
			button_next.setVisibility(View.GONE);
			button_toggle_textview.setVisibility(View.GONE);
			button_stop.setVisibility(View.GONE);
			SetStepBackVisible(false);
			textview_info.setVisibility(View.GONE);
	        parent.HighlightMenuTab(null); // убираем подсветку вкладок
	        parent.clearAllHighlights(); // убираем подсветку всех View
			parent.ProcessCalibrScenarioEnd(finished); // вызываем коллбек при окончании сценария

			// В практическом режиме после завершения сценария закрываем Activity
			if(parent.practice_mode && finished)
			{
				// Practice mode closes the Activity only on a finished scenario.
				parent.finish();
			}

			// Учебный сценарий завершился – обновить память учебного прибора
			if(sim_active)
				SimDeviceMemory.OnLessonEnd(
					new SimDeviceMemoryPrefs(parent), finished,
					learned, parent.dev_par);

			// Успешно пройденный учебный сценарий: отметить, сохранить статистику и обученные параметры
								if(sim_active && finished) {
									SimLessonProgress.MarkDone(parent, parent.sim_lesson_number);
									SimLessonProgress.NoteRecall(parent, recall_ok, recall_total);
									// Learned values are saved only when something was learned,
									// taken from the current tact and US channel.
									if(learned != 0 && parent.dev_par != null) {
										final DeviceParams.par_us_t u = parent.dev_par.par_trk.takts[parent.dev_par.par_dop.curr_tact]
											.uss[parent.dev_par.par_dop.curr_us];
										SimLessonProgress.SaveLearned(parent, learned, u.x_offs, u.cc, u.t_pr, u.alpha);
									}
									// после рапорта Activity закрывается
									final VelographII_act a = parent;
									SimUx.ShowLessonDebrief(a, () -> a.finish());
								}
			
			// results screen
			if(parent.trainer_mode && finished)
			{
				parent.fillTrainerSessionActualFromDevice();
				Intent intent = new Intent(parent, TrainerResultActivity.class);
				// Results open in a new task with older activities above it cleared, then this
				// Activity closes.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				parent.startActivity(intent);
				parent.finish(); // после запуска экрана результатов Activity закрывается
			}
		}
	
		
		public void StartValueActivity()
		{			
	        // Request code 7 identifies this result; a running scenario is required, since
	        // current_scenario is not checked.
	        Intent i = current_scenario.GetValueActivityProp().toIntEnt(new Intent(parent,ScenarioValueActivity.class));
	        parent.startActivityForResult(i,ScenarioValueActivity.REQUEST_SCENARIO_VALUE);
	        current_scenario.AcceptValueActivity();
		}
				
		public void ProcessValueCancel()
		{
				// в учебном уроке отмена ввода возвращает к шагу, а не завершает сценарий
							if(SimLessonActive())
							{
								current_scenario.CancelValueActivity();
								ProcessConditions(null);
								return;
							}
					EndScenario(false);
		}
		
		public void ProcessValueSet(final Bundle bundle)
		{
			// A value applies only in state 4; missing keys fall back to 0.0f and false, and the
			// bundle itself must not be null.
			if(current_scenario == null || current_scenario.state() != 4)
				return;
			current_scenario.ApplyValue(bundle.getFloat("value", 0.0f), bundle.getBoolean("checkbox", false));
		}
		
		public void ProcessConditions(final EhogramData sg_data)
		{
			if(current_scenario == null)
				return;

			// учебный урок: сценарий получает текущие настройки интерфейса
						if(SimLessonActive())
							current_scenario.OnInterfaceSettingsShown(parent.OscProp, parent.IndProp());
						// учебный урок: открываем вкладку, заказанную сценарием, и снимаем заявку
							if(SimLessonActive())
							{
								// The request is cleared before opening the tab, so each request
								// opens it once.
								final MenuTab req = current_scenario.RequestedMenuTab();
								if(req != null) {
									current_scenario.ClearRequestedMenuTab();
									parent.OpenMenuTabForLesson(req);
								}
							}

			// States 2, 4 and 5 do nothing here; sg_data is null on calls from buttons and
			// ActionBlocked, so states 1, 6 and 7 may get null.
			switch(current_scenario.state())
			{
			case 0: // настройка условий шага
						// сценарий узнаёт, какая вкладка меню открыта
										if(SimLessonActive())
										current_scenario.OnMenuTabShown(parent.CurrentMenuTab());
				String description=current_scenario.GetDecription();
				// причина отказа в действии – перед описанием шага
				final String denied=current_scenario.PendingDeniedReason();
				// A refusal reason goes above the step text with a blank line between, for example
				// "Denied" plus "Step 2" gives "Denied\n\nStep 2".
				if(denied != null && denied.length() > 0)
					description = denied + "\n\n" + description;
                                Log.d("ScenarioProvider", "ProcessConditions STATE_SETUP_CONDITION: scenario=" + current_scenario.getClass().getSimpleName() + 
                                      ", description length=" + (description != null ? description.length() : 0));
                                if(description != null && description.length() > 0)
                                {
                                        // Logs at most the first 150 characters.
                                        Log.d("ScenarioProvider", "Description preview: " + description.substring(0, Math.min(150, description.length())));
                                }
                                if(card_limiter != null)
                                        card_limiter.BeforeText(description, current_scenario, current_scenario.stage);
				textview_info.setText(description);
									NoteStepText(description); // учебный бейдж «Шаг N/M»
                                button_next.setVisibility(current_scenario.UserButtonVisible()?View.VISIBLE:View.GONE);
                                // Текст кнопки из сценария
                                if(current_scenario.UserButtonVisible())
                                {
                                        String buttonText = current_scenario.GetUserButtonText();
                                        Log.d("ScenarioProvider", "Button text: " + buttonText);
                                        button_next.setText(buttonText);
                                }
		// ============================================
		// ПОДСВЕТКА: Управление подсветкой интерфейса для новых сценариев
		// ============================================
		Log.d("HIGHLIGHT", "═══════════════════════════════════════════════════════");
		Log.d("HIGHLIGHT", "╔══════════════════════════════════════════════════════╗");
		Log.d("HIGHLIGHT", "║  ПЕРЕХОД К НОВОМУ ШАГУ УРОКА                         ║");
		Log.d("HIGHLIGHT", "╚══════════════════════════════════════════════════════╝");
		Log.d("HIGHLIGHT", "ScenarioProvider: ProcessConditions STATE_SETUP_CONDITION");
		Log.d("HIGHLIGHT", "  → Сценарий: " + current_scenario.getClass().getSimpleName());
		Log.d("HIGHLIGHT", "  → Шаг: " + current_scenario.stage);
		
		// Определяем номер урока по имени класса сценария
		String scenarioName = current_scenario.getClass().getSimpleName();
		// Lesson number comes from the class name; the first matching name wins, and -1 means no
		// practice lesson matched.
		int lessonFromScenario = -1;
		if(scenarioName.contains("PracticeLesson1")) lessonFromScenario = 1;
		else if(scenarioName.contains("PracticeLesson2")) lessonFromScenario = 2;
		else if(scenarioName.contains("PracticeLesson3")) lessonFromScenario = 3;
		else if(scenarioName.contains("PracticeLesson4")) lessonFromScenario = 4;
		else if(scenarioName.contains("PracticeLesson5")) lessonFromScenario = 5;
		else if(scenarioName.contains("PracticeLesson6")) lessonFromScenario = 6;
		else if(scenarioName.contains("PracticeLesson7")) lessonFromScenario = 7;
		
		// Логируем все параметры состояния подсветки ПЕРЕД очисткой
		Log.d("HIGHLIGHT", "  ┌─ Текущее состояние подсветки (перед очисткой):");
		Log.d("HIGHLIGHT", "  │  → Урок: L" + parent.currentLessonNumber + ", Шаг: S" + parent.currentLessonStep);
		Log.d("HIGHLIGHT", "  │  → Состояние: " + parent.currentHighlightState);
		Log.d("HIGHLIGHT", "  │  → Подсвеченных элементов: " + parent.highlightedViews.size());
		Log.d("HIGHLIGHT", "  │  → targetTab: " + parent.targetTab);
		Log.d("HIGHLIGHT", "  └──────────────────────────────────────────────────────");
		
		// ПРИНУДИТЕЛЬНАЯ очистка подсветки перед установкой новой
		Log.d("HIGHLIGHT", "  → Очищаем предыдущую подсветку при переходе на новый шаг");
		// Cleared before the lesson number and the new spec are set, so no highlight from the
		// previous step remains.
		parent.clearAllHighlights();
		
		// Устанавливаем номер урока и текущий шаг из сценария
		parent.setHighlightLessonInfo(lessonFromScenario, current_scenario.stage);
		
		HighlightSpec highlightSpec = current_scenario.getHighlightSpec();
		if(highlightSpec != null)
		{
		// Логируем параметры подсветки для нового шага
				Log.d("HIGHLIGHT", "  ┌─ Спецификация подсветки для нового шага:");
				Log.d("HIGHLIGHT", "  │  → debugName=" + highlightSpec.debugName);
				Log.d("HIGHLIGHT", "  │  → requiredMenuTab=" + highlightSpec.requiredMenuTab);
				Log.d("HIGHLIGHT", "  │  → viewIdsToHighlight.size()=" + highlightSpec.viewIdsToHighlight.size());
				Log.d("HIGHLIGHT", "  │  → highlightMenuSpinnerFirst=" + highlightSpec.highlightMenuSpinnerFirst);
				Log.d("HIGHLIGHT", "  └──────────────────────────────────────────────────────");
			Log.d("HIGHLIGHT", "  → Вызываем applyHighlightSpec()");
			parent.applyHighlightSpec(highlightSpec);
		}
		else
		{
			// Используем highlightedTab (для обратной совместимости)
			Log.d("HIGHLIGHT", "  → getHighlightSpec() вернул null, используем старую систему");
			// Used only when the scenario gives no HighlightSpec; a tab is highlighted only with
			// both a target and a tab.
			MenuTab highlightedTab = current_scenario.GetHighlightedTabIndex();
			AbstractScenario.HighlightTarget highlightTarget = current_scenario.GetHighlightTarget();
			
			// Логируем параметры подсветки для нового шага
			Log.d("HIGHLIGHT", "  ┌─ Параметры подсветки для нового шага (старая система):");
			Log.d("HIGHLIGHT", "  │  → highlightedTab=" + highlightedTab);
			Log.d("HIGHLIGHT", "  │  → target=" + highlightTarget);
			Log.d("HIGHLIGHT", "  └──────────────────────────────────────────────────────");
			
			// подсветка вкладки – только при заданных цели и разделе
			if(highlightTarget != AbstractScenario.HighlightTarget.NONE && highlightedTab != null)
			{
				Log.d("HIGHLIGHT", "  → Вызываем highlightMenuTabStepwise()");
				parent.highlightMenuTabStepwise(
			highlightedTab,
			highlightTarget
			);
			}
			else
			{
				Log.d("HIGHLIGHT", "  → Подсветка не требуется (target=NONE или раздел не задан), пропускаем highlightMenuTabStepwise()");
			}
		}
				// Runs after highlighting and may receive a null spec when the older path was
				// used.
				if(SimLessonActive()) NoteLessonStepSetup(highlightSpec);

		// Логируем параметры подсветки ПОСЛЕ установки для нового шага
		Log.d("HIGHLIGHT", "  ┌─ Итоговое состояние подсветки (после установки):");
		Log.d("HIGHLIGHT", "  │  → Урок: L" + parent.currentLessonNumber + ", Шаг: S" + parent.currentLessonStep);
		Log.d("HIGHLIGHT", "  │  → Состояние: " + parent.currentHighlightState);
		Log.d("HIGHLIGHT", "  │  → Подсвеченных элементов: " + parent.highlightedViews.size());
		Log.d("HIGHLIGHT", "  │  → targetTab: " + parent.targetTab);
		// Логируем какие элементы подсвечены
		if(parent.highlightedViews.size() > 0) {
			Log.d("HIGHLIGHT", "  │  → Подсвеченные элементы:");
			int idx = 1;
			for(View v : parent.highlightedViews) {
				if(v != null) {
					int viewId = v.getId();
					String viewIdName = parent.getResources().getResourceEntryName(viewId);
					Log.d("HIGHLIGHT", "  │    [" + idx + "] " + viewIdName);
					idx++;
				}
			}
		}
		Log.d("HIGHLIGHT", "  └──────────────────────────────────────────────────────");
		Log.d("HIGHLIGHT", "═══════════════════════════════════════════════════════");

                                // Called only after the text, button and highlight for the step
                                // are shown.
                                current_scenario.AcceptDecription();
                                break;
			case 1:
				current_scenario.ProcessConditions(sg_data);
			break;
			case 3:
				StartValueActivity();
			break;
			case 6:
			{
				current_scenario.ProcessConditions(sg_data);
			break;
			}
			case 7:
			{
				// One-shot flag: for one frame the accumulated maximum and the envelope array are
				// cleared instead of collected, and collection resumes from the next frame.
				if( clean_max_val)
				{
					current_scenario.ResetMaxValue();
					parent.ehogr_envelop.Clear_arr();
					clean_max_val=false;
				}
				else
					current_scenario.CollectMaxValue(sg_data);
			break;
			}
			case 8:
				EndScenario(true);
			break;
			}
			// Кнопка «Назад» – по заявке сценария, после любого перехода выше
			if(current_scenario != null)
			{
				// EndScenario in case 8 sets current_scenario to null, so the back button and the
				// envelope flag are handled only while a scenario is still running.
				SetStepBackVisible(StepBackArmed());
					// Also one-shot: the scenario's request is consumed here, and the envelope is
					// cleared when the next frame arrives.
					if(current_scenario.reset_ogib) {
						parent.ehogr_envelop.clean_on_recive = true; // огибающая очистится при приёме кадра
						current_scenario.reset_ogib = false;
						}
				}
	}
	
	// «Назад» – только в учебном уроке и по заявке сценария
	   	private boolean StepBackArmed()
	   	{
	   		return SimLessonActive() && current_scenario.StepBackVisible();
	   	}

	   	private void SetStepBackVisible(final boolean v)
	   	{
	   		if(button_back != null)
	   			button_back.setVisibility(v ? View.VISIBLE : View.GONE);
	   	}

	   	// Клик «Назад»: шаг назад в сценарии, снять подсветку и показать шаг заново
	   	void StepBackPressed()
	   	{
	   		// Nothing changes when the scenario refuses the step back.
	   		if(current_scenario == null || !StepBackArmed() || !current_scenario.StepBack()) return;
	   		lesson_generation++; // откат – новый запуск разметки урока
	   		parent.clearAllHighlights();
	   		// Only a return to state 0 redraws the step; otherwise the back button hides until the
	   		// scenario arms it again.
	   		if(current_scenario.state() == 0)
	   			ProcessConditions(null);
	   		else
	   			SetStepBackVisible(false);
	   	}
	
	public void OnConnectionRestored()
	{
		if(current_scenario == null)
			return;
		
		current_scenario.OnConnectionRestored();
	}
	
	// Возвращает флаг было ли применено какое-то значение настройки
	public boolean AcceptSettingChange()
	{
		// Only state 2 accepts a parameter change; otherwise false is returned.
		if(current_scenario == null)
			return false;
		else
			if(current_scenario.state() == 2)
				return current_scenario.AcceptSetParam();
			else
				return false;
	}
	
	public void OgibStateToggled(boolean state)
	{
		if(current_scenario == null)
			return;
		
		current_scenario.ToggleOgibMode(state);
		
	}

	// ===== учебный бейдж «Шаг N/M» =====

	// Бейдж – только в учебном уроке и если он включён (SimStepBadge.Armed).
	private boolean BadgeArmed()
	{
		// False whenever current_scenario is null, so every badge helper returns early outside a
		// lesson.
		return SimStepBadge.Armed() && parent.sim_lesson_mode && IsSimLesson(current_scenario);
	}

	// Урок стартовал – сбросить трекер, спрятать бейдж и включить объявления изменений.
	private void StartStepBadge()
	{
		if(!BadgeArmed()) return;
		step_badge.Reset();
		SimStepBadge.Hide(parent, textview_info);
		SimStepBadge.AnnounceChanges(textview_info, true);
	}

	// Финиш/стоп – сбросить и спрятать бейдж, выключить объявления изменений.
	private void EndStepBadge()
	{
		if(!BadgeArmed()) return;
		step_badge.Reset();
		SimStepBadge.Hide(parent, textview_info);
		SimStepBadge.AnnounceChanges(textview_info, false);
	}

	// Новое описание шага: учесть его в трекере и показать бейдж.
	private void NoteStepText(final String text)
	{
		if(!BadgeArmed()) return;
		step_badge.Note(current_scenario == null ? -1 : current_scenario.stage, text);
		// The badge is shown only when Plan returns 1.
		if(StepBadge.Plan(BadgeArmed()) == StepBadge.BADGE) {
			// Visible text counts as seen, so the badge does not mark the step as unread.
			if(!text_hidden) step_badge.Seen(); // смотрит прямо сейчас – не подсвечивать
			ShowStepBadge();
			if(step_badge.StepChanged()) SimStepBadge.SignalChange(textview_info);
		}
	}

	private void SyncStepBadge()
	{
		if(!BadgeArmed()) return;
		if(!text_hidden) step_badge.Seen();
		ShowStepBadge();
	}

	// Перерисовать бейдж; нажатие на него снова показывает текст шага
	private void ShowStepBadge()
	{
		if(!BadgeArmed()) return;
		if(current_scenario == null) { SimStepBadge.Hide(parent, textview_info); return; }
		SimStepBadge.Show(parent, textview_info,
			current_scenario.StepNumber(), current_scenario.StepCount(),
			step_badge.Dot(text_hidden), () -> SetInfoHidden(false));
	}

	// ===== блокировка действий сценарием =====

	/**
	 * Проверить действие до его выполнения.
	 * Если сценарий его запрещает – отметить отказ, перерисовать описание шага
	 * и вернуть true; вызывающий действие не выполняет.
	 */
	public boolean ActionBlocked(final AbstractScenario.ScenarioAction a)
	{
		// Outside a lesson nothing is blocked; a refused action redraws the step so the refusal
		// reason appears above it.
		if(!SimLessonActive() || current_scenario == null) return false;
		if(current_scenario.ActionAllowed(a)) return false;   // разрешено – не трогаем
		current_scenario.NoteActionDenied(a);                 // запомнить отказ
		ProcessConditions(null);                              // перерисовать описание, подсветить
		return true;
	}

}
