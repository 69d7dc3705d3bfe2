/*
 * Reads a memory region of UHF tags through ModuleControl, either once or in a loop, optionally
 * aimed at one tag identifier, and lists each distinct identifier and data pair with a read count.
 * onCreate takes the device descriptor, call flag and protocol from the launching intent, fills
 * the bank spinner from Bank and wires the listeners. The read button is also the start/stop
 * switch: its text decides whether a click checks the inputs and starts a read or stops a running
 * loop. Loop reads run on a worker thread that polls for results while loopFlag is set and posts
 * each one to handler, which merges it into dataList on the UI thread. Single reads merge directly
 * in the click handler.
 */
package com.sample;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/*
 * Tag read operation
 **/
public class ReadTagActivity extends Activity {

    /*
     * UI definition
     */
    CheckBox CkWithUiiRead;
    RadioGroup RgRead;
    RadioButton RbReadSingle;
    RadioButton RbReadLoop;
    Spinner SpinnerBankRead;
    EditText EtTagUiiRead;
    EditText EtPtrRead;
    EditText EtLenRead;
    Button BtUiiRead;
    Button BtRead;
    Button BtClearRead;
    ListView LvRead;

    /**
     * Passed unchanged as the last argument of every ModuleControl call; its value comes from the
     * intent in onCreate.
     */
    private byte flag = 0; // Flag passed to every module call
    /**
     * Static, so it is shared by every instance of this screen; it stays -1 when the intent
     * carries no "fd" extra.
     */
    private static int fd = -1; // Device file descriptor
    /**
     * Chooses the bank list in onCreate and maps a spinner position to a bank code in the read
     * handler.
     */
    private static int proSel = 0; // Current protocol

    /**
     * Set by the UI thread before a loop thread starts, and cleared by the stop click; each loop
     * thread checks it once per poll.
     */
    private volatile boolean loopFlag = false; // Loop read running

    /**
     * Two-byte buffer passed to the module calls; nothing in this class ever writes to it.
     */
    byte[] address = new byte[2];
    /**
     * Shared by single reads and both loop threads; the parsing below treats bytes 0 to 2 as a
     * header and everything after them as data and identifier bytes.
     */
    byte[] payload = new byte[1024]; // Returned data
    /**
     * Only length[0] is read: the number of valid bytes the module put into payload.
     */
    int[] length = new int[2]; // Returned length
    byte[] status = new byte[1]; // Execution Status

    /* Rows of the read list: uii, data and read count */
    static ArrayList<HashMap<String, String>> dataList;
    /**
     * Binds the keys uii, data and count of each dataList row to the three TextViews of
     * readdata_items, in that order.
     */
    SimpleAdapter adapter;

    ArrayAdapter adapterBank;

    /**
     * Replaced in onCreate by the protocol's bank names; its order must match the positions
     * Bank.GetBank expects.
     */
    List<String> list = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts the layout before any findViewById, since every lookup below needs the inflated
        // readtag views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.readtag);

        flag = getIntent().getByteExtra("flag", (byte) 0);
        fd = getIntent().getIntExtra("fd", -1);
        // The & 0xff turns the signed extra into 0..255, so a byte 0x80 becomes protocol 128, not
        // -128.
        proSel = getIntent().getByteExtra("proSel", (byte) 0) & 0xff; // Current protocol

        // A new empty list is made each time the screen is created, so earlier rows from the
        // shared static field do not carry over.
        dataList = new ArrayList<HashMap<String, String>>();
        adapter = new SimpleAdapter(this, dataList, R.layout.readdata_items,
                new String[]{"uii", "data", "count"}, new int[]{
                R.id.TvUii_Read, R.id.TvData_Read, R.id.TvCount_Read});

        CkWithUiiRead = (CheckBox) findViewById(R.id.CkWithUiiRead);
        RgRead = (RadioGroup) findViewById(R.id.RgRead);
        RbReadSingle = (RadioButton) findViewById(R.id.RbReadSingle);
        RbReadLoop = (RadioButton) findViewById(R.id.RbReadLoop);
        SpinnerBankRead = (Spinner) findViewById(R.id.SpinnerBank_Read);
        EtTagUiiRead = (EditText) findViewById(R.id.EtTagUiiRead);
        EtPtrRead = (EditText) findViewById(R.id.EtPtrRead);
        EtLenRead = (EditText) findViewById(R.id.EtLenRead);
        BtUiiRead = (Button) findViewById(R.id.BtUiiRead);
        BtRead = (Button) findViewById(R.id.BtRead);
        BtClearRead = (Button) findViewById(R.id.BtClearRead);
        LvRead = (ListView) findViewById(R.id.LvRead);

