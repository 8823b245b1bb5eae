/*
 * Runs a step-by-step automatic setup. It slides strobe 0 along the sweep until the signal drops
 * below its threshold, then narrows that edge by halving. The user then enters two known
 * thicknesses, the echo from each is levelled into a fixed amplitude window, and p_u.cc and
 * p_u.t_pr are derived from the two thicknesses and their echo times. stage holds progress and is
 * advanced by AcceptUser, AcceptSetParam, ApplyValue and ProcessConditions. state and the bits
 * ORed into dev_par.change_flag are outputs left for the caller. The two thicknesses persist
 * through ToEditor and FromPreferences.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

//-----------------------------------------------------------------------------
/** Сценарий автоматической настройки по двум толщинам образца.
 */
public class AutoThickScenario extends AbstractScenario {

	/**
	 * Set in start() by comparing curr_gen with curr_us; it picks the starting kus (4 when equal,
	 * 45 otherwise).
	 */
	boolean sovm_mode=false; // совмещённый режим (генератор совпадает с приёмником)

	/**
	 * Lower and upper bounds on p_s.beg for the halving search in stage 3; zond_signal_end is the
	 * beg where the amplitude first fell below the threshold.
	 */
	int streach_start, streach_end, zond_signal_end;
	/**
	 * Eight times the final p_s.beg, or 0 when stage 1 finds no signal at all.
	 */
	int strob_beg_time;

	/**
	 * Defaults used until the user enters values or FromPreferences restores them; they are also
	 * the defaults shown in the value dialogs.
	 */
	float old_thick_1=10, old_thick_2=25;
	/**
	 * Amplitude window for levelling: 226 is the target, and readings from 202 to 254 count as
	 * settled.
	 */
	final int set_level = 0xe2;
	final int min_level=0xc9;
	final int max_level=0xff;
	/**
	 * Scales strobData time into the value written to vrch.time, e.g. time 800 gives
	 * 800*0.0125-4+1 = 7.
	 */
	static final float  time_resolution=0.0125f;

	boolean second_measurment=false;// признак повторного измерения
	boolean regulation=false;

	/**
	 * time_1 is captured when stage 7 settles and time_2 when stage 10 settles; both feed the cc
	 * and t_pr formulas.
	 */
	char time_1, time_2; // времена сигнала для первой и второй толщины

	AutoThickScenario(Resources res) {
		super(res);
	}

	@Override
	public void start(DeviceParams d)
	{
		super.start(d);
		stage=0;
		// Recomputed on every start so the kus choice follows the currently selected generator and
		// receiver.
		sovm_mode=(dev_par.par_dop.curr_gen==dev_par.par_dop.curr_us);
		regulation=false;

		state=0;

	}


	@Override
	public String GetDecription()
	{
		String st=super.GetDecription();


		// Stages other than 0, 6 and 9 keep the base class text.
		switch(stage)
		{
			case 0: st=resources.getString(R.string.scen_auto_thick_deskr_st0);break;
			case 6:
			case 9: st=resources.getString(R.string.scen_auto_thick_deskr_st6);break;
		}
		return st;
	}

	@Override
	public void AcceptDecription()
	{
		switch(stage)
		{			case 0:
			case 6:
			case 9:
				// Stages 0, 6 and 9 wait for the user's answer; any other stage leaves state
				// unchanged.
				state=5;
				break;
			default:;break;
		}
	}

