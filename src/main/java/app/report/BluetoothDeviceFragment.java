/*
 * Lists nearby Bluetooth devices so the user can pick a printer, driving a BlueToothDiscover from
 * a pull-to-refresh list. Each refresh first checks the runtime permissions. If any is missing it
 * asks through a launcher registered in onAttach; otherwise it starts adapter discovery, or asks
 * the user to turn Bluetooth on, and handleActivityResult resumes discovery once it is on.
 * onViewCreated creates the discoverer and observes its found-device set, paired device and
 * discovering flag, feeding the list adapter and the selection listener. Tapping a row reports a
 * bonded device, warns about one still bonding, or starts bonding. The saved default printer
 * address is cached in defaultPrint so each row can mark it.
 */
package app.report;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;

import adapter.ListRecyclerAdapter;

import com.fensatra.lite.R;

import flow.FlowWarp;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import listener.OnDeviceSelectedListener;

import model.BlueToothDiscover;

import printer.PrinterManager;

import kotlinx.coroutines.Dispatchers;

import app.util.DialogUtils;
import app.util.PrefsHelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class BluetoothDeviceFragment extends BaseRefreshListFragment<BluetoothDevice> {
   /**
    * Registered in onAttach; any use before that throws an uninitialized-property exception.
    */
   private ActivityResultLauncher permissionLauncher;

   /**
    * From API 31 the Bluetooth connect and scan permissions are needed as well as location; older
    * releases need only the two location permissions. The same array is both checked and launched,
    * so the two never drift apart.
    */
   private final String[] permissions = Build.VERSION.SDK_INT >= 31 ? new String[]{"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN", "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"} : new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};

   /**
    * Address of the saved default printer, read from the private preference default_print.
    * DeviceViewHolder compares each row's address with it.
    */
   private String defaultPrint;

   /**
    * Created in onViewCreated and added as a lifecycle observer; every method that reads it throws
    * if called before then.
    */
   private BlueToothDiscover discover;

   /**
    * Optional receiver of the chosen device address; when null, a selection only refreshes the
    * default marker.
    */
   private OnDeviceSelectedListener listener;

   /**
    * Entry point of each refresh. If every permission is already held it goes straight to
    * discovery; otherwise it launches the system request, and onPermissionsResult continues from
    * there.
    */
   private final void requestPermissions() {
      if (!hasPermissions(Arrays.copyOf(this.permissions, this.permissions.length))) {
         ActivityResultLauncher launcher = this.permissionLauncher;
         if (launcher == null) {
            Intrinsics.throwUninitializedPropertyAccessException("launch");
            launcher = null;
         }

         launcher.launch(this.permissions);
      } else {
         this.startDiscovery();
      }

   }

   /**
    * Scans only when the discoverer has an adapter and it is on. Otherwise the spinner is stopped
    * at once, since no scan result will end it, and the system enable-Bluetooth screen is opened
    * with request code 6. Its answer arrives in handleActivityResult.
    */
   private final void startDiscovery() {
      BlueToothDiscover current = this.discover;
      BlueToothDiscover discover;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("discover");
         discover = null;
      } else {
         discover = current;
      }

      BluetoothAdapter adapter = discover.getAdapter();
      boolean enabled = false;

      if (adapter != null && adapter.isEnabled()) {
         enabled = true;
      }
      if (enabled) {
         adapter.startDiscovery();
      } else {
         getRefreshLayout().finishRefresh();
         startActivityForCode(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 6);
      }

   }

   /**
    * Takes the launcher's map of permission to granted flag, and one denial is enough to stop
    * discovery. The user then sees a dialog: the positive choice asks again through
    * requestPermissions, and the negative choice shows a toast and finishes the host activity.
    */
   private static final void onPermissionsResult(BluetoothDeviceFragment fragment, Map map) {
      Intrinsics.checkNotNullParameter(fragment, "this$0");
      Intrinsics.checkNotNullExpressionValue(map, "map");
      // An empty result counts as granted
      boolean allGranted = true;
      if (!map.isEmpty()) {
         Iterator iterator = map.entrySet().iterator();

         while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Boolean granted = (Boolean) entry.getValue();
            if (!granted) {
               allGranted = false;
               break;
            }
         }
      }

      if (allGranted) {
         fragment.startDiscovery();
      } else {
         DialogUtils.showConfirmDialogOptional(fragment.requireContext(), fragment.getString(R.string.permissWarning), (dialog, which) -> {
            fragment.requestPermissions();
         }, (dialog, which) -> {
            DialogUtils.showToast(fragment.getActivity(), "无法获得权限,退出打印设置");
            Activity activity = fragment.getActivity();
            if (activity != null) {
               activity.finish();
            }

         }, false);
      }

   }

   @Override
   public void onAttach(Context context) {
      Intrinsics.checkNotNullParameter(context, "context");
      super.onAttach(context);
      // Registering here, before the fragment starts, is what the activity result API requires.
      // The result reaches onPermissionsResult through the static handlePermissionsResult bridge.
      ActivityResultLauncher launcher = this.registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> handlePermissionsResult(this, (Map) result));
      Intrinsics.checkNotNullExpressionValue(launcher, "registerForActivityResul…          }\n            }");
      this.permissionLauncher = launcher;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Enables pull-to-refresh, so onRefresh can trigger the permission check and the scan.
      this.setRefreshEnabled(true);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      Intrinsics.checkNotNullParameter(view, "view");
      super.onViewCreated(view, savedInstanceState);
      // The default printer is read here and again after each selection, so the rows show the
      // current marker.
      Object savedPrint = PrefsHelper.getPrivateSpValue(this.requireContext(), "default_print", "");
      Intrinsics.checkNotNullExpressionValue(savedPrint, "getPrivateSpValue(requir…t(), \"default_print\", \"\")");
      this.defaultPrint = (String) savedPrint;
      Context context = this.requireContext();
      Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
      this.discover = new BlueToothDiscover(context);
      Lifecycle lifecycle = this.getLifecycle();
      BlueToothDiscover current = this.discover;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("discover");
         current = null;
      }

      // The discoverer follows the fragment lifecycle. The LiveData below is observed with the
      // view lifecycle owner instead, so those updates stop when the view is destroyed.
      lifecycle.addObserver(current);
      current = this.discover;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("discover");
         current = null;
      }

      LiveData liveData = current.getFoundDevices();
      LifecycleOwner owner = this.getViewLifecycleOwner();

      // Each new set of found devices is copied to a list and submitted to the adapter, and the
      // refresh spinner is ended because results have arrived.
      final class FoundDevicesObserver extends Lambda implements Function1 {
         FoundDevicesObserver() {
            super(1);
         }

         public final void invoke(Set it) {
            ListRecyclerAdapter listAdapter = BluetoothDeviceFragment.this.getAdapter();
            Intrinsics.checkNotNullExpressionValue(it, "it");
            listAdapter.submitList(CollectionsKt.toList(it));
            BluetoothDeviceFragment.this.getRefreshLayout().finishRefresh();
         }

         @Override
         public Object invoke(Object value) {
            invoke((Set) value);
            return Unit.INSTANCE;
         }
      }

      liveData.observe(owner, new FunctionObserver(new FoundDevicesObserver()));
      current = this.discover;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("discover");
         current = null;
      }

      liveData = current.getPairedDevice();
      owner = this.getViewLifecycleOwner();

      // When the discoverer reports a paired device, its address goes to the listener and the
      // default printer is re-read from preferences. notifyDataSetChanged then redraws every row
      // against the freshly read value.
      final class PairedDeviceObserver extends Lambda implements Function1 {
         PairedDeviceObserver() {
            super(1);
         }

         public final void invoke(BluetoothDevice it) {
            OnDeviceSelectedListener selectedListener = BluetoothDeviceFragment.this.getListener();
            if (selectedListener != null) {
               String address = it.getAddress();
               Intrinsics.checkNotNullExpressionValue(address, "it.address");
               selectedListener.onDeviceSelected(address);
            }

            BluetoothDeviceFragment fragment = BluetoothDeviceFragment.this;
            Object print = PrefsHelper.getPrivateSpValue(fragment.requireContext(), "default_print", "");
            Intrinsics.checkNotNullExpressionValue(print, "getPrivateSpValue(requir…t(), \"default_print\", \"\")");
            setDefaultPrint(fragment, (String) print);
            BluetoothDeviceFragment.this.getAdapter().notifyDataSetChanged();
         }

         @Override
         public Object invoke(Object value) {
            invoke((BluetoothDevice) value);
            return Unit.INSTANCE;
         }
      }

      liveData.observe(owner, new FunctionObserver(new PairedDeviceObserver()));
      current = this.discover;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("discover");
         current = null;
      }

      liveData = current.getDiscovering();
      owner = this.getViewLifecycleOwner();

      // Calls finishRefresh on the binding's refresh layout whenever the flag arrives as true; a
      // false value does nothing.
      final class DiscoveringObserver extends Lambda implements Function1 {
         DiscoveringObserver() {
            super(1);
         }

         public final void invoke(Boolean it) {
            Intrinsics.checkNotNullExpressionValue(it, "it");
            if (it) {
               BluetoothDeviceFragment.this.getBinding().refresh.finishRefresh();
            }

         }

         @Override
         public Object invoke(Object value) {
            invoke((Boolean) value);
            return Unit.INSTANCE;
         }
      }

      liveData.observe(owner, new FunctionObserver(new DiscoveringObserver()));
      this.getAdapter().setOnItemClickListener(new ListRecyclerAdapter.OnItemClickListener() {
         // Bonds the clicked device captured as target and ignores the value flowing through the
         // chain. It returns whatever PrinterManager.createBond returns.
         private static final Boolean pairDevice(BluetoothDevice target, BluetoothDevice it) {
            Intrinsics.checkNotNullParameter(target, "$device");
            return PrinterManager.Companion.getInstance().createBond(target);
         }

         @Override
         public void onItemClick(View view, int position) {
            Intrinsics.checkNotNullParameter(view, "view");
            Object item = BluetoothDeviceFragment.this.getAdapter().getItemAt(position);
            if (item != null) {
               BluetoothDevice device = (BluetoothDevice) item;
               switch (device.getBondState()) {
               case 11:
                  DialogUtils.showToast(BluetoothDeviceFragment.this.getContext(), "配对中，在在配对成功后再进行操作");
                  break;
               case 12:
                  OnDeviceSelectedListener selectedListener = getListener();
                  if (selectedListener != null) {
                     String address = device.getAddress();
                     Intrinsics.checkNotNullExpressionValue(address, "device.address");
                     selectedListener.onDeviceSelected(address);
                  }

                  BluetoothDeviceFragment fragment = BluetoothDeviceFragment.this;
                  Object print = PrefsHelper.getPrivateSpValue(fragment.requireContext(), "default_print", "");
                  Intrinsics.checkNotNullExpressionValue(print, "getPrivateSpValue(requir…t(), \"default_print\", \"\")");
                  setDefaultPrint(fragment, (String) print);
                  BluetoothDeviceFragment.this.getAdapter().notifyDataSetChanged();
                  break;
               default:
                  // Bonding runs through a FlowWarp chain that delivers on the main dispatcher and
                  // is subscribed with the fragment's lifecycle.
                  FlowWarp warp = FlowWarp.Companion.just(device).map(it -> pairDevice(device, it)).observeOn(Dispatchers.getMain());
                  Lifecycle ownerLifecycle = BluetoothDeviceFragment.this.getLifecycle();
                  Intrinsics.checkNotNullExpressionValue(ownerLifecycle, "lifecycle");
                  warp.subscribe(ownerLifecycle);
               }
            }

         }
      });
   }

   @Override
   protected void onRefresh() {
      super.onRefresh();
      // Each pull restarts the whole permission check, so a permission revoked between refreshes
      // is asked for again.
      this.requestPermissions();
   }

   @Override
   public void handleActivityResult(int requestCode, int resultCode, Intent data) {
      super.handleActivityResult(requestCode, resultCode, data);
      BlueToothDiscover current = this.discover;
      BluetoothAdapter adapter = null;
      if (current == null) {
         Intrinsics.throwUninitializedPropertyAccessException("discover");
         current = null;
      }

      adapter = current.getAdapter();
      if (resultCode == -1 && adapter != null) {
         this.startDiscovery();
      } else if (resultCode == 0) {
         DialogUtils.showToastRes(this.getContext(), R.string.bluetoothopenmsg);
      }

   }

   /**
    * Static bridge called from the launcher callback registered in onAttach.
    */
   public static void handlePermissionsResult(BluetoothDeviceFragment fragment, Map map) {
      onPermissionsResult(fragment, map);
   }

   // Maps a major Bluetooth device class to its display name
   private final String toDeviceTypeName(int majorClass) {
      // The cases match the BluetoothClass.Device.Major constants; for example, 1536 is IMAGING.
      // Any other value gets the unknown-type name, including the -1 that DeviceViewHolder passes
      // when a device has no class.
      String name;
      switch (majorClass) {
      case 0:
         name = "其他杂项";
         break;
      case 256:
         name = "计算机";
         break;
      case 512:
         name = "手机";
         break;
      case 768:
         name = "网络设备";
         break;
      case 1024:
         name = "视音频设备";
         break;
      case 1280:
         name = "外围设备";
         break;
      case 1536:
         name = "图像处理";
         break;
      case 1792:
         name = "可穿戴设备";
         break;
      case 2048:
         name = "电子玩具";
         break;
      case 2304:
         name = "健康监测";
         break;
      default:
         name = "未知设备类型";
      }

      return name;
   }

   /**
    * These static accessors let DeviceViewHolder reach the private name mapping and the
    * default-printer field.
    */
   public static final String getDeviceTypeName(BluetoothDeviceFragment fragment, int majorClass) {
      return fragment.toDeviceTypeName(majorClass);
   }

   public static final String getDefaultPrint(BluetoothDeviceFragment fragment) {
      return fragment.defaultPrint;
   }

   /**
    * Called after each selection with the value re-read from preferences.
    */
   public static final void setDefaultPrint(BluetoothDeviceFragment fragment, String print) {
      fragment.defaultPrint = print;
   }

   @Override
   public ListRecyclerAdapter createAdapter() {
      // Each row inflates bluetoothlistitem and binds through a DeviceViewHolder that holds this
      // fragment, so rows can read defaultPrint and the type names.
      return new ListRecyclerAdapter() {
         @Override
         public ListRecyclerAdapter.ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            Intrinsics.checkNotNullParameter(parent, "parent");
            View view = LayoutInflater.from(BluetoothDeviceFragment.this.getContext()).inflate(R.layout.bluetoothlistitem, parent, false);
            return new DeviceViewHolder(BluetoothDeviceFragment.this, view);
         }
      };
   }

   @Override
   public LinearLayoutManager createLayoutManager() {
      return new LinearLayoutManager(this.getContext());
   }

   public BluetoothDeviceFragment() {
      // Keeps the field non-null before onViewCreated reads the preference.
      defaultPrint = "";
   }

   public final OnDeviceSelectedListener getListener() {
      return this.listener;
   }

   /**
    * Set by the host and read at each selection, so it can be replaced at any time.
    */
   public final void setListener(OnDeviceSelectedListener listener) {
      this.listener = listener;
   }
}
