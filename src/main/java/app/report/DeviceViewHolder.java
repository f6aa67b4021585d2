/*
 * Binds one Bluetooth device into a row of the device list: its type label, name, address and bond
 * status. It reads the type name and the saved default printer address through static accessors on
 * the owning BluetoothDeviceFragment, so the row reflects that fragment's state at bind time.
 */
package app.report;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.TextView;

import adapter.ListRecyclerAdapter;

import com.fensatra.lite.R;

import kotlin.jvm.internal.Intrinsics;

import app.util.BillUtils;

public final class DeviceViewHolder extends ListRecyclerAdapter.ItemViewHolder {
   final BluetoothDeviceFragment fragment;

   public void bindItem(ListRecyclerAdapter adapter, int position, BluetoothDevice item) {
      Intrinsics.checkNotNullParameter(adapter, "adapter");
      Intrinsics.checkNotNullParameter(item, "item");
      // The four views are looked up again on every bind rather than cached in the holder.
      TextView found = (TextView)this.getRootView().findViewById(R.id.name);
      Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.name)");
      TextView name = found;
      found = (TextView)this.getRootView().findViewById(R.id.address);
      Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.address)");
      TextView address = found;
      found = (TextView)this.getRootView().findViewById(R.id.BondState);
      Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.BondState)");
      TextView Bondstate = found;
      found = (TextView)this.getRootView().findViewById(R.id.devicetype);
      Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.devicetype)");
      TextView devicetype = found;
      BluetoothClass bluetoothClass = item.getBluetoothClass();
      // A device with no Bluetooth class passes -1, which the fragment maps to the unknown-type
      // name.
      Object[] parts = new Object[]{"类型", ':', BluetoothDeviceFragment.getDeviceTypeName(this.fragment, bluetoothClass != null ? bluetoothClass.getMajorDeviceClass() : -1)};
      devicetype.setText(BillUtils.concatObjects(parts));
      // Only the row whose address equals the saved default printer gets the default suffix after
      // its name.
      if (Intrinsics.areEqual(BluetoothDeviceFragment.getDefaultPrint(this.fragment), item.getAddress())) {
         name.setText(BillUtils.concatObjects(new String[]{item.getName(), "(默认)"}));
      } else {
         name.setText(item.getName());
      }

      address.setText(item.getAddress());
      // States 11 (BOND_BONDING) and 12 (BOND_BONDED) get their own labels. Every other state
      // shows the tap-to-pair prompt, matching what a click on the row does.
      switch(item.getBondState()) {
      case 11:
         Bondstate.setText("配对中");
         break;
      case 12:
         Bondstate.setText("已配对");
         break;
      default:
         Bondstate.setText("点击进行配对");
      }

   }

   @Override
   public void bind(ListRecyclerAdapter adapter, int position, Object item) {
      // Untyped entry point from the adapter; the item must be a BluetoothDevice, or the cast
      // throws.
      this.bindItem(adapter, position, (BluetoothDevice)item);
   }

   DeviceViewHolder(BluetoothDeviceFragment fragment, View view) {
      super(view);
      this.fragment = fragment;
      Intrinsics.checkNotNullExpressionValue(view, "inflate(R.layout.bluetoothlistitem, parent, false)");
   }
}
