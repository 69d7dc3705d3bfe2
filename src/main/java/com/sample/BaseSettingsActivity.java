/*
 * Reads and writes a set of single-value registers on a UHF module through ModuleControl, using a
 * descriptor and flag byte handed in by the launching Intent. Each setting has a private Set/Get
 * pair that fixes a two-byte register address and length and forwards to UhfSetRegister or
 * UhfGetRegister. Button listeners build the value from the widgets for writes, and map the
 * returned payload back onto the widgets for reads. onCreate wires every button and then calls
 * GetBaseSettings once to fill the form from the device. All reads share the instance buffers, so
 * each call overwrites the previous result. The chosen protocol is kept in proSel and handed back
 * to the caller when the user backs out.
 */
package com.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.thomas.ModuleControl;

public class BaseSettingsActivity extends Activity {

	RadioButton RbTestMode, RbHighEffMode;
	RadioButton RbOpenBeep, RbCloseBeep;

	Spinner SpinnerProtocol, SpinnerWorkMode, SpinnerBaudrate;

	EditText EtDeviceAddress, EtTimeout, EtReadInfo;

	Button BtSetProtocol, BtGetProtocol, BtSetWorkMode, BtGetWorkMode,
			BtSetDeviceAddress, BtGetDeviceAddress, BtSetBaudrate,
			BtGetBaudrate, BtSetBeep, BtGetBeep, BtSetTimeout, BtGetTimeout,BtReadInfo;

	/**
	 * Last protocol byte read from or written to the module, and the value onBackPressed returns.
	 * It is static, so it outlives a single instance of this screen. After a read it holds only
	 * the low seven bits; after a successful write it also carries bit 7 when test mode was
	 * chosen.
	 */
	private static byte proSel = 0;
	/**
	 * Descriptor passed to every ModuleControl call. It is set from the "fd" extra in onCreate and
	 * stays -1 when that extra is absent.
	 */
	private static int fd = -1;
	/**
	 * Byte taken from the launching Intent and forwarded unchanged as the last argument of every
	 * ModuleControl call.
	 */
	private byte flag = 0;

