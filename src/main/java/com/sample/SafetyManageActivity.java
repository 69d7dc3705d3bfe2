/*
 * Manages keys and the ADF register of a UHF module reached through the fd handle and flag handed
 * over by the launching Intent. Four buttons drive it: set and get write or read one byte at
 * register 0x010A, with the spinner position serving as the ADF value. Save asks the module to
 * keep the selected key type. Download validates a new hex key and, unless ADF is 0 and the key
 * type is not 0, first runs one or two challenge-response rounds before sending the key. All
 * module calls share the address, payload, length and status buffers, so each call overwrites what
 * the previous one left there.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.security.SecureRandom;

public class SafetyManageActivity extends Activity 
{
	/**
	 * fd is static, so every instance shares the handle last read in onCreate; it is -1 when the
	 * Intent carries none.
	 */
	private static int fd=-1;
	private byte flag=0;
	/**
	 * address, payload, length and status are reused as in/out buffers by every module call;
	 * payload can hold 1024 bytes, but only payload[0] is ever read back here.
	 */
	byte[] address= new byte[2];
	byte[] payload=new byte[1024];
	int[] length = new int[2];
	byte[] status=new byte[1];
	Spinner SpinnerKeyType;
    Spinner SpinnerAdf;
    EditText EtMasterKey;
    EditText EtAdfKey;
    EditText EtNewKey;
    Button BtDownloadKey;
    Button BtSaveKey;
    Button BtSetAdf;
    Button BtGetAdf;
	
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.safemanage);	
		
		// With no extras, flag defaults to 0 and fd to -1, and both are passed unchanged to every
		// ModuleControl call.
		flag = getIntent().getByteExtra("flag", (byte) 0);
		fd = getIntent().getIntExtra("fd",-1);
		
        SpinnerKeyType=(Spinner) findViewById(R.id.SpinnerKeyType);
        SpinnerAdf=(Spinner) findViewById(R.id.SpinnerAdf);
        EtMasterKey=(EditText) findViewById(R.id.EtMasterKey);
        EtAdfKey=(EditText) findViewById(R.id.EtAdfKey);
        EtNewKey=(EditText) findViewById(R.id.EtNewKey);
        BtDownloadKey =(Button) findViewById(R.id.BtDownloadKey);
        BtSaveKey=(Button) findViewById(R.id.BtSaveKey);
        BtSetAdf=(Button) findViewById(R.id.BtSetAdf);
        BtGetAdf=(Button) findViewById(R.id.BtGetAdf);
        BtDownloadKey.setOnClickListener( new BtDownloadKeyClickListener());
        BtSaveKey.setOnClickListener( new BtSaveKeyClickListener());
        BtSetAdf.setOnClickListener( new BtSetAdfClickListener());
        BtGetAdf.setOnClickListener( new BtGetAdfClickListener());
	}
	
	/**
	 * Writes one byte at register 0x010A with length 1 and returns the boolean result of
	 * UhfSetRegister, leaving the module status in status.
	 */
	private boolean SetAdf(byte[] address,byte adf,byte[] status)
	{
		byte[] addrReg = {0x01,0x0A};
		byte[] lenReg = {0x00,0x01};
		byte[] valReg = {adf};
		return(ModuleControl.UhfSetRegister(fd, address, addrReg, lenReg, valReg, status,flag));
	}
	
	/**
	 * Reads the same one-byte register that SetAdf writes; on success the value lands in
	 * payload[0], which both GetAdf callers read.
	 */
	private boolean GetAdf(byte[] address,byte[] payload,int[] length,byte[] status)
	{
		byte[] addrReg = {0x01,0x0A};
		byte[] lenReg = {0x00,0x01};
		return(ModuleControl.UhfGetRegister(fd, address, addrReg, lenReg, payload, length, status,flag));
	}
	
	/**
	 * Fills the whole array from a new SecureRandom; here it supplies the 8-byte host challenge
	 * RNm.
	 */
	private void GenerateRandom(byte[] random)
	{
		SecureRandom rand=new SecureRandom();
		rand.nextBytes(random);
	}
	
	@Override 
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	class BtSetAdfClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// The spinner index doubles as the ADF value, e.g. the third entry writes 2, so the
			// spinner entries must stay in ADF order.
			byte adf = (byte) SpinnerAdf.getSelectedItemPosition();
			if(!SetAdf(address,adf,status))
				Toast.makeText(SafetyManageActivity.this, "设置 ADF 失败", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(SafetyManageActivity.this, "设置 ADF 成功", Toast.LENGTH_SHORT).show();
		}	
	}
	
	class BtGetAdfClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{	
			if(!GetAdf(address,payload,length,status))
				Toast.makeText(SafetyManageActivity.this, "获取 ADF 失败", Toast.LENGTH_SHORT).show();
			else
			{
				// Maps the byte read back to a spinner index, the inverse of what the set listener
				// does.
				SpinnerAdf.setSelection(payload[0]);
				Toast.makeText(SafetyManageActivity.this, "获取 ADF 成功", Toast.LENGTH_SHORT).show();
			}
		}	
	}
	
	class BtSaveKeyClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			// The key type is also the spinner index; unlike download, save sends no key data and
			// runs no authentication.
			byte keyType = (byte) SpinnerKeyType.getSelectedItemPosition();
			if(!ModuleControl.UhfKeySave(fd, address, keyType, status,flag))
				Toast.makeText(SafetyManageActivity.this, "保存密钥 失败", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(SafetyManageActivity.this, "保存密钥 成功", Toast.LENGTH_SHORT).show();
		}	
	}
	
	class BtDownloadKeyClickListener implements OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			byte[] RNr = new byte[8];
			byte[] RNm = new byte[8];
			byte[] RN = new byte[16];
			byte[] token1 = new byte[16];
			byte[] token2 = new byte[16];
			byte[] RNdec = new byte[16];
			String RNmStr;
			String _RNmStr;
			byte keyType = (byte) SpinnerKeyType.getSelectedItemPosition();
			// The current ADF is read fresh before each download, because its value decides
			// whether authentication is needed.
			if(!GetAdf(address,payload,length,status))
			{
				Toast.makeText(SafetyManageActivity.this, "获取 ADF 失败", Toast.LENGTH_SHORT).show();
				return;
			}
			byte adf = payload[0];
			byte option = 0;
			String keyStr = EtNewKey.getText().toString().trim();
			if(!Function.isHex(keyStr))
			{
				Toast.makeText(SafetyManageActivity.this, "更改密钥 请输入16进制数据", Toast.LENGTH_SHORT).show();
				return;
			}
			// Key types 0 to 2 take 32 hex characters (16 bytes), any other type takes 8 (4
			// bytes); the hex check runs first, so a non-hex entry stops before the length check.
			if(keyType == 0 || keyType == 1 || keyType == 2)
			{
				if(keyStr.length() != 32)
				{
					Toast.makeText(SafetyManageActivity.this, "更改密钥 请输入32个字符的16进制数据", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			else
			{
				if(keyStr.length() != 8)
				{
					Toast.makeText(SafetyManageActivity.this, "更改密钥 请输入8个字符的16进制数据", Toast.LENGTH_SHORT).show();
					return;
				}
			}		
			byte[] key = Function.HexStringToBytes(keyStr);
			// Byte length from hex length, e.g. 32 characters give 16 bytes.
			int keyLen = keyStr.length()/2;
			// Authentication is skipped only when ADF is 0 and the key type is not the master key
			if(adf != 0 || keyType == 0)
			{
				String key_manageStr = EtMasterKey.getText().toString().trim();
				// The master key must be 32 hex characters, and it is checked before any module
				// traffic starts.
				if(key_manageStr.length() != 32 || !Function.isHex(key_manageStr))
				{
					Toast.makeText(SafetyManageActivity.this, "主控密钥 请输入32个字符的16进制数据", Toast.LENGTH_SHORT).show();
					return;
				}
				byte[] key_manage = Function.HexStringToBytes(key_manageStr);
				// The first round uses option 0 with the master key; the module returns its 8-byte
				// challenge in RNr.
				if(!ModuleControl.UhfIdentifyRequest(fd, address, option, RNr, length, status,flag))
				{
					Toast.makeText(SafetyManageActivity.this, "鉴别请求 失败", Toast.LENGTH_SHORT).show();
					return;
				}
				GenerateRandom(RNm);
				// RN holds the module challenge RNr in bytes 0-7 and the host challenge RNm in
				// bytes 8-15; the whole 16 bytes are then encrypted with the master key into
				// token1.
				for(int i=0;i<8;i++)
					RN[i] = RNr[i];
				for(int i=0;i<8;i++)
					RN[i+8] = RNm[i];
				ModuleControl.UhfEncrypt(key_manage, RN, token1);
				if(!ModuleControl.UhfIdentifyToken1(fd, address, option, token1, 16, token2, length, status,flag))
				{
					Toast.makeText(SafetyManageActivity.this, "鉴别 token1 失败", Toast.LENGTH_SHORT).show();
					return;
				}
				// Decrypting token2 must give RNm back in its second half: 16 bytes make 32 hex
				// characters, so substring(16) keeps the last 8 bytes, compared as hex with RNm's
				// 16 characters; a match means token2 was made with the same key.
				ModuleControl.UhfDecrypt(key_manage, token2, RNdec);
				RNmStr = Function.bytesToHexString(RNm, 8);
				_RNmStr = Function.bytesToHexString(RNdec, 16).substring(16);
				if(!RNmStr.equals(_RNmStr))
				{
					Toast.makeText(SafetyManageActivity.this, "鉴别 失败", Toast.LENGTH_SHORT).show();	
					// On a mismatch the session is closed with result 0, and the download is
					// abandoned whatever that finish call returns.
					if(!ModuleControl.UhfIdentifyFinish(fd, address, (byte)0, status,flag))
						Toast.makeText(SafetyManageActivity.this, "鉴别结束 失败", Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(SafetyManageActivity.this, "鉴别结束", Toast.LENGTH_SHORT).show();
					return;
				}
				// On a match the session is closed with result 1; a failing finish still stops the
				// download.
				if(!ModuleControl.UhfIdentifyFinish(fd, address, (byte)1, status,flag))
				{
					Toast.makeText(SafetyManageActivity.this, "鉴别结束 失败", Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(SafetyManageActivity.this, "鉴别结束", Toast.LENGTH_SHORT).show();
				// Changing the master key (type 0) needs a second round with option 2, again under
				// the master key; any other type needs a round with option 1 under the ADF key.
				if(keyType == 0)
				{		
					option = 2;
					// RN, token1 and token2 are reused from the first round; RN is fully rewritten
					// before the new encryption, so no stale bytes from the first round are
					// encrypted.
					if(!ModuleControl.UhfIdentifyRequest(fd, address, option, RNr, length, status,flag))
					{
						Toast.makeText(SafetyManageActivity.this, "鉴别请求 失败", Toast.LENGTH_SHORT).show();
						return;
					}
					GenerateRandom(RNm);
					for(int i=0;i<8;i++)
						RN[i] = RNr[i];
					for(int i=0;i<8;i++)
						RN[i+8] = RNm[i];
					ModuleControl.UhfEncrypt(key_manage, RN, token1);
					if(!ModuleControl.UhfIdentifyToken1(fd, address, option, token1, 16, token2, length, status,flag))
					{
						Toast.makeText(SafetyManageActivity.this, "鉴别 token1 失败", Toast.LENGTH_SHORT).show();
						return;
					}
					ModuleControl.UhfDecrypt(key_manage, token2, RNdec);
					RNmStr = Function.bytesToHexString(RNm, 8);
					_RNmStr = Function.bytesToHexString(RNdec, 16).substring(16);
					if(!RNmStr.equals(_RNmStr))
					{
						Toast.makeText(SafetyManageActivity.this, "鉴别 失败", Toast.LENGTH_SHORT).show();	
						if(!ModuleControl.UhfIdentifyFinish(fd, address, (byte)0, status,flag))
							Toast.makeText(SafetyManageActivity.this, "鉴别结束 失败", Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(SafetyManageActivity.this, "鉴别结束", Toast.LENGTH_SHORT).show();
						return;
					}
					if(!ModuleControl.UhfIdentifyFinish(fd, address, (byte)1, status,flag))
					{
						Toast.makeText(SafetyManageActivity.this, "鉴别结束 失败", Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(SafetyManageActivity.this, "鉴别结束", Toast.LENGTH_SHORT).show();
				}
				else
				{			
					option = 1;
					String key_adfStr = EtAdfKey.getText().toString().trim();
					// The ADF key is validated only on this path, so it may be left empty when
					// changing the master key or when ADF is 0 with a non-master type.
					if(key_adfStr.length() != 32 || !Function.isHex(key_adfStr))
					{
						Toast.makeText(SafetyManageActivity.this, "应用环境密钥 请输入32个字符的16进制数据", Toast.LENGTH_SHORT).show();
						return;
					}
					byte[] key_adf = Function.HexStringToBytes(key_adfStr);
					// Same exchange as the first round, but with option 1 and the ADF key for both
					// encryption and decryption.
					if(!ModuleControl.UhfIdentifyRequest(fd, address, option, RNr, length, status,flag))
					{
						Toast.makeText(SafetyManageActivity.this, "鉴别请求 失败", Toast.LENGTH_SHORT).show();
						return;
					}
					GenerateRandom(RNm);
					for(int i=0;i<8;i++)
						RN[i] = RNr[i];
					for(int i=0;i<8;i++)
						RN[i+8] = RNm[i];
					ModuleControl.UhfEncrypt(key_adf, RN, token1);
					if(!ModuleControl.UhfIdentifyToken1(fd, address, option, token1, 16, token2, length, status,flag))
					{
						Toast.makeText(SafetyManageActivity.this, "鉴别 token1 失败", Toast.LENGTH_SHORT).show();
						return;
					}
					ModuleControl.UhfDecrypt(key_adf, token2, RNdec);
					RNmStr = Function.bytesToHexString(RNm, 8);
					_RNmStr = Function.bytesToHexString(RNdec, 16).substring(16);
					if(!RNmStr.equals(_RNmStr))
					{
						Toast.makeText(SafetyManageActivity.this, "鉴别 失败", Toast.LENGTH_SHORT).show();	
						if(!ModuleControl.UhfIdentifyFinish(fd, address, (byte)0, status,flag))
							Toast.makeText(SafetyManageActivity.this, "鉴别结束 失败", Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(SafetyManageActivity.this, "鉴别结束", Toast.LENGTH_SHORT).show();
						return;
					}
					if(!ModuleControl.UhfIdentifyFinish(fd, address, (byte)1, status,flag))
					{
						Toast.makeText(SafetyManageActivity.this, "鉴别结束 失败", Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(SafetyManageActivity.this, "鉴别结束", Toast.LENGTH_SHORT).show();
				}
			}				
			// Reached either after all required rounds succeed or directly when ADF is 0 and the
			// key type is not 0; it sends keyLen bytes of key under keyType.
			if(!ModuleControl.UhfKeyDownload(fd, address, keyType, key,keyLen,status,flag))
				Toast.makeText(SafetyManageActivity.this, "密钥下载 失败", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(SafetyManageActivity.this, "密钥下载 成功", Toast.LENGTH_SHORT).show();
		}	
	}
}
