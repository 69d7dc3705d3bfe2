/*
 * Lets a user write hex data into one memory bank of a UHF tag through ModuleControl, either once
 * or in a continuous loop, and either to a given tag UII or to whichever tag answers. onCreate
 * reads the device handle, flag and protocol selection from the launching Intent and wires up the
 * widgets. The write listener checks pointer, length and data, then calls a single-write or
 * start-loop routine. In loop mode a background thread polls loop results while loopFlag is true
 * and posts each hit to handler, which merges it into dataList. The write button's label decides
 * whether a click starts a write or stops the loop.
 */
package com.sample;

import android.app.Activity;
import android.content.Intent;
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

public class WriteTagActivity extends Activity {
	/************************公共参数*************************************/
	private static int fd = -1;
	/**
	 * Protocol selection, used both to build the bank list and to map a spinner position back to a
	 * bank code.
	 */
	private static int proSel = 0;
	private byte flag = 0;
	/**
	 * Set true when a write loop starts and false on the stop click; the worker threads keep
	 * polling only while it stays true.
	 */
	private volatile boolean loopFlag = false;
	
	/**
	 * Buffers handed to every ModuleControl call but the UII read; after a successful write without
	 * UII, length[0] holds the reply length and payload bytes 1 to length[0]-1 hold the tag UII.
	 */
	byte[] address = new byte[2];
	byte[] payload = new byte[1024];
	int[] length = new int[2];
	byte[] status = new byte[1];
	
	CheckBox CkWithUiiWrite;
	 
	Button BtUiiWrite;
	Button BtWrite;
	Button BtClearWrite;
	
	RadioButton RbWriteSingle;
	RadioButton RbWriteLoop;
	
	EditText EtTagUiiWrite;
	EditText EtPtrWrite;
	EditText EtLenWrite;
	EditText EtDataWrite;
	
	Spinner SpinnerBankWrite;
	ArrayAdapter adapterBank;
	List<String> list = new ArrayList<String>();
	
	ListView LvWrite;
	
	/**
	 * Result rows shown in LvWrite, each with the keys uii, data and count; recreated in onCreate
	 * and bound to adapter.
	 */
	static ArrayList<HashMap<String, String>> dataList;
	SimpleAdapter adapter;
	
	/**
	 * Runs on the main thread, so the loop threads hand their results here instead of touching the
	 * list view themselves.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			Bundle bundle = msg.getData();// 获取线程传来的Bundle对象
			String uiiStr = bundle.getString("uii");// 从bundle获取具体数据
			String dataStr = bundle.getString("data");// 从bundle获取具体数据
			
			HashMap<String, String> map = new HashMap<String, String>();
			
			map.put("uii", uiiStr);
			map.put("data", dataStr);
			map.put("count", String.valueOf(1));
			
			if (!uiiStr.equals(null)) {
				// A row with the same UII and data only has its count raised, for example from 1
				// to 2, and is replaced in place.
				int index = checkIsExist(uiiStr, dataStr, dataList);
				if (index == -1) // 不存在标签号记录
				{
					dataList.add(map);
					// Setting the adapter again makes the list show the newly appended row.
					LvWrite.setAdapter(adapter);
				}else {
					map.put("count", String.valueOf(Integer.parseInt(dataList.get(index).get("count"), 10) + 1));
					dataList.set(index, map);
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.writetag);
        
        /**************************获取传递参数*********************************/    
        Intent intent= this.getIntent();
        flag = intent.getByteExtra("flag", (byte)0);
        fd = intent.getIntExtra("fd", -1);
        // Read as a byte and masked with 0xFF so values above 127 stay positive.
        proSel = intent.getByteExtra("proSel", (byte)0) & 0xFF;
        
        dataList = new ArrayList<HashMap<String, String>>();
        // Maps the uii, data and count keys of each row onto the three text views of one list
        // item.
        adapter = new SimpleAdapter(
            	this, dataList, R.layout.writedata_items, 
            	new String[]{"uii", "data", "count"}, 
            	new int[]{R.id.TvUii_Write, R.id.TvData_Write, R.id.TvCount_Write});
        
        CkWithUiiWrite = (CheckBox)findViewById(R.id.CkWithUiiWrite);
        
        RbWriteSingle = (RadioButton)findViewById(R.id.RbWriteSingle);
        RbWriteLoop = (RadioButton)findViewById(R.id.RbWriteLoop);
        
