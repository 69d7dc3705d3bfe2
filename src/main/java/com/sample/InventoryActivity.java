/*
 * Drives a UHF tag inventory screen. onCreate reads the device handle fd and flag from the
 * launching intent, binds a SimpleAdapter to the static tagList and attaches the listeners. The
 * inventory button either runs one single-tag read on the UI thread, or starts a reader loop plus
 * a TagThread that polls results and posts them to handler, which merges them into tagList on the
 * UI thread. Both paths dedupe by UII through checkIsExist and raise tagCount on repeats. Pressing
 * the button again, or going back, stops the module operation and clears its buffer, and clearing
 * loopFlag ends the polling thread.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class InventoryActivity extends Activity {

	/**
	 * Backing list of the adapter; each row map holds string values under tagUii, tagLen and
	 * tagCount, the same keys bound to the row views in onCreate.
	 */
	static ArrayList<HashMap<String, String>> tagList;
	SimpleAdapter adapter;
	Button BtClear;
	EditText EtCountOfTags;
	RadioGroup RgInventory;
	RadioButton RbInventorySingle;
	RadioButton RbInventorySingleLoop;
	RadioButton RbInventoryMultiLoop;
	ListView LvTags;
	Button BtInventory;
	private byte flag;
	/**
	 * Stays -1 until onCreate copies the handle from the intent; every ModuleControl call passes
	 * it.
	 */
	private static int fd = -1;
	private volatile boolean loopFlag;
	/**
	 * Mode picked by the radio group: 0 runs one single read, 1 starts a loop with type 1, 3
	 * starts a loop with type 3; onCreate sets it to 1.
	 */
	private static int inventoryFlag;

	private static boolean connFlag;

	/**
	 * Buffers used by the UI-thread calls (single read, start, stop); the single-read path zeroes
	 * them before each call.
	 */
	byte[] address = new byte[2];
	byte[] payload = new byte[1024];
	int[] length = new int[1];
	byte[] status = new byte[1];

	/**
	 * Runs on the thread that created the activity, so TagThread results reach tagList and the
	 * views only through here.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			String tagUii = bundle.getString("tagUii");
			int tagLen = bundle.getInt("tagLen");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("tagUii", tagUii);
			map.put("tagLen", String.valueOf(tagLen));
			// A new tag starts at 1; for a repeat the whole row is replaced by this map with the
			// old count plus one, e.g. "3" becomes "4".
			map.put("tagCount", String.valueOf(1));
			int isExistFLag = -1;
			boolean bool = false;
			try {
				if (tagUii != "" && !tagUii.equals(null)) {
					bool = true;
				} else {
					bool = false;
				}
			} catch (Exception e) {
				Log.v("BreakPoint", "异常：" + e.getMessage());
				e.printStackTrace();
			}
			if (bool) {
				isExistFLag = checkIsExist(tagUii, tagList);
				if (isExistFLag == -1) {
					tagList.add(map);
					// Re-attaching the adapter after an add refreshes the list, as
					// notifyDataSetChanged does in the repeat branch.
					LvTags.setAdapter(adapter);
					EtCountOfTags.setText("" + adapter.getCount());
				} else {
					map.put(
							"tagCount",
							String.valueOf(Integer.parseInt(tagList.get(
									isExistFLag).get("tagCount"), 10) + 1));
					tagList.set(isExistFLag, map);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inventory);
		flag = getIntent().getByteExtra("flag", (byte) 0x00);
		fd = getIntent().getIntExtra("fd", -1);
		loopFlag = false;
		inventoryFlag = 1;

		tagList = new ArrayList<HashMap<String, String>>();
		adapter = new SimpleAdapter(InventoryActivity.this, tagList,
				R.layout.listtag_items, new String[] { "tagUii", "tagLen",
						"tagCount" }, new int[] { R.id.TvTagUii, R.id.TvTagLen,
						R.id.TvTagCount });

		BtClear = (Button) findViewById(R.id.BtClear);
		EtCountOfTags = (EditText) findViewById(R.id.EtCountOfTags);
		RgInventory = (RadioGroup) findViewById(R.id.RgInventory);
		RbInventorySingle = (RadioButton) findViewById(R.id.RbInventorySingle);
		RbInventorySingleLoop = (RadioButton) findViewById(R.id.RbInventorySingleLoop);
		RbInventoryMultiLoop = (RadioButton) findViewById(R.id.RbInventoryMultiLoop);
		BtInventory = (Button) findViewById(R.id.BtInventory);
		LvTags = (ListView) findViewById(R.id.LvTags);

		BtClear.setOnClickListener(new BtClearClickListener());
		EtCountOfTags.setKeyListener(null);
		RgInventory.setOnCheckedChangeListener(new RgInventoryCheckedListener());
		BtInventory.setOnClickListener(new BtInventoryClickListener());
	}

	/**
	 * Linear scan that keeps overwriting the result, so it returns the index of the last row whose
	 * tagUii equals uiiStr; -1 for an empty list or no match.
	 */
	public int checkIsExist(String uiiStr,
			ArrayList<HashMap<String, String>> tagList) {
		int existFlag = -1;
		for (int i = 0; i < tagList.size(); i++) {
			HashMap<String, String> tmpHashMap = tagList.get(i);
			String tempStr = tmpHashMap.get("tagUii");
			if (uiiStr != "") {
				if (uiiStr.equals(tempStr)) {
					existFlag = i;
				}
			}
		}
		return existFlag;
	}

	public class RgInventoryCheckedListener implements
			RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == RbInventorySingle.getId()) {
				inventoryFlag = 0;
			} else if (checkedId == RbInventorySingleLoop.getId()) {
				inventoryFlag = 1;
			} else {
				inventoryFlag = 3;
			}
		}
	}

	public class BtClearClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			EtCountOfTags.setText("");
			// The list is cleared in place because the adapter holds this same instance; the
			// notify then drops the rows from the ListView.
			tagList.clear();
			adapter.notifyDataSetChanged();
		}
	}

	public class BtInventoryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {

			// The button label doubles as state: the idle label starts an inventory, any other
			// label means a loop is running and stops it.
			if (BtInventory.getText().equals("识别标签")) {

				if (inventoryFlag == 0) {
					Arrays.fill(payload, (byte) 0x00);
					Arrays.fill(length, 0);
					Arrays.fill(status, (byte) 0x00);

					if (ModuleControl.UhfInventorySingleTagOnce(fd, address,
							payload, length, status, flag)) {
						// Byte 0 of payload is skipped as not part of the UII; with length[0] =
						// 13, bytes 1 to 12 are copied and uiiLen is 12.
						int uiiLen = length[0] - 1;
						String uiiStr = Function.bytesToHexString(
								Arrays.copyOfRange(payload, 1, length[0]),
								uiiLen);

						HashMap<String, String> map = new HashMap<String, String>();
						map.put("tagUii", uiiStr);
						map.put("tagLen", String.valueOf(uiiLen));
						map.put("tagCount", String.valueOf(1));

						int isExistFLag = checkIsExist(uiiStr, tagList);

						if (isExistFLag == -1) {
							tagList.add(map);
							LvTags.setAdapter(adapter);
						} else {
							map.put(
									"tagCount",
									String.valueOf(Integer.parseInt(tagList
											.get(isExistFLag).get("tagCount"),
											10) + 1));
							tagList.set(isExistFLag, map);
							adapter.notifyDataSetChanged();
						}
						EtCountOfTags.setText("" + adapter.getCount());
					} else {
						Toast.makeText(InventoryActivity.this,
								"单步识别失败 fd:" + fd, Toast.LENGTH_SHORT).show();
					}
				} else {
					if (inventoryFlag == 1) {
						byte type = 1;
						Arrays.fill(status, (byte) 0x00);
						// On success loopFlag is set before the thread starts, otherwise its while
						// loop would exit at once.
						if (ModuleControl.UhfStartInventoryLoop(fd, address,
								type, status, flag)) {
							BtInventory.setText("停止识别");
							loopFlag = true;
							new TagThread().start();
						} else {
							// On a failed start the module is still stopped and its buffer cleared
							// before the toast.
							ModuleControl.UhfStopOperation(fd, address, status,
									flag);
							ModuleControl.UhfClearBuffer(fd, flag);
							Toast.makeText(InventoryActivity.this,
									"开启单标签循环识别失败",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						byte type = 3;
						Arrays.fill(status, (byte) 0x00);
						if (ModuleControl.UhfStartInventoryLoop(fd, address,
								type, status, flag)) {
							BtInventory.setText("停止识别");
							loopFlag = true;
							new TagThread().start();
						} else {
							ModuleControl.UhfStopOperation(fd, address, status,
									flag);
							ModuleControl.UhfClearBuffer(fd, flag);
							Toast.makeText(InventoryActivity.this,
									"开启多标签识别失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}

			} else {
				// Clearing loopFlag first lets TagThread leave its loop before the stop and clear
				// calls.
				loopFlag = false;
				ModuleControl.UhfStopOperation(fd, address, status, flag);
				ModuleControl.UhfClearBuffer(fd, flag);
				BtInventory.setText("识别标签");
			}
		}
	}

	class TagThread extends Thread {

		HashMap<String, String> map;

		public void run() {
			// Local buffers keep this thread off the activity's buffers, which UI-thread calls use
			// at the same time.
			byte[] payload = new byte[1024];
			int[] length = new int[1];
			byte[] status = new byte[1];
			// Polls without pause while loopFlag is set; a false return just retries.
			while (loopFlag) {
				if (ModuleControl.UhfGetResultFromInventoryLoop(fd, payload,
						length, status, flag)) {
					int uiiLen = length[0] - 1;
					String uiiStr = Function.bytesToHexString(Arrays
							.copyOfRange(payload, 1, length[0]), uiiLen);
					// 连续操作
					Message msg = handler.obtainMessage();
					// Keys and types here must match what handleMessage reads.
					Bundle bundle = new Bundle();
					bundle.putString("tagUii", uiiStr);
					bundle.putInt("tagLen", uiiLen);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The reader is stopped and its buffer cleared before super.onBackPressed finishes the
		// activity.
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
}
