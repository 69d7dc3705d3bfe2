/*
 * Checks Function's hex and digit helpers and Bank's bank list and codes with plain JUnit, with no
 * Android screen involved. Each test feeds fixed inputs, edge cases included, and compares exact
 * outputs.
 */
package com.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

/** The conversions and checks every tag and settings screen rests on, and the bank spinners' codes. */
public class FunctionBankTest {

	@Test
	public void hexTextAndBytesConvertBothWays() {
		byte[] bytes = { 0x30, 0x00, (byte) 0xE2, 0x0A, (byte) 0xFF };
		assertEquals("3000e20aff", Function.bytesToHexString(bytes, 5));
		assertEquals("3000", Function.bytesToHexString(bytes, 2));
		assertEquals("", Function.bytesToHexString(bytes, 0));
		// Mixed-case input parses to the same bytes, while bytesToHexString writes lowercase
		// digits only.
		assertArrayEquals(bytes, Function.HexStringToBytes("3000E20aFf"));
		// An odd length drops the last digit: "123" has length 3, 3 / 2 = 1 byte, taken from "12".
		assertArrayEquals(new byte[] { 0x12 }, Function.HexStringToBytes("123"));
	}

	@Test
	public void decimalAndHexChecks() {
		assertTrue(Function.isDecimal("0123456789"));
		for (String notDecimal : new String[] { "", "12a", "-1", " 1", "1.5" }) {
			assertFalse(notDecimal, Function.isDecimal(notDecimal));
		}
		assertTrue(Function.isHex("0123456789abcdefABCDEF"));
		for (String notHex : new String[] { "", "12g4", "0x12", "12 34" }) {
			assertFalse(notHex, Function.isHex(notHex));
		}
	}

	@Test
	public void banksOfEachProtocolAndTheirCodes() {
		// 0x81 and 0x88 carry the test-mode bit 0x80. Masking with 0x7F leaves 0x01 and 0x08, so
		// they give the same four banks and codes.
		for (int proSel : new int[] { 0x01, 0x02, 0x04, 0x08, 0x81, 0x88 }) {
			assertEquals(List.of("RESERVED", "UII", "TID", "USER"), Bank.InitBankListByProType(proSel));
			for (int position = 0; position < 4; position++) {
				assertEquals(position, Bank.GetBank(proSel, position));
			}
			assertEquals(-1, Bank.GetBank(proSel, -1));
			assertEquals(-1, Bank.GetBank(proSel, 4));
		}
		// 0x80 alone masks to 0, so the test-mode bit by itself is no protocol.
		for (int proSel : new int[] { 0x00, 0x03, 0x10, 0x80 }) {
			assertEquals(List.of(), Bank.InitBankListByProType(proSel));
			assertEquals(-1, Bank.GetBank(proSel, 0));
		}
	}
}