	 @Override
	 public void AcceptUser()
	 {

		switch(stage)
			{
				case 0: // старт сценария: начальная настройка строба и ВРЧ
				{
					DeviceParams.par_us_t p_u=dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
					DeviceParams.par_vrch_t vrch=p_u.vrch;
					// Set before the strobe and vrch setup; the stage 1 check then runs on the
					// next echograms.
					stage=1;

					// строб 0: порог=128, начало=0, длина=200, vibro=0
					dev_par.par_dop.curr_strob=0;
					DeviceParams.par_strb_t p_s= p_u.strb[dev_par.par_dop.curr_strob];
					p_s.por=128; p_s.beg=0; p_s.len=200; p_s.vibro=0;

					if(sovm_mode)
						p_u.kus=4;
					else
						p_u.kus=45;

					vrch.on_vrch=0; vrch.num_p=2;
					// Clears the first eight vrch.kus entries and leaves two vrch points at times
					// 10 and 20 with vrch switched off.
					for(int ii=0;ii<8;ii++)
					{
						vrch.kus[ii]=0;
					}
					vrch.time[0]=10; vrch.time[1]=20;
					dev_par.par_dop.curr_pvrch=0;
					state=2;
					dev_par.change_flag|=0x12610;
					// The search works only on strobe 0, so any extra strobes are dropped.
					if(p_u.num_strb>1)
					{
						p_u.num_strb=1;
						dev_par.change_flag|=0x800;
					}
					// Makes the next stage start on a skipped record before it measures.
					second_measurment=false;
				}break;
				case 6: // повторное прозвучивание
					stage=7;
					state=1;
					break;
				case 9: // двигаем строб к загородке
					stage=10;
					state=1;
					break;
			}
	}

