package printer

import android.bluetooth.BluetoothDevice

/**
 * The app's Bluetooth printer manager, one for the process.
 */
class PrinterManager private constructor() {

    /**
     * Starts pairing with the device; true when the system accepted the request. The outcome
     * arrives later as a bond-state broadcast.
     */
    fun createBond(device: BluetoothDevice): Boolean = device.createBond()

    companion object {
        private val shared: PrinterManager by lazy { PrinterManager() }

        fun getInstance(): PrinterManager = shared
    }
}
