// Stand-in for the Alibaba remote log SDK's TLogService, which is not served here: it writes the
// line to the device log instead of uploading it.
package com.alibaba.ha.adapter.service.tlog;

import android.util.Log;

public class TLogService {
    public static void logi(String module, String tag, String message) {
        Log.i(module, tag + ": " + message);
    }
}
