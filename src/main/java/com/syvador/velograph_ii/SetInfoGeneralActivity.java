/*
 * Loads the general control info from the starting Intent, shows it in eight text fields and lets
 * the user pick a report directory in an AlertDialog folder browser rooted at external storage.
 * Apply copies the fields back into controlling_info and returns it with the directory. The
 * browser methods share curFolder, fileList and the dialog's views. GetDirectoryDialog must assign
 * buttonUp, buttonSelectFolder and dialog_ListView before ListDir uses them, and
 * HideNewFolderCreation uses the views it inflated.
 */
package com.syvador.velograph_ii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * Edits the general control info passed as a bundle under SET_INFO_GENERAL_DATA and the report
 * directory passed under SET_INFO_GENERAL_DIRECTORY. Apply returns both under the same keys with
 * RESULT_OK; the edited strings and the directory are never null.
 */
public class SetInfoGeneralActivity extends Activity {
public static final String SET_INFO_GENERAL_DATA = "com.syvador.velograph_ii.set_info_general_data";
public static final String SET_INFO_GENERAL_DIRECTORY = "com.syvador.velograph_ii.set_info_general_directory";
EditText edit_laboratory_name, edit_attestation_sertificate, edit_tested_object, edit_quality_level,
		 edit_pipeline_name, edit_kilometrage, edit_contractor_name, edit_customer_name;
TextView info_curr_directory;
/**
 * An empty string means no folder has been selected yet; Apply then substitutes curFolder.
 */
String directory = "";
ControllingInfo controlling_info;

// Folder browser
File root;
/**
 * The folder the browser shows. onCreate sets it, ListDir moves it, and Up, new folder, select and
 * Apply read it. A folder browsed to but never selected is still returned by Apply when directory
 * is empty.
 */
File curFolder;
/**
 * True while the new-folder name field and button are shown; HideNewFolderCreation returns early
 * when it is false, so it can be called after every navigation.
 */
boolean folder_creation_opened = false;
/**
 * Backing list of the folder ListView; ListDir clears and refills it with full paths.
 */
private List<String> fileList = new ArrayList<String>();
Button buttonUp, buttonSelectFolder, buttonNewFolder, buttonCreateFolder;
EditText NewFolderName;
ListView dialog_ListView;
/**
 * Kept so the select button and onDestroy can dismiss the dialog, and so GetDirectoryDialog can
 * see one already showing.
 */
AlertDialog curr_dialog;

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_set_info_general);
    // The result stays CANCELED unless Apply is pressed, so Back and Cancel return no data.
    setResult(RESULT_CANCELED);
    Intent received_intent = getIntent();
    controlling_info = new ControllingInfo(1);
    controlling_info.FromBundle(received_intent.getBundleExtra(SET_INFO_GENERAL_DATA));
    directory = received_intent.getStringExtra(SET_INFO_GENERAL_DIRECTORY);
    if(directory == null) {
    	directory = "";
    }

    edit_laboratory_name = (EditText)findViewById(R.id.edit_laboratory_name);
    edit_laboratory_name.setText(controlling_info.laboratory_name);
    edit_attestation_sertificate = (EditText)findViewById(R.id.edit_attestation_sertificate);
    edit_attestation_sertificate.setText(controlling_info.attestation_sertificate);
    edit_tested_object = (EditText)findViewById(R.id.edit_tested_object);
    edit_tested_object.setText(controlling_info.tested_object);
    edit_quality_level = (EditText)findViewById(R.id.edit_quality_level);
    edit_quality_level.setText(controlling_info.quality_level);
    edit_pipeline_name = (EditText)findViewById(R.id.edit_pipeline_name);
    edit_pipeline_name.setText(controlling_info.pipeline_name);
    edit_kilometrage = (EditText)findViewById(R.id.edit_kilometrage);
    edit_kilometrage.setText(controlling_info.kilometrage);
    edit_contractor_name = (EditText)findViewById(R.id.edit_contractor_name);
    edit_contractor_name.setText(controlling_info.contractor_name);
    edit_customer_name = (EditText)findViewById(R.id.edit_customer_name);
    edit_customer_name.setText(controlling_info.customer_name);

    info_curr_directory = (TextView)findViewById(R.id.info_curr_directory);
    info_curr_directory.setText(directory);

    // The browser is rooted at external storage; it opens at the current directory when that
    // still exists.
    root = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    curFolder = root;
    // A passed directory that no longer exists or is a file leaves the browser at root, but the
    // string is kept, shown and returned by Apply unchanged because it is not empty.
    if(!directory.isEmpty()) {
    	File dir = new File(directory);
    	if(dir.isDirectory()) {
    		curFolder = dir;
    	}
    }

    Button directoryButton = (Button) findViewById(R.id.button_info_directory);
    directoryButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
            GetDirectoryDialog();
        }
    });

	Button applyButton = (Button) findViewById(R.id.button_info_gen_apply);
	applyButton.setOnClickListener(new OnClickListener() {
        public void onClick(View v) {
        	controlling_info.laboratory_name = edit_laboratory_name.getText().toString();
        	controlling_info.attestation_sertificate = edit_attestation_sertificate.getText().toString();
        	controlling_info.tested_object = edit_tested_object.getText().toString();
        	controlling_info.quality_level = edit_quality_level.getText().toString();
        	controlling_info.pipeline_name = edit_pipeline_name.getText().toString();
        	controlling_info.kilometrage = edit_kilometrage.getText().toString();
        	controlling_info.contractor_name = edit_contractor_name.getText().toString();
        	controlling_info.customer_name = edit_customer_name.getText().toString();

        	Bundle bundle = new Bundle();
        	// The bundle returned by ToBundle is the one sent back, not necessarily the one passed
        	// in.
        	bundle = controlling_info.ToBundle(bundle);

        	Intent resultIntent = new Intent();
        	resultIntent.putExtra(SET_INFO_GENERAL_DATA, bundle);
        	// With no folder picked, the browser's current folder is taken, as SaveResultActivity does.
        	if(directory.isEmpty()) directory = curFolder.getAbsolutePath();
        	resultIntent.putExtra(SET_INFO_GENERAL_DIRECTORY, directory);
        	setResult(Activity.RESULT_OK, resultIntent);
        	finish();
        }
	});

	Button cancelButton = (Button) findViewById(R.id.button_info_gen_cancel);
	cancelButton.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	});
}

