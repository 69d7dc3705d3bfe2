/*
 * Collects settings for a continuous multi-tag read and opens ReadDataShowActivity with them. The
 * bank spinners are filled from Bank helpers for the protocol in proSel. A checkbox enables a
 * second bank. The button checks each address and length field in order and turns the numbers into
 * 2-byte big-endian arrays. It launches the read screen only when every field needed for the
 * chosen mode passes, sending "1级" or "2级" as the mode.
 */
package com.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ReadMultiTagsActivity extends Activity{
	private static int fd = -1;
	/**
	 * Protocol selector read from the Intent; it picks both the bank list and the code that a
	 * spinner position maps to.
	 */
	private static int proSel = 0;
	private byte flag = 0;
	
	CheckBox ChkBoxSecondLevel;
	
	Spinner SpinnerBankAntiRead;
	Spinner SpinnerBank2AntiRead;
	EditText EtPtrAntiRead;
	EditText EtLenAntiRead;
	EditText EtPtr2AntiRead;
	EditText EtLen2AntiRead;
	
	ArrayAdapter adapterBank;
	ArrayAdapter adapterBank2;
	Button BtAntiRead;
	
	/**
	 * Two separate lists, so each spinner has its own adapter even though both hold the same
	 * entries.
	 */
	List<String> list = new ArrayList<String>();
	List<String> list2 = new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.readmultitags);
		
		flag = getIntent().getByteExtra("flag", (byte) 0x00);
		fd = getIntent().getIntExtra("fd", -1);
		// Masking keeps byte values 0x80–0xFF as 128–255 instead of negative numbers.
		proSel = getIntent().getByteExtra("proSel", (byte) 0x00)&0xFF;
		
		ChkBoxSecondLevel = (CheckBox) findViewById(R.id.ChkBoxSecondLevel);
		SpinnerBankAntiRead = (Spinner) findViewById(R.id.SpinnerBankAntiRead);
		SpinnerBank2AntiRead = (Spinner) findViewById(R.id.SpinnerBank2AntiRead);
		EtPtrAntiRead = (EditText) findViewById(R.id.EtPtrAntiRead);
		EtLenAntiRead = (EditText) findViewById(R.id.EtLenAntiRead);
		EtPtr2AntiRead = (EditText) findViewById(R.id.EtPtr2AntiRead);
		EtLen2AntiRead = (EditText) findViewById(R.id.EtLen2AntiRead);
		BtAntiRead = (Button) findViewById(R.id.BtAntiRead);
		
		ChkBoxSecondLevel.setOnCheckedChangeListener(new ChkBoxSecondLevelCheckedChangeListener());
		BtAntiRead.setOnClickListener(new BtAntiReadClickListener());
		
		// The second-bank inputs start disabled and become editable only when the checkbox is
		// checked.
		SpinnerBank2AntiRead.setEnabled(false);
		EtPtr2AntiRead.setEnabled(false);
		EtLen2AntiRead.setEnabled(false);
		
		list = Bank.InitBankListByProType(proSel);
		list2 = Bank.InitBankListByProType(proSel);
		adapterBank = new ArrayAdapter<String>(this,R.layout.bank,R.id.TvBank,list);
		adapterBank2 = new ArrayAdapter<String>(this,R.layout.bank,R.id.TvBank,list2);
		SpinnerBankAntiRead.setAdapter(adapterBank);
		SpinnerBank2AntiRead.setAdapter(adapterBank2);
	}
	
	class ChkBoxSecondLevelCheckedChangeListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			if(arg1){
				SpinnerBank2AntiRead.setEnabled(true);
				EtPtr2AntiRead.setEnabled(true);
				EtLen2AntiRead.setEnabled(true);
			}else{
				SpinnerBank2AntiRead.setEnabled(false);
				EtPtr2AntiRead.setEnabled(false);
				EtLen2AntiRead.setEnabled(false);
			}
		}	
	}
	
	/**
	 * Validation runs field by field; the first empty or non-decimal field shows a toast, and
	 * nothing is launched.
	 */
	class BtAntiReadClickListener implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			byte bank1 = 0;
			byte[] ptr1 = new byte[2];
			byte[] cnt1 = new byte[2];
			byte bank2 = 0;
			byte[] ptr2 = new byte[2];
			byte[] cnt2 = new byte[2];
			
			// Converts the chosen spinner position into the module's bank code for this protocol.
			bank1 = (byte) Bank.GetBank(proSel, SpinnerBankAntiRead.getSelectedItemPosition());
			//需要对用户输入数据进行判断
			String ptrStr = EtPtrAntiRead.getText().toString().trim();
			if(ptrStr.equals("")){
				Toast.makeText(getApplicationContext(), "地址不能为空", Toast.LENGTH_SHORT).show();
			}else if(!(Function.isDecimal(ptrStr))){
				Toast.makeText(getApplicationContext(), "地址必须为十进制数据", Toast.LENGTH_SHORT).show();
			}else{
				// Only the low 16 bits are kept, big-endian: 300 becomes {0x01, 0x2C}; larger
				// values lose their upper bits.
				ptr1[0] = (byte) (Integer.parseInt(ptrStr)>>8); 
				ptr1[1] = (byte) (Integer.parseInt(ptrStr)&0xFF);
				String lenStr = EtLenAntiRead.getText().toString().trim();
				if(lenStr.equals("")){
					Toast.makeText(getApplicationContext(), "长度不能为空", Toast.LENGTH_SHORT).show();
				}else if(!(Function.isDecimal(lenStr))){
					Toast.makeText(getApplicationContext(), "长度必须为十进制数据", Toast.LENGTH_SHORT).show();
				}else{
					cnt1[0] = (byte) (Integer.parseInt(lenStr)>>8);
					cnt1[1] = (byte) (Integer.parseInt(lenStr)&0xFF);
					// With the checkbox clear, the second-bank fields are ignored and a one-bank
					// read is launched.
					if(!ChkBoxSecondLevel.isChecked()){						
						Intent intent = new Intent();
						intent.putExtra("fd", fd);
						intent.putExtra("flag", flag);
						intent.putExtra("optionRead", "1级");
						intent.putExtra("bank1", bank1);
						intent.putExtra("ptr1", ptr1);
						intent.putExtra("cnt1", cnt1);
						intent.setClass(ReadMultiTagsActivity.this, ReadDataShowActivity.class);
						startActivity(intent);
					}else{
						// The second bank goes through the same empty and decimal checks as the
						// first.
						bank2 = (byte) Bank.GetBank(proSel, SpinnerBank2AntiRead.getSelectedItemPosition());
						ptrStr = EtPtr2AntiRead.getText().toString().trim();
						if(ptrStr.equals("")){
							Toast.makeText(getApplicationContext(), "地址不能为空", Toast.LENGTH_SHORT).show();
						}else if(!(Function.isDecimal(ptrStr))){
							Toast.makeText(getApplicationContext(), "地址必须为十进制数据", Toast.LENGTH_SHORT).show();
						}else{
							ptr2[0] = (byte) (Integer.parseInt(ptrStr)>>8); 
							ptr2[1] = (byte) (Integer.parseInt(ptrStr)&0xFF);
							lenStr = EtLen2AntiRead.getText().toString().trim();
							if(lenStr.equals("")){
								Toast.makeText(getApplicationContext(), "长度不能为空", Toast.LENGTH_SHORT).show();
							}else if(!(Function.isDecimal(lenStr))){
								Toast.makeText(getApplicationContext(), "长度必须为十进制数据", Toast.LENGTH_SHORT).show();
							}else{
								cnt2[0] = (byte) (Integer.parseInt(lenStr)>>8);
								cnt2[1] = (byte) (Integer.parseInt(lenStr)&0xFF);
							
								// Sends both bank settings; the read screen reads the second set
								// only when the mode is "2级".
								Intent intent = new Intent();
								intent.putExtra("fd", fd);
								intent.putExtra("flag", flag);
								intent.putExtra("optionRead", "2级");
								intent.putExtra("bank1", bank1);
								intent.putExtra("ptr1", ptr1);
								intent.putExtra("cnt1", cnt1);
								intent.putExtra("bank2", bank2);
								intent.putExtra("ptr2", ptr2);
								intent.putExtra("cnt2", cnt2);
								intent.setClass(ReadMultiTagsActivity.this, ReadDataShowActivity.class);
								startActivity(intent);
							}
						}
					}
				}
			}	
		}	
	}
	
	/**
	 * Only passes on to the default behaviour; no module command is sent here.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