        /* Add EPC check box event */
        CkWithUiiRead
                .setOnCheckedChangeListener(new CkWithUiiReadCheckedChangeListener());
        /* Read buttons by EPC event */
        BtUiiRead.setOnClickListener(new BtUiiReadClickListener());
        /* Read button event */
        BtRead.setOnClickListener(new BtReadClickListener());
        /* Clear read button event list */
        BtClearRead.setOnClickListener(new BtClearReadClickListener());
        // Both start disabled to match the unchecked box; the checkbox listener keeps them in step
        // after that.
        BtUiiRead.setEnabled(false);
        EtTagUiiRead.setEnabled(false);

        // Protocol in the form of Bank list
        list = Bank.InitBankListByProType(proSel);

        // Each row uses R.layout.bank, with the name shown in its TvBank TextView.
        adapterBank = new ArrayAdapter<String>(this, R.layout.bank,
                R.id.TvBank, list);
        SpinnerBankRead.setAdapter(adapterBank);

    }

    /*
     * Receives read results from the loop threads, updates dataList and
     * refreshes the list through the SimpleAdapter.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries a bundle with "uii" and "data" strings, set by
            // ReadWithoutUiiThread or ReadWithUiiThread.
            Bundle bundle = msg.getData();
            /* Add information read data list, a total of three values from left to right, identification, data, read the frequency */

            String uiiStr = bundle.getString("uii");
            String dataStr = bundle.getString("data");
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("uii", uiiStr);
            map.put("data", dataStr);
            // Used only when the pair is new; a repeat pair overwrites this count with the old
            // count plus one.
            map.put("count", String.valueOf(1));
            if (!uiiStr.equals(null)) {

                // Index of the same tag and data in the list, -1 if absent; otherwise its count is increased
                int index = checkIsExist(uiiStr, dataStr, dataList);
                if (index == -1) { //dataList not present this data

                    dataList.add(map);
                    // Setting the adapter again after an add redraws the list with the new row.
                    LvRead.setAdapter(adapter);
                } else { //dataList have this data

                    /* Which change the data add dataList refresh interface */
                    map.put(
                            "count",
                            String.valueOf(Integer.parseInt(
                                    dataList.get(index).get("count"), 10) + 1));
                    // Replaces the matching row with a new map that has the same uii and data and
                    // a higher count, e.g. a count of "3" becomes "4".
                    dataList.set(index, map);
                    adapter.notifyDataSetChanged();// Add a modify the contents of the record need to notice
                }

            }
        }
    };

    /*
	Check the data list exists
	 */
    public int checkIsExist(String uiiStr, String dataStr,
                            ArrayList<HashMap<String, String>> tagList) {
        // Linear scan that returns the index of the last row whose uii and data both match, or -1
        // for an empty list or no match. Rows are only added when no match exists, so at most one
        // row can match.
        int existFlag = -1;
        for (int i = 0; i < tagList.size(); i++) {
            HashMap<String, String> temp = tagList.get(i);
            String tempUiiStr = temp.get("uii");
            String tempDataStr = temp.get("data");
            // Only their identity and data output as consistent results is a list containing the label data flag changes
            if ((uiiStr != "") && uiiStr.equals(tempUiiStr)
                    && tempDataStr.equals(dataStr)) {
                existFlag = i;
            }
        }

        return existFlag;
    }

    /*
     * EPC check box event
     */
    class CkWithUiiReadCheckedChangeListener implements
            CheckBox.OnCheckedChangeListener {
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The identifier field and its fetch button are enabled and disabled together, only
            // while a target tag is wanted.
            if (isChecked) {
                BtUiiRead.setEnabled(true);
                EtTagUiiRead.setEnabled(true);
            } else {
                BtUiiRead.setEnabled(false);
                EtTagUiiRead.setEnabled(false);
            }
        }
    }

    /*
     * Read buttons by EPC event
     */
    class BtUiiReadClickListener implements Button.OnClickListener {
        public void onClick(View v) {
            // These local buffers shadow the shared payload and length fields, so a fetch never
            // overwrites data that a loop thread may be parsing.
            byte[] payload = new byte[1024];
            int[] length = new int[2];
            if (ModuleControl.UhfInventorySingleTagOnce(fd, address, payload,
                    length, status, flag)) {
                // Byte 0 of the inventory result is skipped and bytes 1 to length[0]-1 are the
                // identifier; e.g. length[0] = 13 gives 12 bytes, shown as 24 hex digits.
                int uiiLen = length[0] - 1;
                String uiiStr = Function.bytesToHexString(Arrays.copyOfRange(
                        payload, 1, length[0]), uiiLen);
                EtTagUiiRead.setText(uiiStr);
            } else {
                Toast.makeText(ReadTagActivity.this, "读取标签号失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
	Read buttons click events
	 */
    class BtReadClickListener implements Button.OnClickListener {
        public void onClick(View v) {
            // The button text is the only state: the read label starts an operation, and any other
            // text, such as the stop label set while looping, stops one.
            if (BtRead.getText().toString().trim().equals("读取数据")) {
                byte[] ptr = new byte[2];
                byte[] cnt = new byte[2];

                // The spinner position is turned into the protocol's bank code by Bank.GetBank, so
                // the displayed order and the codes must match.
                byte bank = (byte) Bank.GetBank(proSel,
                        SpinnerBankRead.getSelectedItemPosition()); // memory bank to read
                String ptrStr = EtPtrRead.getText().toString().trim();
                /* Judgment is empty read address */
                if (ptrStr.equals("")) {
                    Toast.makeText(ReadTagActivity.this, "地址 不能为空",
                            Toast.LENGTH_SHORT).show();
                } else if (!Function.isDecimal(ptrStr)) {
                    /* Address must be decimal */
                    Toast.makeText(ReadTagActivity.this, "地址 请输入十进制数据",
                            Toast.LENGTH_SHORT).show();
                } else {
                    int _ptr = Integer.parseInt(ptrStr);
                    // The address is sent big-endian in two bytes: 300 becomes 0x01, 0x2C. Values
                    // above 65535 lose their high bits.
                    ptr[0] = (byte) (_ptr >> 8);// read address high
                    ptr[1] = (byte) (_ptr & 0xFF);// read address low
                    String lenStr = EtLenRead.getText().toString().trim();

                    if (lenStr.equals("")) {
                        Toast.makeText(ReadTagActivity.this, "长度 不能为空",
                                Toast.LENGTH_SHORT).show();
                    } else if (!Function.isDecimal(lenStr)) {
                        Toast.makeText(ReadTagActivity.this, "长度 请输入十进制数据",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        int _len = Integer.parseInt(lenStr);
                        // The length is split the same way, high byte first: 8 becomes 0x00, 0x08.
                        cnt[0] = (byte) (_len >> 8);
                        cnt[1] = (byte) (_len & 0xFF);
                        if (RbReadSingle.isChecked()) {//single read state

                            byte[] uii;
                            int uiiLen;
                            int dataLen;
                            String dataStr;

                            if (CkWithUiiRead.isChecked()) { // Specifies tag operating state

                                String uiiStr = EtTagUiiRead.getText().toString().trim();
                                if (uiiStr.equals("")) {
                                    Toast.makeText(ReadTagActivity.this, "标签号不能为空",
                                            Toast.LENGTH_SHORT).show();
                                } else if (!Function.isHex(uiiStr)) {
                                    Toast.makeText(ReadTagActivity.this, "标签号必须为十六进制数据",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    uii = Function.HexStringToBytes(uiiStr);
                                    // One byte for every two hex digits typed; this is the
                                    // identifier length passed to the module.
                                    uiiLen = uiiStr.length() / 2;

                                    if (ModuleControl.UhfReadOnceWithEpc(fd, address,
                                            bank, ptr, cnt, uii, uiiLen, payload, length,
                                            status, flag)) {
                                        // A targeted read returns a 3-byte header and then only
                                        // the data; e.g. length[0] = 11 gives 8 data bytes. The
                                        // identifier shown is the one typed in.
                                        dataLen = (length[0] - 3);
                                        dataStr = Function.bytesToHexString(Arrays
                                                        .copyOfRange(payload, 3, length[0]),
                                                dataLen);
                                        HashMap<String, String> map = new HashMap<String, String>();
                                        map.put("uii", uiiStr);
                                        map.put("data", dataStr);
                                        map.put("count", String.valueOf(1));
                                        // Same merge as in handler: a new pair gets a row with
                                        // count 1, and a repeat pair has its count raised by one.
                                        int index = checkIsExist(uiiStr, dataStr,
                                                ReadTagActivity.dataList);
                                        if (index == -1) {
                                            ReadTagActivity.dataList.add(map);
                                            LvRead.setAdapter(adapter);
                                        } else {
                                            map.put(
                                                    "count",
                                                    String
                                                            .valueOf(Integer
                                                                    .parseInt(
                                                                            ReadTagActivity.dataList
                                                                                    .get(index)
                                                                                    .get("count"),
                                                                            10) + 1));
                                            ReadTagActivity.dataList.set(index, map);
                                            adapter.notifyDataSetChanged();
                                        }

                                    } else {
                                        Toast.makeText(ReadTagActivity.this, "指定标签读取数据失败",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else { // not to specify members to read tags

                                if (ModuleControl.UhfReadOnceWithoutEpc(fd, address, bank,
                                        ptr, cnt, payload, length, status, flag)) {
                                    // An untargeted read puts the data length big-endian in
                                    // payload[1] and payload[2], the data at byte 3, and the
                                    // identifier right after it up to length[0]. E.g.
                                    // payload[1]=0, payload[2]=4, length[0]=19 gives data bytes 3
                                    // to 6 and a 12-byte identifier at bytes 7 to 18.
                                    dataLen = (payload[1] << 8) + (payload[2] & 0XFF);
                                    byte[] data = Arrays.copyOfRange(payload, 3, dataLen + 3);
                                    uiiLen = length[0] - dataLen - 3;
                                    uii = Arrays.copyOfRange(payload, dataLen + 3, length[0]);
                                    dataStr = Function.bytesToHexString(data, dataLen);
                                    String uiiStr = Function.bytesToHexString(uii, uiiLen);
                                    // The identifier that answered is written into the field, so a
                                    // later targeted read can reuse it without typing.
                                    EtTagUiiRead.setText(uiiStr);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("uii", uiiStr);
                                    map.put("data", dataStr);
                                    map.put("count", String.valueOf(1));
                                    int index = checkIsExist(uiiStr, dataStr, ReadTagActivity.dataList);
                                    if (index == -1) {
                                        ReadTagActivity.dataList.add(map);
                                        LvRead.setAdapter(adapter);
                                    } else {
                                        map.put("count", String.valueOf(Integer.parseInt(ReadTagActivity.dataList.get(index).get("count"), 10) + 1));
                                        ReadTagActivity.dataList.set(index, map);
                                        adapter.notifyDataSetChanged();
                                    }

                                } else {
                                    Toast.makeText(ReadTagActivity.this, "不指定标签读取数据失败",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else { //loop read state
                            if (CkWithUiiRead.isChecked()) { // Read a tag for the specified


                                String uiiStr = EtTagUiiRead.getText().toString()
                                        .trim();
                                if (uiiStr.equals("")) {
                                    /* Specify tags can not be empty */
                                    Toast.makeText(ReadTagActivity.this, "标签号不能为空",
                                            Toast.LENGTH_SHORT).show();
                                } else if (!Function.isHex(uiiStr)) {
                                    /* Specify the operation of the tag, tag number must be hexadecimal */
                                    Toast.makeText(ReadTagActivity.this, "标签号必须为十六进制数据",
                                            Toast.LENGTH_SHORT).show();
                                } else {

                                    byte[] uii = Function.HexStringToBytes(uiiStr);
                                    // The identifier length in bytes, worked out from the hex text
                                    // the same way as for the single targeted read.
                                    int uiiLen = uiiStr.length() / 2;
                                    if (ModuleControl
                                            .UhfStartReadLoopWithEpc(fd, address,
                                                    bank, ptr, cnt, uii, uiiLen, status,
                                                    flag)) { // Turn on loop reading of the specified tag
                                        // The button turns into a stop button only after the
                                        // module has accepted the loop start; if the start fails,
                                        // the label and loopFlag stay as they were.
                                        BtRead.setText("停止");
                                        // loopFlag must be true before start(), or the thread's
                                        // while check fails at once and the thread ends without
                                        // polling.
                                        loopFlag = true;
                                        new ReadWithUiiThread().start();
                                    } else {
                                        Toast.makeText(ReadTagActivity.this,
                                                "开启指定标签循环读取数据失败", Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                            } else { // Loop read without a specified tag
                                // Starts an untargeted loop in the module; its results are
                                // collected by ReadWithoutUiiThread, which parses identifier and
                                // data from each result.
                                if (ModuleControl.UhfStartReadLoopWithoutEpc(fd, address,
                                        bank, ptr, cnt, status, flag)) {
                                    BtRead.setText("停止");
                                    loopFlag = true;
                                    new ReadWithoutUiiThread().start();
                                } else {
                                    Toast.makeText(ReadTagActivity.this,
                                            "开启不指定标签循环读取数据失败", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        }

                    }
                }
            } else { // Stop read data
                // Clearing the flag ends the polling thread at its next check. The module is then
                // told to stop and its buffer is cleared, so the next operation does not receive
                // leftover loop results.
                loopFlag = false;
                ModuleControl.UhfStopOperation(fd, address, status, flag);
                ModuleControl.UhfClearBuffer(fd, flag);
                // Restores the read label, so the next click goes back to the start branch.
                BtRead.setText("读取数据");
            }
        }
    }

    /*
     * Read List Clear button click events
     */
    class BtClearReadClickListener implements Button.OnClickListener {
        public void onClick(View v) {
            // Empties the list shared with the adapter in place and then notifies it, so the view
            // shows no rows.
            dataList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /*
     * Loop Read
     */
    class ReadWithoutUiiThread extends Thread {
        HashMap<String, String> map;

        public void run() {
            // Polls with no pause for as long as loopFlag is set; a failed poll is skipped and the
            // loop tries again.
            while (loopFlag) {
                // The label without specifying a state, passing member
                if (ModuleControl.UhfGetResultFromReadLoop(fd, payload, length, status, flag)) {

                    // Same layout as the single untargeted read: the length in bytes 1 and 2, the
                    // data from byte 3, then the identifier up to length[0].
                    int dataLen = (payload[1] << 8) + (payload[2] & 0XFF);
                    String dataStr = Function.bytesToHexString(Arrays
                            .copyOfRange(payload, 3, dataLen + 3), dataLen);
                    int uiiLen = length[0] - 3 - dataLen;
                    String uiiStr = Function.bytesToHexString(Arrays.copyOfRange(
                            payload, dataLen + 3, length[0]), uiiLen);

					/* Label call back transmission thread to the main thread number and data */
                    Message msg = handler.obtainMessage();
                    // A fresh Bundle is made per result because the handler runs later on the UI
                    // thread, after this thread may have parsed the next one.
                    Bundle bundle = new Bundle();
                    bundle.putString("uii", uiiStr);
                    bundle.putString("data", dataStr);
                    msg.setData(bundle);
                    // Rows and views are changed only on the UI thread; this thread only parses
                    // and posts.
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /*
	Loop read tags
	 */
    class ReadWithUiiThread extends Thread {
        HashMap<String, String> map;

        public void run() {
            // The identifier is read once when the thread starts, so edits to the field during the
            // loop do not change the labels on incoming rows.
            String uiiStr = EtTagUiiRead.getText().toString().trim();
            while (loopFlag) {
                // To read the specified tag, passing member state
                if (ModuleControl.UhfGetResultFromReadLoop(fd, payload, length, status,
                        flag)) {

                    // Targeted loop results carry only data after the 3-byte header; each one is
                    // tagged with the identifier captured above.
                    byte[] data = Arrays.copyOfRange(payload, 3, length[0]);
                    int dataLen = length[0] - 3;
                    String dataStr = Function.bytesToHexString(data, dataLen);

					/*
					Call back transmission thread to tag the main thread number and data
					 */
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("uii", uiiStr);
                    bundle.putString("data", dataStr);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the module's current operation and clears its buffer before the screen finishes,
        // so no read keeps running for the next screen.
        loopFlag = false;
        ModuleControl.UhfStopOperation(fd, address, status, flag);
        ModuleControl.UhfClearBuffer(fd, flag);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // A loop still running when the screen goes without the back key (recreated, or closed
        // by the system) is stopped here, so its poller ends with the screen.
        if (loopFlag) {
            loopFlag = false;
            ModuleControl.UhfStopOperation(fd, address, status, flag);
            ModuleControl.UhfClearBuffer(fd, flag);
        }
        super.onDestroy();
    }

}
