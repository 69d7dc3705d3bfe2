/*
 * Lets the user inspect and configure the antenna ports of a reader module through
 * `ModuleControl`. The connection handle and a flag arrive through the launching intent, and every
 * module call receives them. Four button listeners act on eight port checkboxes and a stay-time
 * text field. Checking antennas enables only the boxes for ports the module reports, and setting
 * antennas packs the checked boxes into one bit mask. Stay time is written to and read back from a
 * single-byte module register by the two private helpers.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.thomas.ModuleControl;

public class AntennaSettingsActivity extends Activity {
    /**
     * Taken from the intent extra "flag" (0 if absent) and forwarded unchanged as the last
     * argument of every `ModuleControl` call.
     */
    private byte flag = 0;

    CheckBox CkAntennaPort1, CkAntennaPort2, CkAntennaPort3, CkAntennaPort4;
    CheckBox CkAntennaPort5, CkAntennaPort6, CkAntennaPort7, CkAntennaPort8;
    Button BtCheckAntenna, BtSetAntenna, BtSetPortStayTime, BtGetPortStayTime;
    EditText EtPortStayTime;

    /**
     * Buffers shared by all listeners and reused on every call, so `payload` holds whatever the
     * most recent module call wrote.
     */
    byte[] address = new byte[2];
    byte[] payload = new byte[1024];
    int[] length = new int[2];
    byte[] status = new byte[1];
    
    /**
     * Static, so it keeps the last handle passed to any instance; `onCreate` overwrites it, and it
     * is -1 when the intent carries no "fd" extra.
     */
    private static int fd = -1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.antennasettings);
        flag = this.getIntent().getByteExtra("flag", (byte)0);
        fd = this.getIntent().getIntExtra("fd", -1);
        

        CkAntennaPort1 = (CheckBox)findViewById(R.id.CkAntennaPort1);
        CkAntennaPort2 = (CheckBox)findViewById(R.id.CkAntennaPort2);
        CkAntennaPort3 = (CheckBox)findViewById(R.id.CkAntennaPort3);
        CkAntennaPort4 = (CheckBox)findViewById(R.id.CkAntennaPort4);
        CkAntennaPort5 = (CheckBox)findViewById(R.id.CkAntennaPort5);
        CkAntennaPort6 = (CheckBox)findViewById(R.id.CkAntennaPort6);
        CkAntennaPort7 = (CheckBox)findViewById(R.id.CkAntennaPort7);
        CkAntennaPort8 = (CheckBox)findViewById(R.id.CkAntennaPort8);
        EtPortStayTime = (EditText)findViewById(R.id.EtPortStayTime);
        BtCheckAntenna = (Button)findViewById(R.id.BtCheckAntenna);
        BtSetAntenna = (Button)findViewById(R.id.BtSetAntenna);
        BtSetPortStayTime = (Button)findViewById(R.id.BtSetPortStayTime);
        BtGetPortStayTime = (Button)findViewById(R.id.BtGetPortStayTime);

        // Each button gets its own inner listener class; all of them read the views and buffers
        // assigned above, so these assignments must come first.
        BtCheckAntenna.setOnClickListener(new BtCheckAntennaClickListener());
        BtSetAntenna.setOnClickListener(new BtSetAntennaClickListener());
        BtSetPortStayTime.setOnClickListener(new BtSetPortStayTimeClickListener());
        BtGetPortStayTime.setOnClickListener(new BtGetPortStayTimeClickListener());
    }
    
    
    class BtCheckAntennaClickListener implements View.OnClickListener{
        @Override
        public void onClick(View arg0) {
            // Clears and disables every port before querying, so if the check fails all eight
            // boxes stay disabled and unchecked.
            CkAntennaPort1.setEnabled(false);
            CkAntennaPort1.setChecked(false);
            CkAntennaPort2.setEnabled(false);
            CkAntennaPort2.setChecked(false);
            CkAntennaPort3.setEnabled(false);
            CkAntennaPort3.setChecked(false);
            CkAntennaPort4.setEnabled(false);
            CkAntennaPort4.setChecked(false);
            CkAntennaPort5.setEnabled(false);
            CkAntennaPort5.setChecked(false);
            CkAntennaPort6.setEnabled(false);
            CkAntennaPort6.setChecked(false);
            CkAntennaPort7.setEnabled(false);
            CkAntennaPort7.setChecked(false);
            CkAntennaPort8.setEnabled(false);
            CkAntennaPort8.setChecked(false);

            // On success `payload[0]` is read as a bit mask in which bit n enables port n+1. For
            // example, 0x05 enables ports 1 and 3 only.
            if (ModuleControl.UhfAntCheck(fd, address, payload, length, status, flag))
            {
                if ((payload[0]&0x01) == 0x01)
                {
                    CkAntennaPort1.setEnabled(true);
                }
                else{
                    CkAntennaPort1.setEnabled(false);
                }
                if ((payload[0]&0x02) == 0x02)
                {
                    CkAntennaPort2.setEnabled(true);
                }
                else{
                    CkAntennaPort2.setEnabled(false);
                }
                if ((payload[0]&0x04) == 0x04)
                {
                    CkAntennaPort3.setEnabled(true);
                }
                else{
                    CkAntennaPort3.setEnabled(false);
                }
                if ((payload[0]&0x08) == 0x08)
                {
                    CkAntennaPort4.setEnabled(true);
                }
                else{
                    CkAntennaPort4.setEnabled(false);
                }
                if ((payload[0]&0x10) == 0x10)
                {
                    CkAntennaPort5.setEnabled(true);
                }
                else{
                    CkAntennaPort5.setEnabled(false);
                }
                if ((payload[0]&0x20) == 0x20)
                {
                    CkAntennaPort6.setEnabled(true);
                }
                else{
                    CkAntennaPort6.setEnabled(false);
                }
                if ((payload[0]&0x40) == 0x40)
                {
                    CkAntennaPort7.setEnabled(true);
                }
                else{
                    CkAntennaPort7.setEnabled(false);
                }
                if ((payload[0]&0x80) == 0x80)
                {
                    CkAntennaPort8.setEnabled(true);
                }
                else{
                    CkAntennaPort8.setEnabled(false);
                }

                // The success toast is shown only after all eight boxes reflect the returned mask.
                Toast.makeText(AntennaSettingsActivity.this, "检测天线成功", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(AntennaSettingsActivity.this, "检测天线失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    class BtGetPortStayTimeClickListener implements View.OnClickListener{
        @Override
        public void onClick(View arg0) {
            // On success the stay time is expected in `payload[0]`, filled through the shared
            // buffer.
            if (GetAntWorkTime(fd, address, payload, length, status))
            {
                EtPortStayTime.setText((payload[0]&0xff) + "");
                Toast.makeText(AntennaSettingsActivity.this, "读取天线驻留时间 成功", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(AntennaSettingsActivity.this, "读取天线驻留时间 失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    class BtSetAntennaClickListener implements View.OnClickListener{
        @Override
        public void onClick(View arg0) {
            // Builds the same bit layout the check reads: port n sets bit n-1. Checking ports 2
            // and 4 gives 0x02 | 0x08 = 0x0A.
            byte mask = 0x00;
            if(CkAntennaPort1.isChecked())
            {
                mask |= 0x01;
            }
            if(CkAntennaPort2.isChecked())
            {
                mask |= 0x02;
            }
            if(CkAntennaPort3.isChecked())
            {
                mask |= 0x04;
            }
            if(CkAntennaPort4.isChecked())
            {
                mask |= 0x08;
            }
            if(CkAntennaPort5.isChecked())
            {
                mask |= 0x10;
            }
            if(CkAntennaPort6.isChecked())
            {
                mask |= 0x20;
            }
            if(CkAntennaPort7.isChecked())
            {
                mask |= 0x40;
            }
            if(CkAntennaPort8.isChecked())
            {
                // The compound assignment narrows to byte, so with port 8 checked the mask is
                // negative (port 8 alone gives -128), yet still non-zero.
                mask |= 0x80;
            }

            // An all-clear mask is rejected locally, and nothing is sent to the module.
            if (mask == 0)
            {
                Toast.makeText(AntennaSettingsActivity.this, "请至少选择一个天线", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Unlike the check, this passes no payload or length buffer, only the mask and the
            // shared status array.
            if (ModuleControl.UhfAntSet(fd, address, mask, status, flag))
            {
                Toast.makeText(AntennaSettingsActivity.this, "设置天线成功", Toast.LENGTH_SHORT).show();
            }
            else{
                Toast.makeText(AntennaSettingsActivity.this, "设置天线失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    class BtSetPortStayTimeClickListener implements View.OnClickListener{
        @Override
        public void onClick(View arg0) {
            String str;
            str = EtPortStayTime.getText().toString().trim();
            // The text is trimmed first, so surrounding spaces do not cause rejection; only input
            // passing `Function.isDecimal` reaches the parse.
            if (Function.isDecimal(str) == false)
            {
                Toast.makeText(AntennaSettingsActivity.this, "天线驻留时间请输入10进制整数", Toast.LENGTH_SHORT).show();
            }
            else if (Integer.parseInt(str) > 255)
            {
                Toast.makeText(AntennaSettingsActivity.this, "天线驻留时间 应不大于255", Toast.LENGTH_SHORT).show();
            }
            else{
                // Values above 255 were refused above, so the cast keeps the whole value in one
                // byte: 255 is sent as -1.
                byte workTime = (byte)Integer.parseInt(str);

                if (SetAntWorkTime(fd, address, workTime, status))
                {
                    Toast.makeText(AntennaSettingsActivity.this, "设置天线驻留时间 成功", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(AntennaSettingsActivity.this, "设置天线驻留时间 失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
    
    

    /**
     * Writes one byte to the register at address {0x01, 0x0C}, the same register `GetAntWorkTime`
     * reads, and returns the module call's result directly.
     */
    private boolean SetAntWorkTime(int fd, byte[] address, byte workTime, byte[] status)
    {
        byte[] regHigh = { 0x01 };
        byte[] regLow = { 0x0C };

        byte[] reg = new byte[2];//register address
        reg[0x00] = regHigh[0];
        reg[0x01] = regLow[0];
        
        // The length is two bytes, high byte at index 0 and low byte at index 1, giving 0x0001:
        // one data byte.
        byte[] len = new byte[2];
        len[0x01] = 0x01;//The length of workTime
        len[0x00] = 0x00;

        byte[] workTimeByte = { workTime };

        // Uses the instance field `flag`, not a parameter, unlike the other arguments, which the
        // caller passes explicitly.
        return ModuleControl.UhfSetRegister(fd, address, reg, len, workTimeByte, status, flag);
    }
    
    /**
     * Mirrors `SetAntWorkTime`: same register address and a length of one byte, with the value
     * returned through the caller's `payload` buffer.
     */
    private boolean GetAntWorkTime(int fd, byte[] address, byte[] payload, int[] length, byte[] status)
    {
        byte[] reg = { 0x01, 0x0C };//register address
        // `len[0]` stays at its default 0, so the requested length is 0x0001.
        byte[] len = new byte[2];//两个字节表示
        len[0x01] = 0x01;//只有一个字节

        // The boolean result is the only success signal; the caller reads `payload` only when it
        // is true.
        return ModuleControl.UhfGetRegister(fd, address, reg, len, payload, length, status, flag);
    }
    
    @Override
    public void onBackPressed()
    {
        // Adds nothing to the default back handling, which finishes the activity.
        super.onBackPressed();
    }
}
