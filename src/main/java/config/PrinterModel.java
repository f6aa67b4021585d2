package config;

/**
 * Cloud printer models, named as the printer service reports them without hyphens (MCP-58 is
 * MCP58). PrinterConfig.setPrinterModel picks each model's paper width.
 */
public enum PrinterModel {
    CLQ200FW,
    CLP180,
    CFP820,
    CFP535,
    MCP230,
    MCP610,
    MCP360,
    MCP330,
    MCP350,
    MCP58
}
