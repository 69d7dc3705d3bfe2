/*
 * Exercises every settings screen against a connected module. Each test opens a screen from the
 * main list, fills fields or spinners and clicks set. It then clears the input or moves the
 * spinner and clicks get, so the asserted value has to come from the module, not from the view.
 * Error cases compare the exact toast of each field check, and a second open of a screen shows
 * what it reads when it starts.
 */
package com.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;

/** The settings screens: power, frequency, antennas, registers, base settings, protocol, safety and random. */
public class SettingsTest extends UhfTestBase {

	/**
	 * None of these screens opens from the main list without a connection.
	 */
	@Before
	public void connected() {
		connect();
	}

	@Test
	public void powerSetAndReadBack() {
		PowerSettingsActivity power = open("功率设置", PowerSettingsActivity.class);
		// 21 power steps, and position 20 reports 30dBm in both the set and the get toast.
		assertEquals(21, ((Spinner) power.findViewById(R.id.SpinnerPower)).getCount());
		select(power, R.id.SpinnerPower, 20);
		click(power, R.id.BtSetPower);
		assertEquals("设置功率成功，功率为：30dBm", toast());
		// The spinner is moved away before get, so the 20 after get comes from the read.
		select(power, R.id.SpinnerPower, 0);
		click(power, R.id.BtGetPower);
		assertEquals(20, selected(power, R.id.SpinnerPower));
		assertEquals("读取功率成功，功率为：30dBm", toast());
		// Setting position 0 and reading with the spinner on 5 brings it back to 0, so the lowest
		// step round-trips too.
		select(power, R.id.SpinnerPower, 0);
		click(power, R.id.BtSetPower);
		select(power, R.id.SpinnerPower, 5);
		click(power, R.id.BtGetPower);
		assertEquals(0, selected(power, R.id.SpinnerPower));
	}

	@Test
	public void frequencyPresetsFixedPlansAndCustom() {
		FrequencySettingsActivity fre = open("频率设置", FrequencySettingsActivity.class);
		// A preset mode reports its range right after set, and the spinner stays on it.
		select(fre, R.id.SpinnerFreMode, 2);
		click(fre, R.id.BtSetFrequency);
		assertEquals("读取频率成功，频率为：865.0 - 868.0 MHz", toast());
		assertEquals(2, selected(fre, R.id.SpinnerFreMode));

		// After mode 6 is set, the spinner moves to position 9, the position the custom range
		// below is set from.
		select(fre, R.id.SpinnerFreMode, 6);
		click(fre, R.id.BtSetFrequency);
		assertEquals("读取频率成功，频率为：917.300 - 920.900 MHz", toast());
		assertEquals(9, selected(fre, R.id.SpinnerFreMode));

		// With the spinner on 9, set takes the start and end fields in MHz.
		type(fre, R.id.EtFreStart, "900");
		type(fre, R.id.EtFreEnd, "910");
		click(fre, R.id.BtSetFrequency);
		// The spinner goes to 0 before get, so the 9 after get comes from the read.
		select(fre, R.id.SpinnerFreMode, 0);
		click(fre, R.id.BtGetFrequency);
		assertEquals("读取频率成功，频率为：900.0 - 910.0 MHz", toast());
		assertEquals(9, selected(fre, R.id.SpinnerFreMode));
	}

	@Test
	public void customFrequencyChecksItsBounds() {
		FrequencySettingsActivity fre = open("频率设置", FrequencySettingsActivity.class);
		// Mode 3 is set first; every bad range below is refused, so the final get still shows mode
		// 3's 902.0 - 928.0 MHz.
		select(fre, R.id.SpinnerFreMode, 3);
		click(fre, R.id.BtSetFrequency);
		select(fre, R.id.SpinnerFreMode, 9);
		// Each row holds start, end and the expected toast: empty fields, start under 840, a
		// non-decimal end, end over 960, end below start, and a span over 32 MHz. For example, 900
		// to 933 spans 33, and 930 to 961 passes the start check but fails on the end.
		String[][] cases = { { "", "", "起始频率 请输入10进制数据" }, { "839", "845", "起始频率 应不小于840MHz" },
				{ "900", "9l0", "终止频率 请输入10进制数据" }, { "930", "961", "终止频率 应不大于960MHz" },
				{ "900", "899", "终止频率 不应小于 起始频率" }, { "900", "933", "频率带宽 不能大于32MHz" } };
		for (String[] c : cases) {
			type(fre, R.id.EtFreStart, c[0]);
			type(fre, R.id.EtFreEnd, c[1]);
			click(fre, R.id.BtSetFrequency);
			assertEquals(c[2], toast());
		}
		// Every custom range above was refused, so mode 3's range is still in force.
		click(fre, R.id.BtGetFrequency);
		assertEquals("读取频率成功，频率为：902.0 - 928.0 MHz", toast());
	}

