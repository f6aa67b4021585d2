package config;

/**
 * How a PrinterConfig reaches its printer: Bluetooth, a LAN socket, or a cloud service over WLAN.
 */
public enum ConnectType {
    BLUETOOTH,
    LAN,
    WLAN
}
