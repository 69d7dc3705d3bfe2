/*
 * Stand-in for the UHF reader module's native driver, for running the app off the device. It
 * simulates one module and the tags in its field: each call works on the state that the earlier
 * calls left, and the replies are laid out as the app parses them.
 *
 * Settings: the system property uhf.port names the one port a module answers on (default
 * /dev/ttyMT3), and uhf.tags names the file of tags that a port opening puts in the field (default
 * stubs/tags.txt): one tag a line, EPC hex, then optionally TID hex and USER hex.
 */
package com.thomas;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ModuleControl {

	/** How long one loop round takes on the air. */
	private static final int AIR_TIME_MS = 30;

	private static final SecureRandom random = new SecureRandom();

	/** One access to one tag; fills payload and length with the reply and says if the tag answered. */
	private interface Operation {
		boolean run(Tag tag, byte[] payload, int[] length);
	}

	/** Banks 0 RESERVED, 1 UII (CRC, PC, then the EPC), 2 TID, 3 USER, each with its lock access byte. */
	private static final class Tag {
		final byte[][] banks = new byte[4][];
		final int[] locks = new int[4];

		byte[] uii() {
			return Arrays.copyOfRange(banks[1], 4, banks[1].length);
		}
	}

	private static final Set<Integer> openPorts = new HashSet<Integer>();
	private static int nextHandle = 0;
	private static final List<Tag> field = new ArrayList<Tag>();

	private static final byte[] registers = new byte[0x10000];
	private static byte[] savedRegisters = new byte[0x10000];
	private static byte power = 26;
	private static byte[] frequency = bandPlan(0);
	private static byte antennas = 0x0F;

	private static final byte[][] keys = { new byte[16], new byte[16], new byte[16], new byte[4] };
	private static final byte[][] pendingKeys = new byte[4][];
	private static byte[] challenge;
	private static boolean tokenPassed;
	private static boolean authenticated;

	private static byte[] updateRandom;
	private static boolean updateChecked;
	private static long updateSize = -1;
	private static long updateReceived;
	private static int nextPack;

	private static Operation loop;
	private static byte[] loopUii;
	private static boolean loopFirstTagOnly;
	private static int loopCursor;

	// ---- port ----

	public static synchronized int UhfOpenPort(String path, byte flag) {
		if (!path.equals(System.getProperty("uhf.port", "/dev/ttyMT3"))) {
			return -1;
		}
		loadField();
		loop = null;
		authenticated = false;
		int fd = nextHandle++;
		openPorts.add(fd);
		return fd;
	}

	public static synchronized boolean UhfClosePort(int fd) {
		loop = null;
		return openPorts.remove(fd);
	}

	public static synchronized boolean UhfStopOperation(int fd, byte[] address, byte[] status, byte flag) {
		loop = null;
		return openPorts.contains(fd);
	}

	public static synchronized boolean UhfClearBuffer(int fd, byte flag) {
		loop = null;
		return openPorts.contains(fd);
	}

	// ---- single operations ----

	public static boolean UhfInventorySingleTagOnce(int fd, byte[] address, byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, null, 0, inventory(), payload, length);
	}

	public static boolean UhfReadOnceWithEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt, byte[] uii, int uiiLen,
			byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, uii, uiiLen, read(bank, ptr, cnt, false), payload, length);
	}

	public static boolean UhfReadOnceWithoutEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt,
			byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, null, 0, read(bank, ptr, cnt, true), payload, length);
	}

	public static boolean UhfWriteOnceWithEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt, byte[] data, byte[] uii,
			int uiiLen, byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, uii, uiiLen, write(bank, ptr, cnt, data), payload, length);
	}

	public static boolean UhfWriteOnceWithoutEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt, byte[] data,
			byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, null, 0, write(bank, ptr, cnt, data), payload, length);
	}

	public static boolean UhfEraseOnceWithEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt, byte[] uii, int uiiLen,
			byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, uii, uiiLen, write(bank, ptr, cnt, null), payload, length);
	}

	public static boolean UhfEraseOnceWithoutEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt,
			byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, null, 0, write(bank, ptr, cnt, null), payload, length);
	}

	public static boolean UhfLockOnceWithEpc(int fd, byte[] address, byte bank, byte access, byte[] uii, int uiiLen,
			byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, uii, uiiLen, lock(bank, access), payload, length);
	}

	public static boolean UhfLockOnceWithoutEpc(int fd, byte[] address, byte bank, byte access,
			byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, null, 0, lock(bank, access), payload, length);
	}

	public static boolean UhfKillOnceWithEpc(int fd, byte[] address, byte[] uii, int uiiLen,
			byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, uii, uiiLen, kill(), payload, length);
	}

	public static boolean UhfKillOnceWithoutEpc(int fd, byte[] address, byte[] payload, int[] length, byte[] status, byte flag) {
		return once(fd, null, 0, kill(), payload, length);
	}

	// ---- loops: a start records the operation, each result call runs it on the next tag ----

	public static boolean UhfStartInventoryLoop(int fd, byte[] address, byte type, byte[] status, byte flag) {
		return start(fd, null, 0, type == 1, inventory());
	}

	public static boolean UhfStartReadLoopWithEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt, byte[] uii,
			int uiiLen, byte[] status, byte flag) {
		return start(fd, uii, uiiLen, false, read(bank, ptr, cnt, false));
	}

	public static boolean UhfStartReadLoopWithoutEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt,
			byte[] status, byte flag) {
		return start(fd, null, 0, false, read(bank, ptr, cnt, true));
	}

	public static boolean UhfStartReadMultiTagsOneBankLoop(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt,
			byte[] status, byte flag) {
		return start(fd, null, 0, false, read(bank, ptr, cnt, true));
	}

	public static boolean UhfStartReadMultiTagsTwoBankLoop(int fd, byte[] address, byte bank1, byte[] ptr1, byte[] cnt1,
			byte bank2, byte[] ptr2, byte[] cnt2, byte[] status, byte flag) {
		final int b1 = bank1, p1 = word(ptr1), c1 = word(cnt1), b2 = bank2, p2 = word(ptr2), c2 = word(cnt2);
		return start(fd, null, 0, false, new Operation() {
			public boolean run(Tag tag, byte[] payload, int[] length) {
				byte[] data1 = readBank(tag, b1, p1, c1);
				byte[] data2 = readBank(tag, b2, p2, c2);
				if (data1 == null || data2 == null) {
					return false;
				}
				payload[0] = 0;
				int n = putBlock(payload, 1, data1);
				n = putBlock(payload, n, data2);
				length[0] = put(payload, n, tag.uii());
				return true;
			}
		});
	}

	public static boolean UhfStartWriteLoopWithEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt, byte[] data,
			byte[] uii, int uiiLen, byte[] status, byte flag) {
		return start(fd, uii, uiiLen, false, write(bank, ptr, cnt, data));
	}

	public static boolean UhfStartWriteLoopWithoutEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt, byte[] data,
			byte[] status, byte flag) {
		return start(fd, null, 0, false, write(bank, ptr, cnt, data));
	}

	public static boolean UhfStartEraseLoopWithEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt, byte[] uii,
			int uiiLen, byte[] status, byte flag) {
		return start(fd, uii, uiiLen, false, write(bank, ptr, cnt, null));
	}

	public static boolean UhfStartEraseLoopWithoutEpc(int fd, byte[] address, byte bank, byte[] ptr, byte[] cnt,
			byte[] status, byte flag) {
		return start(fd, null, 0, false, write(bank, ptr, cnt, null));
	}

	public static boolean UhfStartLockLoopWithEpc(int fd, byte[] address, byte bank, byte access, byte[] uii, int uiiLen,
			byte[] payload, int[] length, byte[] status, byte flag) {
		return start(fd, uii, uiiLen, false, lock(bank, access));
	}

	public static boolean UhfStartLockLoopWithoutEpc(int fd, byte[] address, byte bank, byte access, byte[] status, byte flag) {
		return start(fd, null, 0, false, lock(bank, access));
	}

	public static boolean UhfStartKillLoopWithEpc(int fd, byte[] address, byte[] uii, int uiiLen, byte[] status, byte flag) {
		return start(fd, uii, uiiLen, false, kill());
	}

	public static boolean UhfStartKillLoopWithoutEpc(int fd, byte[] address, byte[] status, byte flag) {
		return start(fd, null, 0, false, kill());
	}

	public static boolean UhfGetResultFromInventoryLoop(int fd, byte[] payload, int[] length, byte[] status, byte flag) {
		return nextLoopResult(fd, payload, length);
	}

	public static boolean UhfGetResultFromReadLoop(int fd, byte[] payload, int[] length, byte[] status, byte flag) {
		return nextLoopResult(fd, payload, length);
	}

	public static boolean UhfGetResultFromOneBankReadLoop(int fd, byte[] payload, int[] length, byte[] status, byte flag) {
		return nextLoopResult(fd, payload, length);
	}

	public static boolean UhfGetResultFromTwoBankReadLoop(int fd, byte[] payload, int[] length, byte[] status, byte flag) {
		return nextLoopResult(fd, payload, length);
	}

	public static boolean UhfGetResultFromWriteLoop(int fd, byte[] payload, int[] length, byte[] status, byte flag) {
		return nextLoopResult(fd, payload, length);
	}

	public static boolean UhfGetResultFromEraseLoop(int fd, byte[] payload, int[] length, byte[] status, byte flag) {
		return nextLoopResult(fd, payload, length);
	}

	public static boolean UhfGetResultFromLockLoop(int fd, byte[] payload, int[] length, byte[] status, byte flag) {
		return nextLoopResult(fd, payload, length);
	}

	public static boolean UhfGetResultFromKillLoop(int fd, byte[] payload, int[] length, byte[] status, byte flag) {
		return nextLoopResult(fd, payload, length);
	}

	// ---- settings ----

	public static synchronized boolean UhfSetRegister(int fd, byte[] address, byte[] regAddr, byte[] regLen, byte[] value,
			byte[] status, byte flag) {
		int addr = word(regAddr), len = word(regLen);
		if (!openPorts.contains(fd) || addr + len > registers.length || value.length < len) {
			return false;
		}
		System.arraycopy(value, 0, registers, addr, len);
		return true;
	}

	public static synchronized boolean UhfGetRegister(int fd, byte[] address, byte[] regAddr, byte[] regLen, byte[] payload,
			int[] length, byte[] status, byte flag) {
		int addr = word(regAddr), len = word(regLen);
		if (!openPorts.contains(fd) || addr + len > registers.length) {
			return false;
		}
		System.arraycopy(registers, addr, payload, 0, len);
		length[0] = len;
		return true;
	}

	public static synchronized boolean UhfSaveRegister(int fd, byte[] address, byte[] status, byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		savedRegisters = registers.clone();
		return true;
	}

	public static synchronized boolean UhfResetRegister(int fd, byte[] address, byte[] status, byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		System.arraycopy(savedRegisters, 0, registers, 0, registers.length);
		return true;
	}

	public static synchronized boolean UhfSetPower(int fd, byte[] address, byte dbm, byte[] status, byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		power = dbm;
		return true;
	}

	public static synchronized boolean UhfGetPower(int fd, byte[] address, byte[] payload, int[] length, byte[] status, byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		payload[0] = power;
		length[0] = 1;
		return true;
	}

	/** Modes 0 to 3 select the module's own plan for that band; any other mode keeps the plan as sent. */
	public static synchronized boolean UhfSetFrequency(int fd, byte[] address, byte mode, byte base, byte[] start, byte dense,
			byte channels, byte spacing, byte hop, byte[] status, byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		if (mode >= 0 && mode <= 3) {
			frequency = bandPlan(mode);
		} else {
			frequency = new byte[] { mode, base, start[0], start[1], dense, channels, spacing, hop };
		}
		return true;
	}

	public static synchronized boolean UhfGetFrequency(int fd, byte[] address, byte[] payload, int[] length, byte[] status,
			byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		System.arraycopy(frequency, 0, payload, 0, frequency.length);
		length[0] = frequency.length;
		return true;
	}

	/** Mode, base (125 kHz steps), start MHz, start fraction, channel count, spacing and hop of bands 0 to 3. */
	private static byte[] bandPlan(int mode) {
		int[] startMhz = { 840, 920, 865, 902 };
		int[] channels = { 11, 11, 7, 53 };
		int start = startMhz[mode];
		return new byte[] { (byte) mode, 1, (byte) (start >> 8), (byte) start, 0, (byte) channels[mode], 4, 0 };
	}

	/** Antenna ports 1 to 4 are connected. */
	public static synchronized boolean UhfAntCheck(int fd, byte[] address, byte[] payload, int[] length, byte[] status, byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		payload[0] = 0x0F;
		length[0] = 1;
		return true;
	}

	public static synchronized boolean UhfAntSet(int fd, byte[] address, byte mask, byte[] status, byte flag) {
		if (!openPorts.contains(fd) || (mask & ~0x0F) != 0) {
			return false;
		}
		antennas = mask;
		return true;
	}

	public static synchronized boolean UhfGetRandom(int fd, byte[] address, byte option, byte[] payload, int[] length,
			byte[] status, byte flag) {
		if (!openPorts.contains(fd) || (option != 0 && option != 1)) {
			return false;
		}
		byte[] bytes = randomBytes(option == 0 ? 8 : 16);
		length[0] = put(payload, 0, bytes);
		return true;
	}

	/** uid (12 bytes), serial (3) and software version (3) of the simulated module. */
	public static synchronized boolean UhfGetRlmInfo(int fd, byte[] address, byte[] payload, int[] length, byte[] status,
			byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		byte[] info = Arrays.copyOf("SIMULATEDUHF".getBytes(), 18);
		info[14] = 1;
		info[15] = 1;
		length[0] = put(payload, 0, info);
		return true;
	}

	// ---- keys: AES-128 challenge and response, then download and save ----

	public static void UhfEncrypt(byte[] key, byte[] in, byte[] out) {
		aes(Cipher.ENCRYPT_MODE, key, in, out);
	}

	public static void UhfDecrypt(byte[] key, byte[] in, byte[] out) {
		aes(Cipher.DECRYPT_MODE, key, in, out);
	}

	private static void aes(int mode, byte[] key, byte[] in, byte[] out) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
			System.arraycopy(cipher.doFinal(in, 0, 16), 0, out, 0, 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized boolean UhfIdentifyRequest(int fd, byte[] address, byte option, byte[] rnr, int[] length,
			byte[] status, byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		challenge = randomBytes(8);
		tokenPassed = false;
		length[0] = put(rnr, 0, challenge);
		return true;
	}

	/** token1 must decrypt to the challenge then the host's 8 bytes; token2 answers with those 8 bytes last. */
	public static synchronized boolean UhfIdentifyToken1(int fd, byte[] address, byte option, byte[] token1, int tokenLen,
			byte[] token2, int[] length, byte[] status, byte flag) {
		if (!openPorts.contains(fd) || challenge == null || tokenLen != 16) {
			return false;
		}
		byte[] key = option == 1 ? keys[1] : keys[0];
		byte[] plain = new byte[16];
		aes(Cipher.DECRYPT_MODE, key, token1, plain);
		if (!Arrays.equals(Arrays.copyOf(plain, 8), challenge)) {
			return false;
		}
		challenge = null;
		byte[] answer = Arrays.copyOf(randomBytes(8), 16);
		System.arraycopy(plain, 8, answer, 8, 8);
		aes(Cipher.ENCRYPT_MODE, key, answer, token2);
		length[0] = 16;
		tokenPassed = true;
		return true;
	}

	public static synchronized boolean UhfIdentifyFinish(int fd, byte[] address, byte result, byte[] status, byte flag) {
		if (!openPorts.contains(fd) || (result == 1 && !tokenPassed)) {
			return false;
		}
		authenticated = result == 1;
		tokenPassed = false;
		return true;
	}

	public static synchronized boolean UhfKeyDownload(int fd, byte[] address, byte keyType, byte[] key, int keyLen,
			byte[] status, byte flag) {
		if (!openPorts.contains(fd) || keyType < 0 || keyType > 3 || keyLen != keys[keyType].length) {
			return false;
		}
		if (!authenticated && (registers[0x010A] != 0 || keyType == 0)) {
			return false;
		}
		pendingKeys[keyType] = Arrays.copyOf(key, keyLen);
		return true;
	}

	public static synchronized boolean UhfKeySave(int fd, byte[] address, byte keyType, byte[] status, byte flag) {
		if (!openPorts.contains(fd) || keyType < 0 || keyType > 3 || pendingKeys[keyType] == null) {
			return false;
		}
		keys[keyType] = pendingKeys[keyType];
		pendingKeys[keyType] = null;
		return true;
	}

	// ---- firmware upgrade ----

	public static synchronized boolean UhfUpdateRequest(int fd, byte[] address, byte[] payload, int[] length, byte[] status,
			byte flag) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		updateRandom = randomBytes(4);
		updateChecked = false;
		updateSize = -1;
		updateReceived = 0;
		nextPack = 0;
		length[0] = put(payload, 0, updateRandom);
		return true;
	}

	public static synchronized boolean UhfUpdateCheck(int fd, byte[] address, byte[] rn32, byte[] status, byte flag) {
		if (!openPorts.contains(fd) || updateRandom == null) {
			return false;
		}
		for (int i = 0; i < 4; i++) {
			if (rn32[i] != (byte) ~updateRandom[i]) {
				return false;
			}
		}
		updateChecked = true;
		return true;
	}

	public static synchronized boolean UhfUpdateSendSize(int fd, byte[] address, byte[] size, byte[] status, byte flag) {
		if (!openPorts.contains(fd) || !updateChecked) {
			return false;
		}
		updateSize = ((size[0] & 0xFFL) << 24) | ((size[1] & 0xFF) << 16) | ((size[2] & 0xFF) << 8) | (size[3] & 0xFF);
		return true;
	}

	public static synchronized boolean UhfUpdateSendPack(int fd, byte[] address, byte[] packIndex, int len, byte last,
			byte[] pack, byte[] status, byte flag) {
		if (!openPorts.contains(fd) || updateSize < 0 || word(packIndex) != nextPack) {
			return false;
		}
		nextPack++;
		updateReceived += len;
		return true;
	}

	public static synchronized boolean UhfUpdateFinish(int fd, byte[] address, byte[] status, byte flag) {
		return openPorts.contains(fd) && updateSize >= 0 && updateReceived == updateSize;
	}

	// ---- the field ----

	private static void loadField() {
		field.clear();
		try {
			for (String line : Files.readAllLines(Paths.get(System.getProperty("uhf.tags", "stubs/tags.txt")))) {
				String[] parts = line.trim().split("\\s+");
				if (!parts[0].isEmpty()) {
					field.add(newTag(parts));
				}
			}
		} catch (IOException e) {
			// No tag file: the field stays empty.
		}
	}

	private static Tag newTag(String[] parts) {
		HexFormat hex = HexFormat.of();
		byte[] epc = hex.parseHex(parts[0]);
		Tag tag = new Tag();
		tag.banks[0] = new byte[8];
		byte[] pcEpc = new byte[2 + epc.length];
		pcEpc[0] = (byte) ((epc.length / 2) << 3);
		System.arraycopy(epc, 0, pcEpc, 2, epc.length);
		int crc = crc16(pcEpc);
		tag.banks[1] = new byte[4 + epc.length];
		tag.banks[1][0] = (byte) (crc >> 8);
		tag.banks[1][1] = (byte) crc;
		System.arraycopy(pcEpc, 0, tag.banks[1], 2, pcEpc.length);
		tag.banks[2] = parts.length > 1 ? hex.parseHex(parts[1]) : new byte[0];
		byte[] user = parts.length > 2 ? hex.parseHex(parts[2]) : new byte[0];
		tag.banks[3] = Arrays.copyOf(user, Math.max(64, user.length));
		return tag;
	}

	/** CRC-16/CCITT as the air interface sends it: preset 0xFFFF, inverted. */
	private static int crc16(byte[] data) {
		int crc = 0xFFFF;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		return ~crc & 0xFFFF;
	}

	private static Tag find(byte[] uii, int uiiLen) {
		byte[] wanted = Arrays.copyOf(uii, uiiLen);
		for (Tag tag : field) {
			if (Arrays.equals(tag.uii(), wanted)) {
				return tag;
			}
		}
		return null;
	}

	/** Runs op on the tag with the given UII, or on the first tag when uii is null. */
	private static synchronized boolean once(int fd, byte[] uii, int uiiLen, Operation op, byte[] payload, int[] length) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		Tag tag = uii != null ? find(uii, uiiLen) : (field.isEmpty() ? null : field.get(0));
		return tag != null && op.run(tag, payload, length);
	}

	private static synchronized boolean start(int fd, byte[] uii, int uiiLen, boolean firstTagOnly, Operation op) {
		if (!openPorts.contains(fd)) {
			return false;
		}
		loop = op;
		loopUii = uii == null ? null : Arrays.copyOf(uii, uiiLen);
		loopFirstTagOnly = firstTagOnly;
		loopCursor = 0;
		return true;
	}

	/** Waits one round on the air, then runs the loop's operation on the tag whose turn it is. */
	private static boolean nextLoopResult(int fd, byte[] payload, int[] length) {
		try {
			Thread.sleep(AIR_TIME_MS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		synchronized (ModuleControl.class) {
			if (!openPorts.contains(fd) || loop == null || field.isEmpty()) {
				return false;
			}
			Tag tag;
			if (loopUii != null) {
				tag = find(loopUii, loopUii.length);
			} else if (loopFirstTagOnly) {
				tag = field.get(0);
			} else {
				tag = field.get(loopCursor++ % field.size());
			}
			return tag != null && loop.run(tag, payload, length);
		}
	}

	// ---- operations on one tag ----

	private static Operation inventory() {
		return new Operation() {
			public boolean run(Tag tag, byte[] payload, int[] length) {
				return uiiReply(tag, payload, length);
			}
		};
	}

	/** Replies 0, the data's length in two bytes, the data, then the UII when withUii is set. */
	private static Operation read(byte bank, byte[] ptr, byte[] cnt, final boolean withUii) {
		final int b = bank, p = word(ptr), c = word(cnt);
		return new Operation() {
			public boolean run(Tag tag, byte[] payload, int[] length) {
				byte[] data = readBank(tag, b, p, c);
				if (data == null) {
					return false;
				}
				payload[0] = 0;
				int n = putBlock(payload, 1, data);
				length[0] = withUii ? put(payload, n, tag.uii()) : n;
				return true;
			}
		};
	}

	/** Writes data at ptr, or zeroes the words when data is null (erase). */
	private static Operation write(byte bank, byte[] ptr, byte[] cnt, byte[] data) {
		final int b = bank, p = word(ptr), c = word(cnt);
		final byte[] words = data == null ? new byte[c * 2] : data.clone();
		return new Operation() {
			public boolean run(Tag tag, byte[] payload, int[] length) {
				if (!inBank(tag, b, p, c) || isLocked(tag, b, 0x01) || words.length < c * 2) {
					return false;
				}
				System.arraycopy(words, 0, tag.banks[b], p * 2, c * 2);
				return uiiReply(tag, payload, length);
			}
		};
	}

	private static Operation lock(final byte bank, final byte access) {
		return new Operation() {
			public boolean run(Tag tag, byte[] payload, int[] length) {
				if (bank < 0 || bank > 3) {
					return false;
				}
				tag.locks[bank] = access & 0xFF;
				return uiiReply(tag, payload, length);
			}
		};
	}

	private static Operation kill() {
		return new Operation() {
			public boolean run(Tag tag, byte[] payload, int[] length) {
				field.remove(tag);
				return uiiReply(tag, payload, length);
			}
		};
	}

	private static byte[] readBank(Tag tag, int bank, int ptr, int cnt) {
		if (!inBank(tag, bank, ptr, cnt) || isLocked(tag, bank, 0x02)) {
			return null;
		}
		return Arrays.copyOfRange(tag.banks[bank], ptr * 2, (ptr + cnt) * 2);
	}

	private static boolean inBank(Tag tag, int bank, int ptr, int cnt) {
		return bank >= 0 && bank <= 3 && (ptr + cnt) * 2 <= tag.banks[bank].length;
	}

	/** Under the lock style (bit 2 clear), property bit 0x01 forbids writing and 0x02 reading. */
	private static boolean isLocked(Tag tag, int bank, int propertyBit) {
		int access = tag.locks[bank];
		return (access & 0x04) == 0 && (access & propertyBit) != 0;
	}

	private static boolean uiiReply(Tag tag, byte[] payload, int[] length) {
		byte[] uii = tag.uii();
		payload[0] = (byte) uii.length;
		length[0] = put(payload, 1, uii);
		return true;
	}

	// ---- bytes ----

	private static int word(byte[] twoBytes) {
		return ((twoBytes[0] & 0xFF) << 8) | (twoBytes[1] & 0xFF);
	}

	private static int put(byte[] to, int at, byte[] bytes) {
		System.arraycopy(bytes, 0, to, at, bytes.length);
		return at + bytes.length;
	}

	private static int putBlock(byte[] to, int at, byte[] bytes) {
		to[at] = (byte) (bytes.length >> 8);
		to[at + 1] = (byte) bytes.length;
		return put(to, at + 2, bytes);
	}

	private static byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}
}
