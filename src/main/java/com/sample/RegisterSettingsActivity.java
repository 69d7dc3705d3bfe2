/*
 * Lets the user write, read, save and reset registers of a UHF module through ModuleControl, using
 * the handle and flag passed in by the launching Intent. Each button handler validates the
 * address, length and data fields in order and shows a toast at the first problem. It then packs
 * the values into two-byte big-endian arrays and makes one ModuleControl call. The handlers share
 * the activity's buffers, so the read result lands in payload and length before being shown in the
 * data field.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.math.BigInteger;

public class RegisterSettingsActivity extends Activity{

	EditText EtAddrReg,EtDataReg,EtLenReg;
	Button BtSetRegister,BtGetRegister,BtResetRegister,BtSaveRegister;
	
	private byte flag=0;
	/**
	 * Static, so the handle stays shared by every instance of this activity. Each onCreate
	 * overwrites it, with -1 when the Intent has no "fd" extra.
	 */
	private static int fd=-1;
	
	/**
	 * These arrays are created once and passed to every ModuleControl call, so all four handlers
	 * reuse the same buffers.
	 */
	byte[] address = new byte[2];
	byte[] payload = new byte[1024];
	int[] length = new int[2];
	byte[] status = new byte[1];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registersettings);
		// The flag defaults to 0 when the Intent has no "flag" extra, and it is handed unchanged
		// to every module call.
		flag = this.getIntent().getByteExtra("flag", (byte) 0);
		fd =this.getIntent().getIntExtra("fd",-1);

		EtAddrReg=(EditText)findViewById(R.id.EtAddrReg);
		EtLenReg=(EditText)findViewById(R.id.EtLenReg);
		EtDataReg=(EditText)findViewById(R.id.EtDataReg);
		BtSetRegister=(Button)findViewById(R.id.BtSetRegister);
		BtGetRegister=(Button)findViewById(R.id.BtGetRegister);
		BtSaveRegister=(Button)findViewById(R.id.BtSaveRegister);
		BtResetRegister=(Button)findViewById(R.id.BtResetRegister);
		
		BtSetRegister.setOnClickListener(new BtSetRegisterClickListener());
		BtGetRegister.setOnClickListener(new BtGetRegisterClickListener());
		BtSaveRegister.setOnClickListener(new BtSaveRegisterClickListener());
		BtResetRegister.setOnClickListener(new BtResetRegisterClickListener());
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Writes length bytes of hex data at a hex address, only after all three fields pass
	 * validation.
	 */
	class BtSetRegisterClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			byte[] addrReg=new byte[2];
			byte[] len=new byte[2];
			String value;
			byte[] valReg;
			int addr,length=0;
			String addrRegStr=EtAddrReg.getText().toString().trim();
			if(addrRegStr.equals("")){
				Toast.makeText(RegisterSettingsActivity.this, "地址 不能为空", Toast.LENGTH_SHORT).show();
			}else if(!Function.isHex(addrRegStr)){
				Toast.makeText(RegisterSettingsActivity.this, "地址 请输入16进制数据", Toast.LENGTH_SHORT).show();
			}else{
				// For example, "1A2B" parses to 0x1A2B and packs as {0x1A, 0x2B}. Only the low 16
				// bits are kept, so "12345" packs as {0x23, 0x45}, and so does "80012345".
				addr=new BigInteger(addrRegStr,16).intValue();
				addrReg[0] = (byte) (addr >> 8);
				addrReg[1] = (byte) (addr&0xFF);
				//长度
				String lenRegStr=EtLenReg.getText().toString().trim();
				if(lenRegStr.equals("")){
					Toast.makeText(RegisterSettingsActivity.this, "长度 不能为空", Toast.LENGTH_SHORT).show();
				}else if(!Function.isDecimal(lenRegStr)){
					Toast.makeText(RegisterSettingsActivity.this, "长度 请输入10进制数据", Toast.LENGTH_SHORT).show();
				}else{
					// The length is decimal, not hex, so "4" packs as {0x00, 0x04}.
					length=Integer.parseInt(lenRegStr);
					len[0] = (byte) (length >> 8);
					len[1] = (byte) (length&0xFF);
					//数据
					value=EtDataReg.getText().toString().trim();
					if(value.equals("")){
						Toast.makeText(RegisterSettingsActivity.this, "数据 不能为空", Toast.LENGTH_SHORT).show();
					}else if(!Function.isHex(value) || value.length() != length*2){
						Toast.makeText(RegisterSettingsActivity.this, "数据 请输入指定长度的16进制数据", Toast.LENGTH_SHORT).show();
					}else{
						valReg=Function.HexStringToBytes(value);
						if (ModuleControl.UhfSetRegister(fd, address, addrReg,
								len, valReg, status, flag)) {
							Toast.makeText(RegisterSettingsActivity.this, "设置寄存器 成功", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(RegisterSettingsActivity.this, "设置寄存器 失败", Toast.LENGTH_SHORT).show();
						}
					}
				}
			}	
		}	
	}
	
	/**
	 * Reads length bytes from a hex address and shows them as hex in the data field. The field is
	 * only changed when the read succeeds.
	 */
	class BtGetRegisterClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			byte[] addrReg=new byte[2];
			byte[] len=new byte[2];
			int addr,length;
			String addrRegStr=EtAddrReg.getText().toString().trim();
			if(addrRegStr.equals("")){
				Toast.makeText(RegisterSettingsActivity.this, "地址 不能为空", Toast.LENGTH_SHORT).show();
			}else if(!Function.isHex(addrRegStr)){
				Toast.makeText(RegisterSettingsActivity.this, "地址 请输入16进制数据", Toast.LENGTH_SHORT).show();
			}else{
				addr=new BigInteger(addrRegStr,16).intValue();
				addrReg[0] = (byte) (addr >> 8);
				addrReg[1] = (byte) (addr&0xFF);
				//长度
				String lenRegStr=EtLenReg.getText().toString().trim();
				if(lenRegStr.equals("")){
					Toast.makeText(RegisterSettingsActivity.this, "长度 不能为空", Toast.LENGTH_SHORT).show();
				}else if(!Function.isDecimal(lenRegStr)){
					Toast.makeText(RegisterSettingsActivity.this, "长度 请输入10进制数据", Toast.LENGTH_SHORT).show();
				}else{
					length=Integer.parseInt(lenRegStr);
					len[0] = (byte) (length >> 8);
					len[1] = (byte) (length&0xFF);
					
					// The qualified name is needed because the local int length hides the
					// activity's int[] length, which is the array this call receives.
					if (ModuleControl.UhfGetRegister(fd, address, addrReg, len, payload, 
							RegisterSettingsActivity.this.length, status, flag)) {
						// Converts the first length[0] bytes of the shared payload buffer, as left
						// by the call above, back to a hex string.
						String str=Function.bytesToHexString(payload,RegisterSettingsActivity.this.length[0]);
						EtDataReg.setText(str);
						Toast.makeText(RegisterSettingsActivity.this, "读取寄存器 成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RegisterSettingsActivity.this, "读取寄存器 失败", Toast.LENGTH_SHORT).show();
					}
					
				}
			}	
		}
	}
	
	/**
	 * Takes no input from the fields, only the handle, the address buffer, the status buffer and
	 * the flag.
	 */
	class BtSaveRegisterClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (ModuleControl.UhfSaveRegister(fd,address, status,flag)) {
						Toast.makeText(RegisterSettingsActivity.this, "保存寄存器 成功", Toast.LENGTH_SHORT).show();
				} else {
						Toast.makeText(RegisterSettingsActivity.this, "保存寄存器 失败", Toast.LENGTH_SHORT).show();
				}
			}	
		}
	
	/**
	 * Like the save handler, this ignores the text fields and reports only success or failure
	 * through a toast.
	 */
	class BtResetRegisterClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if (ModuleControl.UhfResetRegister(fd, address, status,flag)) {
				Toast.makeText(RegisterSettingsActivity.this, "恢复寄存器 成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(RegisterSettingsActivity.this, "恢复寄存器 失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
