package com.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Drives the app as a user would: from the main list, through the module stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class UhfTestBase {

	static final String TAG1 = "e2003412b802011426602158";
	static final String TAG2 = "300833b2ddd9014000000000";
	static final String TAG3 = "e28068940000400a1b2c3d4e";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	MainActivity main;

	/** Each test starts as a new process would: not connected, and with its own tags in the field. */
	@Before
	public void freshProcess() throws Exception {
		for (Class<?> c : new Class<?>[] { MainActivity.class, InitActivity.class }) {
			set(c, "fd", -1);
			set(c, "connFlag", false);
			set(c, "proSel", (byte) 0);
		}
		tags(TAG1 + " e2003412b8020114 00112233", TAG2 + " e2801160200070a1", TAG3 + " e2806894200050a2 cafe");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	void tags(String... lines) throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		System.setProperty("uhf.tags", file.getPath());
	}

	/** Taps the main list entry with this label and returns the intent it started, if any. */
	Intent tapEntry(String label) {
		ListView list = main.findViewById(R.id.mainLv);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (label.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("menuItem"))) {
				list.performItemClick(null, i, i);
				return shadowOf(main).getNextStartedActivity();
			}
		}
		throw new AssertionError("no entry " + label);
	}

	/** Presses back on a screen that main started for a result and hands main that result. */
	void backTo(Activity screen) {
		screen.onBackPressed();
		shadowOf(main).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	void connect() {
		InitActivity init = open("通信初始化", InitActivity.class);
		click(init, R.id.BtConnect);
		assertEquals("断开连接", text(init, R.id.BtConnect));
		backTo(init);
	}

	<T extends Activity> T open(String label, Class<T> screen) {
		Intent intent = tapEntry(label);
		assertNotNull(label + " started nothing", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void select(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
	}

	static int selected(Activity a, int id) {
		return ((AdapterView<?>) a.findViewById(id)).getSelectedItemPosition();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The rows a list shows, each as the values of the given keys joined by spaces. */
	static List<String> rows(Activity a, int listId, String... keys) {
		ListView list = a.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
			StringBuilder sb = new StringBuilder();
			for (String key : keys) {
				sb.append(sb.length() == 0 ? "" : " ").append(row.get(key));
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	/** Lets a running loop go round the field a few times, then shows what it posted. */
	static void letLoopRun() throws InterruptedException {
		Thread.sleep(400);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stops a loop with its screen's button and gives its poller, as a user would, time to end. */
	static void stopLoop(Activity a, int buttonId) throws InterruptedException {
		click(a, buttonId);
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
