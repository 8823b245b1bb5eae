/*
 * Lets the user edit save settings (test object, operator name and save directory), received and
 * returned as a Bundle under ACTION_SAVE_RESULT. The result starts as RESULT_CANCELED, so only the
 * apply button returns RESULT_OK with the edited values. The directory is picked in an AlertDialog
 * built by GetDirectoryDialog, in which ListDir shows the subfolders and .vdh/.png files of
 * curFolder and new folders can be made. The dialog opens by itself when the stored path is empty
 * or no longer exists.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SaveResultActivity extends Activity {
    /**
     * Extra key for both the incoming and the returned property Bundle.
     */
    public static String ACTION_SAVE_RESULT = "com.syvador.velograph_ii.save_control_result";
    public static final int REQUEST_SAVE_RESULT = 6;
    private TextView TextViewDirectory;
    private EditText EditTextTestObject;
    private EditText EditTextDefectoskopist;
    SaveResultProperties result_prop;

    /**
     * Top of browsing; ListDir disables Up here.
     */
    File root;
    /**
     * Folder shown in the dialog; its path becomes the save path when selected.
     */
    File curFolder;
    /**
     * Whether the new-folder field is shown; HideNewFolderCreation does nothing while it is false.
     */
    boolean folder_creation_opened = false;

    /**
     * Adapter data: folders are stored by full path so a click can open them, files by name only,
     * so a file click yields a relative File that is not a directory and is ignored.
     */
    private List<String> fileList = new ArrayList<String>();
    Button buttonUp, buttonSelectFolder, buttonNewFolder, buttonCreateFolder;
    EditText NewFolderName;

    AlertDialog curr_dialog;
    ListView dialog_ListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_result);
        setTitle(R.string.save_result);

        // Default result, so leaving by cancel or back reports RESULT_CANCELED.
        setResult(RESULT_CANCELED, null);

        Intent props = getIntent();
        Bundle result_props = props.getBundleExtra(ACTION_SAVE_RESULT);
        result_prop = new SaveResultProperties();
        result_prop.FromBundle(result_props);

        TextViewDirectory = (TextView) findViewById(R.id.curr_directory);
        EditTextTestObject = (EditText) findViewById(R.id.editTestObject);
        EditTextDefectoskopist = (EditText) findViewById(R.id.editDefectoscopist);

        EditTextTestObject.setOnEditorActionListener(softinput_closer);
        EditTextDefectoskopist.setOnEditorActionListener(softinput_closer);

        TextViewDirectory.setText(result_prop.absolute_save_path);
        EditTextTestObject.setText(result_prop.test_obj_name);
        EditTextDefectoskopist.setText(result_prop.defectoskopist_name);

        Button apply = (Button) findViewById(R.id.button_save_apply);
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result_prop.test_obj_name = EditTextTestObject.getText().toString();
                result_prop.defectoskopist_name = EditTextDefectoskopist.getText().toString();

                Bundle result_props = new Bundle();
                result_props = result_prop.ToBundle(result_props);
                Intent data = new Intent();
                data.putExtra(ACTION_SAVE_RESULT, result_props);

                setResult(RESULT_OK, data);
                finish();
            }
        });

        Button cancel = (Button) findViewById(R.id.button_save_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button directory = (Button) findViewById(R.id.button_directory);
        directory.setText("...");
        directory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetDirectoryDialog();
            }
        });
        root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());

        // Browsing starts at the storage root when no path is stored or the stored one is gone.
        if (result_prop.absolute_save_path.isEmpty()){
            curFolder = root;
            GetDirectoryDialog();
        }
        else {
            curFolder = new File(result_prop.absolute_save_path);

            if(!curFolder.exists()) {
                curFolder = root;
                GetDirectoryDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        result_prop = null;
        fileList = null;
        // Dismissing here keeps an open dialog from outliving the activity's window.
        if (curr_dialog != null) curr_dialog.dismiss();
        curr_dialog  = null;
    }

    /**
     * Hides the keyboard before hiding the field, while the field still has its window token.
     */
    protected void HideNewFolderCreation(){
        if(!folder_creation_opened ) return;
        folder_creation_opened = false;

        InputMethodManager imm = (InputMethodManager) NewFolderName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(NewFolderName.getWindowToken(),0);

        NewFolderName.setVisibility(View.GONE);
        buttonNewFolder.setVisibility(View.GONE);
    }

    protected void GetDirectoryDialog(){
        // Ignored while the dialog is showing, so repeated taps do not stack dialogs.
        if(curr_dialog != null && curr_dialog.isShowing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        // Inflated against the activity layout for layout parameters but not attached; the dialog
        // owns the view.
        View layout = inflater.inflate(R.layout.folder_activity, (ViewGroup) findViewById(R.id.save_result_layout), false);
        builder.setView(layout);
        builder.setTitle(R.string.p_select_directory);
        builder.setCancelable(true);

        buttonUp = (Button) layout.findViewById(R.id.directory_up);
        buttonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ListDir disables Up at the root or where there is no parent, so the parent here
                // is not null.
                ListDir(curFolder.getParentFile());
                HideNewFolderCreation();
            }
        });

        NewFolderName = (EditText) layout.findViewById(R.id.editNewFolderName);
        buttonNewFolder = (Button) layout.findViewById(R.id.create_folder);
        buttonCreateFolder = (Button) layout.findViewById(R.id.directory_create);
        buttonCreateFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the name field with a default name and shows the keyboard.
                NewFolderName.setText(R.string.p_new_folder);
                NewFolderName.setVisibility(View.VISIBLE);
                buttonNewFolder.setVisibility(View.VISIBLE);

                NewFolderName.requestFocus();
                InputMethodManager imm = (InputMethodManager) NewFolderName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(NewFolderName,0);

                folder_creation_opened = true;
            }
        });
        NewFolderName.setOnEditorActionListener(softinput_closer);
        buttonNewFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes a subfolder of curFolder; an empty name, or one MimeTypeMap sees an
                // extension in such as "data.png", is refused. On success the browser moves into
                // the new folder; the field closes either way.
                String new_name = NewFolderName.getText().toString();
                if(!new_name.isEmpty()){
                    File new_folder = new File(curFolder.getAbsolutePath() + "/" + new_name );
                    String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new_folder).toString());
                    if(ext.isEmpty()){
                        if( new_folder.mkdir() ) ListDir(new_folder);
                    }
                }
                HideNewFolderCreation();
            }
        });

        buttonSelectFolder = (Button) layout.findViewById(R.id.selectfolder);
        buttonSelectFolder.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                // Stores the shown folder as the save path and updates the label.
                result_prop.absolute_save_path = curFolder.getAbsolutePath();
                TextViewDirectory.setText(result_prop.absolute_save_path);
                curr_dialog.dismiss();
            }
        });
        dialog_ListView = (ListView) layout.findViewById(R.id.dialoglist);
        dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File selected = new File(fileList.get(position));
                if (selected.isDirectory()) {
                    ListDir(selected);
                }
                HideNewFolderCreation();
            }
        });

        // Back or an outside tap fills an empty save path with the shown folder; an existing path
        // is kept.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (result_prop.absolute_save_path.isEmpty())
                    result_prop.absolute_save_path = curFolder.getAbsolutePath();
            }
        });

        // The list is filled after create, when the dialog's buttons and list exist; ListDir also
        // sets Up and the select button text.
        curr_dialog = builder.create();
        curr_dialog.show();
        ListDir(curFolder);
    }

    void ListDir(File f) {

        // The comparison is by path, so Up is disabled at root and at any folder without a parent.
        if (f.equals(root) || f.getParentFile() == null) {
            buttonUp.setEnabled(false);
        } else {
            buttonUp.setEnabled(true);
        }

        // Set before listing so Up and select act on the folder now shown.
        curFolder = f;

        buttonSelectFolder.setText(getResources().getString(R.string.p_select_this) + " " + f.getAbsolutePath());
        // listFiles returns null for an unreadable folder; the list is then left empty.
        File[] files = f.listFiles();

        fileList.clear();

        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) fileList.add(file.getPath());
                else {
                    // Extension comes from the file's URI and is compared case-insensitively; only
                    // .vdh and .png files are listed, and they cannot be opened.
                    String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                    if (ext.equalsIgnoreCase("vdh")) {
                        fileList.add(file.getName());
                    }
                    if (ext.equalsIgnoreCase("png")) {
                        fileList.add(file.getName());
                    }
                }
            }
        }

        // A new adapter is set on each listing.
        ArrayAdapter<String> directoryList = new ArrayAdapter<String>(this, R.layout.device_name, fileList);
        dialog_ListView.setAdapter(directoryList);
    }

    /**
     * Closes the keyboard on Enter, Done or Next; returning true consumes the action, so the
     * default handling, such as moving focus on Next, does not run.
     */
    protected TextView.OnEditorActionListener softinput_closer = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            if ( (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT ) {
                InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
            return true;
        }
    };
}
