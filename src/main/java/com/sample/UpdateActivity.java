/*
 * Lets the user pick a binary file and a serial device, then sends the file over that port to a
 * module through a fixed series of ModuleControl calls. The browse button opens
 * FileChooserActivity, and onActivityResult writes the returned path into the path field. The
 * update button reads that field and the spinner choice and runs every step in order: open the
 * port, request, check, send the total size, send the full packets, send the last packet, finish.
 * Any failing step shows a toast and ends the click. The port descriptor, the buffers and the file
 * stream are fields reused across clicks.
 */
package com.sample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.thomas.ModuleControl;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpdateActivity extends Activity{
    private static final int REQUEST_CODE_ACTIVE = 1; // 请求码
    private static final int REQUEST_CODE_UPDATE = 2; // 请求码
    public static final String EXTRA_FILE_CHOOSER = "file_chooser";

    /**
     * Static, so every instance sees the descriptor from the latest update click; -1 means no
     * port is open.
     */
    private static int fd = -1;
    private static String TAG = "UPDATE";

    /**
     * Passed unchanged as the last argument of every ModuleControl call.
     */
    private byte flag = 2;
    Spinner SpinnerCom_Update;
    Button BtUpdate, BtBrowse;
    EditText EtBinPath;
    SerialPortFinder serialportfinder;
    ArrayAdapter adapter;
    List<String> list;

    /**
     * These buffers are passed to the update calls; the first four bytes of payload are read back
     * after the update request.
     */
    byte[] address = new byte[2];
    byte[] payload = new byte[1024];
    int[] length = new int[2];
    byte[] status = new byte[1];
    byte[] bRN32 = new byte[4];

    FileInputStream fin = null;
    int package_num;
    int lastpack_len;
    /**
     * One 512-byte packet buffer. The last short packet reuses it, so bytes past lastpack_len
     * still hold data from the previous full packet, but only lastpack_len bytes are announced.
     */
    byte[] packages = new byte[512];
    byte[] filesize = new byte[4];
    byte[] packIndex = new byte[2];
    /**
     * A field rather than a loop local, because after the packet loop it equals package_num and
     * serves as the last packet's index.
     */
    int i = 0;
    long file_byte_size = 0;

    /** Intent To FileChooserActivity*/
    private Intent fileChooserIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update);

        SpinnerCom_Update = (Spinner)findViewById(R.id.SpinnerCom_Update);
        EtBinPath = (EditText)findViewById(R.id.EtBinPath);
        BtBrowse = (Button)findViewById(R.id.BtBrowse);
        BtUpdate = (Button)findViewById(R.id.BtUpdate);

        serialportfinder = new SerialPortFinder();

        list = new ArrayList<String>();
        list.add("/dev/ttyMT3");
        list.add("/dev/ttyHSL1");
        list.add("/dev/ttysWK2");

        // Fills the spinner with the fixed device paths listed above; the selected entry is the
        // port opened on update.
        adapter = new ArrayAdapter<String>(this, R.layout.comitems, R.id.TvCom, list);
        SpinnerCom_Update.setAdapter(adapter);
        SpinnerCom_Update.setPrompt("选择COM口");

        fileChooserIntent = new Intent(this, FileChooserActivity.class);

        BtBrowse.setOnClickListener(new BtBrowseClickListener());
        BtUpdate.setOnClickListener(new BtUpdateClickListener());

    }



    class BtBrowseClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // 启动文件选择界面。
            if(Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)){
                // The chooser's answer arrives in onActivityResult with requestCode 2, which is
                // handled by the last branch there.
                startActivityForResult(fileChooserIntent,REQUEST_CODE_UPDATE);
            }else {
                Toast.makeText(UpdateActivity.this,getText(R.string.sdcard_unmonted_hint),
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    class BtUpdateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // An empty or blank field stops here, before any port is opened.
            String path = EtBinPath.getText().toString().trim();
            if (path.equals("")) {
                Toast.makeText(UpdateActivity.this, "请选择Bin文件路径", Toast.LENGTH_SHORT).show();
                return;
            }
            String com = SpinnerCom_Update.getSelectedItem().toString().trim();

            // The port that an earlier click opened is closed first. A failure to open leaves fd at
            // -1, and no later step runs.
            if (fd != -1) {
                ModuleControl.UhfClosePort(fd);
            }
            fd = ModuleControl.UhfOpenPort(com, flag);
            if (fd == -1) {
                Toast.makeText(UpdateActivity.this, "打开串口失败", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                fin = new FileInputStream(path);
            } catch (Exception e) {
                Toast.makeText(UpdateActivity.this, "文件不存在", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }

            try {
                // The value from available() is taken as the whole file size, and every size and
                // count below is derived from it.
                file_byte_size = fin.available();
                System.out.println("file_byte_size:" + file_byte_size);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Splits the file into full 512-byte packets plus a remainder; for example, 1300 bytes
            // gives package_num 2 and lastpack_len 276.
            package_num = (int)(file_byte_size / 512);
            lastpack_len = (int)(file_byte_size % 512);
            // Size in big-endian order, most significant byte first; 1300 (0x514) becomes {0x00,
            // 0x00, 0x05, 0x14}.
            filesize[0] = (byte) (file_byte_size >> 24);
            filesize[1] = (byte) (file_byte_size >> 16);
            filesize[2] = (byte) (file_byte_size >> 8);
            filesize[3] = (byte) (file_byte_size >> 0);

            //Upadete Request
            if (!ModuleControl.UhfUpdateRequest(fd, address, payload, length, status, flag)) {
                Toast.makeText(UpdateActivity.this, "升级请求 失败", Toast.LENGTH_SHORT).show();
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //Check Update
            bRN32[0] = (byte)~payload[0];
            bRN32[1] = (byte)~payload[1];
            bRN32[2] = (byte)~payload[2];
            bRN32[3] = (byte)~payload[3];
            if (!ModuleControl.UhfUpdateCheck(fd, address, bRN32, status, flag)) {
                Toast.makeText(UpdateActivity.this, "认证校验 失败", Toast.LENGTH_SHORT).show();
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            //Update Send Size
            if (!ModuleControl.UhfUpdateSendSize(fd, address, filesize, status, flag)) {
                Toast.makeText(UpdateActivity.this, "发送固件总长度 失败", Toast.LENGTH_SHORT).show();
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            try {
                Thread.sleep(3500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            System.out.println("package_num:" + package_num);

            //Update Send Pack
            for (i = 0; i < package_num; i++) {
                try {
                    fin.read(packages, 0, 512);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Two-byte big-endian packet index; i = 258 gives {0x01, 0x02}.
                packIndex[0] = (byte) (i >> 8);
                packIndex[1] = (byte) i;
                if (!ModuleControl.UhfUpdateSendPack(fd, address, packIndex, 512, (byte) 0, packages, status, flag)) {
                    Toast.makeText(UpdateActivity.this, "发送升级数据包 失败", Toast.LENGTH_SHORT).show();
                    try {
                        fin.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }

            System.out.println("lastpack_len:" + lastpack_len);

            // Reads the remaining bytes one at a time into the start of the packet buffer.
            for (int j = 0; j < lastpack_len; j++) {
                try {
                    packages[j] = (byte) fin.read();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // i now equals package_num, so the last packet takes the next index; for 1300 bytes
            // that is {0x00, 0x02}.
            packIndex[0] = (byte) (i >> 8);
            packIndex[1] = (byte) i;
            //Update Send Pack
            if (!ModuleControl.UhfUpdateSendPack(fd, address, packIndex, lastpack_len, (byte) 1, packages, status, flag)) {
                Toast.makeText(UpdateActivity.this, "发送升级数据包 失败", Toast.LENGTH_SHORT).show();
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }

            //UpdateDone
            if (!ModuleControl.UhfUpdateFinish(fd, address, status, flag)) {
                Toast.makeText(UpdateActivity.this, "升级结束 失败", Toast.LENGTH_SHORT).show();
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }

            //close the file
            try {
                // The stream is closed on success and on each failure after the file is opened.
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            //升级成功通告
            AlertDialog.Builder builder =new AlertDialog.Builder(UpdateActivity.this);
            builder.setMessage("升级成功");
            builder.setTitle("提示");
            builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();

        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult#requestCode:" + requestCode + "#resultCode:" + resultCode);
        // A cancel shows a toast whatever the request code was, and the path field keeps its old
        // text.
        if (resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(this, getText(R.string.open_file_none), Toast.LENGTH_SHORT).show();
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ACTIVE) {
            // The chosen path arrives under EXTRA_FILE_CHOOSER; a null value shows a format error
            // instead of changing the field.
            String binPath = data.getStringExtra(EXTRA_FILE_CHOOSER);
            Log.v(TAG, "onActivityResult # binPath : " + binPath);
            if (binPath != null) {
                EtBinPath.setText(binPath);
            } else {
                Toast.makeText(this, getText(R.string.open_file_error_format), Toast.LENGTH_SHORT).show();
            }
        } else if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_UPDATE){
            String binPath = data.getStringExtra(EXTRA_FILE_CHOOSER);
            Log.v(TAG, "onActivityResult # binPath : " + binPath);
            if (binPath != null) {
                EtBinPath.setText(binPath);
            } else {
                Toast.makeText(this, getText(R.string.open_file_error_format), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 返回按钮被按下
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The port of the last update click is closed with the screen.
        if (fd != -1) {
            ModuleControl.UhfClosePort(fd);
            fd = -1;
        }
        super.onDestroy();
    }
}
