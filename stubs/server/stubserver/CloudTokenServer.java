// Stands in for the cloud-print token service of app/network/CloudCheckApi.java (the app's address
// for it is http://203.0.113.1:7001/): DogCheck/GetYunPrintToken hands out an access token
// {access_token, create_time, expires_in}, ReportDocking/PrintCheck answers a BaseResponse. Plain:
// it commands no printer; the token is kept until it expires, then a new one is made.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class CloudTokenServer {
    private static final int EXPIRES_IN = 7200;
    private String token;
    private long created;

    void mount(ErpServer erp) {
        erp.route("/DogCheck/GetYunPrintToken", r -> token());
        erp.route("/ReportDocking/PrintCheck", r -> {
            Map<String, Object> json = new LinkedHashMap<>();
            json.put("success", 1);
            json.put("Result", "ok");
            return json;
        });
    }

    private synchronized Map<String, Object> token() {
        long now = System.currentTimeMillis();
        if (token == null || now - created >= EXPIRES_IN * 1000L) {
            token = UUID.randomUUID().toString().replace("-", "");
            created = now;
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("access_token", token);
        json.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(created)));
        json.put("expires_in", EXPIRES_IN - (int) ((now - created) / 1000));
        return json;
    }
}
