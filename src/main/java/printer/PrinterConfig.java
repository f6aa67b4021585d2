/*
 * Holds a printer's address, model, connection type and secure flag, and build turns them into a
 * PrintTask. A new config starts as CLP180 over Bluetooth with secure on; the setters change this
 * and return this for chaining. build picks the task kind from the connection type. When no
 * generator is given, it makes one from the base class's rows, encoding type and charset, choosing
 * the variant by the secure flag. setPrinterModel also passes the model's paper type to the base
 * through setType.
 */
package printer;

import config.ConnectType;
import config.PrinterModel;
import core.BluetoothPrintTask;
import core.SecureLanGenerator;
import generators.BluetoothGenerator;
import generators.LanGenerator;
import generators.WlanGenerator;
import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;
import network.NetworkPrintTask;
import network.WlanPrintTask;

public final class PrinterConfig extends PrintBuilder {
    private final String address2;
    private ConnectType connectType;
    private PrinterModel printerModel;
    private boolean secure;

    public PrinterConfig(String address) {
        super(address);
        Intrinsics.checkNotNullParameter(address, "address");
        // Kept here as well as handed to the base; getAddress and the WLAN task read this copy.
        this.address2 = address;
        this.printerModel = PrinterModel.CLP180;
        this.connectType = ConnectType.BLUETOOTH;
        this.secure = true;
    }

    @Override
    public PrintTask build(HtmlGenerator generator) {
        PrintTask wlanPrintTask;
        ConnectType connectType = this.connectType;
        if (connectType == ConnectType.BLUETOOTH) {
            BluetoothPrintTask printTask = BluetoothPrintTask.FACTORY.create();
            printTask.setRetryCount(getIndent());
            printTask.setAddress(getAddress());
            // A caller's generator is used as is; only a null one is replaced.
            if (generator == null) {
                generator = new BluetoothGenerator(getEncodingType(), getCharset(), getRows(), this.secure);
            }
            printTask.setPrinterWriter(generator);
            wlanPrintTask = printTask;
        } else if (connectType == ConnectType.LAN) {
            if (generator == null) {
                if (this.secure) {
                    generator = new SecureLanGenerator(getEncodingType(), getCharset(), getRows());
                } else {
                    generator = new LanGenerator(getEncodingType(), getCharset(), getRows());
                }
            }
            // The secure mode talks to a different port.
            NetworkPrintTask printTask2 = new NetworkPrintTask(generator, this.secure ? 19100 : 10001);
            printTask2.setRetryCount(getIndent());
            printTask2.setAddress(getAddress());
            wlanPrintTask = printTask2;
        } else if (connectType == ConnectType.WLAN) {
            // A task already built by the base takes precedence, and in that case the generator
            // argument is not used.
            wlanPrintTask = getBuiltTask();
            if (wlanPrintTask == null) {
                if (generator == null) {
                    generator = new WlanGenerator(getRows(), this.secure, getEncodingType());
                }
                wlanPrintTask = new WlanPrintTask(generator, this.address2);
            }
        } else {
            // Reached only by a ConnectType other than the three handled; the field is never null,
            // since the constructor sets it and the setter rejects null.
            throw new NoWhenBranchMatchedException();
        }
        return wlanPrintTask;
    }

    public final PrinterConfig setPrinterModel(PrinterModel printerEnum) {
        BluetoothPrintTask.PaperType type;
        Intrinsics.checkNotNullParameter(printerEnum, "printerEnum");
        // The model is stored before the switch, so if the default branch throws, printerModel has
        // changed but the paper type has not.
        this.printerModel = printerEnum;
        // MCP230 and MCP58 map to Type58 paper, the four other MCP models map to Type80, and the
        // rest map to Type110.
        switch (printerEnum) {
            case CLQ200FW:
                type = BluetoothPrintTask.PaperType.Type110;
                break;
            case CLP180:
                type = BluetoothPrintTask.PaperType.Type110;
                break;
            case CFP820:
                type = BluetoothPrintTask.PaperType.Type110;
                break;
            case CFP535:
                type = BluetoothPrintTask.PaperType.Type110;
                break;
            case MCP230:
                type = BluetoothPrintTask.PaperType.Type58;
                break;
            case MCP610:
                type = BluetoothPrintTask.PaperType.Type80;
                break;
            case MCP360:
                type = BluetoothPrintTask.PaperType.Type80;
                break;
            case MCP330:
                type = BluetoothPrintTask.PaperType.Type80;
                break;
            case MCP350:
                type = BluetoothPrintTask.PaperType.Type80;
                break;
            case MCP58:
                type = BluetoothPrintTask.PaperType.Type58;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        setType(type);
        return this;
    }

    public final PrinterConfig setConnectType(ConnectType connectTypeEnum) {
        Intrinsics.checkNotNullParameter(connectTypeEnum, "connectTypeEnum");
        this.connectType = connectTypeEnum;
        return this;
    }

    public final String getAddress() {
        return this.address2;
    }

    public final PrinterConfig disableSecure() {
        // Turning secure off changes what build passes or picks in each of its three branches,
        // including the LAN port.
        this.secure = false;
        return this;
    }
}