	@Test
	public void antennaPortsAndStayTime() {
		AntennaSettingsActivity ant = open("天线设置", AntennaSettingsActivity.class);
		// With no port ticked, the set is refused with the choose-one toast.
		click(ant, R.id.BtSetAntenna);
		assertEquals("请至少选择一个天线", toast());
		// Port 5 alone is refused, and the check below leaves only ports 1 to 4 enabled.
		click(ant, R.id.CkAntennaPort5);
		click(ant, R.id.BtSetAntenna);
		assertEquals("设置天线失败", toast());

		// After the check, ports 1 to 4 are enabled, 5 to 8 disabled, and all eight unticked.
		click(ant, R.id.BtCheckAntenna);
		assertEquals("检测天线成功", toast());
		int[] ports = { R.id.CkAntennaPort1, R.id.CkAntennaPort2, R.id.CkAntennaPort3, R.id.CkAntennaPort4,
				R.id.CkAntennaPort5, R.id.CkAntennaPort6, R.id.CkAntennaPort7, R.id.CkAntennaPort8 };
		for (int i = 0; i < 8; i++) {
			assertEquals("port " + (i + 1), i < 4, ant.findViewById(ports[i]).isEnabled());
			assertFalse(((CheckBox) ant.findViewById(ports[i])).isChecked());
		}
		click(ant, R.id.CkAntennaPort1);
		click(ant, R.id.CkAntennaPort3);
		click(ant, R.id.BtSetAntenna);
		assertEquals("设置天线成功", toast());

		// Stay time must be a decimal integer, so "5a" gets the decimal toast.
		type(ant, R.id.EtPortStayTime, "5a");
		click(ant, R.id.BtSetPortStayTime);
		assertEquals("天线驻留时间请输入10进制整数", toast());
		type(ant, R.id.EtPortStayTime, "200");
		click(ant, R.id.BtSetPortStayTime);
		// The field is emptied, so the 200 after get comes from the module.
		type(ant, R.id.EtPortStayTime, "");
		click(ant, R.id.BtGetPortStayTime);
		assertEquals("200", text(ant, R.id.EtPortStayTime));
		assertEquals("读取天线驻留时间 成功", toast());
	}

	@Test
	public void registersSetReadSaveAndRestore() {
		RegisterSettingsActivity reg = open("寄存器访问", RegisterSettingsActivity.class);
		// The address is hex and the length decimal; length 2 takes four hex digits of data, as
		// ABCD passes and the ABC in the next test fails.
		type(reg, R.id.EtAddrReg, "02A0");
		type(reg, R.id.EtLenReg, "2");
		type(reg, R.id.EtDataReg, "ABCD");
		click(reg, R.id.BtSetRegister);
		assertEquals("设置寄存器 成功", toast());
		// Save keeps ABCD, and restore after writing 1234 brings it back, read in lowercase as
		// abcd.
		click(reg, R.id.BtSaveRegister);
		assertEquals("保存寄存器 成功", toast());
		type(reg, R.id.EtDataReg, "1234");
		click(reg, R.id.BtSetRegister);
		type(reg, R.id.EtDataReg, "");
		click(reg, R.id.BtGetRegister);
		assertEquals("1234", text(reg, R.id.EtDataReg));
		click(reg, R.id.BtResetRegister);
		assertEquals("恢复寄存器 成功", toast());
		click(reg, R.id.BtGetRegister);
		assertEquals("abcd", text(reg, R.id.EtDataReg));

		// Addresses past 16 bits keep their low 16 bits, on set and on read.
		type(reg, R.id.EtAddrReg, "800002A0");
		type(reg, R.id.EtDataReg, "5678");
		click(reg, R.id.BtSetRegister);
		// 0x1000002A0 needs nine hex digits; its low 16 bits are again 0x02A0, so the read gets
		// the 5678 written through 0x800002A0.
		type(reg, R.id.EtAddrReg, "1000002A0");
		type(reg, R.id.EtDataReg, "");
		click(reg, R.id.BtGetRegister);
		assertEquals("5678", text(reg, R.id.EtDataReg));
	}

