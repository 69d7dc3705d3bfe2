/*
 * Drives the kill operation on UHF tags through ModuleControl and keeps a list of killed tag
 * identifiers with how often each was reported. Settings arrive as the "flag" and "fd" intent
 * extras and are passed, with the shared address, payload, length and status buffers, to every
 * module call but the identifier fetch. A single kill reports at once. A loop kill is started on the module, then a
 * background thread polls for results and posts each identifier to the handler, which merges it
 * into dataList through checkIsExist. Pressing the button again, or going back, stops the module
 * operation and clears its buffer.
 */
package com.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class KillTagActivity extends Activity {

	ListView LvKill;
	Button BtUiiKill;
	Button BtKill;
	Button BtClearKill;
	CheckBox CkWithUiiKill;
	RadioButton RbKillSingle;
	RadioButton RbKillLoop;
	EditText EtTagUiiKill;
	/**
	 * Read from the "fd" extra in onCreate and passed unchanged to every ModuleControl call; stays
	 * -1 when the extra is missing.
	 */
	private static int fd = -1;
	
	/**
	 * Rows of the result list, each a map with "uii" and "count" string entries; rebuilt empty in
	 * each onCreate.
	 */
	static ArrayList<HashMap<String,String>> dataList;
	SimpleAdapter adapter;
	
	private byte flag = 0;
	/**
	 * Set true when a kill loop starts; the polling threads keep running while it stays true and
	 * end after the stop branch sets it false.
	 */
	private volatile boolean loopFlag = false;
	
	/**
	 * Buffers filled by the module calls and reused by every call but the identifier fetch,
	 * including those from the polling threads; length[0] gives the number of valid bytes in payload.
	 */
	byte[] address = new byte[2];
	byte[] payload = new byte[1024];
	int[] length = new int[2];
	byte[] status = new byte[1];
	byte proType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.killtag);

		Intent intent = getIntent();
		flag = intent.getByteExtra("flag", (byte)0x00);
		fd = intent.getIntExtra("fd", -1);
		
		dataList = new ArrayList<HashMap<String,String>>();
		adapter = new SimpleAdapter(this, dataList,
										R.layout.killtag_items,
										new String[]{"uii", "count"},// 与下面数组元素要一一对应
										new int[]{R.id.TvUii_Kill, R.id.TvCount_Kill});
		
		CkWithUiiKill = (CheckBox) this.findViewById(R.id.CkWithUiiKill);
		RbKillSingle = (RadioButton) this.findViewById(R.id.RbKillSingle);
		RbKillLoop = (RadioButton) this.findViewById(R.id.RbKillLoop);
		EtTagUiiKill = (EditText) this.findViewById(R.id.EtTagUiiKill);
		LvKill = (ListView) findViewById(R.id.LvKill);
		BtUiiKill = (Button) findViewById(R.id.BtUiiKill);
		BtKill = (Button) findViewById(R.id.BtKill);
		BtClearKill = (Button) findViewById(R.id.BtClearKill);
		
		CkWithUiiKill.setOnCheckedChangeListener(new CkWithUiiKillCheckedChangeListener());
		BtUiiKill.setOnClickListener(new BtUiiKillClickListener());
		BtKill.setOnClickListener(new BtKillClickListener());
		BtClearKill.setOnClickListener(new BtClearKillClickListener());
		
	}

    /**
     * Enables the identifier field and its read button only while the checkbox is checked, so an
     * identifier can be typed or read only when a kill is aimed at a specific tag.
     */
    class CkWithUiiKillCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
    {
        public void onCheckedChanged(CompoundButton CkBox, boolean isChecked) {
            if (isChecked)
    		{
    			BtUiiKill.setEnabled(true);
    			EtTagUiiKill.setEnabled(true);
    		}
    		else 
    		{
    			BtUiiKill.setEnabled(false);
    			EtTagUiiKill.setEnabled(false);
    		}
        }	
    }
    
    class BtUiiKillClickListener implements View.OnClickListener{
		public void onClick(View v) {
			if (CkWithUiiKill.isChecked())
    		{
    			// Reads one tag once and puts its identifier into the edit field; payload byte 0
    			// is skipped, so with length[0] = 13 the 12 bytes payload[1..12] are shown as hex.
    			// Local buffers, so a fetch during a loop kill shares none with its polling thread.
    			byte[] payload = new byte[1024];
    			int[] length = new int[2];
    			if (ModuleControl.UhfInventorySingleTagOnce(fd, address,
    					payload, length, status, flag))
    			{
    				int len = length[0] - 1;
    				byte[] data = Arrays.copyOfRange(payload, 1, length[0]);
    				String output = Function.bytesToHexString(data, len);
    				EtTagUiiKill.setText(output);
    			}
    			else
    			{
    				Toast.makeText(KillTagActivity.this, "读取标签号失败", Toast.LENGTH_SHORT).show();
    			}
    		}
		}	
    }
    
    class BtClearKillClickListener implements View.OnClickListener{
		public void onClick(View v) {
			dataList.clear();
			adapter.notifyDataSetChanged();
		}	
    }
    
    @Override
    public void onBackPressed() {
    	
    	// Stops any running module operation and clears its buffer before the activity closes, so
    	// no loop is left started on the module.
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
    
    /**
     * Chooses its action from the kill button's caption: "销毁标签" starts a kill in the mode set by
     * the radio buttons and checkbox, and any other caption is handled as a stop request.
     */
    class BtKillClickListener implements View.OnClickListener{
		public void onClick(View v) {
    		
			if (BtKill.getText().toString().trim().equals("销毁标签"))
    		{
    			if (RbKillSingle.isChecked())
    			{
    				if (CkWithUiiKill.isChecked())
    				{
    					String str = EtTagUiiKill.getText().toString().trim();
    					if (str.equals(""))
    					{
    						Toast.makeText(KillTagActivity.this, "标签号不能为空", Toast.LENGTH_SHORT).show();
    					}
    					else if(Function.isHex(str) == false)
    					{
    						Toast.makeText(KillTagActivity.this, "标签号必须为十六进制数据", Toast.LENGTH_SHORT).show();
    					}
    					else
    					{
    						// Two hex characters make one byte, so "E2003412" gives uiiLen 4.
    						byte[] uii = Function.HexStringToBytes(str);
    						int uiiLen = str.length()/2;
    						if (ModuleControl.UhfKillOnceWithEpc(fd, address, 
    								uii, uiiLen, payload, length, status, flag))
    			    		{
    							HashMap<String, String> map = new HashMap<String, String>();
    							map.put("uii", str);
    							map.put("count", String.valueOf(1));
    							
    							// A new identifier is appended with count 1; a known one is
    							// replaced by a fresh map whose count is the old count plus one,
    							// so "2" becomes "3".
    							int index = checkIsExist(str, dataList);
    							if (index == -1)
    							{
    								dataList.add(map);
    								LvKill.setAdapter(adapter);
    							}
    							else
    							{
    								map.put("count", String.valueOf(
    										 Integer.parseInt(dataList.get(index).get("count"), 10) + 1));
    								dataList.set(index, map);
    								adapter.notifyDataSetChanged();
    							}
    			    		}
    						else
    						{
    							Toast.makeText(KillTagActivity.this, "指定标签销毁标签失败", Toast.LENGTH_SHORT).show();
    						}
    					}
    				}
    				else
    				{
    					// Kills whichever tag answers and takes its identifier from payload, again
    					// skipping payload[0].
    					if (ModuleControl.UhfKillOnceWithoutEpc(fd, address,
				   				payload, length, status, flag))
						{
    						int uiiLen = length[0]-1;
							String uiiStr = Function.bytesToHexString(Arrays.copyOfRange
									(payload, 1, length[0]), uiiLen);
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("uii", uiiStr);
							map.put("count", String.valueOf(1));
							
							int index = checkIsExist(uiiStr, dataList);
							if (index == -1)
							{
								dataList.add(map);
								LvKill.setAdapter(adapter);
							}
							else
							{
								map.put("count", String.valueOf(
										 Integer.parseInt(dataList.get(index).get("count"), 10) + 1));
								dataList.set(index, map);
								adapter.notifyDataSetChanged();
							}
						}
						else
						{
							Toast.makeText(KillTagActivity.this, "不指定标签销毁标签失败", Toast.LENGTH_SHORT).show();
						}
    				}
    			}
    			else
    			{
    				if (CkWithUiiKill.isChecked())
    				{
    					String str = EtTagUiiKill.getText().toString().trim();
    					if (str.equals(""))
    					{
    						Toast.makeText(KillTagActivity.this, "标签号不能为空", Toast.LENGTH_SHORT).show();
    					}
    					else if(Function.isHex(str) == false)
    					{
    						Toast.makeText(KillTagActivity.this, "标签号必须为十六进制数据", Toast.LENGTH_SHORT).show();
    					}
    					else 
    					{
    						byte[] uii = Function.HexStringToBytes(str);
    						int uiiLen = str.length()/2;
    						if (ModuleControl.UhfStartKillLoopWithEpc(fd, address, 
    								uii, uiiLen, status, flag))
    			    		{
    							// Changing the caption is what sends the next button press into
    							// the stop branch.
    							BtKill.setText("停止");
    							loopFlag = true;
    							new KillWithUiiThread().start();
    			    		}
    						else
    						{
    							Toast.makeText(KillTagActivity.this, "开启指定标签循销毁标签失败", Toast.LENGTH_SHORT).show();
    						}
    					}
    				}
    				else
    				{
    					if (ModuleControl.UhfStartKillLoopWithoutEpc(fd, address, 
    							status, flag))
						{
							BtKill.setText("停止");
							loopFlag = true;
							new KillWithoutUiiThread().start();
						}
						else
						{
							Toast.makeText(KillTagActivity.this, "开启不指定标签循环销毁标签失败", Toast.LENGTH_SHORT).show();
						}
    					
    				}
    			}
    		}
    		else
    		{
    			// Clearing loopFlag first lets the polling thread leave its loop; only then is the
    			// module stopped and its buffer cleared.
    			loopFlag = false;
    			ModuleControl.UhfStopOperation(fd, address, status, flag);
    			ModuleControl.UhfClearBuffer(fd, flag);
    			BtKill.setText("销毁标签");
    		}
		}	
    }
    
    //查看ListView中是否存在该标签，存在的话返回标签在ListView中的位置，否则返回－1
    public int checkIsExist(String uiiStr, ArrayList<HashMap<String,String>> TagList)
    {
    	int existFlag = -1;  
    	HashMap<String, String> map;

    	// Every entry is checked, so with duplicates the last matching index is returned; an empty
    	// list gives -1.
    	for(int i=0; i<TagList.size(); i++)
    	{
    		map = TagList.get(i);
    		String TagStr = map.get("uii");
    		if (uiiStr != "" && uiiStr.equals(TagStr))
    		{
    			existFlag = i;	
    		}	    		
    	}
    	return existFlag;
    }
    /**
     * Polls the started loop kill for results. Each success reports the identifier that was typed
     * in the edit field, read once when the thread starts, not the bytes in payload.
     */
    class KillWithUiiThread extends Thread{
    	HashMap<String, String> map;
    	public void run(){
    		
    		String str = EtTagUiiKill.getText().toString().trim();
    		
			while(loopFlag)
			{
    			if(ModuleControl.UhfGetResultFromKillLoop(fd, payload, length, status, flag))
    			{
    				Message msg = handler.obtainMessage();  
                    Bundle b = new Bundle();// 存放数据  
                    b.putString("uii", str);  
                    msg.setData(b);  
                    handler.sendMessage(msg); // 向Handler发送消息
    			}
			}
		}
    }
    class KillWithoutUiiThread extends Thread{
    	HashMap<String, String> map;
    	public void run(){
    		
    		while(loopFlag)
			{
    			// Each successful poll is decoded from payload[1..length[0]-1] on this thread and
    			// sent to the handler as a string, because changes to the list are left to the
    			// handler.
    			if(ModuleControl.UhfGetResultFromKillLoop(fd, payload, length, status, flag))
    			{
    				int uiiLen = length[0]-1;
    				String uiiStr = Function.bytesToHexString(Arrays.copyOfRange
    						(payload, 1, length[0]), uiiLen);
    				
    				Message msg = handler.obtainMessage();  
                    Bundle b = new Bundle();// 存放数据  
                    b.putString("uii", uiiStr);  
                    msg.setData(b);  
                    handler.sendMessage(msg); // 向Handler发送消息
    			}
			}
		}
    }
    
    /**
     * Created with the activity on the UI thread, so every message from the polling threads is
     * merged into dataList and the list view on that thread. It uses the same add-or-increment
     * rule as the single kill.
     */
    Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
    		
    		Bundle b = msg.getData();// 获取数据  
            String inMessage = b.getString("uii");
            
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	map.put("uii", inMessage);
	    	map.put("count", String.valueOf(1));
			
	    	if(inMessage.equals(null) == false)
	    	{
	    		int index = checkIsExist(inMessage, dataList);
	    		if(index == -1)
	    		{
	    			dataList.add(map);
	    			// The adapter is set again each time a new row is added; existing rows are
	    			// refreshed with notifyDataSetChanged instead.
	    			LvKill.setAdapter(adapter);
	    		}
	    		else
	    		{
	    			map.put("count", String.valueOf(Integer.parseInt(dataList.get(index).get("count"), 10) + 1));
	    			dataList.set(index, map);
	    			adapter.notifyDataSetChanged();
	    		}
	    	}
		}
	};
}