	@Override
	public  boolean AcceptSetParam()
	{
		boolean changed=false;
		// Returns false, with state untouched, for stages 0 and 5.
		switch(stage)
		{
			case 1:
			case 2:
			case 3:
			case 7:
			case 10:
				state=1;
				changed=true;
				break;
			case 4: // поиск края загородки завершён
				// Moves to the entry of the first thickness after the edge search finishes.
				stage=5;
				state=3;
				changed=true;
				break;
			case 6:
			case 9:
				state=0;
				changed=true;
				break;
			case 8:
				state=3;
				changed=true;
				break;
			case 11:
				state=8;
				changed=true;
				break;
		}
		return changed;
	}
	@Override
	public  void ProcessConditions(EhogramData data_record)
	{
		DeviceParams.par_us_t p_u=dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
		DeviceParams.par_strb_t p_s=p_u.strb[0];
		DeviceParams.par_vrch_t vrch=p_u.vrch;
		switch(stage)
		{
			case 2:// двигаем строб на развертке
			{
				// Each move of beg takes effect only on a later record, so every other call is
				// skipped before the amplitude is read.
				if(second_measurment){
					if(data_record.strobData[0].ampl< p_s.por){
						stage=3;
						zond_signal_end=p_s.beg;
						// Example: the signal is lost at beg 150, giving bounds 90 and 160 and a
						// new beg of 125; a start below 0 is clamped to 0.
						streach_start=zond_signal_end-60; if(streach_start<0)streach_start=0;
						streach_end=zond_signal_end+10;
						p_s.beg=(char)((streach_start+streach_end)/2);
						state=2;

						dev_par.change_flag|=0x400;
					}else{
						// Still above threshold, so the gate steps 50 further right.
						p_s.beg+=50;
						state=2;

						dev_par.change_flag|=0x400;
					}
					second_measurment=false;
				}else{
					second_measurment=true;
				}

			} break;
			case 3: // ищем край загородки
			{
				if(!second_measurment){
					second_measurment=true;
				}else{
					int s_beg=p_s.beg;
					// A reading below threshold pulls the upper bound down to beg; otherwise the
					// lower bound rises to it.
					if(data_record.strobData[0].ampl < p_s.por){
						streach_end=s_beg;
					}else{
						streach_start=s_beg;
					}
					// The search stops when the two bounds are adjacent. The gate is then placed 5
					// past the first no-signal position.
					if(streach_start+1>=streach_end){
						stage=4;
						p_s.beg=(char)(streach_end+5);

						strob_beg_time=8*p_s.beg;
						if(sovm_mode)
							p_u.kus=0;
						else
							p_u.kus=0;
						vrch.on_vrch=1;
						dev_par.par_dop.curr_pvrch=1;
						dev_par.change_flag|= 0x12010;
					}else
						p_s.beg=(char)((streach_start+streach_end)/2);
					// Runs after each halving step and also at the end, so the new beg is sent
					// either way.
					state=2;
					dev_par.change_flag|=0x400;
					second_measurment=false;
				}
			} break;
			case 1: // первое определение наличия сигнала в стробе
			{
				if(!second_measurment){
					second_measurment=true;
				}else{
					// No signal even at beg 0 means there is no edge to find; the flow skips
					// straight to thickness entry.
					if(data_record.strobData[0].ampl< p_s.por){
						strob_beg_time=0;
						stage=5;// чтобы высветилось сообщение о задании толщины
						state=3;


					}else{
						stage=2;
						p_s.beg+=50;
						state=2;
						dev_par.change_flag|=0x400;
					}
					second_measurment=false;
				}
			} break;
			case 7: // повторное прозвучивание объекта
			{

				// While the strobe still reports zond_signal_end at the gate left by stage 3, the
				// gate moves 5 further and this record is not used.
				if(data_record.strobData[0].time==zond_signal_end&& p_s.beg==(char)(streach_end+5)){
					p_s.beg=(char)(streach_end+10);
					state=2;
					dev_par.change_flag|=0x400;
				}else if(data_record.strobData[0].ampl==max_level){//максимум
					if(p_u.kus!=0){
						// A clipped peak lowers kus by 5 per record, stopping at 0; if the peak is
						// still clipped at kus 0, the reading is accepted as it is.
						if(p_u.kus>5) p_u.kus-=5; else p_u.kus=0;
						state=2;
						dev_par.change_flag|=0x10;
					}else{
						// Example: time 1200 gives 1200*0.0125-4+1 = 12 for time[0] and 14 for
						// time[1].
						vrch.time[0]=(char)(data_record.strobData[0].time*time_resolution-  4+1);
						vrch.time[1]=(char)(vrch.time[0]+2);
						time_1=data_record.strobData[0].time;
						stage=8;// переход к вводу второй толщины
						state=2;
						dev_par.change_flag|=0x10000;
					}
				}else {// подстройка усиления
					state=2;
					if(data_record.strobData[0].ampl>=max_level){	//проверка на максимум
						// set_level is 226 (0xe2). For amplitude 113, log10(0.5) is about -0.30, and
						// the gain changes by about +6 to bring the peak back toward 226.
						double rr=Math.log10(data_record.strobData[0].ampl/(double)set_level);
						int b_t=p_u.kus-(int)(20*rr+0.5);
						if(b_t>=0 )	p_u.kus=(char)b_t;else p_u.kus=0;
						dev_par.change_flag|=0x10;
					}else{if(data_record.strobData[0].ampl<=min_level){	//проверка на минимум
						double rr=Math.log10(data_record.strobData[0].ampl/(double)set_level);
						// Below the window rr is negative, so kus rises; subtracting 0.5 makes the
						// cast round away from zero.
						p_u.kus-=(int)(20*rr-0.5);
						dev_par.change_flag|=0x10;
					}else{
						vrch.time[0]=(char)(data_record.strobData[0].time*time_resolution-  4+1);
						vrch.time[1]=(char)(vrch.time[0]+2);
						time_1=data_record.strobData[0].time;
						stage=8;// переход к вводу второй толщины
						state=2;
						dev_par.change_flag|=0x10000;
					}
					}
				}
			} break;

			case 10: // двигаем строб к загородке
			{
				if(data_record.strobData[0].time==zond_signal_end && p_s.beg==(char)(streach_end+5)){
					p_s.beg=(char)(streach_end+10);
					state=2;
					dev_par.change_flag|=0x400;
				}else{
					state=2;
					boolean time_changed=false;
					if(data_record.strobData[0].ampl>p_s.por){
						// Above threshold, vrch.time[1] follows the echo time; any change counts
						// as unsettled and blocks the calculation on this record.
						char t=(char)(data_record.strobData[0].time*time_resolution-  4+1);
						if(vrch.time[1]!=t){
							vrch.time[1]=t;
							dev_par.change_flag|=0x8000;
							time_changed=true;
						}
					}
					if(data_record.strobData[0].ampl>=max_level){	//проверка на максимум
						double rr=Math.log10(data_record.strobData[0].ampl/(double)set_level);
						// Example: amplitude 255 gives log10(255/226), about 0.052, so 20*rr+0.5
						// is 1.55 and vrch.kus[1] drops by 1, not below 0.
						int b_t=vrch.kus[1]-(int)(20*rr+0.5);
						if(b_t>=0 )	vrch.kus[1]=(char)b_t;else vrch.kus[1]=0;
						dev_par.change_flag|=0x8000;
					}else if(data_record.strobData[0].ampl<=min_level){	//проверка на минимум
						double rr=Math.log10(data_record.strobData[0].ampl/(double)set_level);
						vrch.kus[1]-=(int)(20*rr-0.5);
						dev_par.change_flag|=0x8000;
					}else if(!time_changed){
						if(regulation){
							state=1;
							regulation=false;
							break;
						}
						time_2=data_record.strobData[0].time;
						// Equal thicknesses would make the t_pr denominator zero, so the second is
						// nudged up by 1.
						if(old_thick_1==old_thick_2) old_thick_2=old_thick_1+1;
						p_u.alpha=0;
						dev_par.curr_cos_alpha=1;
						dev_par.curr_sin_alpha=0;
						// расчёт cc и t_pr по двум толщинам и измеренным временам
						p_u.cc=(char)((old_thick_1-old_thick_2)*160000/(time_1-time_2));
						p_u.t_pr=(char)((time_2*old_thick_1-time_1*old_thick_2)*0.625f/(old_thick_1-old_thick_2));
						stage=11;
						state=2;
						// With no extra kus needed at the second point, vrch is switched off.
						if(vrch.kus[1]==0)
						{
							vrch.on_vrch=0;
							dev_par.change_flag|=0x10000;
						}
						dev_par.change_flag|=0x400000;
					}
					// Marks that this pass adjusted or evaluated the settings; the early break
					// above is the only path that skips it.
					regulation=true;
				}	
			} break;
		}	
	}

