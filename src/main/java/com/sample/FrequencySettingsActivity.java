/*
 * Lets the user pick a preset or custom frequency plan for the reader module and read back the
 * plan in use. Both buttons work on the port handle fd and device flag passed in the launching
 * Intent, so onCreate must have run before any click. Setting builds the mode, base, start,
 * channel count and spacing from the spinner or the two edit fields and sends them with
 * ModuleControl.UhfSetFrequency. On success it calls ReadFrequency, which decodes the returned
 * payload into a MHz range, shows it in a toast and moves the spinner to match.
 */
package com.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.thomas.ModuleControl;

public class FrequencySettingsActivity extends Activity {

	Spinner SpinnerFreMode;
	EditText EtFreStart;
	EditText EtFreEnd;

	Button BtSetFrequency;
	Button BtGetFrequency;

	/**
	 * Both values are taken from the launching Intent in onCreate and passed unchanged to every
	 * ModuleControl call; fd stays -1 if the caller gave none.
	 */
	private static int fd = -1;
	private byte flag = 0;

	byte[] address = new byte[2];
	byte[] payload = new byte[1024];
	int[] length = new int[2];
	byte[] status = new byte[1];

	byte proType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frequencysettings);

		Intent intent = getIntent();
		flag = intent.getByteExtra("flag", (byte) 0);
		fd = intent.getIntExtra("fd", -1);

		SpinnerFreMode = (Spinner) findViewById(R.id.SpinnerFreMode);
		EtFreStart = (EditText) findViewById(R.id.EtFreStart);
		EtFreEnd = (EditText) findViewById(R.id.EtFreEnd);
		BtSetFrequency = (Button) findViewById(R.id.BtSetFrequency);
		BtGetFrequency = (Button) findViewById(R.id.BtGetFrequency);

		BtSetFrequency.setOnClickListener(new BtSetFrequencyClickListener());
		BtGetFrequency.setOnClickListener(new BtGetFrequencyClickListener());
	}

	/**
	 * 读取频率
	 */

	private void ReadFrequency()
	{

		// These locals shadow the same-named fields, so each read starts from fresh, zeroed
		// buffers.
		byte[] address = new byte[2];
		byte[] payload = new byte[1024];
		int[] length = new int[1];
		byte[] status = new byte[1];

		if (ModuleControl.UhfGetFrequency(fd, address, payload, length,
				status, flag)) {
			byte freMode;
			byte freBase;
			byte freChNum;

			freMode = payload[0];// 频率模式

			freBase = payload[1]; // 频率基点

			freChNum = payload[5]; // 频率通道数

			int freStart;
			// Bytes 2 and 3 form a big-endian whole-MHz start, so 0x03 then 0x86 gives 3*256+134 =
			// 902.
			freStart = (payload[2] & 0xff) << 8;

			byte freDense;
			byte freChSpace;

			freStart += payload[3] & 0xff;

			freDense = payload[4];

			freChSpace = payload[6];

			int startFraction, spanKHz, freEnd, endFraction;
			String freRange = "";

			// The base byte picks the step unit, 50 when zero and 125 otherwise. For example, with
			// base 1, offset 6, 51 channels and spacing 4, startFraction = 750 and spanKHz =
			// 50*4*125 = 25000. The end is then start + 25750/1000 = start + 25, with fraction
			// 25750 % 1000 = 750.
			if (freBase == 0) {
				startFraction = freDense * 50;
				spanKHz = ((freChNum - 1) * freChSpace) * 50;
				freEnd = freStart + (startFraction + spanKHz) / 1000;
				endFraction = ((freDense) * 50 + spanKHz) % 1000;
			} else {
				startFraction = freDense * 125;
				spanKHz = ((freChNum - 1) * freChSpace) * 125;
				freEnd = freStart + (startFraction + spanKHz) / 1000;
				endFraction = ((freDense) * 125 + spanKHz) % 1000;
			}

			// The start's fractional part is printed as the raw startFraction value, without
			// reducing it modulo 1000 as the end's fraction is.
			freRange = freStart + "." + startFraction + " - " + freEnd + "."
					+ endFraction;

			Toast.makeText(FrequencySettingsActivity.this,
					"读取频率成功，频率为：" + freRange + " MHz", Toast.LENGTH_SHORT)
					.show();

			// Only modes 0 to 3 map one-to-one onto spinner rows; any other mode shows row 9, so a
			// plan set from rows 4 to 8 reads back as row 9.
			if (freMode == 0 | freMode == 1 | freMode == 2 | freMode == 3) {
				SpinnerFreMode.setSelection(freMode);
			} else {
				SpinnerFreMode.setSelection(9);
			}
		} else
			Toast.makeText(FrequencySettingsActivity.this, "读取频率失败",
					Toast.LENGTH_SHORT).show();
	}

	class BtSetFrequencyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			byte[] address = new byte[2];
			byte freMode = 0;
			byte freBase = 0;
			byte[] freStart = new byte[2];
			byte freDense = 0;
			byte freChNum = 0;
			byte freChSpace = 0;
			byte freHop = 0;

			byte[] status = new byte[1];

			int startMHz;
			int endMHz;
			int bandwidth;
			int channelCount;

			// The spinner row decides the branch: rows 0 to 3 are sent as the mode, rows 4 to 8
			// are fixed plans, and any later row takes the range typed into the edit fields.
			freMode = (byte) SpinnerFreMode.getSelectedItemPosition();

			if (freMode == 0 | freMode == 1 | freMode == 2 | freMode == 3) {
				// 预设模式，直接使用所选序号
			} else if (freMode == 4) {
				freMode = (byte) 0x84; // 自定义
				freBase = 1; // 频率基点
				// Fixed plans fill the same start, channel-count and spacing fields that the
				// custom branch derives from typed values.
				freStart[0] = 3;
				freStart[1] = (byte) 0x86;
				freDense = 6; // 频率小数部分
				freChNum = 51; // 频率通道个数
				freChSpace = 4;
				freHop = 0x00;
			} else if (freMode == 5) {
				freMode = (byte) 0x84;
				freBase = 1;
				freStart[0] = 3;
				freStart[1] = (byte) 0x9A;
				freDense = 6;
				freChNum = 11;
				freChSpace = 4;
				freHop = 0x00;

			} else if (freMode == 6) {
				freMode = (byte) 0x84;
				freBase = 0;
				freStart[0] = 3;
				freStart[1] = (byte) 0x95;
				freDense = 6;
				freChNum = 7;
				freChSpace = 12;
				freHop = 0x00;
			} else if (freMode == 7) {
				freMode = (byte) 0x84;
				freBase = 1;
				freStart[0] = 3;
				freStart[1] = (byte) 0x86;
				freDense = 6;
				freChNum = 9;
				freChSpace = 4;
				freHop = 0x00;
			} else if (freMode == 8) {
				freMode = (byte) 0x84;
				freBase = 1;
				freStart[0] = 3;
				freStart[1] = (byte) 0x93;
				freDense = 6;
				freChNum = 25;
				freChSpace = 4;
				freHop = 0x00;
			} else {
				// Each check shows a toast and returns before any module call, so invalid input
				// never reaches the device.
				String input = EtFreStart.getText().toString().trim();
				if (!Function.isDecimal(input)) {
					Toast.makeText(FrequencySettingsActivity.this,
							"起始频率 请输入10进制数据", Toast.LENGTH_SHORT).show();
					return;
				}
				startMHz = Integer.parseInt(input);
				if (startMHz < 840) {
					Toast.makeText(FrequencySettingsActivity.this,
							"起始频率 应不小于840MHz", Toast.LENGTH_SHORT).show();
					return;
				}

				input = EtFreEnd.getText().toString().trim();
				if (!Function.isDecimal(input)) {
					Toast.makeText(FrequencySettingsActivity.this,
							"终止频率 请输入10进制数据", Toast.LENGTH_SHORT).show();
					return;
				}
				endMHz = Integer.parseInt(input);
				if (endMHz > 960) {
					Toast.makeText(FrequencySettingsActivity.this,
							"终止频率 应不大于960MHz", Toast.LENGTH_SHORT).show();
					return;
				}

				if (endMHz < startMHz) {
					Toast.makeText(FrequencySettingsActivity.this,
							"终止频率 不应小于 起始频率", Toast.LENGTH_SHORT).show();
					return;
				}

				// Capping the band at 32 MHz keeps the channel count at most 65, within a signed
				// byte.
				if ((endMHz - startMHz) > 32) {
					Toast.makeText(FrequencySettingsActivity.this,
							"频率带宽 不能大于32MHz", Toast.LENGTH_SHORT).show();
					return;
				}

				freMode = (byte) 0x84;
				freBase = 1;
				// The start MHz is split high byte first, matching how ReadFrequency rebuilds it
				// from payload bytes 2 and 3.
				freStart[0] = (byte) (startMHz >> 8);
				freStart[1] = (byte) (startMHz & 0xFF);
				freDense = 0;

				bandwidth = endMHz - startMHz;

				// One channel per 0.5 MHz plus the first. For example, 840 to 872 gives 32000/500
				// + 1 = 65 channels, and equal ends give 1.
				channelCount = (bandwidth * 1000) / 500 + 1;

				freChNum = (byte) channelCount;
				freChSpace = 4;
				freHop = 0x00;
			}

			// The shared address and status buffers are freshly allocated per click, and the
			// module's reply is not inspected beyond the boolean result.
			if (ModuleControl.UhfSetFrequency(fd, address, freMode, freBase,
					freStart, freDense, freChNum, freChSpace, freHop, status,
					flag)) {
				Toast.makeText(FrequencySettingsActivity.this, "设置频率成功",
						Toast.LENGTH_SHORT).show();

				// Reading back after a successful set shows the range the module actually holds,
				// not the one requested.
				ReadFrequency();

			} else
				Toast.makeText(FrequencySettingsActivity.this, "设置频率失败",
						Toast.LENGTH_SHORT).show();
		}
	}

	class BtGetFrequencyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			ReadFrequency();
		}
	}

	/**
	 * Only calls the default behaviour; unlike InitActivity, no result is returned to the caller.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
