package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

/**
 * Guided DAC setup: options are asked at stages 0–6, then stage 8 measures an echo and builds the
 * curve from it. Stage 9 is used instead when the current generator and receiver differ.
 */
public class SemiAutoGenerDACScenario extends AbstractScenario{

		SemiAutoGenerDACScenario(Resources nres) {
			super(nres);
		}
		
		float pep_diam = 5.0f;	// диаметр преобразователя, мм
		float main_freq = 5.0f;	// рабочая частота УЗК, МГц
		boolean using_cylind_base = false;	// выбор способа контроля - через паз или через цилиндрический отражатель
		float s_otrag = 3.0f;// отражающая плошадь паза, мм.кв.
		float diam_infin_otv = 6.0f; // диаметр цилиндрического отражателя, мм
		float delta = 0.0f;
		float s_to_set = 1.0f;
		int n_points = 20;
		
		StrobData curr_strob = new StrobData();
		
		@Override
		public void start(DeviceParams dp) {
			super.start(dp);
			// Stage 9 only shows a message; confirming it sets state 8.
			if (dev_par.par_dop.curr_gen == dev_par.par_dop.curr_us)
				stage=0;
			else stage = 9;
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
				vap.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st0);
				vap.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st0);
				
				vap.value_enabled=false;
				vap.checkbox_enabled = true;
				vap.default_checkbox = using_cylind_base;
				vap.checkbox_descr = resources.getString(R.string.scen_semi_auto_gener_dac_value2_deskr_st0);
				break;
			case 1:
				vap.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st1);
				vap.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st1);
				
				vap.value_enabled=true;
				vap.defaultValue = pep_diam;
				vap.ValueUnits = resources.getString(R.string.s_mm);
				break;
			case 2:
				vap.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st2);
				vap.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st2);
				
				vap.value_enabled=true;
				vap.defaultValue = main_freq;
				vap.ValueUnits = resources.getString(R.string.s_mhz);
				break;
			case 3:
				vap.value_enabled=true;
				if (using_cylind_base) {
					vap.ValueUnits = resources.getString(R.string.s_mm);
					vap.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st3a);
					vap.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st3a);
					vap.defaultValue = diam_infin_otv;
				} else {
					vap.ValueFormat = "%.2f";
					vap.ValueUnits = resources.getString(R.string.s_mm2);
					vap.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st3);
					vap.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st3);
					vap.defaultValue = s_otrag;
				}
				break;
			case 4:
				vap.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st4);
				vap.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st4);
				vap.value_enabled=true;
				vap.ValueFormat = "%.4f";
				vap.defaultValue = delta;
				vap.ValueUnits = resources.getString(R.string.s_dB_per_mm);
				break;
			case 5:
				vap.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st5);
				vap.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st5);
				vap.value_enabled=true;
				vap.ValueFormat = "%.2f";
				vap.defaultValue = s_to_set;
				vap.ValueUnits = resources.getString(R.string.s_mm2);
				break;
			case 6:
				vap.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st6);
				vap.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st6);
				vap.value_enabled=true;
				vap.ValueFormat = "%.0f";
				vap.defaultValue = n_points;
				vap.ValueUnits = "";
				break;
			case 9:
				vap.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st9);
				vap.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st9);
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
				using_cylind_base = check_state;
				stage=1;
				state=3;
				break;
			case 1:
				pep_diam = entered_value;
				stage=2;
				state=3;
				break;
			case 2:
				main_freq = entered_value;
				stage=3;
				state=3;
				break;
			case 3:
				if (using_cylind_base)
					diam_infin_otv = entered_value;
				else
					s_otrag = entered_value;
				stage=4;
				state=3;
				break;
			case 4:
				delta = entered_value;
				stage=5;
				state=3;
				break;
			case 5:
				s_to_set = entered_value;
				stage=6;
				state=3;
				break;
			case 6:
				// The fraction is dropped, so 20.7 becomes 20 points.
				n_points=(int)entered_value;
				// Stage 7 is skipped; measurement runs at stage 8.
				stage=8;
				state=0;
				break;
			case 9:
				state=8;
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
			case 8:
				res = resources.getString(R.string.scen_semi_auto_gener_dac_deskr_st8);
				break;
			}
			return res;
		}
		
		/**
		 * Действие по принятию описания пользователем: в режиме огибающей
		 * начинается сбор максимума строба
		 */
		@Override
		public void AcceptDecription()
		{
			switch(stage)
			{
			case 8:
				// In envelope mode the maximum is reset and collected (state 7); otherwise the
				// live echo is used (state 5).
				if (ogib_state)
				{
					ResetMaxValue();
					state = 7;
				}
				else
					state = 5;
				break;
			}
		}
		
		/**
		 * Переключение режима огибающей во время ожидания сигнала
		 */
		@Override
		public void ToggleOgibMode(boolean ogib_on)
		{
			super.ToggleOgibMode(ogib_on);
			switch(stage)
			{
			case 8:
				// Only switches between the live state 5 and the collecting state 7; other states
				// stay as they are.
				if (ogib_on && state == 5)
				{
					ResetMaxValue();
					state = 7;
				}
				else if (!ogib_on && state == 7)
					state = 5;
				break;
			}
		}
		
		/**
		 * Этот метод строит кривую АРК по ранее введенным настройкам
		 * и найденному максимуму эхосигнала.
		 * @param maxStrob - строб с максимальной амплитудой эхосигнала
		 */
		void GenerateARK(StrobData maxStrob)
		{
			DeviceParams.par_us_t ch;
			ch = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
			// если амплитуда строба выше порога, строим АРК
			if (maxStrob.ampl > ch.strb[0].por) {
				// Depth of the strobe maximum. The strobe time here is scaled by 0.00625, and the
				// curve points in the loop by 0.05, so one curve time unit equals 8 strobe time
				// units.
				double thick_min = maxStrob.time * 0.00625*0.001*ch.cc; //минимальная
			    // получаем амплитуду максимума
			    char ampl_max = maxStrob.ampl;

			    // получаем заданную площадь, мм.кв.
			    double sotr = s_to_set;

			    // получаем рабочуюю частоту основного эхо-сигнала
			    double freq_osn = main_freq;

			    // получаем требуемую дельту ослабления, дБ/мм
			    double delt_db_mm=delta*0.1;

			    // получаем указатель на параметры АРК
			    DeviceParams.par_ark_t ark = dev_par.par_dop.ark;

				// A zero t_pr is replaced by 1 and the matching change bit is raised.
				if (ch.t_pr == 0)
					{
					ch.t_pr = 1;
					dev_par.change_flag |= 0x400000;
					}
			    double lambda_mm=0.001*ch.cc/freq_osn;

			    double peredel_ampl;
			    // Both branches turn the measured amplitude into a value per unit flat-bottom area
			    // at depth thick_min, so the curve only needs scaling by s_to_set/X².
			    if (using_cylind_base) // пересчет в эквивалентную площадь плоскодонного отражателя
			    {
			    	// A=SQRT[(8*X^3)/Dотв]/lambda
			    	peredel_ampl = Math.sqrt(8*thick_min*thick_min*thick_min/diam_infin_otv)/lambda_mm*ampl_max;
			    }
			    else
			    {
			    	// пересчитываем амплитуду эхосигнала по минимальной глубине
				    // A*X^2/Sотр.
			    	peredel_ampl=(ampl_max)*thick_min*thick_min/s_otrag;
			    }

			    // поиск точки начала участка развертки,
			    // участок поиска обнаружения плоскодонных отражателей от минимальной глубины.
				float bmin = dev_par.par_dop.curr_begr;
				int wmin = (dev_par.par_dop.curr_step_r + 1) * 128;
				
				// начало участка не ближе трех длин ближней зоны преобразователя
				float tmp_v = (float) (pep_diam * pep_diam / (lambda_mm * 4) * 3 * 20000 / ch.cc);
				if (tmp_v>bmin)
				{
					// The start moves later by the same amount the width shrinks, so the end
					// bmin+wmin stays put.
					wmin=(int)(wmin - (tmp_v - bmin));
					bmin=tmp_v;
				}
			    
			    // With n_points points the first falls on bmin and the last on bmin+wmin.
			    float step = (float)wmin / (float)(n_points - 1);
			    float bas = bmin;
			    for (int i=0;i<n_points;i++)
			    {
			    	// время очередной точки АРК
			        ark.time[i] = (char) (int) (0.5f+bas);
			        // получаем eё глубину Hs
			        double thick_cur=bas*0.05*0.001*ch.cc;
			        double amp_db=sotr*peredel_ampl/(thick_cur*thick_cur);
			        // Gain ratio that lifts the predicted amplitude at this depth to 255, after
			        // the attenuation from thick_min onward is applied.
			        double d_amp = 255.0/(amp_db*Math.pow(10,-delt_db_mm*(thick_cur - thick_min)));
			        double d_amp_db = 20*Math.log10(d_amp);
			        int us, amp_ft;
			        // Rounds toward minus infinity for negatives: -3.4 gives -4 and 3.7 gives 3.
			        // The residual d_amp_db-us then stays in [0,1) unless clamped.
			        if (d_amp_db < 0)
			        	us = (int)(d_amp_db-1);
			        else us = (int)d_amp_db;
			        // us is kept within [-kus, 84] and stored offset by kus, so ark_us is never
			        // below zero.
			        if (us > 84)
			        	us = 84;
			        if (us < -ch.kus)
			        	us = -ch.kus;
			        // The fractional dB left over becomes a linear factor. A residual of 0.6 dB
			        // gives about 238.
			        amp_ft = (int)(255*Math.pow(10,-((d_amp_db - us)/20)));
			        ark.ark_us[i] = (char) (us + ch.kus);
			        ark.ark_val[i] = (char) amp_ft;
			        bas += step;
			    }

			    ark.num_p = (char) n_points;
			    ark.on_ark = 1;
			    // Area is stored in hundredths of mm², so 1.0 mm² becomes 100.
			    ark.ark_area_mm2=(char)(int)(100*s_to_set);
			    // Transducer area over the set area, in dB. D=5 and s=1 give 19.63 mm², about 25.9
			    // dB, stored as 25.
			    ark.ark_max_area_db=(byte)(20*Math.log10(pep_diam*pep_diam*Math.PI/4.0/s_to_set));
			    ark.ark_area_on=1;

			    state=2;
			    dev_par.change_flag |= 0x2000000;
			}
		}
		
		/**
		 * Применим полученные настройки
		 */
		@Override
		public void AcceptUser()
		{
			switch(stage)
			{
			case 8:
				if (state == 7)
				{
					// In state 7 the curve comes from the collected maximum; otherwise state 1 is
					// requested.
					GenerateARK(curr_strob);
				}
				else
					state = 1;
				break;
			}
		}
		
		@Override
		public void ProcessConditions( EhogramData ed)
		{
			switch(stage)
			{
			case 8:
			{
				// Uses the current echo's first strobe, not the collected maximum.
				GenerateARK(ed.strobData[0]);
			}
			break;
			}
		}
		
		/**
		 * Здесь стратегия может как-то обработать экземпляр строба, полученного от 
		 * активности - например если сценарий ищет минимум или максимум какого-то 
		 * параметра.
		 * Этот метод вызывается для очередного значения строба для
		 * эхограммы целыми пачками
		 */
		@Override
		public void CollectMaxValue(EhogramData ed)
		{
			switch(stage)
			{
			case 8:
				// The first strobe after val_collected is cleared is taken as is; later ones
				// replace it only when larger.
				if (!val_collected)
				{
					curr_strob.Copy(ed.strobData[0]);
					val_collected = true;
				}
				else {
					if (ed.strobData[0].ampl > curr_strob.ampl)
						curr_strob.Copy(ed.strobData[0]);
				}
				break;
			}
		}
		
		/**
		 * 
		 * @return true - если текущий этап сценария требует изменить настройки испытательной
    	 * системы
		 */
		@Override
		public boolean AcceptSetParam()
		{
			if (stage == 8)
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
			
			// Keys must match those read in FromPreferences.
			e.putFloat("SemiAutoGenerDAC_pep_diam", pep_diam);	// диаметр преобразователя, мм
			e.putFloat("SemiAutoGenerDAC_main_freq", main_freq);	// рабочая частота УЗК, МГц
			e.putBoolean("SemiAutoGenerDAC_using_cylind_base", using_cylind_base);	// выбор способа контроля - через паз или через цилиндрический отражатель
			e.putFloat("SemiAutoGenerDAC_s_otrag", s_otrag);// отражающая плошадь паза, мм.кв.
			e.putFloat("SemiAutoGenerDAC_diam_infin_otv", diam_infin_otv); // диаметр цилиндрического отражателя, мм
			e.putFloat("SemiAutoGenerDAC_delta", delta);
			e.putFloat("SemiAutoGenerDAC_s_to_set", s_to_set);
			e.putInt("SemiAutoGenerDAC_n_points", n_points);
			return e;
		}
		
		@Override
		public void FromPreferences(SharedPreferences p)
		{
			super.FromPreferences(p);
			pep_diam = p.getFloat("SemiAutoGenerDAC_pep_diam", pep_diam);	// диаметр преобразователя, мм
			main_freq = p.getFloat("SemiAutoGenerDAC_main_freq", main_freq);	// рабочая частота УЗК, МГц
			using_cylind_base = p.getBoolean("SemiAutoGenerDAC_using_cylind_base", using_cylind_base);	// выбор способа контроля - через паз или через цилиндрический отражатель
			s_otrag = p.getFloat("SemiAutoGenerDAC_s_otrag", s_otrag);// отражающая плошадь паза, мм.кв.
			diam_infin_otv = p.getFloat("SemiAutoGenerDAC_diam_infin_otv", diam_infin_otv); // диаметр цилиндрического отражателя, мм
			delta = p.getFloat("SemiAutoGenerDAC_delta", delta);
			s_to_set = p.getFloat("SemiAutoGenerDAC_s_to_set", s_to_set);
			n_points = p.getInt("SemiAutoGenerDAC_n_points", n_points);
		}
	}
