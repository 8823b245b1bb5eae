/*
 * Runs a report-making scenario as a chain of child activities started with
 * startActivityForResult. ProcessIntendResult answers each request code, moves current_state on
 * and starts the next screen. Without resume the order is: info type (11), general info (12), weld
 * info (13), calibration question (10), optional probe calibration (14, left through
 * ProcessCalibrationFinished), control info (15), optional info display (16), then control mode,
 * where StartFlawSaveDialog (17) collects point data and a PNG protocol is written. Requests 12,
 * 13, 10, 14, 15 and 16 end the scenario when current_state is not the step they expect. The
 * gathered data in controlling_info_sto083 and curr_plotting_info travels to the screens as
 * Bundles and is kept across runs through ToEditor and FromPreferences.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportScenarioProcessor {
    /**
     * Scenario steps; SetImageButtonState maps them to three icons: setup for calibration, info
     * for data entry, probe for display and control.
     */
    static final int STATE_NONE = 0;
    static final int STATE_SET_INFO = 1;
    static final int STATE_SET_INFO_GENERAL = 2;
    static final int STATE_SET_INFO_WELD = 3;
    static final int STATE_DIAL_PROBE_CALIBR = 4;
    static final int STATE_SELECT_PROBE_CALIBR = 5;
    static final int STATE_SET_INFO_CONTROL = 6;
    static final int STATE_INFO_SHOW_USUAL = 7;
    static final int STATE_CONTROL = 8;
    /**
     * True from RestartScenario until EndScenario; ProcessIntendResult ignores every result while
     * it is false.
     */
    private boolean scenario_on;
    int current_state = STATE_NONE;
    /**
     * Stays -1 until an info type is chosen; a positive value, including one loaded from
     * preferences, makes RestartScenario offer to resume.
     */
    int curr_controlling_info = -1;

    /**
     * Only supported info type; choosing any other type ends the scenario.
     */
    static final int INFO_STO_083 = 1;
    ControllingInfo controlling_info_sto083;

    /**
     * Point data for the next protocol; with auto numbering its point_number is the running
     * protocol number.
     */
    ControllingPointInfo curr_plotting_info;

    boolean skip_set_info_q = false;
    /**
     * When true, the control info step goes straight to STATE_CONTROL without
     * ShowInfoUsualActivity; set from that activity's result, cleared when info selection is
     * cancelled.
     */
    boolean skip_show_info_usual = false;

    private VelographII_act parent;
    private ImageButton button_state;
    /**
     * Needs image_scenario_state in the parent's layout, since the found view is used without a
     * check; starts with the scenario off and STATE_NONE, so the icon is cleared.
     */
    ReportScenarioProcessor(VelographII_act parent){
        controlling_info_sto083 = new ControllingInfo(INFO_STO_083);

        curr_plotting_info = new ControllingPointInfo();

        this.parent = parent;
        scenario_on = false;

        button_state = (ImageButton) parent.findViewById(R.id.image_scenario_state);
        button_state.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        SetImageButtonState();
    }

    void SetImageButtonState(){
        switch(current_state){
            case STATE_NONE :
                button_state.setImageDrawable(null);
                break;
            case STATE_DIAL_PROBE_CALIBR :
            case STATE_SELECT_PROBE_CALIBR :
                button_state.setImageResource(R.drawable.setup);
                break;
            case STATE_SET_INFO :
            case STATE_SET_INFO_GENERAL :
            case STATE_SET_INFO_WELD :
            case STATE_SET_INFO_CONTROL :
                button_state.setImageResource(R.drawable.info);
                break;
            case STATE_INFO_SHOW_USUAL :
            case STATE_CONTROL :
                button_state.setImageResource(R.drawable.probe);
                break;
        }
    }
    /**
     * A running scenario is ended first without rebuilding the mode adapter. The resume flag is
     * true only after an info type has been chosen, and the text from GetPrevInfoDeskr lets the
     * selection screen describe the report that would be continued.
     */
    public void RestartScenario(){
        if(scenario_on) EndScenario(false);
        scenario_on = true;
        button_state.setVisibility(View.VISIBLE);

        current_state = STATE_SET_INFO;
        SetImageButtonState();
        boolean resume = (curr_controlling_info > 0) ? true : false;

        Intent q_intent = new Intent(parent, InfoSelectActivity.class);
        q_intent.putExtra("com.syvador.velograph_ii.InfoSelectActivity.resume",resume );
        q_intent.putExtra("com.syvador.velograph_ii.InfoSelectActivity.text_info",GetPrevInfoDeskr());
        parent.startActivityForResult(q_intent, 11);
    }

    /**
     * Only acts while a scenario runs, so repeated calls change nothing; current_state keeps its
     * last value until the next RestartScenario sets it.
     */
    public void EndScenario(boolean regenerate_mode_adapter){
        if (scenario_on){
            button_state.setVisibility(View.GONE);
            scenario_on = false;
            if(regenerate_mode_adapter) parent.RegenerateModeAdapter();
        }
    }

    public boolean ScenarioState(){ return scenario_on; }

    /**
     * Expects every activity result from the parent; request codes not listed below fall through
     * the switch untouched.
     */
    public void ProcessIntendResult(int requestCode, int resultCode, Intent data){
        if(!scenario_on) return;
        switch (requestCode){
            case 11: { // info type selection
                // Clearing the skip flag makes the next run show the info display again.
                if(resultCode != Activity.RESULT_OK){ //RESULT_CANCELED
                    EndScenario(true);
                    skip_show_info_usual = false;
                    break;
                }
                boolean resume = data.getBooleanExtra("com.syvador.velograph_ii.InfoSelectActivity.resume", false);
                // Resume jumps straight to control mode with the stored data, skipping the
                // general, weld, calibration and control screens; auto numbering continues from
                // next_protocol_number.
                if(resume){
                    if(controlling_info_sto083.auto_protocol_number){
                        curr_plotting_info.point_number = controlling_info_sto083.next_protocol_number;
                    }
                    //Skip dialog request - Calibration
                    button_state.setImageResource(R.drawable.probe);
                    current_state = STATE_CONTROL;

                } else {
                    // A missing type extra counts as INFO_STO_083.
                    int info_type = data.getIntExtra("com.syvador.velograph_ii.InfoSelectActivity.type", INFO_STO_083);
                    if (info_type != INFO_STO_083) {
                        EndScenario(true);
                        break;
                    }
                    curr_controlling_info = INFO_STO_083;
                    current_state = STATE_SET_INFO_GENERAL;

                    // The form is prefilled from the stored info, and the save directory is passed
                    // so the screen can change it.
                    Bundle general = new Bundle();
                    controlling_info_sto083.ToBundle(general);
                    Intent set_info_gen = new Intent(parent, SetInfoGeneralActivity.class);
                    set_info_gen.putExtra("com.syvador.velograph_ii.set_info_general_data", general);
                    set_info_gen.putExtra("com.syvador.velograph_ii.set_info_general_directory", parent.save_result.absolute_save_path);
                    parent.startActivityForResult(set_info_gen, 12);
                }
            } break;
            case 12: { // general info
                // A result arriving out of step, for example from a screen started before a
                // restart, ends the scenario instead of continuing from the wrong point.
                if(current_state != STATE_SET_INFO_GENERAL){
                    EndScenario(true);
                    break;
                }
                // A non-OK result keeps the old data but still moves on to the weld screen, so
                // cancelling a form skips only its edits.
                if(resultCode == Activity.RESULT_OK){
                    Bundle general = data.getBundleExtra("com.syvador.velograph_ii.set_info_general_data");
                    controlling_info_sto083.FromBundle(general);
                    parent.save_result.absolute_save_path = data.getStringExtra("com.syvador.velograph_ii.set_info_general_directory");
                }
                current_state = STATE_SET_INFO_WELD;

                Bundle weld = new Bundle();
                controlling_info_sto083.ToBundle(weld);
                Intent set_info_weld = new Intent(parent, SetInfoWeldActivity.class);
                set_info_weld.putExtra("com.syvador.velograph_ii.set_info_weld_data", weld);
                parent.startActivityForResult(set_info_weld, 13);
            } break;
            case 13: { // weld info
                if(current_state != STATE_SET_INFO_WELD){
                    EndScenario(true);
                    break;
                }
                if(resultCode == Activity.RESULT_OK) {
                    Bundle weld = data.getBundleExtra("com.syvador.velograph_ii.set_info_weld_data");
                    controlling_info_sto083.FromBundle(weld);
                    boolean repeat = data.getBooleanExtra("com.syvador.velograph_ii.set_info_new_report", false);
                    // A new report restarts numbering: the counter goes back to 1 and point_number
                    // -1 leaves the number out of file names until the control info step copies
                    // the counter in.
                    if(repeat){
                        controlling_info_sto083.next_protocol_number = 1;
                        curr_plotting_info.point_number = -1;
                    }
                }
                current_state = STATE_DIAL_PROBE_CALIBR;
                button_state.setImageResource(R.drawable.setup);

                // Calibration question without a skip option; the answer comes back as request 10.
                Intent q_intent = new Intent(parent, QuestionDialogActivity.class);
                q_intent.putExtra("SkipEnabled", false);
                q_intent.putExtra("Deskription",
                        parent.getResources().getString(R.string.contr_scen_perfom_calibration));
                parent.startActivityForResult(q_intent, 10);
            } break;
            case 10: { // calibration question
                // Read before the guard but null-safe, so a dialog closed without data counts as
                // "no".
                boolean perform_calibr = data != null && data.getBooleanExtra("ResultDecision", false);
                if(current_state != STATE_DIAL_PROBE_CALIBR){
                    EndScenario(true);
                    break;
                }
                // Cancel or "no" skips calibration and goes directly to control info.
                if(resultCode != Activity.RESULT_OK || !perform_calibr){
                    button_state.setImageResource(R.drawable.info);
                    StartInfoControlActivity();
                    break;
                }
                // The state must stay STATE_SELECT_PROBE_CALIBR while the parent calibrates,
                // because ProcessCalibrationFinished only acts in this state.
                current_state = STATE_SELECT_PROBE_CALIBR;
                Intent probe_calibr = new Intent(parent, ProbeCalibrActivity.class);
                parent.startActivityForResult(probe_calibr, 14);
            } break;
            case 14: { // probe calibration selection
                if(current_state != STATE_SELECT_PROBE_CALIBR){
                    EndScenario(true);
                    break;
                }
                if (resultCode == Activity.RESULT_OK){
                    // 6 is used when the extra is absent; control info follows once the parent
                    // calls ProcessCalibrationFinished.
                    int standart = data.getIntExtra(ProbeCalibrActivity.PROBE_CALIBR_DIALOG, 6);
                    parent.StartCalibrScenario(standart);
                } else StartInfoControlActivity();
            } break;
            case 15: { // control info
                if(current_state != STATE_SET_INFO_CONTROL){
                    EndScenario(true);
                    break;
                }
                if(resultCode == Activity.RESULT_OK){
                    Bundle control = data.getBundleExtra("com.syvador.velograph_ii.set_info_control_data");
                    controlling_info_sto083.FromBundle(control);
                }

                // With auto numbering the next protocol takes the stored counter, e.g.
                // next_protocol_number 4 gives point 4.
                if(controlling_info_sto083.auto_protocol_number){
                    curr_plotting_info.point_number = controlling_info_sto083.next_protocol_number;
                }
                button_state.setImageResource(R.drawable.probe);
                if (skip_show_info_usual) current_state = STATE_CONTROL;
                else { //Show info data
                    current_state = STATE_INFO_SHOW_USUAL;
                    Intent q_intent = new Intent(parent, ShowInfoUsualActivity.class);
                    // The flag is always false in this branch.
                    q_intent.putExtra("com.syvador.velograph_ii.show_info_usual_skip", skip_show_info_usual);
                    parent.startActivityForResult(q_intent, 16);
                }
            } break;
            case 16: { // usual info display
                if(current_state != STATE_INFO_SHOW_USUAL){
                    EndScenario(true);
                    break;
                }
                // The display screen can set the skip flag so later control info steps bypass it.
                if(resultCode == Activity.RESULT_OK) skip_show_info_usual = data.getBooleanExtra("com.syvador.velograph_ii.show_info_usual_skip", false);
                current_state = STATE_CONTROL;
            } break;
            // No state check here: point results are saved whenever a scenario runs, and a
            // cancelled dialog saves nothing and leaves numbering unchanged.
            case 17: { // flaw point info
                if(resultCode == Activity.RESULT_OK) {
                    Bundle point = data.getBundleExtra("com.syvador.velograph_ii.set_info_point_data");
                    curr_plotting_info.FromBundle(point);

                    Resources r = parent.getResources();
                    Date date = Calendar.getInstance().getTime();
                    // Day and time strings go into the printed protocol; save_time_format is used
                    // only in the file name.
                    DateFormat day_format = new SimpleDateFormat("d.MM.yyyy");
                    DateFormat time_format = new SimpleDateFormat("HH:mm");
                    String day = day_format.format(date);
                    String time = time_format.format(date);

                    DateFormat save_time_format = new SimpleDateFormat("yyyy.MM.dd HH-mm");

                    // A null report number becomes empty, and dots become '*', e.g. "12.3" gives
                    // "12*3".
                    String report_num = (controlling_info_sto083.report_num == null) ? new String("") : controlling_info_sto083.report_num;
                    report_num = report_num.replace('.','*');
                    // One folder per report under the save path, made with mkdir on first save, so
                    // only one level is created; if that fails a toast shows and nothing is saved
                    // or renumbered.
                    String dir = parent.save_result.absolute_save_path + "//" + r.getString(R.string.contr_scen_report_num_deskr) + report_num;
                    File folder = new File(dir);
                    boolean folder_exist = false;
                    if (!folder.exists()) {
                        folder_exist = folder.mkdir();
                        if(!folder_exist){
                            Toast.makeText(parent, r.getString(R.string.unable_create_directory) + " " + dir, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    // The number prefix appears only for a positive point number; an empty
                    // conclusion or "_" is left out. E.g. point 3, coordinate 120, comment "root",
                    // conclusion "A" gives the p1 label, "3 L = 120 root A", a time stamp and
                    // ".png".
                    String filename = new String();
                    if(curr_plotting_info.point_number > 0) filename += r.getString(R.string.print_header_report_p1) + curr_plotting_info.point_number + " ";
                    filename += "L = " + curr_plotting_info.flaw_coordinate ;
                    if(!curr_plotting_info.comment.isEmpty()) {
                        String comment = curr_plotting_info.comment;
                        comment = comment.replace('.', '*');
                        filename += " " + comment;
                    }
                    if(!curr_plotting_info.conclusion.isEmpty() && !curr_plotting_info.conclusion.equals("_")) filename += " " + curr_plotting_info.conclusion;

                    String base_name = filename;
                    filename += " " + save_time_format.format(date) + ".png";
                    File file = new File(dir + "//" + filename);
                    // on a name clash retry once with seconds in the time stamp
                    if (file.exists()){
                        filename = base_name + " " + new SimpleDateFormat("yyyy.MM.dd HH-mm-ss").format(date) + ".png";
                        file = new File(dir + "//" + filename);
                    }

                    // After plotting, auto numbering advances both counters together, e.g. point 3
                    // makes point_number and next_protocol_number 4.
                    parent.PlotScenarioProtocolToFile(file, filename, day, time, controlling_info_sto083, curr_plotting_info);
                    if(controlling_info_sto083.auto_protocol_number){
                        curr_plotting_info.point_number++;
                        controlling_info_sto083.next_protocol_number = curr_plotting_info.point_number;
                    }
                }
            } break;
        }
    }

    /**
     * The state is set before launching so result 15 passes its guard. The probe name is copied in
     * from the device parameters, and with auto numbering a point_number above 1 is stored as the
     * counter, so a session that reached point 5 opens the form with 5; values of 1 or less leave
     * the stored counter as it was.
     */
    void StartInfoControlActivity(){
        current_state = STATE_SET_INFO_CONTROL;
        controlling_info_sto083.probe_deskr2 = parent.dev_par.probe_name;
        if(controlling_info_sto083.auto_protocol_number && curr_plotting_info.point_number > 1) controlling_info_sto083.next_protocol_number = curr_plotting_info.point_number;

        Intent set_info_control = new Intent(parent, SetInfoControlActivity.class);
        Bundle control = new Bundle();
        controlling_info_sto083.ToBundle(control);
        set_info_control.putExtra("com.syvador.velograph_ii.set_info_control_data", control);
        set_info_control.putExtra("com.syvador.velograph_ii.set_info_control_probe", parent.GetProbeParamsStr());
        parent.startActivityForResult(set_info_control, 15);
    }

    /**
     * Called by the parent when calibration ends; ignored unless calibration is awaited, and it
     * moves on to control info whatever the outcome.
     */
    public void ProcessCalibrationFinished(boolean successful){
        if(current_state != STATE_SELECT_PROBE_CALIBR) return;
        button_state.setImageResource(R.drawable.info);
        StartInfoControlActivity();
    }

    /**
     * Text for the resume offer: the STO description and report number, " ? " for a null number,
     * or " ? " alone when no type was chosen.
     */
    String GetPrevInfoDeskr(){
        Resources r = parent.getResources();
        if(curr_controlling_info == INFO_STO_083) {
            String print_info = r.getString(R.string.contr_scen_sto_083_deskr) + "  ";
            print_info += r.getString(R.string.contr_scen_report_num_deskr);
            if(controlling_info_sto083.report_num != null ) print_info += controlling_info_sto083.report_num;
            else print_info += " ? ";
            return print_info;
        }
        return " ? ";
    }

    public boolean IsInControlMode() {
        return (current_state == STATE_CONTROL);
    }

    /**
     * Prefills the point form with S_eq for the current rejection area, the flaw depth and, with
     * auto numbering, the current point number; the result comes back as request 17.
     */
    public void StartFlawSaveDialog() {
        Intent set_info_point = new Intent(parent, SetInfoPointActivity.class);
        ControllingPointInfo info = new ControllingPointInfo();
        info.S_eq = parent.GetFlawSeq(controlling_info_sto083.rejection_area);
        info.flaw_depth = parent.GetFlawDepth();
        if(controlling_info_sto083.auto_protocol_number) info.point_number = curr_plotting_info.point_number;

        Bundle point = new Bundle();
        info.ToBundle(point);
        set_info_point.putExtra("com.syvador.velograph_ii.set_info_point_data", point);
        parent.startActivityForResult(set_info_point, 17);
    }

    /**
     * Writes into the caller's editor and returns it for chaining; the caller must still commit or
     * apply. Keys must match those in FromPreferences.
     */
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed){
        ed.putInt("curr_controlling_info", curr_controlling_info);
        controlling_info_sto083.ToEditor(ed);

        ed.putBoolean("rep_skip_set_info_q", skip_set_info_q);
        ed.putBoolean("skip_show_info_usual", skip_show_info_usual);

        return ed;
    }
    /**
     * Current values serve as defaults, so missing keys leave fields unchanged.
     */
    public void FromPreferences(SharedPreferences prefs){
        curr_controlling_info = prefs.getInt("curr_controlling_info", curr_controlling_info);
        controlling_info_sto083.FromPreferences(prefs);

        skip_set_info_q = prefs.getBoolean("rep_skip_set_info_q", skip_set_info_q);
        skip_show_info_usual = prefs.getBoolean("skip_show_info_usual", skip_show_info_usual);
    }
}