/**
 * Folder browser: Up, new folder, the folder list and "select this" (which takes the folder shown
 * as the report directory).
 */
protected void GetDirectoryDialog() {
	// Keeps a second dialog from stacking over one already showing.
	if(curr_dialog != null && curr_dialog.isShowing()) return;

	// A new dialog and layout are built on each call, and the view fields are reassigned to them.
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	View layout = LayoutInflater.from(this).inflate(R.layout.folder_activity, null);
	builder.setView(layout);
	builder.setTitle(R.string.p_select_directory);
	builder.setCancelable(true);

	// Reset because the views it guards belong to the freshly inflated layout.
	folder_creation_opened = false;
	buttonUp = (Button) layout.findViewById(R.id.directory_up);
	buttonUp.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			// getParentFile is null at the top of the file system, and Up then does nothing.
			File parent = curFolder.getParentFile();
			if(parent != null) ListDir(parent);
			HideNewFolderCreation();
		}
	});

	NewFolderName = (EditText) layout.findViewById(R.id.editNewFolderName);
	NewFolderName.setOnEditorActionListener(softinput_closer);
	buttonNewFolder = (Button) layout.findViewById(R.id.create_folder);
	buttonCreateFolder = (Button) layout.findViewById(R.id.directory_create);
	buttonCreateFolder.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			NewFolderName.setText(R.string.p_new_folder);
			NewFolderName.setVisibility(View.VISIBLE);
			buttonNewFolder.setVisibility(View.VISIBLE);
			NewFolderName.requestFocus();
			folder_creation_opened = true;
		}
	});
	buttonNewFolder.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			String new_name = NewFolderName.getText().toString();
			// A folder is created only for a non-empty name without a file extension; the
			// browser then moves into it.
			if(!new_name.isEmpty()) {
				// The name is appended to the current folder's path as a single path segment.
				File new_folder = new File(curFolder.getAbsolutePath() + "/" + new_name);
				String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new_folder).toString());
				// A name such as "data.txt" yields the extension "txt" and no folder is created.
				// mkdir fails when the folder already exists or cannot be made, and the browser
				// then stays where it is.
				if(ext.isEmpty() && new_folder.mkdir()) ListDir(new_folder);
			}
			HideNewFolderCreation();
		}
	});

	buttonSelectFolder = (Button) layout.findViewById(R.id.selectfolder);
	buttonSelectFolder.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			// Only this button changes directory from the dialog; closing the dialog any other way
			// keeps the previous value.
			directory = curFolder.getAbsolutePath();
			info_curr_directory.setText(directory);
			curr_dialog.dismiss();
		}
	});

	dialog_ListView = (ListView) layout.findViewById(R.id.dialoglist);
	dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only folders are listed, by full path.
			File selected = new File(fileList.get(position));
			// Checked again because the folder may have been removed since it was listed.
			if(selected.isDirectory()) ListDir(selected);
			HideNewFolderCreation();
		}
	});

	curr_dialog = builder.create();
	curr_dialog.show();
	// Runs after show(), once the views it updates have been assigned above.
	ListDir(curFolder);
}

