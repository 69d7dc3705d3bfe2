/*
 * Drives the lock screen of a UHF tag reader: it gathers a memory bank, a lock area and a lock
 * style from spinners, packs them into one access byte and hands it to ModuleControl, either for a
 * single lock or for a looping lock. Single-lock results and loop results both end up in dataList,
 * which holds one row per tag UII with a count of successful locks. In loop mode a worker thread
 * polls the module while loopFlag is true and posts each result to handler, and the handler
 * updates dataList on the main thread. Every module call but the UII read shares the fd, flag,
 * address, payload, length and status buffers, which are read back after each call.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LockTagActivity extends Activity {
	/**
	 * Passed unchanged as the last argument of every ModuleControl call; it comes from the
	 * launching intent.
	 */
	private byte flag = 0;
	private static int fd = -1;
	/**
	 * Written on the main thread and read by the loop threads; clearing it ends their polling
	 * loops after their current poll.
	 */
	private volatile boolean loopFlag = false;
	byte[] address = new byte[2];
	/**
	 * Reply buffer shared with the worker threads. Byte 0 is skipped, and the UII is read from
	 * bytes 1 up to length[0].
	 */
	byte[] payload = new byte[1024];
	int[] length = new int[2];
	byte[] status = new byte[1];
	byte proType = 0;
	/**
	 * Unsigned value of the intent's proSel byte, so a byte of -1 becomes 255; it selects the bank
	 * list and the bank code through Bank.
	 */
	private static int proSel = 0;
	
	CheckBox CkWithUiiLock;
	RadioButton RbLockSingle;
	RadioButton RbLockLoop;
	Spinner SpinnerBankLock;
	Spinner SpinnerLockStyle;
	Spinner SpinnerLockProperty;
	Spinner SpinnerSafetyProperty;
	EditText EtTagUiiLock;
	ListView LvLock;
	Button BtUiiLock;
	Button BtLock;
	Button BtClearLock;
	SimpleAdapter adapter;
	/**
	 * Static, but rebuilt empty on every onCreate, so an old list is dropped when the screen is
	 * recreated.
	 */
	static ArrayList<HashMap<String, String>> dataList;
	List<String> list = new ArrayList<String>();
	ArrayAdapter adapterBank;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locktag);
		flag = getIntent().getByteExtra("flag", (byte) 0);
		fd = getIntent().getIntExtra("fd", -1);
		proSel = getIntent().getByteExtra("proSel", (byte) 0) & 0xFF;
		// The adapter wraps this same list object, so clearing it or calling set on it shows up
		// after notifyDataSetChanged.
		dataList = new ArrayList<HashMap<String, String>>();
		adapter = new SimpleAdapter(this, dataList, R.layout.locktag_items,
				new String[] { "uii", "count" },
				new int[] { R.id.TvUii_Lock, R.id.TvCount_Lock });
		CkWithUiiLock = (CheckBox) findViewById(R.id.CkWithUiiLock);
		RbLockSingle = (RadioButton) findViewById(R.id.RbLockSingle);
		RbLockLoop = (RadioButton) findViewById(R.id.RbLockLoop);
		SpinnerBankLock = (Spinner) findViewById(R.id.SpinnerBankLock);
		SpinnerLockStyle = (Spinner) findViewById(R.id.SpinnerLockStyle);
		SpinnerLockProperty = (Spinner) findViewById(R.id.SpinnerLockProperty);
		SpinnerSafetyProperty = (Spinner) findViewById(R.id.SpinnerSafetyProperty);
		EtTagUiiLock = (EditText) findViewById(R.id.EtTagUiiLock);
		LvLock = (ListView) findViewById(R.id.LvLock);
		BtUiiLock = (Button) findViewById(R.id.BtUiiLock);
		BtLock = (Button) findViewById(R.id.BtLock);
		BtClearLock = (Button) findViewById(R.id.BtClearLock);
		CkWithUiiLock
		.setOnCheckedChangeListener(new CkWithUiiLockCheckedChangeListener());
		
		BtUiiLock.setOnClickListener(new BtUiiLockClickListener());
		BtLock.setOnClickListener(new BtLockClickListener());
		BtClearLock.setOnClickListener(new BtClearLockClickListener());
		
		// The spinner positions index this list, and BtLockClickListener turns the chosen position
		// back into a bank code with Bank.GetBank(proSel, position).
		list = Bank.InitBankListByProType(proSel);
		adapterBank = new ArrayAdapter(this, R.layout.bank, R.id.TvBank, list);
		SpinnerBankLock.setAdapter(adapterBank);
	}
	
	/**
	 * Runs on the main thread and merges one loop result into dataList, so the worker threads
	 * never change the list or the views themselves.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			String uiiStr = msg.getData().getString("uii");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("uii", uiiStr);
			map.put("count", String.valueOf(1));
			if (uiiStr.equals(null)) {

			} else {
				int i = checkIsExist(uiiStr, dataList);
				// A new UII gets a row with count 1; the adapter is set again so the first row
				// shows up.
				if (i == -1) {
					dataList.add(map);
					LvLock.setAdapter(adapter);
				} else {
					// A known UII gets its count raised by one: a stored "3" becomes "4", and the
					// row is replaced by the new map.
					int temp = Integer.parseInt(dataList.get(i).get("count"),
							10);
					temp++;
					map.put("count", String.valueOf(temp));
					dataList.set(i, map);
					adapter.notifyDataSetChanged();
				}
			}
		};
	};

	/**
	 * Scans every row without stopping early, so it returns the index of the last row whose "uii"
	 * equals str, or -1 when none does or the list is empty. For example, rows "AB" and "CD"
	 * searched for "CD" return 1.
	 */
	public int checkIsExist(String str, ArrayList<HashMap<String, String>> list) {
		int existFlag = -1;
		for (int i = 0; i < list.size(); i++) {
			HashMap<String, String> temp = list.get(i);
			String strTemp = temp.get("uii");
			if (str != "") {
				if (str.equals(strTemp)) {
					existFlag = i;
				}
			}
		}
		return existFlag;
	}
	
	@Override
	public void onBackPressed() {
		// Stops any running operation and clears the module buffer before leaving, so no loop lock
		// keeps running with no screen to show it.
		loopFlag = false;
		ModuleControl.UhfStopOperation(fd, address, status, flag);
		ModuleControl.UhfClearBuffer(fd, flag);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// A loop still running when the screen goes without the back key (recreated, or closed
		// by the system) is stopped here, so its poller ends with the screen.
		if (loopFlag) {
			loopFlag = false;
			ModuleControl.UhfStopOperation(fd, address, status, flag);
			ModuleControl.UhfClearBuffer(fd, flag);
		}
		super.onDestroy();
	}
	
	class BtClearLockClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			dataList.clear();
			adapter.notifyDataSetChanged();
		}

	}

	class BtUiiLockClickListener implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Reads a UII only while the with-UII box is checked; when it is unchecked a click
			// does nothing.
			if (CkWithUiiLock.isChecked()) {
				// Local buffers, so a read during a loop lock shares none with its polling thread.
				byte[] payload = new byte[1024];
				int[] length = new int[2];
				if (ModuleControl.UhfInventorySingleTagOnce(fd, address,
						payload, length, status, flag)) {
					// The UII is one byte shorter than the reply because byte 0 is skipped: with
					// length[0] = 13, the 12 bytes from index 1 become a 24-character hex string.
					int len = length[0] - 1;
					byte uii_read[] = Arrays.copyOfRange(payload, 1, length[0]);
					String uiiStr = Function.bytesToHexString(uii_read, len);
					EtTagUiiLock.setText(uiiStr);
				} else {
					Toast.makeText(LockTagActivity.this, "读取标签号失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}

	}
	
	class BtLockClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// The button label records the state: with the lock label a click starts a lock, and
			// with any other label (the stop label set below) it stops the loop.
			if (BtLock.getText().toString().trim().equals("锁定标签")) {
				byte mem = (byte) Bank.GetBank(proSel, SpinnerBankLock.getSelectedItemPosition());
				byte area = 0;
				byte lockStyle = 0;
				// Spinner position 0 chooses area 0 with the lock-property style, and any other
				// position chooses area 1 with the safety-property style.
				if (SpinnerLockStyle.getSelectedItemPosition() == 0) {
					area = 0;
					lockStyle = (byte) SpinnerLockProperty.getSelectedItemPosition();
				} else {
					area = 1;
					lockStyle = (byte) SpinnerSafetyProperty.getSelectedItemPosition();
				}
				// Lock parameter: area in bit 2, lock style in the low bits
				byte access = (byte) ((area << 2) | lockStyle);
				if (RbLockSingle.isChecked()) {
					if (CkWithUiiLock.isChecked()) {
						String uiiStr = EtTagUiiLock.getText().toString().trim();
						if (uiiStr.equals("")) {
							Toast.makeText(LockTagActivity.this, "标签号不能为空",
									Toast.LENGTH_SHORT).show();
						} else {
							if (!Function.isHex(uiiStr)) {
								Toast.makeText(LockTagActivity.this,
										"标签号必须为十六进制数据", Toast.LENGTH_SHORT)
										.show();
							} else {
								byte epc[] = Function.HexStringToBytes(uiiStr);
								// The byte count is half the hex length, so "3000E200" gives 4 and
								// an odd-length string loses its last digit in this count.
								int epcLen = uiiStr.length() / 2;
								boolean ret = ModuleControl.UhfLockOnceWithEpc(fd,
												address, mem, access, epc,
												epcLen, payload, length,
												status, flag);
								if (ret) {
									// Same count-merge as the handler, done here on the main
									// thread because the single lock returns at once.
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("uii", uiiStr);
									map.put("count", String.valueOf(1));
									int i = checkIsExist(uiiStr,
											dataList);
									if (i == -1) {
										dataList.add(map);
										LvLock.setAdapter(adapter);
									} else {
										int temp = Integer.parseInt(
												dataList.get(i)
														.get("count"), 10);
										temp++;
										map.put("count",
												String.valueOf(temp));
										dataList.set(i, map);
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(LockTagActivity.this,
											"指定标签锁定标签失败",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else {
						// Without a given UII, the module reports the locked tag's UII in payload,
						// and it is decoded the same way as in BtUiiLockClickListener.
						boolean ret = ModuleControl.UhfLockOnceWithoutEpc(fd, 
								address, mem, access, payload, length, status, flag);
						if (ret) {
							int epcLen = length[0] - 1;
							byte epc[] = Arrays.copyOfRange(payload, 1,
									length[0]);
							String uiiStr = Function.bytesToHexString(epc, epcLen);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("uii", uiiStr);
							map.put("count", String.valueOf(1));
							int i = checkIsExist(uiiStr, dataList);
							if (i == -1) {
								dataList.add(map);
								LvLock.setAdapter(adapter);
							} else {
								int temp = Integer.parseInt(dataList.get(i)
										.get("count"), 10);
								temp++;
								map.put("count", String.valueOf(temp));
								dataList.set(i, map);
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(LockTagActivity.this, "不指定标签锁定标签失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					if (CkWithUiiLock.isChecked()) {
						String uiiStr = EtTagUiiLock.getText().toString().trim();
						if (uiiStr.equals("")) {
							Toast.makeText(LockTagActivity.this, "标签号不能为空",
									Toast.LENGTH_SHORT).show();
						} else {
							if (!Function.isHex(uiiStr)) {
								Toast.makeText(LockTagActivity.this,
										"标签号必须为十六进制数据", Toast.LENGTH_SHORT)
										.show();
							} else {
								byte epc[] = Function.HexStringToBytes(uiiStr);
								int epcLen = uiiStr.length() / 2;
								boolean ret = ModuleControl.UhfStartLockLoopWithEpc(fd, 
										address, mem, access, epc, epcLen,
										payload, length, status, flag);
								// The worker thread starts only after the module has accepted the
								// loop start; loopFlag is set before start() so the thread's first
								// check passes.
								if (ret) {
									BtLock.setText("停止");
									loopFlag = true;
									new LockWithUiiThread().start();
								} else {
									Toast.makeText(LockTagActivity.this,
											"开启指定标签循锁定标签失败",
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else {
						boolean ret = ModuleControl.UhfStartLockLoopWithoutEpc(fd, 
								address, mem, access, status, flag);
						if (ret) {
							BtLock.setText("停止");
							loopFlag = true;
							new LockWithoutUiiThread().start();
						} else {
							Toast.makeText(LockTagActivity.this,
									"开启不指定标签循环锁定标签失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else {
				// The flag is cleared first so the worker threads stop polling before the module
				// is stopped and its buffer cleared.
				loopFlag = false;
				ModuleControl.UhfStopOperation(fd, address, status, flag);
				ModuleControl.UhfClearBuffer(fd, flag);
				BtLock.setText("锁定标签");
			}
		}
	}

	/**
	 * Polls the lock loop for a given tag. Each success reports the UII typed into the field
	 * instead of anything from payload.
	 */
	class LockWithUiiThread extends Thread {
		HashMap<String, String> map;
		public void run() {
			// Read once, before the loop, so editing the field later does not change the reported
			// UII.
			String tagUii = EtTagUiiLock.getText().toString().trim();
			// A failed poll goes straight to the next one, so the thread spins until loopFlag is
			// cleared.
			while (loopFlag) {		
				boolean ret = ModuleControl.UhfGetResultFromLockLoop(fd, 
						payload, length, status, flag);
				if (ret) {
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("uii", tagUii);
					msg.setData(data);
					handler.sendMessage(msg);
				} else {
					continue;
				}
			}
		}
	}

	/**
	 * Polls the open lock loop and reports the UII that each result carries in payload, so several
	 * tags can build up separate rows.
	 */
	class LockWithoutUiiThread extends Thread {
		HashMap<String, String> map;
		public void run() {
			while (loopFlag) {
				boolean ret = ModuleControl.UhfGetResultFromLockLoop(fd, 
						payload, length, status, flag);
				if (ret) {
					int len = length[0] - 1;
					byte[] uii = Arrays.copyOfRange(payload, 1, length[0]);
					String tagString = Function.bytesToHexString(uii, len);
					Message msg = handler.obtainMessage();
					Bundle data = new Bundle();
					data.putString("uii", tagString);
					msg.setData(data);
					handler.sendMessage(msg);
				} else {
					continue;
				}
			}
		}
	}
	
	/**
	 * Enables the read-UII button and the UII field only while the box is checked; the state
	 * before the first change comes from the layout.
	 */
	class CkWithUiiLockCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
			if (isChecked) {
				BtUiiLock.setEnabled(true);
				EtTagUiiLock.setEnabled(true);
			} else {
				BtUiiLock.setEnabled(false);
				EtTagUiiLock.setEnabled(false);
			}
		}

	}

}
