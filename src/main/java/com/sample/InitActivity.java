/*
 * Opens a serial port to the reader module, selects its air protocol, and reports the connection
 * back when the user leaves. One button toggles between connecting and disconnecting, keyed on its
 * own label text. On connect, the port path and baud position go to ModuleControl.UhfOpenPort, and
 * the returned fd and the baud position kept in flag are reused by later module calls. The
 * protocol goes through GetProSel and SetProSel, which read and write one register, and
 * onBackPressed hands connFlag, fd and proSel to the caller.
 */
package com.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.util.ArrayList;
import java.util.List;

public class InitActivity extends Activity 
{
    private Spinner SpinnerCom;     
    private Spinner SpinnerBaud;
    private Spinner SpinnerProtocol;
    private Button BtConnect; 
    private String comStr;   
   	SerialPortFinder  serialportfinder;
   	List<String>  list;
  	ArrayAdapter  adapter;
   	/**
   	 * These are static, so they outlive a single instance of the activity within the process; fd
   	 * -1 means no open port.
   	 */
   	private static int fd = -1;
	private static byte flag = 0;    
	
	private static boolean connFlag=false;  
	private static byte proSel=0;
	
	byte[] status = new byte[1];
	byte[] address = new byte[2]; 
	byte[] payload = new byte[1024];  
	int []length = new int[1];   	
		
	private class BtConnectListener  implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{				  
			
			String infoStr = "";
						
			// The label is changed only after the protocol write succeeds, so a failed connect
			// leaves the button on the connect text.
			if(BtConnect.getText().toString().equals("连接设备"))//打开端口
			{
				comStr = (String) SpinnerCom.getSelectedItem();  
				// The baud spinner's row index becomes the device flag used by every later module
				// call.
				flag = (byte) SpinnerBaud.getSelectedItemPosition();
				
				fd = ModuleControl.UhfOpenPort(comStr, flag);
											
				if(fd!=-1)//打开端口操作成功
				{   
					
					// Rows 0 to 2 map to single-bit codes 0x01, 0x02 and 0x04, and any later row
					// maps to 0x08, matching the codes listed above SetProSel.
					int proSelT = SpinnerProtocol.getSelectedItemPosition();
					
					if(proSelT==0)
					{
						//EPCC1G2(ISO18000-6C)
						proSel = 0x01;
					}				
					else if(proSelT==1)
					{
						proSel = 0x02;
					}				
					else if(proSelT==2)
					{
						proSel = 0x04;
					}		
					else 
					{
						//GB(18000-6B)
						proSel = 0x08;
					}
					
					

					// The return value is ignored; if the read fails, payload[0] keeps its
					// previous content, which is zero on first use.
					GetProSel(fd,payload,flag);
				    // Keeps only the high bit of the current register value. For example, a
				    // current value of 0x81 with selection 0x04 gives 0x84.
				    proSel |= (0x80&payload[0]);//设置新的协议参数

					if(SetProSel(fd,proSel,flag)) //设置工作协议成功
					{
						BtConnect.setText("断开连接");		
						connFlag = true;
						infoStr += "设置工作协议成功\n";						
					 				
					}
					else 
					{
						infoStr += "设置工作协议失败\n";							
					    infoStr += "连接失败\n";	
						// Closing the port on a failed protocol write and resetting fd means no
						// half-open handle is reported to the caller.
						ModuleControl.UhfClosePort(fd);		
						
						fd = -1;					
					} 	
					
				} 
				else //打开端口操作失败
				{
					infoStr += "连接失败\n";	
				}
								
				Toast.makeText(getApplicationContext(),infoStr, Toast.LENGTH_SHORT).show();	
			} 				
			else //关闭连接
			{			    			    
			    // Any running operation is stopped before closing, and its result is not checked.
			    ModuleControl.UhfStopOperation(fd, address,status,flag); 
			    	
			    if(ModuleControl.UhfClosePort(fd))
				{
			    	BtConnect.setText("连接设备");
			    	fd = -1;
			    	connFlag = false;		    	
		            Toast.makeText(getApplicationContext(),"断开成功", Toast.LENGTH_SHORT).show();				
				}
			    else
			    {
			    	// If closing fails, fd and connFlag stay as they were, so the user can try to
			    	// disconnect again.
			    	BtConnect.setText("断开连接");
		            Toast.makeText(getApplicationContext(),"断开失败", Toast.LENGTH_SHORT).show();				
			    }
			    
			   						
			} 
		}
	}
    
    
    //参数，0x01-EPCC1G2(ISO18000-6C),0x02-tagit2m,0x04-tagit,0x08-gb(ISO18000-6B),
    public boolean SetProSel(int comFD,byte proSel,byte devicePara)
    {
    	// Register 0x0101 and a length of one are written as two-byte high-first pairs, the same
    	// values GetProSel reads.
    	byte []  regAddr = new byte[2];
    	byte []  regLen= new byte[2];
    	byte []  value = new byte[1];
    	
    	regAddr[0]=0x01;
    	regAddr[1]=0x01;    	
    	regLen[0]=0x00;
    	regLen[1]=0x01;  	
    	value[0]=proSel;    	
    	 	
    	
    	if(ModuleControl.UhfSetRegister(comFD, address, regAddr, regLen, value, status, devicePara))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    public boolean GetProSel(int comFD,byte [] proSel,byte devicePara)
    {
    	byte []  regAddr  = new byte[2];
    	byte []  regLen = new byte[2];
    	
    	regAddr[0]=0x01;
    	regAddr[1]=0x01; 
    	regLen[0]=0x00;
    	regLen[1]=0x01;   	
    	
    	// The register content lands in the caller's proSel array, and its length is written to
    	// the length field.
    	if(ModuleControl.UhfGetRegister(comFD, address, regAddr, regLen, proSel, length, status, devicePara))
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init);
        
        SpinnerCom = (Spinner) findViewById(R.id.SpinnerCom);
        SpinnerBaud = (Spinner) findViewById(R.id.SpinnerBaud);   
        SpinnerProtocol = (Spinner) findViewById(R.id.SpinnerProtocol); 
                
        BtConnect = (Button) findViewById(R.id.BtConnect);
        
     	serialportfinder = new SerialPortFinder();
 	    list = new ArrayList<String>();
 	    
 	    // The port list is filled with fixed device paths; serialportfinder is created but not
 	    // used to fill it.
 	    list.add("/dev/ttyMT3");
        list.add("/dev/ttyHSL1");
        list.add("/dev/ttyMT1");
        		
        
     	adapter= new ArrayAdapter<String>(this,R.layout.comitems,R.id.TvCom,list);
     	SpinnerCom.setAdapter(adapter);  
     	SpinnerCom.setPrompt("选择COM口");
     	
     	
        SpinnerBaud.setSelection(2);
               
        
        BtConnect.setOnClickListener(new BtConnectListener());
        // Opened again while connected, the screen offers to close the port that is open.
        if (connFlag) {
            BtConnect.setText("断开连接");
        }
    }

    
    @Override  
    public void onBackPressed() 
    {       
       Intent intent=new Intent();
       intent.putExtra("connFlag", connFlag);
       intent.putExtra("fd",fd);
       intent.putExtra("proSel",proSel);
       
       // The result is set before super.onBackPressed finishes the activity, so the caller
       // receives code 1 with these extras.
       setResult(1, intent);
       
       super.onBackPressed();
           
    }  
    
}
