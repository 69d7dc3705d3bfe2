/*
 * Tests the firmware-upgrade screen against a simulated external storage that holds a 1300-byte
 * fw/module.bin and a 3-byte notes.txt. Each test opens the update screen from the main list, and
 * Browse starts the file chooser for a result. The test builds that chooser from the started
 * intent, taps its entries, and hands the chooser's result code and intent back to the update
 * screen. The upgrade button is then checked by the dialog or toast it leaves.
 */
package com.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Choosing a firmware file and sending it to the module. */
public class UpdateTest extends UhfTestBase {

	File firmware;
	UpdateActivity update;

	@Before
	public void storageWithFirmware() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		firmware = new File(storage, "fw/module.bin");
		firmware.getParentFile().mkdirs();
		Files.write(firmware.toPath(), new byte[1300]);
		Files.write(new File(storage, "notes.txt").toPath(), new byte[3]);
		// Browse checks the storage state, so the mounted state must be set before the screen is
		// used.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		update = open("固件升级", UpdateActivity.class);
		// Forget the screens started so far, so the next one taken is the chooser or none.
		while (shadowOf(update).getNextStartedActivityForResult() != null) {
		}
	}

	/** Taps Browse and opens the chooser it starts. */
	FileChooserActivity browse() {
		click(update, R.id.BtBrowse);
		// Whatever Browse started for a result is taken here; request code 2 is what the update
		// screen's result handling receives for the chooser.
		IntentForResult started = shadowOf(update).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		// Building the chooser from the started intent gives it the same extras the update screen
		// sent.
		return Robolectric.buildActivity(FileChooserActivity.class, started.intent).setup().get();
	}

	static List<String> entries(FileChooserActivity chooser) {
		ListView list = chooser.findViewById(R.id.LvFile);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each entry's toString is what the chooser lists; directories show with a trailing
			// slash, such as "fw/".
			entries.add(list.getAdapter().getItem(i).toString());
		}
		return entries;
	}

	static void tap(FileChooserActivity chooser, String entry) {
		int position = entries(chooser).indexOf(entry);
		((ListView) chooser.findViewById(R.id.LvFile)).performItemClick(null, position, position);
	}

	/** Hands the chooser's result back to the update screen. */
	void returnFrom(FileChooserActivity chooser) {
		// The request intent names the chooser class so that Robolectric can pair this result with
		// the earlier start for result.
		shadowOf(update).receiveResult(new Intent(update, FileChooserActivity.class),
				shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	@Test
	public void browseForTheBinFileThenUpgrade() {
		FileChooserActivity chooser = browse();
		// The root lists the directory first, then the text file.
		assertEquals(List.of("fw/", "notes.txt"), entries(chooser));
		tap(chooser, "fw/");
		assertEquals(List.of("module.bin"), entries(chooser));
		tap(chooser, "module.bin");
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		returnFrom(chooser);
		// An OK result fills the path field with the file's absolute path.
		assertEquals(firmware.getAbsolutePath(), text(update, R.id.EtBinPath));

		click(update, R.id.BtUpdate);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("升级成功", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void browseRefusesOtherFilesAndCanBeLeft() {
		FileChooserActivity chooser = browse();
		tap(chooser, "notes.txt");
		returnFrom(chooser);
		// A file that is not a .bin is refused with a toast, and the path field stays empty.
		assertEquals(update.getText(R.string.open_file_error_format).toString(), toast());
		assertEquals("", text(update, R.id.EtBinPath));

		chooser = browse();
		tap(chooser, "fw/");
		// Back inside a subdirectory climbs to the parent listing rather than closing the chooser.
		chooser.onBackPressed();
		assertEquals(List.of("fw/", "notes.txt"), entries(chooser));
		// A second back at the root closes it with RESULT_CANCELED, which the update screen
		// reports as no file chosen.
		chooser.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		returnFrom(chooser);
		assertEquals(update.getText(R.string.open_file_none).toString(), toast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(update, R.id.BtBrowse);
		// With storage unmounted, Browse starts nothing and only shows a toast.
		assertNull(shadowOf(update).getNextStartedActivityForResult());
		assertEquals(update.getText(R.string.sdcard_unmonted_hint).toString(), toast());
	}

	@Test
	public void upgradeNeedsAFileAndTheModulePort() {
		click(update, R.id.BtUpdate);
		assertEquals("请选择Bin文件路径", toast());
		type(update, R.id.EtBinPath, firmware.getPath() + ".missing");
		click(update, R.id.BtUpdate);
		assertEquals("文件不存在", toast());
		// The existing file passes the path checks, so the last toast comes from opening the port
		// selected at spinner position 2.
		select(update, R.id.SpinnerCom_Update, 2);
		type(update, R.id.EtBinPath, firmware.getPath());
		click(update, R.id.BtUpdate);
		assertEquals("打开串口失败", toast());
	}
}