        EtTagUiiWrite= (EditText)findViewById(R.id.EtTagUiiWrite);
        EtPtrWrite= (EditText)findViewById(R.id.EtPtrWrite);
        EtLenWrite= (EditText)findViewById(R.id.EtLenWrite);
        EtDataWrite= (EditText)findViewById(R.id.EtDataWrite);
        
        SpinnerBankWrite = (Spinner)findViewById(R.id.SpinnerBankWrite);
        
        LvWrite = (ListView)findViewById(R.id.LvWrite);
        
        BtUiiWrite = (Button)findViewById(R.id.BtUiiWrite);
        BtWrite = (Button)findViewById(R.id.BtWrite);
        BtClearWrite = (Button)findViewById(R.id.BtClearWrite);
        
        // UII entry and the UII read button stay disabled until the with-UII box is ticked.
        BtUiiWrite.setEnabled(false);
        EtTagUiiWrite.setEnabled(false);
        
        CkWithUiiWrite.setOnCheckedChangeListener(new CkWithUiiWriteCheckedChangeListener());
    	
        BtUiiWrite.setOnClickListener(new BtUiiWriteClickListener());
        
        BtClearWrite.setOnClickListener(new BtClearWriteClickListener());
        
        BtWrite.setOnClickListener(new BtWriteClickListener());
        
        // Bank choices depend on the protocol, so a spinner position must be turned back into a
        // bank code through Bank.GetBank with the same proSel.
        list = Bank.InitBankListByProType(proSel);
        
