/*
 * Reads and sets the reader's output power through the port handle fd and the flag passed in by
 * the main menu. Each spinner position stands for a power in dBm equal to the position plus 10.
 * The two buttons convert between that position and the value sent to or read from the port, and
 * report success or failure in a toast.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.thomas.ModuleControl;

public class PowerSettingsActivity extends Activity {

	Spinner			SpinnerPower;
	Button			BtSetPower;
	Button			BtGetPower;
	
	private static int fd = -1;
	
	private byte flag = 0;
	byte[]	address = new byte[2];
	byte[] payload = new byte[1024];
	int[] length = new int[2];
	byte[] status = new byte[1];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.powersettings);
		
		// If an extra is missing, flag defaults to 0 and fd to -1.
		this.flag = getIntent().getByteExtra("flag", (byte)0);
		PowerSettingsActivity.fd  = getIntent().getIntExtra("fd", -1);
		
		SpinnerPower = (Spinner) findViewById(R.id.SpinnerPower);
		BtSetPower = (Button) findViewById(R.id.BtSetPower);
		BtGetPower = (Button) findViewById(R.id.BtGetPower);
		
		BtSetPower.setOnClickListener(new BtSetPowerClickListener());
		BtGetPower.setOnClickListener(new BtGetPowerClickListener());
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* 读取功率 */
	class BtGetPowerClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			
			if (ModuleControl.UhfGetPower(PowerSettingsActivity.fd, address, payload, length, status, flag)) {
				
				// payload[0] holds the power in dBm; subtracting 10 gives the spinner position, so
				// 26 dBm selects position 16.
				SpinnerPower.setSelection((payload[0] - 10));
				Toast.makeText(PowerSettingsActivity.this, "读取功率成功，功率为：" + payload[0] + "dBm", Toast.LENGTH_SHORT).show();
				
			} else {
				Toast.makeText(PowerSettingsActivity.this, "读取功率失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/* 设置功率 */
	class BtSetPowerClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Position 20 becomes 30 dBm. The spinner entries must start at 10 dBm and rise by one
			// per position for this mapping to hold.
			byte power = (byte) (SpinnerPower.getSelectedItemPosition() + 10);
			
			if (ModuleControl.UhfSetPower(PowerSettingsActivity.fd, address, power, status, flag)) {
				Toast.makeText(PowerSettingsActivity.this, "设置功率成功，功率为：" + power + "dBm", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PowerSettingsActivity.this, "设置功率失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