	@Override
	public ScenarioInterface.ValueActivityProp GetValueActivityProp() {// вернуть описание для дисплея сценариев
		ScenarioInterface.ValueActivityProp vp = super.GetValueActivityProp();

		switch (stage) {
			// Stages 5 and 8 open a millimetre value entry for the first and second thickness;
			// other stages keep the base properties.
			case 5: {
				vp.title = resources.getString(R.string.scen_auto_thick_title_st1);
				vp.MainInformation = resources.getString(R.string.scen_auto_thick_value_deskr_st1);
				vp.value_enabled=true;
				vp.defaultValue = old_thick_1;
				vp.ValueUnits = resources.getString(R.string.s_mm);
			}; break;
			case 8:{
				vp.title		 = resources.getString(R.string.scen_auto_thick_title_st7);
				vp.MainInformation = resources.getString(R.string.scen_auto_thick_value_deskr_st7);
				vp.value_enabled=true;
				vp.defaultValue = old_thick_2;

				vp.ValueUnits = resources.getString(R.string.s_mm);
			}; break;
		}
		return vp;
	}


	@Override
	public void ApplyValue(float _valuse,boolean sec_par) {// ввести значение со стрелок
		super.ApplyValue(_valuse,sec_par);

		DeviceParams.par_strb_t p_s=dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[0];


		switch(stage)
		{
			case 8:// ввод второй толщины
			{
				old_thick_2=_valuse;
				stage=9;
				// The gate length is widened to cover the second echo only when it is thicker,
				// e.g. 25 gives (50+40)*10 = 900; otherwise state 0 is set and the length is left
				// as it was.
				if(old_thick_2>old_thick_1){
					p_s.len=(char)((old_thick_2*2+10+30)*10);
					state=2;
					dev_par.change_flag|=0x400;
				}else
					state=0;
			}break;
			case 5:// ввод первой толщины
			{
				old_thick_1=_valuse;
				stage=6;

				// Example: 10 gives (20+10+30)*10 = 600.
				p_s.len=(char)((old_thick_1*2+10+30)*10);
				state=2;
				dev_par.change_flag|=0x400;
			}break;
		}			
	}

	@Override
	public  SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed)
	{				// запись в настройки
		SharedPreferences.Editor editor=super.ToEditor(ed);
		// These keys must match those read in FromPreferences.
		editor.putFloat("AutoThick_old_thick_1", old_thick_1);
		editor.putFloat("AutoThick_old_thick_2", old_thick_2);
		return editor;
	}

	@Override
	public  void FromPreferences(SharedPreferences preferences) {// восстановление из настроек
		super.FromPreferences(preferences);
		{
			// The current field values act as fallbacks when no stored value exists.
			old_thick_1=preferences.getFloat("AutoThick_old_thick_1", old_thick_1);
			old_thick_2=preferences.getFloat("AutoThick_old_thick_2", old_thick_2);
		}
	}




}
