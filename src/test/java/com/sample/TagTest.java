/*
 * Runs every tag screen against a connected module whose field holds the tags TAG1, TAG2 and TAG3,
 * and checks the rows each screen's list shows. The tests read rows(...) as the named values of
 * each row joined by spaces, and set(...) compares rows where loop order or repeats are not fixed.
 * Loop modes run a polling thread: letLoopRun gives it time and stopLoop ends it, and the poller
 * tests check that leaving or recreating a screen stops that thread. Writes, erases, locks and
 * kills change the tags, so later reads in the same test see those changes.
 */
package com.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The tag screens: inventory, anti-collision read, read, write, erase, lock and kill. */
public class TagTest extends UhfTestBase {

	/**
	 * Each test starts connected, since the tag entries open nothing without a connection.
	 */
	@Before
	public void connected() {
		connect();
	}

	/**
	 * Set.of throws on duplicates, so this form is used only for literal expected rows.
	 */
	static Set<String> set(String... rows) {
		return Set.of(rows);
	}

	/**
	 * Loop rows may repeat or come in any order, so they go through a HashSet.
	 */
	static Set<String> set(List<String> rows) {
		return new HashSet<String>(rows);
	}

	@Test
	public void inventorySingleAndLoops() throws Exception {
		InventoryActivity inv = open("盘点标签", InventoryActivity.class);
		// Two single inventories of one tag make one row with count 2, not two rows; 12 is the
		// tagLen column.
		click(inv, R.id.RbInventorySingle);
		click(inv, R.id.BtInventory);
		click(inv, R.id.BtInventory);
		assertEquals(List.of(TAG1 + " 12 2"), rows(inv, R.id.LvTags, "tagUii", "tagLen", "tagCount"));
		assertEquals("1", text(inv, R.id.EtCountOfTags));

		click(inv, R.id.BtClear);
		assertEquals(List.of(), rows(inv, R.id.LvTags, "tagUii"));
		// Multi-loop finds all three tags, and the button shows its stop label while the loop
		// runs.
		click(inv, R.id.RbInventoryMultiLoop);
		click(inv, R.id.BtInventory);
		assertEquals("停止识别", text(inv, R.id.BtInventory));
		letLoopRun();
		stopLoop(inv, R.id.BtInventory);
		assertEquals("识别标签", text(inv, R.id.BtInventory));
		assertEquals(set(TAG1, TAG2, TAG3), set(rows(inv, R.id.LvTags, "tagUii")));
		assertEquals("3", text(inv, R.id.EtCountOfTags));

		click(inv, R.id.BtClear);
		// Single-loop keeps finding only TAG1, so its one row's count passes 1.
		click(inv, R.id.RbInventorySingleLoop);
		click(inv, R.id.BtInventory);
		letLoopRun();
		stopLoop(inv, R.id.BtInventory);
		List<String> rows = rows(inv, R.id.LvTags, "tagUii", "tagCount");
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith(TAG1) && Integer.parseInt(rows.get(0).split(" ")[1]) > 1);
	}

	@Test
	public void antiCollisionReadsOneBankThenTwo() throws Exception {
		ReadMultiTagsActivity multi = open("防碰撞读数据", ReadMultiTagsActivity.class);
		// Four banks, the same list Bank gives for a known protocol.
		assertEquals(4, ((Spinner) multi.findViewById(R.id.SpinnerBankAntiRead)).getCount());
		select(multi, R.id.SpinnerBankAntiRead, 2);
		type(multi, R.id.EtPtrAntiRead, "0");
		type(multi, R.id.EtLenAntiRead, "2");
		click(multi, R.id.BtAntiRead);
		// The read opens a result screen, built from the intent multi started, and that screen
		// runs the loop.
		ReadDataShowActivity show = Robolectric.buildActivity(ReadDataShowActivity.class,
				shadowOf(multi).getNextStartedActivity()).setup().get();
		letLoopRun();
		stopLoop(show, R.id.BtStop);
		// After stop the button offers to continue; clicking it resumes the loop, and the first
		// row's count grows.
		assertEquals("继续", text(show, R.id.BtStop));
		String[] keys = { "tagUii_Data", "bank_Data", "ptr_Data", "len_Data", "data_Data", "status_Data" };
		assertEquals(set(TAG1 + " TID 0 2 e2003412 成功", TAG2 + " TID 0 2 e2801160 成功", TAG3 + " TID 0 2 e2806894 成功"),
				set(rows(show, R.id.LvAntiRead, keys)));
		int before = Integer.parseInt(rows(show, R.id.LvAntiRead, "count_Data").get(0));
		click(show, R.id.BtStop);
		assertEquals("停止", text(show, R.id.BtStop));
		letLoopRun();
		stopLoop(show, R.id.BtStop);
		assertTrue(Integer.parseInt(rows(show, R.id.LvAntiRead, "count_Data").get(0)) > before);

		// With the second level on, each tag gives one row per bank: TID from word 0 for 2 words
		// and USER from word 1 for 1 word.
		click(multi, R.id.ChkBoxSecondLevel);
		select(multi, R.id.SpinnerBank2AntiRead, 3);
		type(multi, R.id.EtPtr2AntiRead, "1");
		type(multi, R.id.EtLen2AntiRead, "1");
		click(multi, R.id.BtAntiRead);
		show = Robolectric.buildActivity(ReadDataShowActivity.class, shadowOf(multi).getNextStartedActivity()).setup().get();
		letLoopRun();
		stopLoop(show, R.id.BtStop);
		assertEquals(set(TAG1 + " TID 0 2 e2003412 成功", TAG1 + " USER 1 1 2233 成功",
				TAG2 + " TID 0 2 e2801160 成功", TAG2 + " USER 1 1 0000 成功",
				TAG3 + " TID 0 2 e2806894 成功", TAG3 + " USER 1 1 0000 成功"), set(rows(show, R.id.LvAntiRead, keys)));
	}

	@Test
	public void antiCollisionChecksItsFields() {
		ReadMultiTagsActivity multi = open("防碰撞读数据", ReadMultiTagsActivity.class);
		// An empty pointer is refused first, then "0x1" and "-2" fail the decimal checks.
		click(multi, R.id.BtAntiRead);
		assertEquals("地址不能为空", toast());
		type(multi, R.id.EtPtrAntiRead, "0x1");
		click(multi, R.id.BtAntiRead);
		assertEquals("地址必须为十进制数据", toast());
		type(multi, R.id.EtPtrAntiRead, "0");
		type(multi, R.id.EtLenAntiRead, "-2");
		click(multi, R.id.BtAntiRead);
		assertEquals("长度必须为十进制数据", toast());
		type(multi, R.id.EtLenAntiRead, "2");
		// Once the box is ticked, the second-level fields are checked too, and no result screen
		// starts after any refusal.
		click(multi, R.id.ChkBoxSecondLevel);
		click(multi, R.id.BtAntiRead);
		assertEquals("地址不能为空", toast());
		assertEquals(null, shadowOf(multi).getNextStartedActivity());
	}

	@Test
	public void readOnceLoopAndWithUii() throws Exception {
		ReadTagActivity read = open("读取数据", ReadTagActivity.class);
		select(read, R.id.SpinnerBank_Read, 3);
		type(read, R.id.EtPtrRead, "0");
		type(read, R.id.EtLenRead, "2");
		// Two reads without a UII both reach TAG1, giving one row with count 2, and the UII field
		// is filled from that read.
		click(read, R.id.BtRead);
		click(read, R.id.BtRead);
		assertEquals(List.of(TAG1 + " 00112233 2"), rows(read, R.id.LvRead, "uii", "data", "count"));
		assertEquals(TAG1, text(read, R.id.EtTagUiiRead));

		click(read, R.id.CkWithUiiRead);
		// The UII is typed in uppercase, and the row keeps that text next to TAG3's USER words.
		type(read, R.id.EtTagUiiRead, TAG3.toUpperCase());
		click(read, R.id.BtRead);
		assertEquals(TAG3.toUpperCase() + " cafe0000 1", rows(read, R.id.LvRead, "uii", "data", "count").get(1));

		click(read, R.id.BtClearRead);
		// A loop with the UII box still on reads only TAG3.
		click(read, R.id.RbReadLoop);
		click(read, R.id.BtRead);
		assertEquals("停止", text(read, R.id.BtRead));
		letLoopRun();
		stopLoop(read, R.id.BtRead);
		assertEquals("读取数据", text(read, R.id.BtRead));
		assertEquals(Set.of(TAG3.toUpperCase() + " cafe0000"), set(rows(read, R.id.LvRead, "uii", "data")));

		click(read, R.id.BtClearRead);
		// With the box unticked, the loop reads every tag.
		click(read, R.id.CkWithUiiRead);
		click(read, R.id.BtRead);
		letLoopRun();
		stopLoop(read, R.id.BtRead);
		assertEquals(set(TAG1 + " 00112233", TAG2 + " 00000000", TAG3 + " cafe0000"), set(rows(read, R.id.LvRead, "uii", "data")));

		click(read, R.id.CkWithUiiRead);
		type(read, R.id.EtTagUiiRead, "");
		// The UII button fills the field with TAG1.
		click(read, R.id.BtUiiRead);
		assertEquals(TAG1, text(read, R.id.EtTagUiiRead));
	}

	@Test
	public void readChecksItsFieldsAndReportsRefusals() {
		ReadTagActivity read = open("读取数据", ReadTagActivity.class);
		click(read, R.id.BtRead);
		assertEquals("地址 不能为空", toast());
		type(read, R.id.EtPtrRead, "1a");
		click(read, R.id.BtRead);
		assertEquals("地址 请输入十进制数据", toast());
		type(read, R.id.EtPtrRead, "30");
		type(read, R.id.EtLenRead, "");
		click(read, R.id.BtRead);
		assertEquals("长度 不能为空", toast());
		type(read, R.id.EtLenRead, "4");
		// USER from word 30 for 4 words is refused, shown by the read-without-UII failure toast.
		select(read, R.id.SpinnerBank_Read, 3);
		click(read, R.id.BtRead);
		assertEquals("不指定标签读取数据失败", toast());

		type(read, R.id.EtPtrRead, "0");
		click(read, R.id.CkWithUiiRead);
		click(read, R.id.BtRead);
		assertEquals("标签号不能为空", toast());
		type(read, R.id.EtTagUiiRead, "e200zz");
		click(read, R.id.BtRead);
		assertEquals("标签号必须为十六进制数据", toast());
		// A UII not in the field gives the read-with-UII failure toast, and none of these refusals
		// adds a row.
		type(read, R.id.EtTagUiiRead, "e20034120000");
		click(read, R.id.BtRead);
		assertEquals("指定标签读取数据失败", toast());
		assertEquals(List.of(), rows(read, R.id.LvRead, "uii"));
	}

	@Test
	public void writeOnceAndLoopThenReadBack() throws Exception {
		WriteTagActivity write = open("写入数据", WriteTagActivity.class);
		select(write, R.id.SpinnerBankWrite, 3);
		type(write, R.id.EtPtrWrite, "1");
		type(write, R.id.EtLenWrite, "2");
		// Length 2 needs 8 hex digits, so too few digits and a non-hex digit get the same toast.
		type(write, R.id.EtDataWrite, "1234");
		click(write, R.id.BtWrite);
		assertEquals("数据 请输入指定长度的十六进制数据", toast());
		type(write, R.id.EtDataWrite, "1111222g");
		click(write, R.id.BtWrite);
		assertEquals("数据 请输入指定长度的十六进制数据", toast());

		type(write, R.id.EtDataWrite, "11112222");
		// One write with UII TAG2, then one without, which reaches TAG1; each write adds its own
		// row.
		click(write, R.id.CkWithUiiWrite);
		type(write, R.id.EtTagUiiWrite, TAG2);
		click(write, R.id.BtWrite);
		click(write, R.id.CkWithUiiWrite);
		click(write, R.id.BtWrite);
		assertEquals(List.of(TAG2 + " 11112222 1", TAG1 + " 11112222 1"), rows(write, R.id.LvWrite, "uii", "data", "count"));

		click(write, R.id.BtClearWrite);
		// The loop at word 4 writes all three tags.
		type(write, R.id.EtPtrWrite, "4");
		type(write, R.id.EtDataWrite, "abcdef01");
		click(write, R.id.RbWriteLoop);
		click(write, R.id.BtWrite);
		letLoopRun();
		stopLoop(write, R.id.BtWrite);
		assertEquals("写入数据", text(write, R.id.BtWrite));
		assertEquals(set(TAG1 + " abcdef01", TAG2 + " abcdef01", TAG3 + " abcdef01"), set(rows(write, R.id.LvWrite, "uii", "data")));

		click(write, R.id.BtClearWrite);
		// The box is ticked again with TAG2 still in the field, so the loop writes only TAG2.
		click(write, R.id.CkWithUiiWrite);
		type(write, R.id.EtPtrWrite, "6");
		type(write, R.id.EtDataWrite, "5555aaaa");
		click(write, R.id.BtWrite);
		letLoopRun();
		stopLoop(write, R.id.BtWrite);
		assertEquals(Set.of(TAG2 + " 5555aaaa"), set(rows(write, R.id.LvWrite, "uii", "data")));

		ReadTagActivity read = open("读取数据", ReadTagActivity.class);
		select(read, R.id.SpinnerBank_Read, 3);
		type(read, R.id.EtPtrRead, "0");
		// Eight USER words of TAG2 show every write: 0000, 1111 2222 at words 1-2, 0000, abcdef01
		// at words 4-5 and 5555aaaa at words 6-7.
		type(read, R.id.EtLenRead, "8");
		click(read, R.id.CkWithUiiRead);
		type(read, R.id.EtTagUiiRead, TAG2);
		click(read, R.id.BtRead);
		assertEquals(List.of(TAG2 + " 0000111122220000abcdef015555aaaa"), rows(read, R.id.LvRead, "uii", "data"));
	}

	/**
	 * Opens write, starts a loop writing one USER word at ptr with data over every tag, and leaves
	 * the loop running for the caller.
	 */
	private WriteTagActivity startWriteLoop(String ptr, String data) throws InterruptedException {
		WriteTagActivity write = open("写入数据", WriteTagActivity.class);
		select(write, R.id.SpinnerBankWrite, 3);
		type(write, R.id.EtPtrWrite, ptr);
		type(write, R.id.EtLenWrite, "1");
		type(write, R.id.EtDataWrite, data);
		click(write, R.id.RbWriteLoop);
		click(write, R.id.BtWrite);
		letLoopRun();
		return write;
	}

	@Test
	public void backDuringALoopEndsItsPoller() throws Exception {
		// Back during the first loop has to end its poller; after the sleep, the loop at word 31
		// is the only writer, and every row shows 2222.
		backTo(startWriteLoop("30", "1111"));
		Thread.sleep(100);
		WriteTagActivity write = startWriteLoop("31", "2222");
		stopLoop(write, R.id.BtWrite);
		assertEquals(set(TAG1 + " 2222", TAG2 + " 2222", TAG3 + " 2222"), set(rows(write, R.id.LvWrite, "uii", "data")));

		KillTagActivity kill = open("销毁标签", KillTagActivity.class);
		click(kill, R.id.RbKillLoop);
		// This kill loop targets a UII that none of the three tags has, and back ends it; the next
		// loop then kills the three tags.
		click(kill, R.id.CkWithUiiKill);
		type(kill, R.id.EtTagUiiKill, "e2000000000000000000abcd");
		click(kill, R.id.BtKill);
		letLoopRun();
		backTo(kill);
		Thread.sleep(100);
		kill = open("销毁标签", KillTagActivity.class);
		click(kill, R.id.RbKillLoop);
		click(kill, R.id.BtKill);
		letLoopRun();
		stopLoop(kill, R.id.BtKill);
		assertEquals(set(TAG1, TAG2, TAG3), set(rows(kill, R.id.LvKill, "uii")));
	}

	/**
	 * Counts live threads of the given poller class, so a thread a screen left running shows up
	 * here.
	 */
	static long pollers(Class<?> type) {
		return Thread.getAllStackTraces().keySet().stream().filter(type::isInstance).count();
	}

	@Test
	public void recreatingALoopScreenEndsItsPoller() throws Exception {
		// Built with a controller rather than open(), so the screen can be recreated in the middle
		// of a loop.
		ActivityController<EraseTagActivity> erase = Robolectric.buildActivity(EraseTagActivity.class, tapEntry("擦除数据")).setup();
		type(erase.get(), R.id.EtPtrErase, "20");
		type(erase.get(), R.id.EtLenErase, "1");
		click(erase.get(), R.id.RbEraseLoop);
		click(erase.get(), R.id.BtErase);
		letLoopRun();
		// Recreating the erase screen leaves no erase poller running.
		erase.recreate();
		Thread.sleep(100);
		assertEquals(0, pollers(EraseTagActivity.EraseWithoutUiiThread.class));

		ReadMultiTagsActivity multi = open("防碰撞读数据", ReadMultiTagsActivity.class);
		type(multi, R.id.EtPtrAntiRead, "0");
		type(multi, R.id.EtLenAntiRead, "2");
		click(multi, R.id.BtAntiRead);
		ActivityController<ReadDataShowActivity> show = Robolectric.buildActivity(ReadDataShowActivity.class,
				shadowOf(multi).getNextStartedActivity()).setup();
		letLoopRun();
		// Recreating the result screen leaves exactly one poller, and stop then ends it.
		show.recreate();
		Thread.sleep(100);
		assertEquals(1, pollers(ReadDataShowActivity.AntiDataOneBankThread.class));
		stopLoop(show.get(), R.id.BtStop);
		assertEquals(0, pollers(ReadDataShowActivity.AntiDataOneBankThread.class));
	}

	@Test
	public void eraseOnceAndLoop() throws Exception {
		EraseTagActivity erase = open("擦除数据", EraseTagActivity.class);
		// An empty length is refused once the pointer is filled in.
		select(erase, R.id.SpinnerBankErase, 3);
		type(erase, R.id.EtPtrErase, "0");
		click(erase, R.id.BtErase);
		assertEquals("长度 不能为空", toast());
		type(erase, R.id.EtLenErase, "1");
		// One erase without a UII reaches TAG1, then one with TAG2, then a loop on TAG3.
		click(erase, R.id.BtErase);
		click(erase, R.id.CkWithUiiErase);
		// The UII button fills the field with TAG1.
		click(erase, R.id.BtUiiErase);
		assertEquals(TAG1, text(erase, R.id.EtTagUiiErase));
		type(erase, R.id.EtTagUiiErase, TAG2);
		click(erase, R.id.BtErase);
		type(erase, R.id.EtTagUiiErase, TAG3);
		click(erase, R.id.RbEraseLoop);
		click(erase, R.id.BtErase);
		letLoopRun();
		stopLoop(erase, R.id.BtErase);
		assertEquals("擦除数据", text(erase, R.id.BtErase));
		List<String> rows = rows(erase, R.id.LvErase, "uii", "count");
		// The single erases show count 1, and the TAG3 loop's count passes 1.
		assertEquals(List.of(TAG1 + " 1", TAG2 + " 1"), rows.subList(0, 2));
		assertTrue(rows.get(2), rows.get(2).startsWith(TAG3) && Integer.parseInt(rows.get(2).split(" ")[1]) > 1);

		click(erase, R.id.BtClearErase);
		click(erase, R.id.CkWithUiiErase);
		click(erase, R.id.BtErase);
		letLoopRun();
		stopLoop(erase, R.id.BtErase);
		assertEquals(set(TAG1, TAG2, TAG3), set(rows(erase, R.id.LvErase, "uii")));

		ReadTagActivity read = open("读取数据", ReadTagActivity.class);
		select(read, R.id.SpinnerBank_Read, 3);
		type(read, R.id.EtPtrRead, "0");
		type(read, R.id.EtLenRead, "2");
		click(read, R.id.RbReadLoop);
		click(read, R.id.BtRead);
		letLoopRun();
		stopLoop(read, R.id.BtRead);
		// Erasing one word at USER word 0 zeroes it, so TAG1's 00112233 now reads 00002233 and
		// TAG3's cafe0000 reads 00000000.
		assertEquals(set(TAG1 + " 00002233", TAG2 + " 00000000", TAG3 + " 00000000"), set(rows(read, R.id.LvRead, "uii", "data")));
	}

	@Test
	public void lockedBankRefusesReadsAndWrites() throws Exception {
		LockTagActivity lock = open("锁定标签", LockTagActivity.class);
		// The UII field stays disabled until its box is ticked.
		assertTrue(!lock.findViewById(R.id.EtTagUiiLock).isEnabled());
		click(lock, R.id.CkWithUiiLock);
		click(lock, R.id.BtLock);
		assertEquals("标签号不能为空", toast());
		// Bank 3 with lock property 3 is locked on TAG1.
		select(lock, R.id.SpinnerBankLock, 3);
		select(lock, R.id.SpinnerLockProperty, 3);
		type(lock, R.id.EtTagUiiLock, TAG1);
		click(lock, R.id.BtLock);

		// Bank 2 with lock style 1 is looped first on TAG2, then on every tag.
		select(lock, R.id.SpinnerBankLock, 2);
		select(lock, R.id.SpinnerLockStyle, 1);
		type(lock, R.id.EtTagUiiLock, TAG2);
		click(lock, R.id.RbLockLoop);
		click(lock, R.id.BtLock);
		letLoopRun();
		stopLoop(lock, R.id.BtLock);
		click(lock, R.id.CkWithUiiLock);
		click(lock, R.id.BtLock);
		letLoopRun();
		stopLoop(lock, R.id.BtLock);
		assertEquals("锁定标签", text(lock, R.id.BtLock));
		// A last single lock without a UII reaches TAG1 again, so its row's count passes 2.
		click(lock, R.id.RbLockSingle);
		click(lock, R.id.BtLock);
		List<String> rows = rows(lock, R.id.LvLock, "uii", "count");
		assertEquals(set(TAG1, TAG2, TAG3), set(rows(lock, R.id.LvLock, "uii")));
		assertTrue(rows.get(0), rows.get(0).startsWith(TAG1) && Integer.parseInt(rows.get(0).split(" ")[1]) > 2);
		assertEquals(TAG2, rows.get(1).split(" ")[0]);

		ReadTagActivity read = open("读取数据", ReadTagActivity.class);
		type(read, R.id.EtPtrRead, "0");
		type(read, R.id.EtLenRead, "2");
		click(read, R.id.CkWithUiiRead);
		type(read, R.id.EtTagUiiRead, TAG1);
		select(read, R.id.SpinnerBank_Read, 2);
		click(read, R.id.BtRead);
		// TAG1's bank 2 still reads, but bank 3 is refused after the lock, leaving only the bank 2
		// row.
		select(read, R.id.SpinnerBank_Read, 3);
		click(read, R.id.BtRead);
		assertEquals("指定标签读取数据失败", toast());
		assertEquals(List.of(TAG1 + " e2003412"), rows(read, R.id.LvRead, "uii", "data"));

		WriteTagActivity write = open("写入数据", WriteTagActivity.class);
		select(write, R.id.SpinnerBankWrite, 3);
		type(write, R.id.EtPtrWrite, "0");
		type(write, R.id.EtLenWrite, "1");
		type(write, R.id.EtDataWrite, "ffff");
		// Without a UII the write reaches TAG1, whose bank 3 was locked above, and is refused.
		click(write, R.id.BtWrite);
		assertEquals("不指定标签写入数据失败", toast());
	}

	@Test
	public void killTakesTagsOutOfTheField() throws Exception {
		String tag4 = "e2000000000000000000abcd";
		// A fourth tag joins the field, and the test reconnects before it starts killing.
		tags(TAG1, TAG2, TAG3, tag4);
		InitActivity init = open("通信初始化", InitActivity.class);
		click(init, R.id.BtConnect);
		click(init, R.id.BtConnect);
		backTo(init);
		KillTagActivity kill = open("销毁标签", KillTagActivity.class);
		click(kill, R.id.CkWithUiiKill);
		click(kill, R.id.BtKill);
		assertEquals("标签号不能为空", toast());
		type(kill, R.id.EtTagUiiKill, TAG2);
		// A second kill of TAG2 fails once TAG2 is gone; the kill without a UII then takes TAG1.
		click(kill, R.id.BtKill);
		click(kill, R.id.BtKill);
		assertEquals("指定标签销毁标签失败", toast());
		click(kill, R.id.CkWithUiiKill);
		click(kill, R.id.BtKill);
		assertEquals(List.of(TAG2 + " 1", TAG1 + " 1"), rows(kill, R.id.LvKill, "uii", "count"));

		click(kill, R.id.RbKillLoop);
		click(kill, R.id.CkWithUiiKill);
		type(kill, R.id.EtTagUiiKill, TAG3);
		click(kill, R.id.BtKill);
		assertEquals("停止", text(kill, R.id.BtKill));
		letLoopRun();
		// The TAG3 loop ends after one row, and the loop without a UII kills tag4, the only tag
		// left, so each tag shows count 1.
		stopLoop(kill, R.id.BtKill);
		assertEquals("销毁标签", text(kill, R.id.BtKill));
		click(kill, R.id.CkWithUiiKill);
		click(kill, R.id.BtKill);
		letLoopRun();
		stopLoop(kill, R.id.BtKill);
		assertEquals(List.of(TAG2 + " 1", TAG1 + " 1", TAG3 + " 1", tag4 + " 1"), rows(kill, R.id.LvKill, "uii", "count"));

		InventoryActivity inv = open("盘点标签", InventoryActivity.class);
		click(inv, R.id.RbInventorySingle);
		click(inv, R.id.BtInventory);
		// With every tag killed, a single inventory fails.
		assertTrue(toast(), toast().startsWith("单步识别失败"));
	}
}
