/*
 * Lets the user read and write three reader settings through ModuleControl register calls: a
 * packed protocol byte holding Tc, encode and BLF fields, TRext, and session. onCreate takes the
 * device handle, flag and protocol selector from the launching Intent, fills the BLF spinner with
 * the label list for that selector, then reads all three settings once so the spinners start at
 * the device's current values. Each Get/Set helper builds a two-byte register address and a length
 * of 0x00 0x01, then calls UhfGetRegister or UhfSetRegister. The button listeners convert between
 * spinner positions and register values and report the result with a Toast, all sharing the
 * activity's address, payload, length and status buffers.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.util.ArrayList;
import java.util.List;

public class ProtocolParameterActivity extends Activity {
	
	Spinner SpinnerTc;
	Spinner SpinnerEncode;
	Spinner SpinnerBlf;
	Spinner SpinnerTRext;
	Spinner SpinnerSession;
	
	Button BtSetProCfg;
	Button BtGetProCfg;
	Button BtSetTRext;
	Button BtGetTRext;
	Button BtSetSession;
	Button BtGetSession;
	
	ArrayAdapter adapterBlf;
	
	/**
	 * Static, so every instance of this activity shares one handle, and each onCreate overwrites
	 * it; it stays -1 when the Intent carries no "fd" extra.
	 */
	private static int fd = -1;
	private byte flag = 0;
	/**
	 * Held as an unsigned 0–255 value; its only use is choosing which BLF label list GetBlf
	 * returns.
	 */
	private static int proSel = 0;
	
	/**
	 * These arrays are passed to every ModuleControl call, and read results are taken from
	 * payload[0] afterwards, so each read replaces the previous one's data.
	 */
	byte[] address = new byte[2];
	byte[] payload = new byte[1024];
	int[]  length = new int[2];
	byte[] status = new byte[1]; 
	
	List<String> list = new ArrayList<String>();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocolparameter);

		flag = getIntent().getByteExtra("flag",(byte)0);
		fd = getIntent().getIntExtra("fd", -1);
		// The mask makes the byte unsigned so GetBlf's comparisons work: a selector of 0x81
		// arrives as the byte -127, and only after & 0xff does it equal 129 and match 0x81.
		proSel = getIntent().getByteExtra("proSel",(byte)0) & 0xff;
				
		SpinnerTc = (Spinner) findViewById(R.id.SpinnerTc);
		SpinnerEncode = (Spinner) findViewById(R.id.SpinnerEncode);
		SpinnerBlf = (Spinner) findViewById(R.id.SpinnerBlf);
		SpinnerTRext = (Spinner) findViewById(R.id.SpinnerTRext);
		SpinnerSession = (Spinner) findViewById(R.id.SpinnerSession);
		
		BtSetProCfg = (Button) findViewById(R.id.BtSetProCfg);
		BtGetProCfg = (Button) findViewById(R.id.BtGetProCfg);
		BtSetTRext = (Button) findViewById(R.id.BtSetTRext);
		BtGetTRext = (Button) findViewById(R.id.BtGetTRext);
		BtSetSession = (Button) findViewById(R.id.BtSetSession);
		BtGetSession = (Button) findViewById(R.id.BtGetSession);
		
		// The adapter is attached before GetProtocolParameter runs so the restored BLF position
		// indexes this list; a selector outside the handled values yields an empty list and an
		// empty spinner.
		list = GetBlf(proSel);
		adapterBlf = new ArrayAdapter<String>(this,R.layout.blf,R.id.TvBlf,list);
		SpinnerBlf.setAdapter(adapterBlf);
				
		BtSetProCfg.setOnClickListener(new BtSetProCfgClickListener());
		BtGetProCfg.setOnClickListener(new BtGetProCfgClickListener());
		BtSetTRext.setOnClickListener(new BtSetTRextClickListener());
		BtGetTRext.setOnClickListener(new BtGetTRextClickListener());
		BtSetSession.setOnClickListener(new BtSetSessionClickListener());
		BtGetSession.setOnClickListener(new BtGetSessionClickListener());
		
		// The three reads are independent, so one failing only shows its own Toast and does not
		// stop the others.
		GetProtocolParameter();
	}
	
    private void GetProtocolParameter()
    {
    	byte tc;
    	byte encode;
    	byte blf;
    	
    	if(GetProCfg(address, payload, length, status)){
			// Bits 7–6 hold Tc, bits 5–4 encode, and bits 3–0 BLF; for example 0x63 gives tc
			// 0x63>>6 = 1, encode (0x23)>>4 = 2, and blf 0x03 = 3.
			tc = (byte) ((payload[0]&0xff)>>6);
			encode = (byte) ((payload[0]&0x3f)>>4);
			blf = (byte) (payload[0]&0x0f);
			SpinnerTc.setSelection(tc);
			SpinnerEncode.setSelection(encode);
			SpinnerBlf.setSelection(blf);
		}
		else{
			Toast.makeText(this, "读取 协议参数 失败", Toast.LENGTH_SHORT).show();
		}
		

		if(GetTRext(address, payload, length, status)){
			// The register value is used directly as the spinner position, so the spinner's item
			// order must match the device's value encoding.
			SpinnerTRext.setSelection(payload[0]);
		}
		else{
			Toast.makeText(this, "读取 TRext 失败", Toast.LENGTH_SHORT).show();
		}
		
		
		if(GetSession(address, payload, length, status)){
			SpinnerSession.setSelection(payload[0]);	
		}
		else{
			Toast.makeText(this, "读取 SESSION 失败", Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Writes one byte to register 0x01 0x02, the same address GetProCfg reads, and returns
     * whatever boolean ModuleControl reports.
     */
    private boolean SetProCfg(byte[] address, byte proCfg, byte[] status)
    {
    	byte[] addrReg = new byte[2];
    	byte[] lenReg = new byte[2];
    	byte[] valReg = new byte[1];
		
		addrReg[0] = 0x01;
		addrReg[1] = 0x02;
		
		lenReg[0] = 0x00;
		lenReg[1] = 0x01;
		
		valReg[0] = proCfg;
		
		return ModuleControl.UhfSetRegister(fd, address, addrReg, lenReg, valReg, status, flag);
    }
    
    /**
     * Reads the register written by SetProCfg into the shared payload; callers decode payload[0]
     * only when this returns true.
     */
    private boolean GetProCfg(byte[] address, byte[] payload, int[] length, byte[] status)
    {
    	byte[] addrReg = new byte[2];
    	byte[] lenReg = new byte[2];
		
		addrReg[0] = 0x01;
		addrReg[1] = 0x02;
		
		lenReg[0] = 0x00;
		lenReg[1] = 0x01;
		
		return ModuleControl.UhfGetRegister(fd, address, addrReg, lenReg, payload, length, status, flag);
    }
    
    /**
     * Same pattern as SetProCfg but targets register 0x01 0x03, which GetTRext reads back.
     */
    private boolean SetTRext(byte[] address, byte trext, byte[] status)
    {
    	byte[] addrReg = new byte[2];
    	byte[] lenReg = new byte[2];
    	byte[] valReg = new byte[1];
		
		addrReg[0] = 0x01;
		addrReg[1] = 0x03;
		
		lenReg[0] = 0x00;
		lenReg[1] = 0x01;
		
		valReg[0] = trext;
		
		return ModuleControl.UhfSetRegister(fd, address, addrReg, lenReg, valReg, status, flag);
    }
    
    private boolean GetTRext(byte[] address, byte[] payload, int[] length, byte[] status)
    {
    	byte[] addrReg = new byte[2];
    	byte[] lenReg = new byte[2];
		
		addrReg[0] = 0x01;
		addrReg[1] = 0x03;
		
		lenReg[0] = 0x00;
		lenReg[1] = 0x01;
		
		return ModuleControl.UhfGetRegister(fd, address, addrReg, lenReg, payload, length, status, flag);
    }
    
    /**
     * Same pattern as SetProCfg but targets register 0x01 0x04, which GetSession reads back.
     */
    private boolean SetSession(byte[] address, byte session, byte[] status)
    {
    	byte[] addrReg = new byte[2];
    	byte[] lenReg = new byte[2];
    	byte[] valReg = new byte[1];
    			
		addrReg[0] = 0x01;
		addrReg[1] = 0x04;
		
		lenReg[0] = 0x00;
		lenReg[1] = 0x01;
		
		valReg[0] = session;
		
		return ModuleControl.UhfSetRegister(fd, address, addrReg, lenReg, valReg, status, flag);
    }
    
    private boolean GetSession(byte[] address, byte[] payload, int[] length, byte[] status)
    {
    	byte[] addrReg = new byte[2];
    	byte[] lenReg = new byte[2];
		
		addrReg[0] = 0x01;
		addrReg[1] = 0x04;
		
		lenReg[0] = 0x00;
		lenReg[1] = 0x01;
		
		return ModuleControl.UhfGetRegister(fd, address, addrReg, lenReg, payload, length, status, flag);
    }
    
    /**
     * Maps the protocol selector to BLF labels; selectors that differ only in the top bit, such as
     * 0x01 and 0x81, get the same list, and a label's index is the BLF field value that the set
     * listener writes.
     */
    private List<String> GetBlf(int proType)
    {
    	List<String> list = new ArrayList<String>();
    	
    	if((proType == 0x01)||(proType == 0x81)){
    		list.clear();
    		list.add("80KHz");
        	list.add("128KHz");
        	list.add("160KHz");
        	list.add("213.3333333KHz");
        	list.add("284.4444444KHz");
        	list.add("341.3333333KHz");
        	list.add("426.6666667KHz");
        	list.add("568.8888889KHz");
    	}
    	else if((proType ==0x02)||(proType ==0x82)||(proType ==0x08)||(proType ==0x88)){
    		list.clear();
    		list.add("64KHz");
        	list.add("137.14KHz");
        	list.add("174.55KHz");
        	list.add("320KHz");
        	list.add("128KHz");
        	list.add("274.29KHz");
        	list.add("349.09KHz");
        	list.add("640KHz");
    	}
    	else if((proType ==0x04)||(proType ==0x84)){
    		list.clear();
    		list.add("640KHz");
        	list.add("320KHz");
        	list.add("160KHz");	
    	}
    		
    	return list;
    }
    
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	

	class BtSetProCfgClickListener implements OnClickListener
	{

		@Override
		public void onClick(View v) {
			byte proCfg;
			byte tc = (byte) SpinnerTc.getSelectedItemPosition();
	    	byte encode = (byte) SpinnerEncode.getSelectedItemPosition();
	    	byte blf = (byte) SpinnerBlf.getSelectedItemPosition();
	    	
	    	// Packs the fields to match the decoding, e.g. tc 1, encode 2, blf 3 gives 0x40 | 0x20
	    	// | 0x03 = 0x63; each position must fit its width (Tc and encode at most 3, BLF at
	    	// most 15), or it spills into the neighbouring field.
	    	proCfg = (byte) (tc<<6 | encode<<4 | blf);
	    	
	    	if(SetProCfg(address, proCfg, status)){
				Toast.makeText(ProtocolParameterActivity.this, "设置 协议参数 成功", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(ProtocolParameterActivity.this, "设置 协议参数 失败", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	class BtGetProCfgClickListener implements OnClickListener
	{

		@Override
		public void onClick(View v) {
			byte tc;
	    	byte encode;
	    	byte blf;
	    	
	    	// Same decoding as GetProtocolParameter, with a success Toast added because this read
	    	// is started by the user.
	    	if(GetProCfg(address, payload, length, status)){
				tc = (byte) ((payload[0]&0xff)>>6);
				encode = (byte) ((payload[0]&0x3f)>>4);
				blf = (byte) (payload[0]&0x0f);
				SpinnerTc.setSelection(tc);
				SpinnerEncode.setSelection(encode);
				SpinnerBlf.setSelection(blf);
				Toast.makeText(ProtocolParameterActivity.this, "读取 协议参数 成功", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(ProtocolParameterActivity.this, "读取 协议参数 失败", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	class BtSetTRextClickListener implements OnClickListener
	{

		@Override
		public void onClick(View v) {
			// The selected position itself is the TRext value written, mirroring how GetTRext
			// turns the value back into a position.
			byte trext = (byte) SpinnerTRext.getSelectedItemPosition();
	    	
	    	if(SetTRext(address, trext, status)){
				Toast.makeText(ProtocolParameterActivity.this, "设置 TRext 成功", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(ProtocolParameterActivity.this, "设置 TRext 失败", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	class BtGetTRextClickListener implements OnClickListener
	{

		@Override
		public void onClick(View v) {
			if(GetTRext(address, payload, length, status)){
				SpinnerTRext.setSelection(payload[0]);
				Toast.makeText(ProtocolParameterActivity.this, "读取 TRext 成功", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(ProtocolParameterActivity.this, "读取 TRext 失败", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	class BtSetSessionClickListener implements OnClickListener
	{

		@Override
		public void onClick(View v) {
			// As with TRext, the spinner position is written unchanged as the session value.
			byte session = (byte) SpinnerSession.getSelectedItemPosition();
		    	
		    if(SetSession(address, session, status)){
					Toast.makeText(ProtocolParameterActivity.this, "设置 SESSION 成功", Toast.LENGTH_SHORT).show();
		    }
			else{
				Toast.makeText(ProtocolParameterActivity.this, "设置 SESSION 失败", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
	class BtGetSessionClickListener implements OnClickListener
	{

		@Override
		public void onClick(View v) {
			// Reuses the shared payload, so any earlier read's data is overwritten before
			// payload[0] is applied.
			if(GetSession(address, payload, length, status)){
				SpinnerSession.setSelection(payload[0]);
				Toast.makeText(ProtocolParameterActivity.this, "读取 SESSION 成功", Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(ProtocolParameterActivity.this, "读取 SESSION 失败", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}
