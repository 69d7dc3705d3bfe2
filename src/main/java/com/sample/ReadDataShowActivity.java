/*
 * Shows live results of a continuous multi-tag read on a UHF module and counts repeated readings.
 * onCreate takes the device handle, the flag and one or two bank/pointer/length settings from the
 * Intent, then starts the module loop in one-bank or two-bank mode. A matching worker thread polls
 * ModuleControl while loopFlag is true, splits each reply into data and UII bytes, and posts a
 * Message per bank to handler. handler runs on the UI thread and adds a row, or bumps the count of
 * an identical row. The stop button and back key clear loopFlag before stopping the module, so the
 * polling loop ends.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ReadDataShowActivity extends Activity{
	/**
	 * Static, so the worker threads and listeners read the value set in onCreate without being
	 * passed it.
	 */
	private static int fd = -1;
	
	Button BtStop;
	Button BtBack1;
		
	ListView LvAntiRead;
	SimpleAdapter adapter;
	/**
	 * Each row map holds the seven keys bound to the row views; rows are added or replaced only
	 * inside handler.
	 */
	static ArrayList<HashMap<String,String>> dataList;
	TextView TvTagUii_Data;
	TextView TvBank_Data;
	TextView TvPtr_Data;
	TextView TvLen_Data;
	TextView TvCount_Data;
	TextView TvData_Data;
	TextView TvStatus_Data;
	
	private static byte flag;
	/**
	 * Buffers that the start and stop calls get; their contents are never read here.
	 */
	byte[] address = new byte[2];
	byte[] status = new byte[1];
	
	/**
	 * Exactly "1级" selects the one-bank path in startReadData; any other value takes the two-bank
	 * path.
	 */
	private static String optionRead;
	private static byte bank1 = 0;
	private static byte[] ptr1 = new byte[2];
	private static byte[] cnt1 = new byte[2];
	private static byte bank2 = 0;
	private static byte[] ptr2 = new byte[2];
	private static byte[] cnt2 = new byte[2];
	
	/**
	 * Written on the UI thread and read by the worker threads as their loop condition.
	 */
	private volatile boolean loopFlag;
	private static String uiiStr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.antireaddatalist);
		
		fd = getIntent().getIntExtra("fd",0);
		flag = getIntent().getByteExtra("flag", (byte) 0x00);
		
		optionRead = getIntent().getStringExtra("optionRead");
		bank1 = getIntent().getByteExtra("bank1", (byte) 0x00);
		ptr1 = getIntent().getByteArrayExtra("ptr1");
		cnt1 = getIntent().getByteArrayExtra("cnt1");
		// The second-bank fields are loaded only for "2级"; otherwise they keep whatever the static
		// fields already held.
		if("2级".equals(optionRead)){
			bank2 = getIntent().getByteExtra("bank2", (byte) 0x00);
			ptr2 = getIntent().getByteArrayExtra("ptr2");
			cnt2 = getIntent().getByteArrayExtra("cnt2");
		}
		dataList = new ArrayList<HashMap<String,String>>();
		// The adapter wraps the same list object, so later changes to dataList show up once the
		// list is re-bound or notified.
		adapter = new SimpleAdapter(this,dataList,
				R.layout.antireaddatalist_items,
				new String[]{"tagUii_Data","bank_Data","ptr_Data","len_Data","count_Data","data_Data","status_Data"},
				new int[]{R.id.TvTagUii_Data,R.id.TvBank_Data,
				R.id.TvPtr_Data,R.id.TvLen_Data,R.id.TvCount_Data,R.id.TvData_Data,
				R.id.TvStatus_Data});
		
		LvAntiRead = (ListView) findViewById(R.id.LvAntiRead);
		BtStop = (Button) findViewById(R.id.BtStop);
		BtBack1 = (Button) findViewById(R.id.BtBack1);
		
		TvTagUii_Data = (TextView) findViewById(R.id.TvTagUii_Data);
		TvBank_Data = (TextView) findViewById(R.id.TvBank_Data);
		TvPtr_Data = (TextView) findViewById(R.id.TvPtr_Data);
		TvLen_Data = (TextView) findViewById(R.id.TvLen_Data);
		TvCount_Data = (TextView) findViewById(R.id.TvCount_Data);
		TvData_Data = (TextView) findViewById(R.id.TvData_Data);
		TvStatus_Data = (TextView) findViewById(R.id.TvStatus_Data);
		
		BtStop.setOnClickListener(new BtStopClickListener());
		BtBack1.setOnClickListener(new BtBackClickListener());
		startReadData();
	}
	
	private void startReadData(){
		loopFlag = true;
		// The worker thread starts only when the module accepts the start command; on failure only
		// a toast is shown and loopFlag stays true with nothing polling.
		if(optionRead.equals("1级")){
			if(!ModuleControl.UhfStartReadMultiTagsOneBankLoop(fd, address, bank1, ptr1, cnt1, status, flag)){
				Toast.makeText(getApplicationContext(), "开启防碰撞读数据失败", Toast.LENGTH_SHORT).show();
			}else{
				new AntiDataOneBankThread().start();
			}
		}else{
			if(!ModuleControl.UhfStartReadMultiTagsTwoBankLoop(fd, address, bank1, ptr1, cnt1, bank2, ptr2, cnt2, status, flag)){
				Toast.makeText(getApplicationContext(), "开启防碰撞读数据失败", Toast.LENGTH_SHORT).show();
			}else{
				new AntiDataTwoBankThread().start();
			}
		}
	}
	
	class BtStopClickListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			// The button label doubles as the run state: "停止" means reading is active, "继续" means
			// it is paused.
			if(BtStop.getText().equals("停止")){
				// loopFlag is cleared before the stop command so the worker exits its loop instead
				// of polling a stopped module.
				loopFlag = false;
				ModuleControl.UhfStopOperation(fd, address, status, flag);
				ModuleControl.UhfClearBuffer(fd, flag);
				BtStop.setText("继续");
			}else{
				// Resuming calls startReadData, which sets loopFlag again and starts a fresh
				// worker thread.
				startReadData();
				BtStop.setText("停止");
			}
		}
		
	}
	
	class BtBackClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			onBackPressed();
		}	
	}
	
	/**
	 * Compares every field except the count, so the same tag read from another bank or pointer
	 * counts as a separate row. Returns the index of the last matching row, or -1 when none
	 * matches, including for an empty list.
	 */
	public int checkIsExist(String uiiStr, String bankStr, String ptrStr, String lenStr, 
			String dataStr, String errorStr,ArrayList<HashMap<String, String>> tagList){
		int existFlag = -1;
		
		for(int i = 0;i<tagList.size();i++){
			HashMap<String,String> temp = dataList.get(i);
			String tempUiiStr = temp.get("tagUii_Data");
			String tempBankStr = temp.get("bank_Data");
			String tempPtrStr = temp.get("ptr_Data");
			String tempLenStr = temp.get("len_Data");
			String tempDataStr = temp.get("data_Data");
			String tempErrorStr = temp.get("status_Data");
			
			if((uiiStr.equals(tempUiiStr))&&(bankStr.equals(tempBankStr))&&
					(ptrStr.equals(tempPtrStr))&&(lenStr.equals(tempLenStr))
					&&(dataStr.equals(tempDataStr))&&(errorStr.equals(tempErrorStr))){
				existFlag = i;
			}
		}
		return existFlag;	
	}
		
	//将和标签相同的数据条目的count_Data加1,并更新信息，放在handler中处理
	Handler handler = new Handler(){
		// The Handler was created while the activity was built on the main thread, so this runs on
		// the UI thread and may touch dataList and the views.
		public void handleMessage(android.os.Message msg) {
			Bundle bundle = msg.getData();
			String uiiStr = bundle.getString("uiiStr");
			String dataStr = bundle.getString("dataStr");
			String bank = bundle.getString("bank");
			String ptr = bundle.getString("ptr");
			String cnt = bundle.getString("cnt");
			String status = bundle.getString("status");
			
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("tagUii_Data", uiiStr);
			map.put("bank_Data", bank);
			map.put("ptr_Data", ptr);
			map.put("len_Data", cnt);
			// A new row starts at 1; the count only grows through the duplicate branch below.
			map.put("count_Data", String.valueOf(1));
			map.put("data_Data", dataStr);
			map.put("status_Data", status);
			
			// Replies with an empty UII are dropped and never shown.
			boolean hasUii = !uiiStr.equals("");
			int countFlag = -1;
			if(hasUii){
				
				countFlag = checkIsExist(uiiStr,bank,ptr,cnt,dataStr,status,dataList);
				if(countFlag == -1){	
					dataList.add(map);
					// Re-setting the adapter refreshes the list after the append.
					LvAntiRead.setAdapter(adapter);
				}else{
					// The matching row is replaced by the new map carrying the old count plus one,
					// e.g. "3" becomes "4".
					map.put("count_Data", String.valueOf(Integer.parseInt(dataList.get(countFlag).get("count_Data"), 10)+1));
					dataList.set(countFlag, map);
					adapter.notifyDataSetChanged();//更新Listview数据
				}
			}	
		};
	};
	
	class AntiDataOneBankThread extends Thread{
		HashMap<String, String> map;
		@Override
		public void run() {
			byte[] payload = new byte[1024];
			int[] length = new int[1];
			byte[] status = new byte[1];

			// Polls without waiting between calls until loopFlag is cleared; a false return just
			// retries.
			while(loopFlag){
				if(ModuleControl.UhfGetResultFromOneBankReadLoop(fd, payload, length, status, flag)){								
					// Reply layout: bytes 1–2 are a big-endian data length, the data starts at
					// index 3, and the remaining bytes up to length[0] are the UII. A negative
					// high byte yields a negative length, which the check below rejects.
					int dataLen = ((payload[1]<<8)+(payload[2]&0xFF));
					// Skips replies too short for the header, longer than the buffer, or whose
					// data length runs past the reply.
					if(length[0] < 3 || length[0] > payload.length || dataLen < 0 || dataLen > length[0] - 3){
						continue;
					}
					byte[] data = Arrays.copyOfRange(payload, 3, dataLen + 3);
					// Example: length[0] = 11 with dataLen = 4 gives data at indexes 3–6 and a
					// 4-byte UII at 7–10.
					int uiiLen = length[0] - 3 - dataLen;
					byte[] uii = Arrays.copyOfRange(payload, dataLen+3, length[0]);
					String dataStr = Function.bytesToHexString(data, dataLen);	
					String uiiStr = Function.bytesToHexString(uii, uiiLen);	
					Log.v("BreakPoint", "uiiStr: " + uiiStr);
					Message msg = handler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString("uiiStr", uiiStr);		
					bundle.putString("dataStr", dataStr);
					
					// Bank codes 0–2 get names; every other value is shown as USER.
					if(bank1 ==  0x00){
						bundle.putString("bank", "RESERVED");
					}else if(bank1 == 0x01){
						bundle.putString("bank", "UII");
					}else if(bank1 == 0x02){
						bundle.putString("bank", "TID");
					}else{
						bundle.putString("bank", "USER");	
					}
									
					// Rebuilds the number from its two bytes, e.g. {0x01, 0x2C} gives 256 + 44 =
					// 300; the high byte is signed, so values of 32768 and above show as negative.
					bundle.putString("ptr", String.valueOf((ptr1[0]<<8)+(ptr1[1]&0xFF)));
					bundle.putString("cnt", String.valueOf((cnt1[0]<<8)+(cnt1[1]&0xFF)));
					// Only replies the module reported as successful reach this point.
					bundle.putString("status", "成功");
					
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	class AntiDataTwoBankThread extends Thread{
		HashMap<String, String> map;
		@Override
		public void run() {

			byte[] payload = new byte[1024];
			int[] length = new int[1];
			byte[] status = new byte[1];

			while(loopFlag){
				if(ModuleControl.UhfGetResultFromTwoBankReadLoop(fd, payload, length, status, flag)){				
					int dataLen1 = ((payload[1]<<8)+(payload[2]&0xFF));
					// At least five bytes are needed: one leading byte plus two 2-byte length
					// headers.
					if(length[0] < 5 || length[0] > payload.length || dataLen1 < 0 || dataLen1 > length[0] - 5){
						continue;
					}
					byte[] data1 = Arrays.copyOfRange(payload, 3, 3 + dataLen1);
					
					// The second length header sits right after the first data block; the check
					// above keeps both of its bytes inside the reply.
					int dataLen2 = ((payload[3 + dataLen1]<<8)+(payload[4 + dataLen1]&0xFF));
					if(dataLen2 < 0 || dataLen2 > length[0] - 5 - dataLen1){
						continue;
					}
					byte[] data2 = Arrays.copyOfRange(payload, 5 + dataLen1, 5 + dataLen1 + dataLen2);
					
					// Example: length[0] = 15, dataLen1 = 2, dataLen2 = 4 gives data1 at 3–4, the
					// second header at 5–6, data2 at 7–10 and the UII at 11–14.
					int uiiLen = length[0] - 5 - dataLen1 - dataLen2;
					byte[] uii = Arrays.copyOfRange(payload, 5 + dataLen1 + dataLen2, length[0]);
					
					String dataStr1 = Function.bytesToHexString(data1, dataLen1);	
					String dataStr2 = Function.bytesToHexString(data2, dataLen2);
					String uiiStr = Function.bytesToHexString(uii, uiiLen);
					Log.v("BreakPoint", "uiiStr: " + uiiStr);

						// Each reply becomes two messages with the same UII, one per bank, so the
						// two banks are counted as separate rows.
						Message msg = handler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putString("uiiStr", uiiStr);		
						bundle.putString("dataStr", dataStr1);
						
						if(bank1 ==  0x00){
							bundle.putString("bank", "RESERVED");
						}else if(bank1 == 0x01){
							bundle.putString("bank", "UII");
						}else if(bank1 == 0x02){
							bundle.putString("bank", "TID");
						}else{
							bundle.putString("bank", "USER");	
						}
						
						bundle.putString("ptr", String.valueOf((ptr1[0]<<8)+(ptr1[1]&0xFF)));
						bundle.putString("cnt", String.valueOf((cnt1[0]<<8)+(cnt1[1]&0xFF)));
						bundle.putString("status", "成功");
						
						msg.setData(bundle);
						handler.sendMessage(msg);
						
						Message msg1 = handler.obtainMessage();
						Bundle bundle1 = new Bundle();
						bundle1.putString("uiiStr", uiiStr);		
						bundle1.putString("dataStr", dataStr2);
						
						if(bank2 ==  0x00){
							bundle1.putString("bank", "RESERVED");
						}else if(bank2 == 0x01){
							bundle1.putString("bank", "UII");
						}else if(bank2 == 0x02){
							bundle1.putString("bank", "TID");
						}else{
							bundle1.putString("bank", "USER");	
						}
										
						// These use the second-bank settings, so the row differs from the
						// first-bank row in bank, pointer and length.
						bundle1.putString("ptr", String.valueOf((ptr2[0]<<8)+(ptr2[1]&0xFF)));
						bundle1.putString("cnt", String.valueOf((cnt2[0]<<8)+(cnt2[1]&0xFF)));
						bundle1.putString("status", "成功");
						
						msg1.setData(bundle1);
						handler.sendMessage(msg1);						
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Same stop order as the stop button, so the worker thread ends and the module is idle
		// before the activity finishes.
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