/** Shows the subfolders of f; Up is disabled at the root. */
void ListDir(File f) {
	// With root /storage/emulated/0, Up is disabled there even though a parent exists. A start
	// folder outside root can still go up until the top of the file system.
	buttonUp.setEnabled(!f.equals(root) && f.getParentFile() != null);
	curFolder = f;
	// The select button shows the full path it would take.
	buttonSelectFolder.setText(getResources().getString(R.string.p_select_this) + " " + f.getAbsolutePath());

	fileList.clear();
	File[] files = f.listFiles();
	// listFiles returns null for an unreadable folder, which leaves the list empty.
	if(files != null) {
		for(File file : files) {
			if(file.isDirectory()) fileList.add(file.getPath());
		}
	}
	// A new adapter is set on each listing, so the ListView shows the refilled fileList.
	dialog_ListView.setAdapter(new ArrayAdapter<String>(this, R.layout.device_name, fileList));
}

protected void HideNewFolderCreation() {
	if(!folder_creation_opened) return;
	folder_creation_opened = false;
	// The keyboard is hidden before the field is hidden so it does not stay open without a target.
	InputMethodManager imm = (InputMethodManager) NewFolderName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(NewFolderName.getWindowToken(), 0);
	NewFolderName.setVisibility(View.GONE);
	buttonNewFolder.setVisibility(View.GONE);
}

/**
 * Hides the soft keyboard on Enter, Done or Next and consumes the action.
 */
protected TextView.OnEditorActionListener softinput_closer = new TextView.OnEditorActionListener() {
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// event is null for IME actions, so the Enter check guards against null and also covers a
		// hardware Enter key.
		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
				(actionId == EditorInfo.IME_ACTION_DONE) ||
				(actionId == EditorInfo.IME_ACTION_NEXT)) {
			InputMethodManager in = (InputMethodManager) v.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
			in.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
		// True is returned for every action, including those not matched above, which then do
		// nothing.
		return true;
	}
};

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog window from outliving the destroyed activity.
        if(curr_dialog != null && curr_dialog.isShowing()) curr_dialog.dismiss();
        controlling_info = null;
    }
}