	@Test
	public void registerFieldsAreChecked() {
		RegisterSettingsActivity reg = open("寄存器访问", RegisterSettingsActivity.class);
		// Fields are checked in order: empty address, non-hex address, non-decimal length, empty
		// data, then data that does not fit the length.
		click(reg, R.id.BtGetRegister);
		assertEquals("地址 不能为空", toast());
		type(reg, R.id.EtAddrReg, "02G0");
		click(reg, R.id.BtSetRegister);
		assertEquals("地址 请输入16进制数据", toast());
		type(reg, R.id.EtAddrReg, "0200");
		type(reg, R.id.EtLenReg, "two");
		click(reg, R.id.BtGetRegister);
		assertEquals("长度 请输入10进制数据", toast());
		type(reg, R.id.EtLenReg, "2");
		click(reg, R.id.BtSetRegister);
		assertEquals("数据 不能为空", toast());
		// Three hex digits cannot fill the two bytes that length 2 asks for.
		type(reg, R.id.EtDataReg, "ABC");
		click(reg, R.id.BtSetRegister);
		assertEquals("数据 请输入指定长度的16进制数据", toast());
	}

	@Test
	public void baseSettingsSetReadAndHandBackTheProtocol() {
		BaseSettingsActivity base = open("基本设置", BaseSettingsActivity.class);
		// Right after connect(), the screen reads protocol position 0 when it opens.
		assertEquals(0, selected(base, R.id.SpinnerProtocol));

		// Position 3 goes back to main as proSel 0x08 once the test-mode bit is dropped, as the
		// end of this test shows.
		select(base, R.id.SpinnerProtocol, 3);
		click(base, R.id.RbTestMode);
		click(base, R.id.BtSetProtocol);
		assertEquals("设置工作协议 成功", toast());
		select(base, R.id.SpinnerWorkMode, 2);
		click(base, R.id.BtSetWorkMode);
		select(base, R.id.SpinnerBaudrate, 4);
		click(base, R.id.BtSetBaudrate);
		click(base, R.id.RbOpenBeep);
		click(base, R.id.BtSetBeep);
		type(base, R.id.EtTimeout, "200");
		click(base, R.id.BtSetTimeout);
		// The device address takes exactly four hex digits, so five are refused.
		type(base, R.id.EtDeviceAddress, "12345");
		click(base, R.id.BtSetDeviceAddress);
		assertEquals("设备地址 请输入2字节的16进制数据", toast());
		type(base, R.id.EtDeviceAddress, "BEEF");
		click(base, R.id.BtSetDeviceAddress);
		assertEquals("设置 设备地址 成功", toast());

		// A second open reads every value from the module, so each assertion proves that one of
		// the sets above took effect.
		BaseSettingsActivity again = open("基本设置", BaseSettingsActivity.class);
		assertEquals(3, selected(again, R.id.SpinnerProtocol));
		assertTrue(((RadioButton) again.findViewById(R.id.RbTestMode)).isChecked());
		assertEquals(2, selected(again, R.id.SpinnerWorkMode));
		assertEquals(4, selected(again, R.id.SpinnerBaudrate));
		assertTrue(((RadioButton) again.findViewById(R.id.RbOpenBeep)).isChecked());
		assertEquals("200", text(again, R.id.EtTimeout));
		// The address comes back in lowercase.
		assertEquals("beef", text(again, R.id.EtDeviceAddress));
		click(again, R.id.BtReadInfo);
		assertEquals("uid:53494d554c41544544554846 serial:000001 software:010000", text(again, R.id.EtReadInfo));

		// The screen reads the protocol without its test-mode bit, and hands that back.
		backTo(again);
		// The base screen ends with result code 2.
		assertEquals(2, shadowOf(again).getResultCode());
		assertEquals(0x08, tapEntry("擦除数据").getByteExtra("proSel", (byte) 0));
		// The first screen still has its test-mode button on, so setting from it and going back
		// gives 0x08 | 0x80 = 0x88.
		click(base, R.id.BtSetProtocol);
		backTo(base);
		assertEquals((byte) 0x88, tapEntry("擦除数据").getByteExtra("proSel", (byte) 0));
	}

	@Test
	public void protocolParametersSetAndReadBack() {
		ProtocolParameterActivity pp = open("协议参数设置", ProtocolParameterActivity.class);
		// Eight BLF choices.
		assertEquals(8, ((Spinner) pp.findViewById(R.id.SpinnerBlf)).getCount());
		select(pp, R.id.SpinnerTc, 2);
		select(pp, R.id.SpinnerEncode, 3);
		select(pp, R.id.SpinnerBlf, 5);
		click(pp, R.id.BtSetProCfg);
		assertEquals("设置 协议参数 成功", toast());
		select(pp, R.id.SpinnerTRext, 1);
		click(pp, R.id.BtSetTRext);
		select(pp, R.id.SpinnerSession, 2);
		click(pp, R.id.BtSetSession);

		// A fresh screen reads all five settings back at the positions set above.
		ProtocolParameterActivity again = open("协议参数设置", ProtocolParameterActivity.class);
		assertEquals(2, selected(again, R.id.SpinnerTc));
		assertEquals(3, selected(again, R.id.SpinnerEncode));
		assertEquals(5, selected(again, R.id.SpinnerBlf));
		assertEquals(1, selected(again, R.id.SpinnerTRext));
		assertEquals(2, selected(again, R.id.SpinnerSession));
	}