	/**
	 * Shared out-parameters for the register calls. address is passed to every call as it stands.
	 * payload receives read data, with one-byte registers landing in payload[0]. length[0] holds
	 * the returned byte count, and status receives the module's status byte. Each call replaces
	 * the previous contents, so a caller must use them before the next call.
	 */
	byte[] address = new byte[2];
	byte[] payload = new byte[1024];
	int[] length = new int[2];
	byte[] status = new byte[1];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basesettings);

		// Both extras are read before GetBaseSettings runs below, because every register call
		// depends on fd and flag.
		flag = this.getIntent().getByteExtra("flag", (byte) 0);
		fd = this.getIntent().getIntExtra("fd", -1);

		RbTestMode = (RadioButton) findViewById(R.id.RbTestMode);
		RbHighEffMode = (RadioButton) findViewById(R.id.RbHighEffMode);
		RbOpenBeep = (RadioButton) findViewById(R.id.RbOpenBeep);
		RbCloseBeep = (RadioButton) findViewById(R.id.RbCloseBeep);

		SpinnerProtocol = (Spinner) findViewById(R.id.SpinnerProtocol);
		SpinnerWorkMode = (Spinner) findViewById(R.id.SpinnerWorkMode);
		SpinnerBaudrate = (Spinner) findViewById(R.id.SpinnerBaudrate);

		EtDeviceAddress = (EditText) findViewById(R.id.EtDeviceAddress);
		EtTimeout = (EditText) findViewById(R.id.EtTimeout);
		EtReadInfo = (EditText)findViewById(R.id.EtReadInfo);

		BtSetProtocol = (Button) findViewById(R.id.BtSetProtocol);
		BtGetProtocol = (Button) findViewById(R.id.BtGetProtocol);
		BtSetWorkMode = (Button) findViewById(R.id.BtSetWorkMode);
		BtGetWorkMode = (Button) findViewById(R.id.BtGetWorkMode);
		BtSetDeviceAddress = (Button) findViewById(R.id.BtSetDeviceAddress);
		BtGetDeviceAddress = (Button) findViewById(R.id.BtGetDeviceAddress);
		BtSetBaudrate = (Button) findViewById(R.id.BtSetBaudrate);
		BtGetBaudrate = (Button) findViewById(R.id.BtGetBaudrate);
		BtSetBeep = (Button) findViewById(R.id.BtSetBeep);
		BtGetBeep = (Button) findViewById(R.id.BtGetBeep);
		BtSetTimeout = (Button) findViewById(R.id.BtSetTimeout);
		BtGetTimeout = (Button) findViewById(R.id.BtGetTimeout);
		BtReadInfo = (Button)findViewById(R.id.BtReadInfo);

		BtSetProtocol.setOnClickListener(new BtSetProtocolClickListener());
		BtGetProtocol.setOnClickListener(new BtGetProtocolClickListener());
		BtSetWorkMode.setOnClickListener(new BtSetWorkModeClickListener());
		BtGetWorkMode.setOnClickListener(new BtGetWorkModeClickListener());
		BtSetDeviceAddress
				.setOnClickListener(new BtSetDeviceAddressClickListener());
		BtGetDeviceAddress
				.setOnClickListener(new BtGetDeviceAddressClickListener());
		BtSetBaudrate.setOnClickListener(new BtSetBaudrateClickListener());
		BtGetBaudrate.setOnClickListener(new BtGetBaudrateClickListener());
		BtSetBeep.setOnClickListener(new BtSetBeepClickListener());
		BtGetBeep.setOnClickListener(new BtGetBeepClickListener());
		BtSetTimeout.setOnClickListener(new BtSetTimeoutClickListener());
		BtGetTimeout.setOnClickListener(new BtGetTimeoutClicklistener());
		BtReadInfo.setOnClickListener(new BtReadInfoClicklistener());

		// Runs only after all listeners are attached, so the form opens showing the module's
		// current values.
		GetBaseSettings();

	}

	/**
	 * Reads the six settings one after another into the shared buffers and copies each into its
	 * widget. A failed read only shows a toast; the remaining reads still run, and that widget
	 * keeps its layout default.
	 */
	private void GetBaseSettings() {
		String str;
		byte proType;

		if (GetProSel(address, payload, length, status)) {
			// Bit 7 flags test mode, the low bits select the protocol
			proType = (byte) (payload[0] & 0x7F);
			if ((payload[0] & 0x80) == 0x80) {
				RbTestMode.setChecked(true);
			} else {
				RbHighEffMode.setChecked(true);
			}
			// Worked case: a payload byte of 0x84 gives proType 0x04 with test mode set, so
			// spinner item 2 is selected. Any code other than 0x01, 0x02 or 0x04 falls through to
			// item 3.
			if (proType == 0x01) {
				SpinnerProtocol.setSelection(0);
			} else if (proType == 0x02) {
				SpinnerProtocol.setSelection(1);
			} else if (proType == 0x04) {
				SpinnerProtocol.setSelection(2);
			} else {
				SpinnerProtocol.setSelection(3);
			}
			proSel = proType;
		} else {
			Toast.makeText(BaseSettingsActivity.this, "读取工作协议 失败",
					Toast.LENGTH_SHORT).show();
		}
		if (GetWorkMode(address, payload, length, status)) {
			// The raw register byte is used as the spinner position, so the spinner's item order
			// must match the module's numbering of work modes.
			SpinnerWorkMode.setSelection(payload[0]);
		} else {
			Toast.makeText(BaseSettingsActivity.this, "读取工作模式 失败",
					Toast.LENGTH_SHORT).show();
		}

		if (GetDevAddr(address, payload, length, status)) {
			// length[0] tells how many payload bytes the module returned, and only those are
			// turned into hex text.
			str = Function.bytesToHexString(payload, length[0]);
			EtDeviceAddress.setText(str);
		} else {
			Toast.makeText(BaseSettingsActivity.this, "读取 设备地址 失败",
					Toast.LENGTH_SHORT).show();
		}

		if (GetBaud(address, payload, length, status)) {
			// Same rule as the work mode: the byte read is the spinner index.
			SpinnerBaudrate.setSelection(payload[0]);
		} else {
			Toast.makeText(BaseSettingsActivity.this, "读取 波特率 失败",
					Toast.LENGTH_SHORT).show();
		}

		if (GetBuz(address, payload, length, status)) {
			// Only 0x01 counts as on; any other value shows the beeper as off.
			if (payload[0] == 0x01) {
				RbOpenBeep.setChecked(true);
			} else {
				RbCloseBeep.setChecked(true);
			}
		} else {
			Toast.makeText(BaseSettingsActivity.this, "读取 蜂鸣器 失败",
					Toast.LENGTH_SHORT).show();
		}

		if (GetTimeOut(address, payload, length, status)) {
			// Shown in decimal, the same base BtSetTimeoutClickListener requires on input.
			EtTimeout.setText((payload[0]&0xff) + "");
		} else {
			Toast.makeText(BaseSettingsActivity.this, "读取 命令超时时间 失败",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Each one-byte setter builds its own payload array and leaves the shared buffer alone. It
	 * passes the same register address and length as its matching getter, so a value written here
	 * is what that getter reads back.
	 */
	private boolean SetProSel(byte[] address, byte proSel, byte[] status) {
		byte[] addr = { 0x01, 0x01 };
		byte[] len = { 0x00, 0x01 };
		byte[] payload = { proSel };
		return ModuleControl.UhfSetRegister(fd, address, addr, len, payload,
				status, flag);
	}

	/**
	 * Getters fill the caller's payload, length and status arrays and return ModuleControl's
	 * success flag. Callers touch the widgets only after a true result.
	 */
	private boolean GetProSel(byte[] address, byte[] payload, int[] length,
			byte[] status) {
		byte[] addr = { 0x01, 0x01 };
		byte[] len = { 0x00, 0x01 };
		return ModuleControl.UhfGetRegister(fd, address, addr, len, payload,
				length, status, flag);
	}

	private boolean SetWorkMode(byte[] address, byte WorkMode, byte[] status) {
		byte[] addr = { 0x01, 0x00 };
		byte[] len = { 0x00, 0x01 };
		byte[] payload = { WorkMode };
		return ModuleControl.UhfSetRegister(fd, address, addr, len, payload,
				status, flag);
	}

	private boolean GetWorkMode(byte[] address, byte[] payload, int[] length,
			byte[] status) {
		byte[] addr = { 0x01, 0x00 };
		byte[] len = { 0x00, 0x01 };
		return ModuleControl.UhfGetRegister(fd, address, addr, len, payload,
				length, status, flag);
	}

	/**
	 * The length here is two bytes instead of one, so DevAddr must hold exactly two bytes.
	 * BtSetDeviceAddressClickListener ensures this by accepting only four hex characters.
	 */
	private boolean SetDevAddr(byte[] address, byte[] DevAddr, byte[] status) {
		byte[] addr = { 0x01, 0x05 };
		byte[] len = { 0x00, 0x02 };
		return ModuleControl.UhfSetRegister(fd, address, addr, len, DevAddr,
				status, flag);
	}

	/**
	 * Reads back the same two-byte register; the caller formats the result using length[0].
	 */
	private boolean GetDevAddr(byte[] address, byte[] payload, int[] length,
			byte[] status) {
		byte[] addr = { 0x01, 0x05 };
		byte[] len = { 0x00, 0x02 };
		return ModuleControl.UhfGetRegister(fd, address, addr, len, payload,
				length, status, flag);
	}

	private boolean SetBaud(byte[] address, byte Baud, byte[] status) {
		byte[] addr = { 0x01, 0x0F };
		byte[] len = { 0x00, 0x01 };
		byte[] payload = { Baud };
		return ModuleControl.UhfSetRegister(fd, address, addr, len, payload,
				status, flag);
	}

	private boolean GetBaud(byte[] address, byte[] payload, int[] length,
			byte[] status) {
		byte[] addr = { 0x01, 0x0F };
		byte[] len = { 0x00, 0x01 };
		return ModuleControl.UhfGetRegister(fd, address, addr, len, payload,
				length, status, flag);
	}

	private boolean SetBuz(byte[] address, byte buz, byte[] status) {
		byte[] addr = { 0x01, 0x09 };
		byte[] len = { 0x00, 0x01 };
		byte[] payload = { buz };
		return ModuleControl.UhfSetRegister(fd, address, addr, len, payload,
				status, flag);
	}

	private boolean GetBuz(byte[] address, byte[] payload, int[] length,
			byte[] status) {
		byte[] addr = { 0x01, 0x09 };
		byte[] len = { 0x00, 0x01 };
		return ModuleControl.UhfGetRegister(fd, address, addr, len, payload,
				length, status, flag);
	}

	private boolean SetTimeOut(byte[] address, byte TimeOut, byte[] status) {
		byte[] addr = { 0x01, 0x0D };
		byte[] len = { 0x00, 0x01 };
		byte[] payload = { TimeOut };
		return ModuleControl.UhfSetRegister(fd, address, addr, len, payload,
				status, flag);
	}

	private boolean GetTimeOut(byte[] address, byte[] payload, int[] length,
			byte[] status) {
		byte[] addr = { 0x01, 0x0D };
		byte[] len = { 0x00, 0x01 };
		return ModuleControl.UhfGetRegister(fd, address, addr, len, payload,
				length, status, flag);
	}
	
	/**
	 * Unlike the register getters, this takes no register address. The module fills payload with a
	 * fixed block that BtReadInfoClicklistener slices into fields.
	 */
	private boolean GetRlmInfo(byte[] address, byte[] payload, int[] length,
			byte[] status) {		
		return ModuleControl.UhfGetRlmInfo(fd, address,payload, length, status, flag);
	}

	@Override
	public void onBackPressed() {
		// setResult must come before super.onBackPressed, which finishes the activity, or the
		// result would not reach the caller. The caller gets result code 0x02 with the current
		// proSel under the key "proSel".
		Intent intent = new Intent();
		intent.putExtra("proSel", proSel);
		setResult(0x02, intent);
		super.onBackPressed();
	}

	class BtSetProtocolClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Starts from zero, ORs in bit 7 for test mode, then adds one protocol bit chosen by
			// the spinner. Example: test mode with item 1 gives 0x80 | 0x02 = 0x82;
			// high-efficiency mode with item 3 gives 0x08.
			byte proType = 0;
			if(RbTestMode.isChecked()==true){
				proType |= 0x80;
			}
			if(SpinnerProtocol.getSelectedItemPosition()==0){
				proType |= 0x01;
			}else if(SpinnerProtocol.getSelectedItemPosition()==1){
				proType |= 0x02;
			}else if(SpinnerProtocol.getSelectedItemPosition()==2){
				proType |= 0x04;
			}else{
				proType |= 0x08;
			}
			if (SetProSel(address, proType, status)) {
				// proSel changes only when the write succeeds, so it never holds a protocol the
				// module refused.
				proSel = proType;
				Toast.makeText(BaseSettingsActivity.this, "设置工作协议 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "设置工作协议 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class BtGetProtocolClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			byte proType;
			// Same decoding as GetBaseSettings, plus a success toast; proSel is refreshed from the
			// module here as well.
			if (GetProSel(address, payload, length, status)) {
				proType = (byte) (payload[0] & 0x7F);
				if ((payload[0] & 0x80) == 0x80) {
					RbTestMode.setChecked(true);
				} else {
					RbHighEffMode.setChecked(true);
				}
				if (proType == 0x01) {
					SpinnerProtocol.setSelection(0);
				} else if (proType == 0x02) {
					SpinnerProtocol.setSelection(1);
				} else if (proType == 0x04) {
					SpinnerProtocol.setSelection(2);
				} else {
					SpinnerProtocol.setSelection(3);
				}
				proSel = proType;
				Toast.makeText(BaseSettingsActivity.this, "读取工作协议 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "读取工作协议 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class BtSetWorkModeClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// The spinner position goes out directly as the register byte, mirroring the read
			// side, which uses the byte as the index.
			byte workMode = (byte) (SpinnerWorkMode.getSelectedItemPosition());
			if (SetWorkMode(address, workMode, status)) {
				Toast.makeText(BaseSettingsActivity.this, "设置工作模式 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "设置工作模式 失败",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	class BtGetWorkModeClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// payload[0] is used right after the call, before any other call can overwrite the
			// shared buffer.
			if (GetWorkMode(address, payload, length, status)) {
				SpinnerWorkMode.setSelection(payload[0]);
				Toast.makeText(BaseSettingsActivity.this, "读取工作模式 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "读取工作模式 失败",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	class BtSetDeviceAddressClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			String str = EtDeviceAddress.getText().toString().trim();
			byte[] DevAddr;
			// Both conditions are needed: four hex characters make exactly the two bytes the
			// device-address register expects. Inputs such as "12" or "12345" are rejected before
			// any device call.
			if (Function.isHex(str)&&str.length()==4) {
				DevAddr = Function.HexStringToBytes(str);
				if (SetDevAddr(address, DevAddr, status)) {
					Toast.makeText(BaseSettingsActivity.this, "设置 设备地址 成功",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(BaseSettingsActivity.this, "设置 设备地址 失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(BaseSettingsActivity.this, "设备地址 请输入2字节的16进制数据",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class BtGetDeviceAddressClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			String str;
			if (GetDevAddr(address, payload, length, status)) {
				// As in the startup read, the hex string covers only the length[0] bytes the
				// module returned.
				str = Function.bytesToHexString(payload, length[0]);
				EtDeviceAddress.setText(str);
				Toast.makeText(BaseSettingsActivity.this, "读取 设备地址 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "读取 设备地址 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class BtSetBaudrateClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// The spinner index is sent as the baud code, matching GetBaud's use of the byte as an
			// index.
			byte baud = (byte) (SpinnerBaudrate.getSelectedItemPosition());
			if (SetBaud(address, baud, status)) {
				Toast.makeText(BaseSettingsActivity.this, "设置 波特率 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "设置 波特率 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class BtGetBaudrateClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			if (GetBaud(address, payload, length, status)) {
				SpinnerBaudrate.setSelection(payload[0]);
				Toast.makeText(BaseSettingsActivity.this, "读取 波特率 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "读取 波特率 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class BtSetBeepClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Stays off unless the open radio button is checked, so the 0x01/0x00 pair matches
			// what the getters treat as on and off.
			byte buz = 0x00;
			if (RbOpenBeep.isChecked() == true) {
				buz = 0x01;
			}
			if (SetBuz(address, buz, status)) {
				Toast.makeText(BaseSettingsActivity.this, "设置 蜂鸣器 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "设置 蜂鸣器 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class BtGetBeepClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Any value other than 0x01 shows the beeper off, the same mapping used at startup.
			if (GetBuz(address, payload, length, status)) {
				if (payload[0] == 0x01) {
					RbOpenBeep.setChecked(true);
				} else {
					RbCloseBeep.setChecked(true);
				}
				Toast.makeText(BaseSettingsActivity.this, "读取 蜂鸣器 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "读取 蜂鸣器 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class BtSetTimeoutClickListener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			String str = EtTimeout.getText().toString().trim();
			// Returns before parsing when isDecimal rejects the text, so nothing is sent to the
			// module.
			if(Function.isDecimal(str)==false){
				Toast.makeText(BaseSettingsActivity.this, "命令超时时间 请输入10进制数据",
						Toast.LENGTH_SHORT).show();
				return;
			}
			if(Integer.parseInt(str) > 255){
				Toast.makeText(BaseSettingsActivity.this, "命令超时时间 应不大于255",
						Toast.LENGTH_SHORT).show();
				return;
			}
			
			// The parsed int is narrowed to a single byte to fit the one-byte register payload.
			byte timeOut = (byte)Integer.parseInt(str);
			if (SetTimeOut(address, timeOut, status)) {
				Toast.makeText(BaseSettingsActivity.this, "设置 命令超时时间 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "设置 命令超时时间 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	class BtGetTimeoutClicklistener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			if (GetTimeOut(address, payload, length, status)) {
				EtTimeout.setText((payload[0]&0xff) + "");
				Toast.makeText(BaseSettingsActivity.this, "读取 命令超时时间 成功",
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(BaseSettingsActivity.this, "读取 命令超时时间 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}
	
	class BtReadInfoClicklistener implements OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Uses local buffers instead of the shared fields, so this read leaves the shared
			// payload, length and status untouched.
			byte[] address = new byte[2];
			byte[] payload = new byte[1024];
			int[] length = new int[1];
			byte[] status = new byte[1];
			byte[] uid = new byte[12];
			byte[] serial = new byte[3];
			byte[] software = new byte[3];
			String info;
			String uidstr;
			String strserial;
			String strsoftware;
			if(GetRlmInfo(address, payload, length, status)==true){
				// Payload layout: bytes 0 to 11 are the uid, 12 to 14 the serial and 15 to 17 the
				// software field. Each slice is copied out and rendered in hex.
				for(int i=0;i<12;i++)
				{
					uid[i] = payload[i];
				}
				uidstr = Function.bytesToHexString(uid, 12);
				
				for(int i=0;i<3;i++)
				{
					serial[i] = payload[12+i];
				}
				strserial = Function.bytesToHexString(serial, 3);
				
				for(int i=0;i<3;i++)
				{
					software[i] = payload[15+i];
				}
				strsoftware = Function.bytesToHexString(software, 3);
				
				// The three hex strings are joined on one line with labels, in the same order they
				// occupy in the payload.
				info = "uid:" + uidstr + " serial:" + strserial + " software:" + strsoftware;
				EtReadInfo.setText(info);
				Toast.makeText(BaseSettingsActivity.this, "读取 设备信息 成功",
						Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(BaseSettingsActivity.this, "读取 设备信息 失败",
						Toast.LENGTH_SHORT).show();
			}

		}

	}
}
