/*
 * Lets the user pick the firmware file for UpdateActivity. It lists the folders and files of the
 * external storage folder; tapping a folder lists that folder, and back goes up one folder, or
 * ends the screen with RESULT_CANCELED at the top. Tapping a file ends it with RESULT_OK, and the
 * file's absolute path comes back under UpdateActivity.EXTRA_FILE_CHOOSER only when the name ends
 * in .bin.
 */
package com.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileChooserActivity extends Activity {

	ListView LvFile;
	File rootDir;
	File currentDir;
	/**
	 * The entries of currentDir in the order the list shows them.
	 */
	File[] files;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filechooser);

		LvFile = (ListView) findViewById(R.id.LvFile);
		LvFile.setOnItemClickListener(new LvFileItemClickListener());

		rootDir = Environment.getExternalStorageDirectory();
		showFolder(rootDir);
	}

	private void showFolder(File dir) {
		currentDir = dir;
		files = dir.listFiles();
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
		}
		LvFile.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	class LvFileItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			File file = files[position];
			if (file.isDirectory()) {
				showFolder(file);
			} else {
				Intent data = new Intent();
				if (file.getName().endsWith(".bin")) {
					data.putExtra(UpdateActivity.EXTRA_FILE_CHOOSER, file.getAbsolutePath());
				}
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (!currentDir.equals(rootDir)) {
			showFolder(currentDir.getParentFile());
		} else {
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
}
