/*
 * Tracks Bluetooth devices for a lifecycle owner and publishes them through three LiveData
 * holders: found devices, the last device to bond, and a discovery-finished flag. On resume it
 * registers one broadcast receiver, guarded by the registered flag. If connect permission is
 * granted or not required, it also replaces the found-device set with the adapter's bonded
 * devices. The receiver then adds each discovered device to that same set, flips the flag on
 * discovery start and finish, and posts a device once it becomes bonded. The receiver stays
 * registered across pauses and is unregistered only in onDestroy.
 */
package model;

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

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import app.util.BillUtils;
import app.util.DialogUtils;

import kotlin.collections.CollectionsKt;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class BlueToothDiscover implements DefaultLifecycleObserver {
    private final Context context;

    /**
     * Holds a Set of BluetoothDevice; the receiver mutates whichever set is current, and each
     * resume swaps in a new one.
     */
    private final MutableLiveData foundDevices = new MutableLiveData();
    /**
     * Receives a device only when its bond state reaches BOND_BONDED; a failed bond posts nothing
     * here.
     */
    private final MutableLiveData pairedDevice = new MutableLiveData();
    /**
     * Stays null until the first discovery start or finish broadcast arrives.
     */
    private final MutableLiveData discovering = new MutableLiveData(); //搜索是否已结束

    /**
     * Keeps repeated resumes from registering the same receiver twice and tells onDestroy whether
     * there is anything to unregister.
     */
    private boolean registered = false;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = null != intent ? intent.getAction() : null;
            if (null == action) return;
            switch (action) {
                 case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                     // The device extra can be absent, so the case exits without a toast.
                     final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                     if (device == null) break;
                     if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                         DialogUtils.showToast(contextOf(BlueToothDiscover.this), BillUtils.concatObjects(new String[]{device.getName(), "配对成功！"}));
                         // setValue must run on the main thread; that holds here because a
                         // receiver registered without a Handler is called on the main thread.
                         getPairedDevice().setValue(device);
                     }
                     else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                         // Any transition to BOND_NONE shows the failure toast; the previous bond
                         // state is not examined.
                         DialogUtils.showToast(contextOf(BlueToothDiscover.this), BillUtils.concatObjects(new String[]{device.getName(), "配对失败！"}));
                     }
                     break;
                 }
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // Any adapter state change restarts discovery; the new state carried in the
                    // intent is not read.
                    final BluetoothAdapter adapter = getAdapter();
                    if (null != adapter) adapter.startDiscovery();
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    // False while discovery runs and true once it ends, so observers read true as
                    // "search done".
                    getDiscovering().setValue(false);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    getDiscovering().setValue(true);
                    break;
                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice bluetoothdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Returning here has the same effect as break, since nothing follows the
                    // switch.
                    if (null == bluetoothdevice) return;
                    // The existing set is mutated in place and then posted again so observers are
                    // notified. BluetoothDevice equality is by address, so finding A, B, then A
                    // leaves {A, B} but still posts three times.
                    Set<BluetoothDevice> devices = (Set<BluetoothDevice>) getFoundDevices().getValue();
                    if (null == devices) devices = new LinkedHashSet<>();
                    devices.add(bluetoothdevice);
                    getFoundDevices().setValue(devices);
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
        // The manager is looked up again on every call rather than cached; a null manager or
        // adapter makes callers skip their Bluetooth work.
        final BluetoothManager manager = (BluetoothManager) contextOf(this).getSystemService(Context.BLUETOOTH_SERVICE); //从系统服务中获得蓝牙管理器
        return null == manager ? null : manager.getAdapter();
    }
    
    /**
     * Static accessor for the context, used by the anonymous receiver and by the lifecycle
     * callbacks.
     */
    public static final Context contextOf(final BlueToothDiscover instance) {
        return instance.context;
    }

    @Override
    public void onDestroy(final LifecycleOwner owner) {
        // Unregistering a receiver that was never registered throws IllegalArgumentException,
        // hence the guard.
        if (registered) {
            contextOf(this).unregisterReceiver(receiver);
        }
    }
    @Override
    public void onResume(final LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
        final Context context = contextOf(this);
        if (!registered) {
            // The filter includes several actions the receiver's switch has no case for; those
            // broadcasts arrive and are ignored.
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
        // From Android 12 onward, reading bonded devices needs BLUETOOTH_CONNECT. Without it this
        // step is skipped and the found set keeps its previous value.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            final BluetoothAdapter adapter = getAdapter();
            if (null != adapter) {
                final Set<BluetoothDevice> devices = adapter.getBondedDevices();
                if (null != devices) {
                    // Copying into a fresh mutable set lets the receiver add to it later. It also
                    // discards earlier discovery results: found {A, B} with bonded {C} becomes {C}
                    // after resume.
                    final List list = CollectionsKt.toList(devices);
                    if (null != list) getFoundDevices().setValue(CollectionsKt.toMutableSet(list));
                }
            }
        }
    }
    /**
     * These remaining callbacks only delegate to the interface's default no-op bodies.
     */
    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }
    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }
    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    /**
     * Raw LiveData type; observers must cast the value to Set<BluetoothDevice>.
     */
    public final MutableLiveData getFoundDevices() {
        return foundDevices;
    }
    public final MutableLiveData getDiscovering() {
        return discovering;
    }
    public final MutableLiveData getPairedDevice() {
        return pairedDevice;
    }
}
