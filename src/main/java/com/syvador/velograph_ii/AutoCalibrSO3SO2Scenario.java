package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class AutoCalibrSO3SO2Scenario extends AbstractScenario {

	static final int	SET2_LEVEL = 32;

	final int	set_level = 226;
	final int	min_level = 201;
	final int	max_level = 255;

	final int	set2_level = SET2_LEVEL;
	final int	min2_level = 28;
	final int	max2_level = 36;

	double	len1 = 55;
	double	len2 = 165;

	double	v_min = 3150;
	double	v_max = 6000;
	int		t_pr = 10;



	boolean	strobs_collected;
	boolean	angel_over_70;
	boolean	other_strob;
	StrobData[]	strobData = new StrobData[2];


	AutoCalibrSO3SO2Scenario(Resources resources_)
	{
		super(resources_);

		strobData[0] = new StrobData();
		strobData[1] = new StrobData();

	}

	@Override
	public void start(DeviceParams dev_par_)
	{
		super.start(dev_par_);

		stage = -1;

		DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
		DeviceParams.par_vrch_t vrch = us.vrch;

		strobs_collected = false;
		reset_ogib = true;
		other_strob = false;
		
		us.num_strb = 2;
		dev_par.par_dop.curr_strob = 1;
		us.strb[0].down_up = 0;
		us.strb[0].vibro = 0;
		us.strb[0].on_strb = 1;
		// Copying before the beg/len/por assignments gives both gates the same direction, vibro
		// and on flags.
		us.strb[1].Copy(us.strb[0]);

		us.strb[0].beg = (char)CalibrationGate.BegTicks(len1, v_max);
		us.strb[0].len = (char)CalibrationGate.LenTicks(len1, v_min, v_max, t_pr);
		us.strb[0].por = (char)128;

		us.strb[1].beg = (char)CalibrationGate.BegTicks(len2, v_max);
		us.strb[1].len = (char)CalibrationGate.LenTicks(len2, v_min, v_max, t_pr);
		us.strb[1].por = (char)CalibrationGate.SecondGatePor(set2_level);

		us.kus = 0;

		// Это больше на следующем такте включаем
		state = 2;
		dev_par.change_flag |= 0xe10;
		// The VRCH change is only flagged when VRCH was actually on.
		if(vrch.on_vrch != 0)
		{
			vrch.on_vrch = 0;
			dev_par.change_flag |= 0x10000;
		}
	}

	@Override
	public boolean AcceptSetParam ()
	{
		switch(stage)
		{
		case -1:
			state = 1;
			return true;
		case 0:
		case 1:
		case 4:
			// Перезапускаем
			state = 0;
			return true;
		case 5:
			// Запускаем цикл ожидания
			state = 8;
			return true;
		case 2:	// Дали чуть больше задержку сигнала ВТ
			state = 3;
			return true;
		case 3:
			// Ждем следующего запуска
			stage = 4;
			state = 6;
			return true;
		default:
			return false;
		}
	}

	@Override
	public String GetDecription()
	{
		String descr = super.GetDecription();

		switch(stage)
		{
		case 0:	// Зазвдание параметров
			descr = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st0);
			break;
		case 1:	// Идет сбор параметров строба 1
			descr = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st1);
			break;
		case 2:	// выбор угла - не бывает
			break;
		case 3:	// Идет сбор параметров строба 2
			if(angel_over_70)
				descr = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st3a);
			else
				descr = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st3);
			break;
		case 4:	// Идет сбор чувствительности - больше одного строба не бывает
			descr = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st4);
			break;
		case 5:	// не активен
			break;
		}

		return descr;
	}

	@Override
	public void AcceptDecription()
	{
		switch(stage)
		{
		case 0:
		case 1:
			// Не ждем, ждем первого строба
			stage = 1;
			state = 6;
			break;
		case 2:
			// Ждем паузу после ВТ - не бывает
			break;
		case 3:
			// Задали угол призмы для второго строба
			{
				DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];

				strobs_collected = false;
				reset_ogib = true;
				
				us.num_strb = 1;

				double near;
				double far;

				// The prism-angle choice from stage 2 sets the window: 50 to 85 degrees with base
				// 15, or 71 degrees with base 44.
				if(angel_over_70)
				{
					// 50 и 85 градусов
					near = 15. / Math.cos(0.8726646259971648) - 3;
					far = 15. / Math.cos(1.4835298641951802) - 3;
				}
				else
				{
					// 71 градус
					far = 44. / Math.cos(1.239183768915974) - 3;
					near = 41.;
				}

				// Uses the cc and t_pr measured in stage 1, so the gate is only valid after that
				// stage has finished.
				us.strb[0].beg = (char)((10000. * near / us.cc + us.t_pr * 0.1) * 2);
				us.strb[0].len = (char)((far - near) * 20000. / us.cc);
				us.kus = 10;

				state = 2;
				dev_par.change_flag |= 0xc10;
			}
			break;
		case 4:
			//Переходим к просмотру
			state = 6;
			break;
		case 5:
			//Не активен
			break;
		}
	}

	@Override
	public void ProcessConditions(EhogramData sobr)
	{
		switch(stage)
		{
		// The first frame after start moves the scenario from stage -1 to 0 and selects gate 0.
		case -1:
			stage = 0;
			dev_par.par_dop.curr_strob = 0;
			state = 2;
			dev_par.change_flag |= 0x600;
			return;

		case 0:
			return;
		case 1:
			// Both gates are always copied from the same frame, so the two times used for the
			// speed belong together.
			if(!strobs_collected)
			{
				strobData[0].Copy(sobr.strobData[0]);
				strobData[1].Copy(sobr.strobData[1]);
				strobs_collected = true;
			}
			else if(other_strob)	// вторым будет первый отраженный
			{
				if(sobr.strobData[1].ampl > strobData[1].ampl)
				{
					strobData[0].Copy(sobr.strobData[0]);
					strobData[1].Copy(sobr.strobData[1]);
				}
			}
			else if(sobr.strobData[0].ampl > strobData[0].ampl)
			{
				strobData[0].Copy(sobr.strobData[0]);
				strobData[1].Copy(sobr.strobData[1]);
			}
			return;

		case 2:
			return;
		case 3:
			return;

		case 4:
			if(!strobs_collected)
			{
				strobData[0].Copy(sobr.strobData[0]);
				strobs_collected = true;
			}
			else if(sobr.strobData[0].ampl > strobData[0].ampl)
				strobData[0].Copy(sobr.strobData[0]);
			return;

		case 5:
			return;

		default:
			return;
		}
	}


	@Override
	public void AcceptUser()
	{
		DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];

		switch(stage)
		{
		case 0:
			// Дополнительная задержка и установка угла призмы
			return;

		case 1:
			if(!other_strob)	// Еще не перешли к следующему стробу - отбираем на Ку
			{
				// A saturated reading drops the gain 5 dB at a time, down to a floor of 0. Once
				// the gain is already 0, it falls back to the wait cycle.
				if(strobData[0].ampl == max_level)
				{
					if(us.kus != 0)
					{
						int	fnew = us.kus - 5;
						if(fnew >= 0)
							us.kus = (char)fnew;
						else
							us.kus = 0;
						strobs_collected = false;
						reset_ogib = true;
						state = 2;
						dev_par.change_flag |= 0x10;
						// Изменение считается не по заданию
						return;
					}
					// Не можем уменьшить
					// Включаем цикл ожидания - не завис
					state = 8;
					return;
				}

				if(strobData[0].ampl < min_level)
				{
					// Пытаемся повысить

					double	ku_real = 20 * Math.log10(Math.max(strobData[0].ampl, 1) / (double)set_level);
					// Если превышение - отбрасываем все уровни больше 0.5дБ
					int	ku_new = (int)(us.kus - (ku_real - 0.5));
					// A reading more than 10 dB short takes one dB off the computed gain.
					if(ku_real < -10)
						// Отбрасываем еще дополнительно один
						ku_new--;
					if(ku_new < 0)
						ku_new = 0;
					us.kus = (char)ku_new;
					// Перезапускаем
					strobs_collected = false;
					reset_ogib = true;
					state = 2;
					// Изменение считается не по заданию
					dev_par.change_flag |= 0x10;
					return;
				}

				// Получили отличный строб

				// Вычисляем скорость и задержку
				char	first_trg = strobData[0].time;
				char	second_trg = strobData[1].time;

				// A zero time means the second gate has no echo yet. Gain is then retuned toward
				// set2_level, and the second gate's amplitude drives the search.
				if(second_trg == 0)
				{
					// Еще нет отражения
					other_strob = true;

					// Ку
					double	ku_real = 20 * Math.log10(Math.max(strobData[1].ampl, 1) / (double)set2_level);
					// Если превышение - отбрасываем все уровни больше 0.5дБ
					int	ku_new = (int)(us.kus - (ku_real - 0.5));
					if(ku_real < -10)
						// Отбрасываем еще дополнительно один
						ku_new--;
					if(ku_new < 0)
						ku_new = 0;
					us.kus = (char)ku_new;
					// Перезапускаем
					strobs_collected = false;
					reset_ogib = true;
					state = 2;
					dev_par.change_flag |= 0x10;
					return;
				}

				stage = 2;

				// The speed comes from the two gate echoes at len1 and len2. With len1 - len2 =
				// -110, first_trg must be below second_trg for a positive result; a tick
				// difference of -3200 gives 110 * 160000 / 3200 = 5500.
				us.cc = (char)((len1 - len2) * 16e4 / (first_trg - second_trg));
				// Extrapolates the tick/length line back to length zero and scales ticks by 0.625
				// into t_pr units. Example: first 1200 and second 3200 ticks give (176000 -
				// 198000) / -110 = 200 ticks, so t_pr = 125.
				us.t_pr = (char)( (second_trg * len1 - first_trg * len2) * .625 / (len1 - len2));

				state = 2;
				dev_par.change_flag |= 0x400000;
			}
			else	// вторым будет первый отраженный
			{
				if(strobData[1].ampl < min2_level)
				{

					// Ку
					double	ku_real = 20 * Math.log10(Math.max(strobData[1].ampl, 1) / (double)set2_level);
					// Если превышение - отбрасываем все уровни больше 0.5дБ
					int	ku_new = (int)(us.kus - (ku_real - 0.5));
					if(ku_real < -10)
						// Отбрасываем еще дополнительно один
						ku_new--;
					if(ku_new < 0)
						ku_new = 0;
					us.kus = (char)ku_new;
					// Перезапускаем
					strobs_collected = false;
					reset_ogib = true;
					state = 2;
					dev_par.change_flag |= 0x10;
					return;
				}


				// Получили отличные строба

				// Вычисляем скорость и задержку
				char	first_trg = strobData[0].time;
				char	second_trg = strobData[1].time;

				stage = 2;

				us.cc = (char)((len1 - len2) * 16e4 / (first_trg - second_trg));
				us.t_pr = (char)( (second_trg * len1 - first_trg * len2) * .625 / (len1 - len2));

				state = 2;
				dev_par.change_flag |= 0x400000;
			}
			return;
			
		case 2:		// Выбор угла призмы
			// Только через описание
			return;
		case 3:
			// Только через описание
			return;

		case 4:
			if(strobData[0].ampl == max_level)
			{
				if(us.kus != 0)
				{
					int	fnew = us.kus - 5;
					if(fnew >= 0)
						us.kus = (char)fnew;
					else
						us.kus = 0;
					strobs_collected = false;
					reset_ogib = true;
					state = 2;
					dev_par.change_flag |= 0x10;
					// Изменение считается не по заданию
					return;
				}
				// Не можем уменьшить
				// Включаем цикл ожидания - не завис
				state = 8;
				return;
			}

			if(strobData[0].ampl < min_level)
			{
				// Пытаемся повысить

				double	ku_real = 20 * Math.log10(Math.max(strobData[0].ampl, 1) / (double)set_level);
				// Если превышение - отбрасываем все уровни больше 0.5дБ
				int	ku_new = (int)(us.kus - (ku_real - 0.5));
				if(ku_real < -10)
					// Отбрасываем еще дополнительно один
					ku_new--;
				if(ku_new < 0)
					ku_new = 0;
				us.kus = (char)ku_new;
				// Перезапускаем
				strobs_collected = false;
				reset_ogib = true;
				state = 2;
				// Изменение считается не по заданию
				dev_par.change_flag |= 0x10;
				return;
			}

			// Получили отличный строб

			stage = 5;

			{
				// Ticks and t_pr share the scale used at 354: tick * 0.00625 less t_pr * 0.01.
				double	time = strobData[0].time * .00625 - us.t_pr * 0.01;
				double	depth = time * us.cc * 0.001;
				double	eta = (angel_over_70) ? 15. : 44.;

				// Inverts the path formula used when the gate was placed (path = base / cos(angle)
				// - 3). If depth + 3 is below the base, acos gets a ratio above 1 and returns NaN,
				// which the char cast turns into 0.
				eta /= (depth + 3);
				eta = Math.acos(eta);
				// В десятых долях градуса
				eta = eta * 180. / Math.PI * 10.;
				us.alpha = (char)eta;
				// 0.001745329 is pi / 1800, turning tenths of a degree into radians.
				double	alpha_rad = us.alpha * 0.001745329;
				dev_par.curr_cos_alpha = (float)Math.cos(alpha_rad);
				dev_par.curr_sin_alpha = (float)Math.sin(alpha_rad);
			}
			state = 2;
			dev_par.change_flag |= 0x400000;

			return;

		case 5:
			return;

		default:
			return;
		}
	}

	@Override
	public ScenarioInterface.ValueActivityProp GetValueActivityProp()
	{
		ScenarioInterface.ValueActivityProp	ret = super.GetValueActivityProp();

		if(stage != 2)
			return ret;

		ret.title = resources.getString(R.string.scen_auto_calibr_so3so2_title_st2);
		ret.value_enabled = false;
		ret.checkbox_enabled = true;
		ret.checkbox_descr = resources.getString(R.string.scen_auto_calibr_so3so2_value_deskr_st2);
		ret.default_checkbox = angel_over_70;

		return ret;
	}

	@Override
	public void ApplyValue(float value, boolean chake_box_value)
	{
		super.ApplyValue(value, chake_box_value);

		if(stage != 2)
			return;

		// Choosing the angle is the only way out of stage 2.
		angel_over_70 = chake_box_value;
		stage = 3;
		state = 0;
	}

	@Override
	public SharedPreferences.Editor ToEditor(SharedPreferences.Editor prefs_editor)
	{
		SharedPreferences.Editor	ret = super.ToEditor(prefs_editor);
		ret.putBoolean("AutoCalibrSO3SO2_angel_over_70", angel_over_70);
		return ret;
	}

	@Override
	public void FromPreferences(SharedPreferences prefs)
	{
		super.FromPreferences(prefs);
		// When the key is missing, the current choice is kept.
		angel_over_70 = prefs.getBoolean("AutoCalibrSO3SO2_angel_over_70", angel_over_70);
	}

	@Override
	public void ToggleOgibMode (boolean to_ogib)
	{
		super.ToggleOgibMode(to_ogib);
		// Starts the maximum search again from the next frame.
		strobs_collected = false;
	}
}
