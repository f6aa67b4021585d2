package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener (com.baidu.location), which no registry here
 * serves. LocationClient calls it on the main thread with each fix, and with a diagnostic message
 * when locating cannot go on.
 */
public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);

    /**
     * locType is the kind of failure (62: no fix can be had), diagnosticType its cause (0 here) and
     * message a readable text.
     */
    public void onLocDiagnosticMessage(int locType, int diagnosticType, String message) {
    }
}
