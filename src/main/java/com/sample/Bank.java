/*
 * The memory banks that the bank spinners offer for each air protocol, and the module's bank code
 * of each entry: 0 RESERVED, 1 UII, 2 TID, 3 USER, in that order.
 */
package com.sample;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Bank {

	private static final String[] BANK_NAMES = { "RESERVED", "UII", "TID", "USER" };

	/**
	 * The bank names for proSel; the test-mode bit 0x80 is ignored, and a protocol code the app
	 * does not set gives an empty list.
	 */
	public static List<String> InitBankListByProType(int proSel) {
		List<String> list = new ArrayList<String>();
		if (isKnownProtocol(proSel)) {
			list.addAll(Arrays.asList(BANK_NAMES));
		}
		return list;
	}

	/**
	 * The bank code of the entry at position in InitBankListByProType(proSel), or -1 when there is
	 * no such entry.
	 */
	public static int GetBank(int proSel, int position) {
		if (isKnownProtocol(proSel) && position >= 0 && position < BANK_NAMES.length) {
			return position;
		}
		return -1;
	}

	private static boolean isKnownProtocol(int proSel) {
		int proType = proSel & 0x7F;
		return proType == 0x01 || proType == 0x02 || proType == 0x04 || proType == 0x08;
	}
}
