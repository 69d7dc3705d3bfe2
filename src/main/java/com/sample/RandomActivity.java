/*
 * Requests a random number from the reader through ModuleControl.UhfGetRandom when the button is
 * pressed and shows it as uppercase hex, using the device handle and flag passed in the launching
 * Intent.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.thomas.ModuleControl;

public class RandomActivity extends Activity {

	
	RadioButton Rb8Bytes;
	RadioButton Rb16Bytes;
	EditText EtRandom;
	Button BtRandom;
	
	/**
	 * Static, so all instances share this handle, and each onCreate replaces it; -1 when the
	 * Intent has no "fd" extra.
	 */
	private static int fd = -1;
	private byte flag = 0;
	
	byte[] address = new byte[2];
	byte[] payload = new byte[1024];
	int[]  length = new int[2];
	byte[] status = new byte[1]; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.random);

		flag = getIntent().getByteExtra("flag",(byte)0);
		fd = getIntent().getIntExtra("fd", -1);
		
		Rb8Bytes = (RadioButton) findViewById(R.id.Rb8Bytes);
		Rb16Bytes = (RadioButton) findViewById(R.id.Rb16Bytes);
		EtRandom = (EditText) findViewById(R.id.EtRandom);
		BtRandom = (Button) findViewById(R.id.BtRandom);
		
		BtRandom.setOnClickListener(new BtRandomClickListener());
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	class BtRandomClickListener implements OnClickListener
	{
		
		@Override
		public void onClick(View v) {
			byte option;
			String randomStr;
			
			// Only Rb8Bytes is checked: option 0x00 when it is selected, 0x01 otherwise, so
			// Rb16Bytes's own state is never read.
			if(Rb8Bytes.isChecked()){
				option = 0x00;
			}
			else{
				option = 0x01;
			}
			
			
			if(ModuleControl.UhfGetRandom(fd, address, option, payload, length, status, flag)){
				// length[0] after the call gives the number of payload bytes handed to the hex
				// conversion; the payload and length from earlier requests are overwritten.
				randomStr = (Function.bytesToHexString(payload, length[0])).toUpperCase();
				EtRandom.setText(randomStr);
				Toast.makeText(RandomActivity.this, "获取随机数 成功", Toast.LENGTH_SHORT).show();
			}
			else{
    			Toast.makeText(RandomActivity.this, "获取随机数 失败", Toast.LENGTH_SHORT).show();
    		}
			

		}
		
	}
	
}
