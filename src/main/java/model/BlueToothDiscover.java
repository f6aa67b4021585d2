package model;

import a6.o_2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.lifecycle.c_2;
import androidx.lifecycle.d_2;
import androidx.lifecycle.p_2;
import androidx.lifecycle.w_2;

import app.util.BillUtils;
import util.DialogUtils;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BlueToothDiscover implements d_2 {
    private final Context context;

    private final w_2 foundDevices = new w_2();
    private final w_2 pairedDevice = new w_2();
    private final w_2 discovering = new w_2(); //搜索是否已结束

    private boolean registered = false;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = null != intent ? intent.getAction() : null;
            if (null == action) return;
            switch (action) {
                 case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                     final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                     if (device == null) break;
                     if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                         DialogUtils.showToast(contextOf(BlueToothDiscover.this), BillUtils.concatObjects(new String[]{device.getName(), "配对成功！"}));
                         getPairedDevice().י(device);
                     }
                     else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                         DialogUtils.showToast(contextOf(BlueToothDiscover.this), BillUtils.concatObjects(new String[]{device.getName(), "配对失败！"}));
                     }
                     break;
                 }
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    final BluetoothAdapter adapter = getAdapter();
                    if (null != adapter) adapter.startDiscovery();
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    getDiscovering().י(false);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    getDiscovering().י(true);
                    break;
                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice bluetoothdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null == bluetoothdevice) return;
                    Set<BluetoothDevice> devices = (Set<BluetoothDevice>) getFoundDevices().ʿ();
                    if (null == devices) devices = new LinkedHashSet<>();
                    devices.add(bluetoothdevice);
                    getFoundDevices().י(devices);
                    break;
                }
            }
            return;
        }
    };

    public BlueToothDiscover(final Context context) {
        this.context = context;
    }

    public final BluetoothAdapter getAdapter() {
        final BluetoothManager manager = (BluetoothManager) contextOf(this).getSystemService(Context.BLUETOOTH_SERVICE); //从系统服务中获得蓝牙管理器
        return null == manager ? null : manager.getAdapter();
    }
    
    public static final Context contextOf(final BlueToothDiscover instance) {
        return instance.context;
    }

    @Override
    public void onDestroy(final p_2 owner) {
        if (registered) {
            contextOf(this).unregisterReceiver(receiver);
        }
    }
    @Override
    public void ʻ(final p_2 owner) {
        c_2.ʾ(this, owner);
        final Context context = contextOf(this);
        if (!registered) {
            final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
            filter.addAction(BluetoothDevice.ACTION_FOUND);                         // 用BroadcastReceiver来取得搜索结果
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_CLASS_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            final BluetoothAdapter adapter = getAdapter();
            if (null != adapter) {
                final Set<BluetoothDevice> devices = adapter.getBondedDevices();
                if (null != devices) {
                    final List list = o_2.ʻᵢ(devices);
                    if (null != list) getFoundDevices().י(o_2.ʻⁱ(list));
                }
            }
        }
    }
    @Override
    public void onStart(p_2 owner) {
        c_2.ʿ(this, owner);
    }
    @Override
    public void onStop(p_2 owner) {
        c_2.ˆ(this, owner);
    }
    @Override
    public void ʼ(p_2 owner) {
        c_2.ʻ(this, owner);
    }
    @Override
    public void ʿ(p_2 owner) {
        c_2.ʽ(this, owner);
    }

    public final w_2 getFoundDevices() {
        return foundDevices;
    }
    public final w_2 getDiscovering() {
        return discovering;
    }
    public final w_2 getPairedDevice() {
        return pairedDevice;
    }
}
