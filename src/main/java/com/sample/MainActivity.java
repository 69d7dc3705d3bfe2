/*
 * Shows a list of reader functions and starts the matching screen when one is tapped. Each screen
 * gets the shared port handle fd and flag, and the tag data screens also get proSel. The
 * connection screen (request 1) returns connFlag, fd and proSel, which onActivityResult keeps in
 * static fields so they outlive this instance. Until connFlag is true, every function except
 * connecting, firmware upgrade and exit only shows a toast asking to connect first. Exiting, by
 * menu item or back key, asks for confirmation, then stops the current operation and closes the
 * port if one is open before ending the process.
 */
package com.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.rscja.deviceapi.exception.ConfigurationException;
import com.thomas.ModuleControl;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends Activity {

	ListView LvMain;
	private SimpleAdapter adapter;
	private ArrayList<HashMap<String, String>> arrayMenu;

	/**
	 * Port handle from the connection screen; -1 means no port is open, and exit() skips the stop
	 * and close calls in that case.
	 */
	private static int fd = -1;
	/**
	 * Set only by a result with code 1; gates every menu entry that talks to an open port.
	 */
	private static boolean connFlag = false;
	/**
	 * Passed unchanged to every screen and to the stop call; nothing in this class changes it.
	 */
	private static byte flag = 2;
	
	/**
	 * Updated by results with code 1 or 2. It is passed only to the multi-tag read, read, write,
	 * erase, lock and protocol parameter screens.
	 */
	private static byte proSel = 0;

	/**
	 * Buffers handed to the stop call on exit; nothing in this class reads them back.
	 */
	byte[] address = new byte[2];
	byte[] status = new byte[1];
	
	com.rscja.deviceapi.Module module = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		arrayMenu = new ArrayList<HashMap<String, String>>();
		LvMain = (ListView) findViewById(R.id.mainLv);

		// The click listener dispatches by comparing these exact labels, so a label renamed here
		// without changing its matching equals check leaves that entry doing nothing.
		String[] array = { "通信初始化", "盘点标签", "防碰撞读数据", "读取数据", "写入数据", "擦除数据", "锁定标签", "销毁标签", "功率设置", "频率设置",
				"天线设置", "寄存器访问", "基本设置", "协议参数设置", "安全管理", "获取随机数", "固件升级", "退出" };

		for (int i = 0; i < array.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("menuItem", array[i]);
			arrayMenu.add(map);
		}
		// Each map's single menuItem key is bound to the TvMenu text view of one row, so the list
		// shows the labels in array order.
		adapter = new SimpleAdapter(this, arrayMenu, R.layout.mainlv_items,
				new String[] { "menuItem" }, new int[] { R.id.TvMenu });
		LvMain.setAdapter(adapter);
		LvMain.setOnItemClickListener(new LvMainItemClickListener());
		powerOn();
	}

	public void exit() {
		new AlertDialog.Builder(this)
				.setTitle("消息")
				.setMessage("确认退出！")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Stop then close, in that order, and only when a port was opened;
								// fd and connFlag are reset either way before the process ends.
								if (fd != -1) {
									ModuleControl.UhfStopOperation(fd,
											address, status, flag);
									ModuleControl.UhfClosePort(fd);
								}
								fd = -1;
								connFlag = false;
								powerOff();
								System.exit(0);
							}
						})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							// Cancelling does nothing, so the port, connection state and process
							// stay as they were.
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Branches on the result code, not the request code. Code 1 replaces connFlag, fd and
		// proSel, code 2 replaces only proSel, and any other code changes nothing. A missing
		// extras bundle also leaves every field as it was.
		if (resultCode == 1) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				connFlag = bundle.getBoolean("connFlag");
				fd = bundle.getInt("fd");
				proSel = bundle.getByte("proSel");
			}
		} else if (resultCode == 2) {
			Bundle bundle = data.getExtras();
			if(bundle != null) {
				proSel = bundle.getByte("proSel");
			}
		}
	}

	@Override
	public void onBackPressed() {

		// The back key never finishes the activity directly; it always goes through the
		// confirmation dialog in exit().
		exit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	/**
	 * Obtains the Module instance and initialises it with 3; powerOff releases the same instance
	 * through free().
	 */
	private void powerOn() {
		try {
			module = com.rscja.deviceapi.Module.getInstance();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
		module.init(3);
	}
	
	private void powerOff() {
		module.free();
	}

	/* lv指定条目点击监听器类 */
	class LvMainItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Intent intent;
			// The clicked row's map is fetched from the list and its label read back to choose the
			// target screen.
			String itemStr = (String) ((HashMap<?, ?>) LvMain
					.getItemAtPosition(position)).get("menuItem");

			if (itemStr.equals("通信初始化")) {
				intent = new Intent();
				intent.putExtra("fd", fd);
				intent.putExtra("flag", flag);
				intent.setClass(MainActivity.this, InitActivity.class);
				// Started for a result so the fd, connFlag and proSel chosen there come back
				// through onActivityResult with result code 1.
				startActivityForResult(intent, 1);
			} else if (itemStr.equals("盘点标签")) {
				// The same guard appears in every branch below except firmware upgrade and exit:
				// without a connection only a short toast asking to connect first is shown and no
				// screen starts.
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.setClass(MainActivity.this, InventoryActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("防碰撞读数据")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.putExtra("proSel", proSel);
					intent.setClass(MainActivity.this,
							ReadMultiTagsActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("读取数据")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.putExtra("proSel", proSel);
					intent.setClass(MainActivity.this, ReadTagActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("写入数据")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.putExtra("proSel", proSel);
					intent.setClass(MainActivity.this, WriteTagActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("擦除数据")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.putExtra("proSel", proSel);
					intent.setClass(MainActivity.this, EraseTagActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("锁定标签")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.putExtra("proSel", proSel);
					intent.setClass(MainActivity.this, LockTagActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("销毁标签")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.setClass(MainActivity.this, KillTagActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("功率设置")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.setClass(MainActivity.this,
							PowerSettingsActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("频率设置")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.setClass(MainActivity.this,
							FrequencySettingsActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("天线设置")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.setClass(MainActivity.this,
							AntennaSettingsActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("寄存器访问")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.setClass(MainActivity.this,
							RegisterSettingsActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("基本设置")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.setClass(MainActivity.this,
							BaseSettingsActivity.class);
					// Started for a result so a changed proSel comes back through onActivityResult
					// with result code 2.
					startActivityForResult(intent, 2);
				}
			} else if (itemStr.equals("协议参数设置")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.putExtra("proSel", proSel);
					intent.setClass(MainActivity.this,
							ProtocolParameterActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("安全管理")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.setClass(MainActivity.this,
							SafetyManageActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("获取随机数")) {
				if (!connFlag) {
					Toast.makeText(getApplicationContext(), "请先进行连接",
							Toast.LENGTH_SHORT).show();
				} else {
					intent = new Intent();
					intent.putExtra("fd", fd);
					intent.putExtra("flag", flag);
					intent.setClass(MainActivity.this, RandomActivity.class);
					startActivity(intent);
				}
			} else if (itemStr.equals("固件升级")) {
				// Unlike the other entries, this one is not gated on connFlag, so it can receive
				// fd as -1 when no port is open.
				intent = new Intent();
				intent.putExtra("fd", fd);
				intent.putExtra("flag", flag);
				intent.setClass(MainActivity.this, UpdateActivity.class);
				startActivity(intent);
			} else if (itemStr.equals("退出")) {
				exit();
			}

		}
	}

}