	@Test
	public void keysDownloadAfterTheirAuthenticationRounds() {
		// Keys are 32 hex digits, that is, 16 bytes.
		String adfKey = "000102030405060708090a0b0c0d0e0f";
		String zeros = "00000000000000000000000000000000";
		SafetyManageActivity safe = open("安全管理", SafetyManageActivity.class);
		// ADF 0 is set first and confirmed by its toast.
		select(safe, R.id.SpinnerAdf, 0);
		click(safe, R.id.BtSetAdf);
		assertEquals("设置 ADF 成功", toast());

		// ADF 0: keys other than the master key download without authentication.
		select(safe, R.id.SpinnerKeyType, 1);
		type(safe, R.id.EtNewKey, adfKey);
		click(safe, R.id.BtDownloadKey);
		assertEquals("密钥下载 成功", toast());
		// A second save right after the first is refused.
		click(safe, R.id.BtSaveKey);
		assertEquals("保存密钥 成功", toast());
		click(safe, R.id.BtSaveKey);
		assertEquals("保存密钥 失败", toast());

		// ADF 1 is set, and a get with the spinner on 3 proves the read returns 1.
		select(safe, R.id.SpinnerAdf, 1);
		click(safe, R.id.BtSetAdf);
		select(safe, R.id.SpinnerAdf, 3);
		click(safe, R.id.BtGetAdf);
		assertEquals(1, selected(safe, R.id.SpinnerAdf));

		// Key type 3 takes an 8-digit new key and needs the master and ADF key fields. The checks
		// run in order: new-key length, new-key hex, master key, then ADF key.
		select(safe, R.id.SpinnerKeyType, 3);
		click(safe, R.id.BtDownloadKey);
		assertEquals("更改密钥 请输入8个字符的16进制数据", toast());
		type(safe, R.id.EtNewKey, "1122334g");
		click(safe, R.id.BtDownloadKey);
		assertEquals("更改密钥 请输入16进制数据", toast());
		type(safe, R.id.EtNewKey, "11223344");
		click(safe, R.id.BtDownloadKey);
		assertEquals("主控密钥 请输入32个字符的16进制数据", toast());
		type(safe, R.id.EtMasterKey, zeros);
		click(safe, R.id.BtDownloadKey);
		assertEquals("应用环境密钥 请输入32个字符的16进制数据", toast());
		type(safe, R.id.EtAdfKey, zeros);
		// A wrong ADF key fails the first authentication round.
		click(safe, R.id.BtDownloadKey);
		assertEquals("鉴别 token1 失败", toast());
		type(safe, R.id.EtAdfKey, adfKey);
		click(safe, R.id.BtDownloadKey);
		assertEquals("密钥下载 成功", toast());
		click(safe, R.id.BtSaveKey);
		assertEquals("保存密钥 成功", toast());

		// adfKey in the master-key field also fails the first round.
		type(safe, R.id.EtMasterKey, adfKey);
		click(safe, R.id.BtDownloadKey);
		assertEquals("鉴别 token1 失败", toast());

		// The master key itself takes two rounds under the master key.
		select(safe, R.id.SpinnerKeyType, 0);
		// The ADF key field is emptied, and the master-key download still succeeds.
		type(safe, R.id.EtMasterKey, zeros);
		type(safe, R.id.EtAdfKey, "");
		type(safe, R.id.EtNewKey, zeros);
		click(safe, R.id.BtDownloadKey);
		assertEquals("密钥下载 成功", toast());
	}

	@Test
	public void randomNumberOf8Or16Bytes() {
		RandomActivity random = open("获取随机数", RandomActivity.class);
		// The default is 8 bytes, shown as 16 uppercase hex digits.
		click(random, R.id.BtRandom);
		assertEquals("获取随机数 成功", toast());
		String first = text(random, R.id.EtRandom);
		assertTrue(first, first.matches("[0-9A-F]{16}"));
		click(random, R.id.Rb16Bytes);
		click(random, R.id.BtRandom);
		String second = text(random, R.id.EtRandom);
		assertTrue(second, second.matches("[0-9A-F]{32}"));
		// A second 16-byte draw differs from the first.
		click(random, R.id.BtRandom);
		assertNotEquals(second, text(random, R.id.EtRandom));
	}
}