        adapterBank = new ArrayAdapter(this, R.layout.bank, R.id.TvBank, list);
        SpinnerBankWrite.setAdapter(adapterBank);
    }
    
    class CkWithUiiWriteCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
    	@Override
    	public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
    		// Enables the UII field and its read button only while the box is checked.
    		if (arg1) {
    	        BtUiiWrite.setEnabled(true);
       	        EtTagUiiWrite.setEnabled(true);
			}else {
		        BtUiiWrite.setEnabled(false);
		        EtTagUiiWrite.setEnabled(false);
			}
    	}    	
    }

    /**
     * UII 读取按钮监听器
     */
    class BtUiiWriteClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			if (CkWithUiiWrite.isChecked()) {
				// Inventories one tag; on success the first payload byte is skipped and the next
				// length[0]-1 bytes become the UII hex text, so length[0]=13 gives a 12-byte,
				// 24-digit UII. Local buffers, so a read during a loop write shares none with its
				// polling thread.
				byte[] payload = new byte[1024];
				int[] length = new int[2];
				if (ModuleControl.UhfInventorySingleTagOnce(fd, address, payload,  length, status, flag)) {
					int uiiLen = length[0] - 1;
					String uiiStr = Function.bytesToHexString(Arrays.copyOfRange(payload, 1, length[0]), uiiLen);
					EtTagUiiWrite.setText(uiiStr);
				}else {
					Toast.makeText(WriteTagActivity.this, "读取标签号失败", Toast.LENGTH_SHORT).show();
				}		
			}
		}	
    }
    
    /**
     *     清空按钮
     */
    class BtClearWriteClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			// Clears only the displayed results; nothing is sent to the reader.
			dataList.clear();
			adapter.notifyDataSetChanged();
		}
    }

    class BtWriteClickListener implements View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			// The button label is the mode switch: while it shows the write label a click starts a
			// write, otherwise the click stops a running loop.
			if (BtWrite.getText().toString().trim().equals("写入数据")) {												
				byte[] ptr = new byte[2];
				byte[] cnt = new byte[2];
				// Bank code is computed from the selected spinner position for the current
				// protocol.
				byte bank = (byte)Bank.GetBank(proSel, SpinnerBankWrite.getSelectedItemPosition());
				
				String ptrStr = EtPtrWrite.getText().toString().trim();			
				if (ptrStr.equals("")) {
					Toast.makeText(WriteTagActivity.this, "地址 不能为空", Toast.LENGTH_SHORT).show();
				}else if(!Function.isDecimal(ptrStr)){
					Toast.makeText(WriteTagActivity.this, "地址 请输入十进制数据", Toast.LENGTH_SHORT).show();
				}else {
					int _ptr = Integer.parseInt(ptrStr);
					// Pointer is split into two big-endian bytes, so 300 becomes 0x01, 0x2C; bits
					// above 16 are dropped.
					ptr[0] = (byte)(_ptr >> 8);
					ptr[1] = (byte)(_ptr & 0xFF);
					
					String lenStr = EtLenWrite.getText().toString().trim();
					if (lenStr.equals("")) {
						Toast.makeText(WriteTagActivity.this, "长度 不能为空", Toast.LENGTH_SHORT).show();
					}else if(!Function.isDecimal(lenStr)){
						Toast.makeText(WriteTagActivity.this, "长度 请输入十进制数据", Toast.LENGTH_SHORT).show();
					}else {
						int _len = Integer.parseInt(lenStr);
						// Length is sent the same way, as two big-endian bytes.
						cnt[0] = (byte)(_len >> 8);
						cnt[1] = (byte)(_len & 0xFF);
						
						String dataStr = EtDataWrite.getText().toString().trim();
						//check data
						if (dataStr.length() != _len * 4 || !Function.isHex(dataStr)) {
							Toast.makeText(WriteTagActivity.this, "数据 请输入指定长度的十六进制数据", Toast.LENGTH_SHORT).show();
						}else {
							byte[] data = Function.HexStringToBytes(dataStr);
							
							//单次操作
							if (RbWriteSingle.isChecked()) { 
								if (CkWithUiiWrite.isChecked()) { //指定标签写数据
									String uiiStr = EtTagUiiWrite.getText().toString().trim();
									if (uiiStr.equals("")) {
										Toast.makeText(WriteTagActivity.this, "标签号不能为空", Toast.LENGTH_SHORT).show();
									} else if(!Function.isHex(uiiStr)){
										Toast.makeText(WriteTagActivity.this, "标签号必须为十六进制数据", Toast.LENGTH_SHORT).show();
									} else {
										byte[] uii = Function.HexStringToBytes(uiiStr);
										// UII byte count is half the number of hex digits, so 24
										// digits give 12 bytes.
										int uiiLen = uiiStr.length() / 2;
										
										if (ModuleControl.UhfWriteOnceWithEpc(fd, address, bank, ptr, cnt, data, uii, uiiLen, payload, length, status, flag)) {
											HashMap<String, String> map = new HashMap<String, String>();
											
											map.put("uii", uiiStr);
											map.put("data", dataStr);
											map.put("count", String.valueOf(1));
											
											// Writing the same data to the same tag again raises
											// the existing row's count instead of adding a row.
											int index = checkIsExist(uiiStr, dataStr, dataList);
											if (index == -1) // 不存在标签号记录
											{
												dataList.add(map);
												LvWrite.setAdapter(adapter);
											}else {
												map.put("count", String.valueOf(Integer.parseInt(dataList.get(index).get("count"), 10) + 1));
												dataList.set(index, map);
												adapter.notifyDataSetChanged();
											}
										}else {
											Toast.makeText(WriteTagActivity.this, "指定标签写入数据失败", Toast.LENGTH_SHORT).show();
										}
									}
								}else { // 任意标签写数据
									if (ModuleControl.UhfWriteOnceWithoutEpc(fd, address, bank, ptr, cnt, data, payload, length, status, flag)){
										// The UII of the tag that took the write comes back in
										// payload, laid out as in the inventory read.
										int uiiLen = length[0] - 1;
			    						String uiiStr = Function.bytesToHexString(Arrays.copyOfRange(payload, 1, length[0]), uiiLen);
										
			    						HashMap<String, String> map = new HashMap<String, String>();
										
			    						map.put("uii", uiiStr);
			    						map.put("data", dataStr);
			    						map.put("count", String.valueOf(1));
											
			    						int index = checkIsExist(uiiStr, dataStr, dataList);
			    						if (index == -1) // 不存在标签号记录
			    						{
			    							dataList.add(map);
			    							LvWrite.setAdapter(adapter);
			    						}else {
			    							map.put("count", String.valueOf(Integer.parseInt(dataList.get(index).get("count"), 10) + 1));
			    							dataList.set(index, map);
			    							adapter.notifyDataSetChanged();
			    						}
									}else {
										Toast.makeText(WriteTagActivity.this, "不指定标签写入数据失败", Toast.LENGTH_SHORT).show();
									}
								}
							}else { //循环操作
								if (CkWithUiiWrite.isChecked()) { //指定标签写数据
									String uiiStr = EtTagUiiWrite.getText().toString().trim();
									if (uiiStr.equals("")) {
										Toast.makeText(WriteTagActivity.this, "标签号不能为空", Toast.LENGTH_SHORT).show();
									} else if(!Function.isHex(uiiStr)){
										Toast.makeText(WriteTagActivity.this, "标签号必须为十六进制数据", Toast.LENGTH_SHORT).show();
									} else {
										byte[] uii = Function.HexStringToBytes(uiiStr);
										int uiiLen = uiiStr.length() / 2;
										
										// Only the loop start is sent here; results are collected
										// by WriteWithUiiThread until loopFlag is cleared.
										if (ModuleControl.UhfStartWriteLoopWithEpc(fd, address, bank, ptr, cnt, data, uii, uiiLen, status, flag)) {
											// Relabeling the button sends the next click into the
											// stop branch.
											BtWrite.setText("停止");
											loopFlag = true;
											new WriteWithUiiThread().start();
										}else {
											Toast.makeText(WriteTagActivity.this, "开启指定标签循环写数据失败", Toast.LENGTH_SHORT).show();
										}
									}
								}else { // 任意标签循环写数据
									if (ModuleControl.UhfStartWriteLoopWithoutEpc(fd, address, bank, ptr, cnt, data, status, flag)) {
										BtWrite.setText("停止");
										loopFlag = true;
										new WriteWithoutUiiThread().start();
									}else {
										Toast.makeText(WriteTagActivity.this, "开启不指定标签循环写数据失败", Toast.LENGTH_SHORT).show();
									}
								}
							}
						}
					}
				}
			}else {
				// The flag is cleared first so the polling thread leaves its loop; the reader is
				// then told to stop and its buffer is cleared before the label returns to the
				// write text.
				loopFlag = false;
				
				ModuleControl.UhfStopOperation(fd, address, status, flag);
				ModuleControl.UhfClearBuffer(fd, flag);
				
				BtWrite.setText("写入数据");
			}
		}
    	
    }
    
    /**
     * 不指定标签写线程
     */
    class WriteWithoutUiiThread extends Thread{
    	HashMap<String, String> map;
    	@Override
    	public void run() {
    		// Data text is read once when the thread starts, so edits during the loop do not
    		// change what is reported.
    		String dataStr = EtDataWrite.getText().toString().trim();
    		
    		while(loopFlag){
	    		// Polls with no pause; each successful result has its UII taken from payload and
	    		// posted with the data to handler.
	    		if (ModuleControl.UhfGetResultFromWriteLoop(fd, payload, length, status, flag)) {
	    			int uiiLen = length[0] - 1;
					String uiiStr = Function.bytesToHexString(Arrays.copyOfRange(payload, 1, length[0]), uiiLen);
	    			
	    			Message msg = handler.obtainMessage();
	    			Bundle bundle = new Bundle();
	    			bundle.putString("uii", uiiStr);// 往bundle中put数据
	    			bundle.putString("data", dataStr);// 往bundle中put数据
	    			msg.setData(bundle);// 将bundle添加到msg中
	    			handler.sendMessage(msg);// 将msg传给handler
				}
    		}
    	}
    }
    
    /**
     * 指定标签写线程
     */
    class WriteWithUiiThread extends Thread{
    	HashMap<String, String> map;
    	@Override
    	public void run() {
    		// The target UII stays fixed for this loop, so it is reported as entered and payload
    		// is not parsed.
    		String uiiStr = EtTagUiiWrite.getText().toString().trim();
    		String dataStr = EtDataWrite.getText().toString().trim();
    		
    		while(loopFlag){
	    		if (ModuleControl.UhfGetResultFromWriteLoop(fd, payload, length, status, flag)) {	    		
	    			Message msg = handler.obtainMessage();
	    			Bundle bundle = new Bundle();
	    			bundle.putString("uii", uiiStr);// 往bundle中put数据
	    			bundle.putString("data", dataStr);// 往bundle中put数据
	    			msg.setData(bundle);// 将bundle添加到msg中
	    			handler.sendMessage(msg);// 将msg传给handler
				}
    		}
    	}
    }
    
    /**
     * 判断是否存在此标签号及数据的记录
     * 存在：返回索引
     * 不存在：返回-1
     * @param uiiStr
     * @param dataStr
     * @param tagList
     * @return
     */
    public int checkIsExist(String uiiStr, String dataStr, ArrayList<HashMap<String, String>> tagList) {
        // Scans the whole list and keeps the last matching index; an empty list gives -1.
        int existFlag = -1;

        //判断是否有此数据
        for (int i = 0; i < tagList.size(); i++) {
            HashMap<String, String> temp = tagList.get(i);
            // A row counts as a match only when both its uii and its data equal the given strings.
            String tempUiiStr = temp.get("uii");
            String tempDataStr = temp.get("data");

            if (uiiStr != "" && uiiStr.equals(tempUiiStr) && tempDataStr.equals(dataStr)){
            	existFlag = i;
            }
        }

        return existFlag;
    }
    
    @Override
	public void onBackPressed() {
    	// Stops any running reader operation and clears its buffer before the screen closes.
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
