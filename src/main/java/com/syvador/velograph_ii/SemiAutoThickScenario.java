package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * Calibrates sound speed and probe delay from strobe times measured on two known thicknesses.
 */
public class SemiAutoThickScenario extends AbstractScenario
{
	SemiAutoThickScenario(Resources nres)
	{
		super(nres);
	}
	
	/**
	 * Первая толщина, введенная пользователем, мм
	 */
    float old_thick_1 = 10;


    /**
     * Вторая толщина, введенная пользователем, мм
     */
    float old_thick_2 = 25;
    
    /**
	 * Время строба, измеренное на первой толщине
	 */
	char time_1;

	/**
	 * Время строба, измеренное на второй толщине
	 */
	char time_2;
	
	@Override
	public void start(DeviceParams dp) {
		super.start(dp);
		stage=0;
		state=3;
	}
	
	/**
	 * Возвращает свойства для визуализации запроса на ввод пользователем данных, необходимых
	 * данному сценарию
	 */
	@Override
	public ScenarioInterface.ValueActivityProp GetValueActivityProp()
	{
		ScenarioInterface.ValueActivityProp vap = 
				super.GetValueActivityProp();
		switch(stage)
		{
		case 0:
			vap.title = resources.getString(R.string.scen_semi_auto_thick_title_st0);
			vap.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st0);
			
			vap.value_enabled=true;
			vap.defaultValue = old_thick_1;
			vap.ValueUnits = resources.getString(R.string.s_mm);
			break;
		case 2:
			vap.title = resources.getString(R.string.scen_semi_auto_thick_title_st2);
			vap.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st2);
			
			vap.value_enabled=true;
			vap.defaultValue = old_thick_2;
			vap.ValueUnits = resources.getString(R.string.s_mm);
			break;
		case 4:
			vap.title = resources.getString(R.string.scen_semi_auto_thick_title_st2);
			vap.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st4);
			
			vap.value_enabled=true;
			vap.defaultValue = old_thick_2;
			vap.ValueUnits = resources.getString(R.string.s_mm);
			break;
		case 5:
			vap.title = resources.getString(R.string.scen_semi_auto_thick_title_st5);
			vap.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st5);
			
			vap.value_enabled=false;
			break;
		case 6:
			vap.title = resources.getString(R.string.scen_semi_auto_thick_title_st5);
			vap.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st5);
			
			vap.value_enabled=false;
			break;
		case 7:
			vap.title = resources.getString(R.string.scen_semi_auto_thick_title_st2);
			vap.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st4);
			
			vap.value_enabled=false;
			break;
		}
		return vap;
	}
	
	@Override
	public void ApplyValue(float entered_value, boolean check_state)
	{
		super.ApplyValue(entered_value, check_state);
		switch(stage)
		{
		case 0: 
			old_thick_1 = entered_value;
			stage=1;
			state=0;
			break;
		case 2:
		case 4:
			// A second thickness equal to the first is refused and asked for again at stage 4.
			if (entered_value == old_thick_1)
			{
				stage=4;
				state=3;
			}
			else
			{
				old_thick_2 = entered_value;
				stage=3;
				state=0;
			}
			break;
		// The error stages go back to the measurement they came from, with state 5.
		case 5:
			state = 5;
			stage=1;
			break;
		case 6:
		case 7:
			state = 5;
			stage=3;
			break;
		}
	}
	
	/**
	 * 
	 * @return - заявление сценария с описанием своего действия и шага; если заявление пусто - то
	 * стратегия не делает ничего
	 */
	@Override
	public String GetDecription()
	{
		String res = super.GetDecription();
		switch(stage)
		{
		case 1:
			res = resources.getString(R.string.scen_semi_auto_thick_deskr_st1);
			break;
		case 3:
			res = resources.getString(R.string.scen_semi_auto_thick_deskr_st3);
			break;
		}
		return res;
	}

	/**
	 * Действие по принятию описания пользователем.
	 */
	@Override
	public void AcceptDecription()
	{
		switch(stage)
		{
		case 1:
		case 3:
			state = 5;
			break;
		}
	}
	
	/**
	 * Подтверждение пользователем на этапах измерения
	 */
	@Override
	public void AcceptUser()
	{
		switch(stage)
		{
		case 1:
		case 3:
			state = 1;
			break;
		}
	}
	
	@Override
	public void ProcessConditions( EhogramData ed)
	{
		switch(stage)
		{
		case 1:
		{
			// если строб не найден, сообщаем об этом
			if ( ed.strobData[0].ampl <dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[0].por)
			{
				stage=5;
				state = 3;
			}
			else// запоминаем время и запрашиваем вторую толщину
			{
				time_1 = ed.strobData[0].time;
				stage=2;
				state = 3;
			}
			break;
		}
		case 3:
		{
			/* Этап установки параметров: скорость и задержка вычисляются
			 * по временам стробов на двух толщинах
			 * */
			// если строб не найден, сообщаем об этом
			if ( ed.strobData[0].ampl <dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[0].por)
			{
				stage=6;
				state = 3;
			}
			else
			{
				// если время строба совпадает
				// со временем первого измерения - сообщаем об этом
				if (Math.abs(ed.strobData[0].time - time_1) < 8)
				{
					stage=7;
					state = 3;
				}
				else // по обоим измерениям
				// выполняем установку параметров преобразователя
				{
					time_2 = ed.strobData[0].time;
					// Keeps the divisor in the speed and delay formulas nonzero.
					if (old_thick_1 == old_thick_2)
					{
						old_thick_2 = old_thick_1 + 1;
					}
					DeviceParams.par_us_t ch = 
							dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
					// With alpha zero the stored cosine is 1 and the sine is 0.
					ch.alpha = 0; // здесь всегда ноль
					
					dev_par.curr_cos_alpha = (float) Math.cos(0);
					dev_par.curr_sin_alpha = (float) Math.sin(0);
				    // скорость вычисляется через разность толщин и времен строб сигналов
					ch.cc = (char) (int) (160000.0f*(old_thick_1 - old_thick_2)/(time_1 - time_2));
					
					// задержка в преобразователе
				    float T_pr = (time_2 * old_thick_1 - time_1 * old_thick_2) * 0.625f;
				    T_pr/=(old_thick_1 - old_thick_2);
					ch.t_pr = (char) T_pr; 
					
					state = 2;
					dev_par.change_flag |= 0x400000;
				}
			}
			
			break;
		}
		}
	}
	

	/**
     * @return - true, если текущий этап сценария требует изменить параметры
     * испытательной системы
     */
	@Override
	public boolean AcceptSetParam()
	{
		// Parameters change only at stage 3, where speed and delay are computed.
		if (stage == 3)
		{
    		state = 8;
    		return true;
		}
		return false;
	}
	
	@Override
	public SharedPreferences.Editor ToEditor(SharedPreferences.Editor in)
	{
		SharedPreferences.Editor e = super.ToEditor(in);
		e.putFloat("SemAutoThick_old_thick_1", old_thick_1);
		e.putFloat("SemAutoThick_old_thick_2", old_thick_2);
		return e;
	}
	
	@Override
	public void FromPreferences(SharedPreferences p)
	{
		super.FromPreferences(p);
		old_thick_1 = p.getFloat("SemAutoThick_old_thick_1", old_thick_1);
		old_thick_2 = p.getFloat("SemAutoThick_old_thick_2", old_thick_2);
	}
}
