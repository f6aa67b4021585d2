/*
 * Chooses and builds a Printer from a stored print type and address; createPrinter reads the saved
 * settings and hands them to createPrinterWithAddress. Type 0 builds a Bluetooth job, type 1 a
 * remote job for the given address, and type 2 a remote printer driven by its own saved address. A
 * null result means no printer could be made now, including when Bluetooth first has to be
 * switched on.
 */
package printing

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import app.util.PrefsHelper.getPrivateSpValue
import com.fensatra.t1fxzyb.activity.BaseActivity

abstract class PrinterFactory {
    companion object{
        @JvmStatic
        fun createPrinter(activity: BaseActivity, requestCode: Int, modelKey:String): Printer? {
            // With nothing saved the defaults are an empty address and type 0, which fails the
            // Bluetooth address check and so returns null.
            val defaultPrinter = getPrivateSpValue(activity,"default_print","") as String
            val printType = getPrivateSpValue(activity,"printType",0) as Int
            return createPrinterWithAddress(activity,printType,defaultPrinter,requestCode,modelKey)
        }

        @JvmStatic
        fun createPrinterWithAddress(activity: BaseActivity,type:Int, address: String,requestCode: Int, modelKey:String): Printer? {
            return when(type){
                0->{
                    // Only a well-formed Bluetooth hardware address passes; otherwise null is
                    // returned without prompting the user.
                    if(BluetoothAdapter.checkBluetoothAddress(address)){
                        val mBluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                        val mBluetoothAdapter = mBluetoothManager.adapter
                        // Instead of building a job, launches the system enable request under
                        // requestCode and returns null.
                        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled) {
                            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            activity.startActivityWithResult(enableBtIntent, requestCode)
                            null
                        } else{
                            // The modelKey is matched against each job's TAG; any other key, such
                            // as an empty one, falls through to BillPrinter.
                            if(modelKey == BluetoothQrCodeJob.TAG){
                                BluetoothQrCodeJob(activity,address)
                            }else if(modelKey == BarcodeJob.TAG){
                                BarcodeJob(address)
                            }else{
                                BillPrinter(activity,address)
                            }
                        }
                    }else{
                        null
                    }
                }
                1->{
                    // Type 1 only checks that the address is non-empty, not its format.
                    if(address.isNotEmpty()){
                        RemotePrintJob(activity,address)
                    }else{
                        null
                    }
                }
                2->{
                    // Type 2 ignores the passed address and checks the saved printerAddress value
                    // instead.
                    if((getPrivateSpValue(activity,"printerAddress","") as String).isNotEmpty()){
                        RemotePrinter(activity)
                    }else{
                        null
                    }
                }
                else->null
            }
        }
    }
}
