/*
 * Drives the main list activity, main, through launch, the connection gate on its entries, the
 * init screen's connect and disconnect, and the exit dialog. Results are handed over by hand: the
 * init screen's result intent goes to main through receiveResult, and later taps read fd and
 * proSel off the intents main starts. The tests expect tapEntry to give null when an entry starts
 * no screen, and most tests call connect() first.
 */
package com.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The main list, connecting, and exit. */
public class MainTest extends UhfTestBase {

	/** The main list, and the start command: the launcher activity comes from the manifest, not a class name. */
	@Test
	public void launcherListsTheEighteenEntries() throws Exception {
		// The launcher is resolved through the package manager, so the test follows whatever the
		// manifest names, and exactly one activity must answer the launcher intent.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(main.getPackageName());
		List<ResolveInfo> found = main.getPackageManager().queryIntentActivities(launch, 0);
		assertEquals(1, found.size());
		// The started activity gets the same intent, now aimed at the resolved class.
		launch.setClassName(main, found.get(0).activityInfo.name);
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
		Activity started = Robolectric.buildActivity(launcher, launch).setup().get();

		ListView list = started.findViewById(R.id.mainLv);
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a map, and its "menuItem" value is the label compared below.
			entries.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("menuItem"));
		}
		System.out.println("Main list of " + started.getClass().getSimpleName() + ":");
		for (String entry : entries) {
			System.out.println("  " + entry);
		}
		// Eighteen labels, with the connect entry at index 0 and the exit entry at index 17.
		assertEquals(18, entries.size());
		assertEquals("通信初始化", entries.get(0));
		assertEquals("退出", entries.get(17));
	}

	@Test
	public void entriesWaitForAConnectionButFirmwareUpgrade() {
		// Before any connection, each of these entries starts no screen and shows the
		// connect-first toast instead.
		for (String label : new String[] { "盘点标签", "读取数据", "功率设置", "安全管理", "获取随机数" }) {
			assertNull(label, tapEntry(label));
			assertEquals("请先进行连接", toast());
		}
		// Firmware upgrade opens without a connection, unlike the tag and settings entries.
		assertEquals(UpdateActivity.class.getName(), tapEntry("固件升级").getComponent().getClassName());
		connect();
		assertEquals(InventoryActivity.class.getName(), tapEntry("盘点标签").getComponent().getClassName());
	}

	/** Connect writes the protocol, back hands connFlag, fd and proSel to the main list. */
	@Test
	public void connectAndDisconnect() {
		InitActivity init = open("通信初始化", InitActivity.class);
		assertEquals(2, selected(init, R.id.SpinnerBaud));
		// Protocol position 2 comes back below as proSel 0x04 once the test-mode bit is masked
		// off.
		select(init, R.id.SpinnerProtocol, 2);
		click(init, R.id.BtConnect);
		assertEquals("设置工作协议成功\n", toast());
		assertEquals("断开连接", text(init, R.id.BtConnect));

		// The second click disconnects, and the third connects again, so back hands over a live
		// connection.
		click(init, R.id.BtConnect);
		assertEquals("断开成功", toast());
		assertEquals("连接设备", text(init, R.id.BtConnect));
		click(init, R.id.BtConnect);
		init.onBackPressed();
		// The same result code 1 and the result intent are then passed to main by receiveResult.
		assertEquals(1, shadowOf(init).getResultCode());
		Intent result = shadowOf(init).getResultIntent();
		assertTrue(result.getBooleanExtra("connFlag", false));
		// Only a non-negative fd is required here; the value itself is compared with what main
		// passes on.
		assertTrue(result.getIntExtra("fd", -1) >= 0);
		byte proSel = result.getByteExtra("proSel", (byte) 0);
		assertEquals(0x04, proSel & 0x7F);

		shadowOf(main).receiveResult(init.getIntent(), 1, result);
		Intent read = tapEntry("读取数据");
		assertEquals(result.getIntExtra("fd", -1), read.getIntExtra("fd", -2));
		assertEquals(proSel, read.getByteExtra("proSel", (byte) 0));
	}

	@Test
	public void aPortWithNoModuleFailsToConnect() {
		InitActivity init = open("通信初始化", InitActivity.class);
		// Port position 1 has no module behind it, so the connect fails and the button keeps its
		// connect label.
		select(init, R.id.SpinnerCom, 1);
		click(init, R.id.BtConnect);
		assertEquals("连接失败\n", toast());
		assertEquals("连接设备", text(init, R.id.BtConnect));
		backTo(init);
		// A failed connect leaves main unconnected, so the tag entries stay gated.
		assertNull(tapEntry("盘点标签"));
	}

	/** The test-mode bit already in the protocol register stays when connecting; the bit is set here first. */
	@Test
	public void connectKeepsTheTestModeBit() {
		// The connection lets the base settings screen write the protocol with the test-mode bit
		// before init reconnects.
		connect();
		BaseSettingsActivity base = open("基本设置", BaseSettingsActivity.class);
		click(base, R.id.RbTestMode);
		click(base, R.id.BtSetProtocol);

		InitActivity init = open("通信初始化", InitActivity.class);
		click(init, R.id.BtConnect);
		// Protocol position 1 is 0x02, and the kept bit makes proSel 0x82.
		select(init, R.id.SpinnerProtocol, 1);
		click(init, R.id.BtConnect);
		backTo(init);
		assertEquals((byte) 0x82, tapEntry("写入数据").getByteExtra("proSel", (byte) 0));
	}

	/** Exit asks first; OK stops and closes the port, then ends the process. */
	@Test
	public void exitClosesThePortAndEndsTheProcess() {
		connect();
		// Back on the main list asks first, and the negative button keeps the app and its
		// connection, as the next tap shows.
		main.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确认退出！", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(InventoryActivity.class.getName(), tapEntry("盘点标签").getComponent().getClassName());
		// The fd is taken before exit so the port can be tried again afterwards.
		int fd = tapEntry("功率设置").getIntExtra("fd", -1);

		tapEntry("退出");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// checkExit throws, so System.exit surfaces as a SecurityException carrying the status
		// instead of stopping the JVM. checkPermission allows everything else, and the old manager
		// is put back in finally.
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Reaching this line means OK did not call exit.
			fail("the process did not end");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// Closing the same fd again returns false, which the test takes as proof that exit closed
		// the port.
		assertFalse(com.thomas.ModuleControl.UhfClosePort(fd));
		// main's connection state is cleared too, so the tag entries are gated again.
		assertNull(tapEntry("盘点标签"));
	}
}
