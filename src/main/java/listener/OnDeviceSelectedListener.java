package listener;

/**
 * Told the address of the Bluetooth device the user picked.
 */
public interface OnDeviceSelectedListener {
    void onDeviceSelected(String address);
}
