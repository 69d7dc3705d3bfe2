/*
 * Lets the user erase a range of a tag memory bank through ModuleControl, either once or in a
 * repeating loop, and optionally aimed at one tag given by its hex UII. onCreate reads the device
 * handle, flag and protocol selection from the launching intent and wires up the listeners. The
 * erase button checks the address and length, then picks one of four ModuleControl calls based on
 * the single/loop radio buttons and the with-UII checkbox. A single erase records the tag at once,
 * while a loop erase starts a background thread that polls for results and posts each UII to
 * handler, which adds a row to dataList or raises that row's count. The loop runs until the stop
 * button or a back press clears loopFlag, and both of those also stop the module and clear its
 * buffer.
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

public class EraseTagActivity extends Activity
{
	/**
	 * Rows for the result list, each a map with "uii" and "count" keys; it is static, so all
	 * instances share it, and onCreate replaces it with a new empty list.
	 */
	static ArrayList<HashMap<String, String>> dataList;
	/**
	 * Device handle from the launching intent; it is -1 when the extra is missing.
	 */
	private static int fd = -1;
	/**
	 * Protocol selection; it chooses both the bank names shown and the bank codes sent.
	 */
	private static int proSel = 0;
	
	/**
	 * Passed unchanged to every ModuleControl call.
	 */
	private byte flag = 0;
	/**
	 * Keeps the polling threads running; it is set before a loop thread starts and cleared to end
	 * it.
	 */
	private volatile boolean loopFlag = false;
	SimpleAdapter adapter;//ListView设配器
	ArrayAdapter adapterBank;//Bank设配器
	
	CheckBox CkWithUiiErase;
	RadioButton RbEraseSingle;
	RadioButton RbEraseLoop;
	EditText EtTagUiiErase;
	EditText EtPtrErase;
	EditText EtLenErase;
	Spinner SpinnerBankErase;
	
	ListView LvErase;
	
	Button BtUiiErase;
	Button BtErase;
	Button BtClearErase;
	
	/**
	 * Buffers shared by every ModuleControl call but the UII read; after a successful erase without
	 * UII, the code takes the tag number from payload[1] up to payload[length[0] - 1].
	 */
	byte[] address = new byte[2];
	byte[] payload = new byte[1024];
	int[] length = new int[2];
	byte[] status = new byte[1];
	
	List<String> list = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.erasetag);
		
		flag = getIntent().getByteExtra("flag", (byte)0x00);
		fd = getIntent().getIntExtra("fd", -1);
		// The mask turns a negative byte such as -1 into 255, so proSel is never negative.
		proSel = getIntent().getByteExtra("proSel", (byte)0x00) & 0xFF;
		
		dataList = new ArrayList<HashMap<String, String>>();
		// Binds the "uii" and "count" values of each row to the two text views of erasedata_items.
		adapter = new SimpleAdapter(this, dataList, R.layout.erasedata_items, new String[] { "uii", "count" }, new int[] { R.id.TvUii_Erase, R.id.TvCount_Erase });
		
		CkWithUiiErase = (CheckBox)findViewById(R.id.CkWithUiiErase);
		RbEraseSingle = (RadioButton)findViewById(R.id.RbEraseSingle);
		RbEraseLoop = (RadioButton)findViewById(R.id.RbEraseLoop);
		EtTagUiiErase = (EditText)findViewById(R.id.EtTagUiiErase);
		EtPtrErase = (EditText)findViewById(R.id.EtPtrErase);
		EtLenErase = (EditText)findViewById(R.id.EtLenErase);
		SpinnerBankErase = (Spinner)findViewById(R.id.SpinnerBankErase);
		
		LvErase = (ListView)findViewById(R.id.LvErase);
		
		BtUiiErase = (Button)findViewById(R.id.BtUiiErase);
		BtErase = (Button)findViewById(R.id.BtErase);
		BtClearErase = (Button)findViewById(R.id.BtClearErase);
		
		// The UII entry stays disabled until the checkbox turns it on.
		BtUiiErase.setEnabled(false);
		EtTagUiiErase.setEnabled(false);
		
		CkWithUiiErase.setOnCheckedChangeListener(new CkWithUiiEraseCheckedChangeListener());
		BtUiiErase.setOnClickListener(new BtUiiEraseClickListener());
		BtErase.setOnClickListener(new BtEraseClickListener());
		BtClearErase.setOnClickListener(new BtClearEraseClickListener());
		
		// Bank names depend on the protocol, so spinner positions are later mapped back through
		// Bank.GetBank with the same proSel.
		list = Bank.InitBankListByProType(proSel);
		adapterBank = new ArrayAdapter<String>(this, R.layout.bank, R.id.TvBank, list);
		SpinnerBankErase.setAdapter(adapterBank);
	}
	
	//判断是否已存在
	public int checkIsExist(String uiiStr, ArrayList<HashMap<String, String>> tagList)
	{
		// Scans every row without stopping early, so when there are duplicates the last matching
		// index wins; -1 means no row has this UII. Example: with rows A, B, A and uiiStr A, the
		// result is 2.
		int existFlag = -1;
		
		for(int i = 0 ; i < tagList.size() ; i++)
		{
			HashMap<String, String> map = tagList.get(i);
			String tempUiiStr = map.get("uii");
			if(uiiStr != "" && uiiStr.equals(tempUiiStr))
			{
				existFlag = i;
			}
		}
		return existFlag;
	}
	
	/**
	 * Created on the main thread, so the loop threads pass each UII here in a message bundle
	 * instead of touching the list views themselves.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message message)
		{
			Bundle bundle = message.getData();
			String uiiStr = bundle.getString("uii");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("uii", uiiStr);
			map.put("count",  String.valueOf(1));
			if(!uiiStr.equals(null))
			{
				// A new UII is appended with count 1 and the adapter is reattached; for a known
				// UII, a fresh map with the old count plus one (for example "2" becomes "3")
				// replaces the old row.
				int index = checkIsExist(uiiStr, dataList);
				if(index == -1)
				{
					dataList.add(map);
					LvErase.setAdapter(adapter);
				}
				else
				{
					map.put("count",  String.valueOf( Integer.parseInt(dataList.get(index).get("count"), 10) + 1 ));
					dataList.set(index, map);
					adapter.notifyDataSetChanged();
				}
			}
		};
	};
	
	/**
	 * Keeps the UII field and its read button enabled exactly while the checkbox is checked.
	 */
	class CkWithUiiEraseCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if(isChecked)
			{
				BtUiiErase.setEnabled(true);
				EtTagUiiErase.setEnabled(true);
			}
			else
			{
				BtUiiErase.setEnabled(false);
				EtTagUiiErase.setEnabled(false);
			}
		}
	}
	
	class BtUiiEraseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if(CkWithUiiErase.isChecked())
			{
				// Inventories one tag once; for length[0] = 13, bytes 1 to 12 of payload become a
				// 24-character hex string. Local buffers, so a read during a loop erase shares none
				// with its polling thread.
				byte[] payload = new byte[1024];
				int[] length = new int[2];
				boolean result = ModuleControl.UhfInventorySingleTagOnce(fd, address, payload, length, status, flag);
				if(result)
				{
					int uiiLen = length[0] - 1;
					String uiiStr = Function.bytesToHexString(Arrays.copyOfRange(payload, 1, length[0]), uiiLen);
					EtTagUiiErase.setText(uiiStr);
				}
				else
				{
					Toast.makeText(EraseTagActivity.this, "读取标签号失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	class BtEraseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The button label doubles as the state: the idle label starts an erase, and any other
			// label means a loop is running, so the click stops it.
			if(BtErase.getText().toString().trim().equals("擦除数据"))
			{
				int _len, _ptr;
				byte[] ptr = new byte[2];
				byte[] cnt = new byte[2];
				byte bank = (byte)Bank.GetBank(proSel, SpinnerBankErase.getSelectedItemPosition());
				String ptrStr = EtPtrErase.getText().toString().trim();
				if(ptrStr.equals(""))
				{
					Toast.makeText(EraseTagActivity.this, "地址 不能为空", Toast.LENGTH_SHORT).show();
				}
				else
				{
					if(!Function.isDecimal(ptrStr))
					{
						Toast.makeText(EraseTagActivity.this, "地址 请输入十进制数据", Toast.LENGTH_SHORT).show();
					}
					else
					{
						_ptr = Integer.parseInt(ptrStr);
						// The address is sent as two bytes, high byte first; 300 becomes 0x01,
						// 0x2C, and values above 65535 lose their upper bits.
						ptr[0] = (byte) (_ptr >> 8);
						ptr[1] = (byte) (_ptr);
						String LenStr = EtLenErase.getText().toString().trim();
						if(LenStr.equals(""))
						{
							Toast.makeText(EraseTagActivity.this, "长度 不能为空", Toast.LENGTH_SHORT).show();
						}
						else
						{
							if(!Function.isDecimal(LenStr))
							{
								Toast.makeText(EraseTagActivity.this, "长度 请输入十进制数据", Toast.LENGTH_SHORT).show();
							}
							else
							{
								_len = Integer.parseInt(LenStr);
								// The length uses the same high-byte-first two-byte form as the
								// address.
								cnt[0] = (byte) (_len >> 8);
								cnt[1] = (byte) (_len);
								// Four paths follow: single or loop, each with or without a target
								// UII.
								if(RbEraseSingle.isChecked())
								{
									if(CkWithUiiErase.isChecked())
									{
										String uiiStr = EtTagUiiErase.getText().toString().trim();
										if(uiiStr.equals(""))
										{
											Toast.makeText(EraseTagActivity.this, "标签号不能为空", Toast.LENGTH_SHORT).show();
										}
										else if(!Function.isHex(uiiStr))
										{
											Toast.makeText(EraseTagActivity.this, "标签号必须为十六进制数据", Toast.LENGTH_SHORT).show();
										}
										else
										{
											byte[] uii = Function.HexStringToBytes(uiiStr);
											// Two hex characters make one byte, so "A1B2C3D4"
											// gives 4.
											int uiiLen = uiiStr.length()/2;
											// On success, the row records the typed UII, not one
											// read back from payload.
											boolean result = ModuleControl.UhfEraseOnceWithEpc(fd, address, bank, ptr, cnt, uii, uiiLen, payload, length, status, flag);
											if(result)
											{
												HashMap<String, String> map = new HashMap<String, String>();
												map.put("uii", uiiStr);
												map.put("count",  String.valueOf(1));
												int index = checkIsExist(uiiStr, dataList);
												if(index == -1)
												{
													dataList.add(map);
													LvErase.setAdapter(adapter);
												}
												else
												{
													map.put("count",  String.valueOf( Integer.parseInt(dataList.get(index).get("count"), 10) + 1 ));
													dataList.set(index, map);
													adapter.notifyDataSetChanged();
												}
											}
											else
											{
												Toast.makeText(EraseTagActivity.this, "指定标签擦除数据失败", Toast.LENGTH_SHORT).show();
											}
										}
									}
									else
									{
										// With no target, the erased tag's UII is taken from the
										// reply in payload, the same way as in the UII read.
										boolean result = ModuleControl.UhfEraseOnceWithoutEpc(fd, address, bank, ptr, cnt, payload, length, status, flag);
										if(result)
										{
											int uiiLen = length[0] - 1;
											String uiiStr = Function.bytesToHexString(Arrays.copyOfRange(payload, 1, length[0]), uiiLen);
											HashMap<String, String> map = new HashMap<String, String>();
											map.put("uii", uiiStr);
											map.put("count",  String.valueOf(1));
											int index = checkIsExist(uiiStr, dataList);
											if(index == -1)
											{
												dataList.add(map);
												LvErase.setAdapter(adapter);
											}
											else
											{
												map.put("count",  String.valueOf( Integer.parseInt(dataList.get(index).get("count"), 10) + 1 ));
												dataList.set(index, map);
												adapter.notifyDataSetChanged();
											}
										}
										else
										{
											Toast.makeText(EraseTagActivity.this, "不指定标签擦除数据失败", Toast.LENGTH_SHORT).show();
										}
									}
								}
								else
								{
									if(CkWithUiiErase.isChecked())
									{
										String uiiStr = EtTagUiiErase.getText().toString().trim();
										if(uiiStr.equals(""))
										{
											Toast.makeText(EraseTagActivity.this, "标签号不能为空", Toast.LENGTH_SHORT).show();
										}
										else if(!Function.isHex(uiiStr))
										{
											Toast.makeText(EraseTagActivity.this, "标签号必须为十六进制数据", Toast.LENGTH_SHORT).show();
										}
										else
										{
											byte[] uii = Function.HexStringToBytes(uiiStr);
											int uiiLen = uiiStr.length()/2;
											// This call only starts the loop; EraseWithUiiThread
											// collects the results afterwards.
											boolean result = ModuleControl.UhfStartEraseLoopWithEpc(fd, address, bank, ptr, cnt, uii, uiiLen, status, flag);
											if(result)
											{
												// The new label sends the next click to the stop
												// branch; loopFlag must be true before start(), or
												// the thread's loop would exit at once.
												BtErase.setText("停止");
												loopFlag = true;
												new EraseWithUiiThread().start();
											}
											else
											{
												Toast.makeText(EraseTagActivity.this, "开启指定标签循环擦除数据失败", Toast.LENGTH_SHORT).show();
											}
										}
									}
									else
									{
										boolean result = ModuleControl.UhfStartEraseLoopWithoutEpc(fd, address, bank, ptr, cnt, status, flag);
										if(result)
										{
											BtErase.setText("停止");
											loopFlag = true;
											new EraseWithoutUiiThread().start();
										}
										else
										{
											Toast.makeText(EraseTagActivity.this, "开启不指定标签循环擦除数据失败", Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						}
					}
				}
			}
			else
			{
				// Clearing loopFlag lets the polling thread leave its loop; then the module is
				// stopped and its buffer cleared before the label returns to idle.
				loopFlag = false;
				ModuleControl.UhfStopOperation(fd, address, status, flag);
				ModuleControl.UhfClearBuffer(fd, flag);
				BtErase.setText("擦除数据");
			}
		}
	}
	
	/**
	 * Polls for erase results while loopFlag holds, and reports every success under the one target
	 * UII.
	 */
	class EraseWithUiiThread extends Thread
	{
		HashMap<String, String> map;
		public void run()
		{
			// Read once, so editing the field during the loop does not change what is reported.
			String uiiStr = EtTagUiiErase.getText().toString().trim();
			while(loopFlag)
			{
				boolean result = ModuleControl.UhfGetResultFromEraseLoop(fd, payload, length, status, flag);
				if(result)
				{
					Message message = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("uii", uiiStr);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}
	}
	
	/**
	 * The same polling loop, but each success decodes the erased tag's UII from payload, so
	 * different tags get separate rows.
	 */
	class EraseWithoutUiiThread extends Thread
	{
		HashMap<String, String> map;
		public void run()
		{
			while(loopFlag)
			{
				boolean result = ModuleControl.UhfGetResultFromEraseLoop(fd, payload, length, status, flag);
				if(result)
				{
					int uiiLen = length[0] - 1;
					String uiiStr = Function.bytesToHexString(Arrays.copyOfRange(payload, 1, length[0]), uiiLen);
					Message message = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("uii", uiiStr);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}
	}
	
	class BtClearEraseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Clears the rows in place, so the adapter, which holds the same list, shows them
			// empty.
			dataList.clear();
			adapter.notifyDataSetChanged();
		}
	}
	
	public void onBackPressed()
	{
		// Stops any running loop and the module before leaving, in the same order as the stop
		// button.
		loopFlag = false;
		ModuleControl.UhfStopOperation(fd, address, status, flag);
		ModuleControl.UhfClearBuffer(fd, flag);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		// A loop still running when the screen goes without the back key (recreated, or closed
		// by the system) is stopped here, so its poller ends with the screen.
		if (loopFlag)
		{
			loopFlag = false;
			ModuleControl.UhfStopOperation(fd, address, status, flag);
			ModuleControl.UhfClearBuffer(fd, flag);
		}
		super.onDestroy();
	}
}
