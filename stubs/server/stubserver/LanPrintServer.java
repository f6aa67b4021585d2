// Stands in for the LAN print component (printing/RemotePrinter.kt, app/report/RemotePrintFragment.kt; the app's
// address for it is the setting "printerAddress"): PrintBill takes a print job the ERP server made (Call 9996, the
// table 打印任务) and would fetch the bill from the server it names and print it in the chosen style. Plain: it
// commands no printer; it marks the job printed with the server and printer user it was given, and answers
// "isSuccess:1", or "isSuccess:0" with the reason. Its connection test (test.api?call=1) is the ERP's Test.api.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

final class LanPrintServer {
    private final ErpServer server;

    LanPrintServer(ErpServer server) {
        this.server = server;
    }

    void mount() {
        server.route("/PrintBill", this::printBill);
    }

    private Object printBill(ErpServer.Req req) throws SQLException {
        int id;
        try {
            id = Integer.parseInt(req.q("ID").trim());
        } catch (NumberFormatException e) {
            return text("isSuccess:0 打印任务号无效：" + req.q("ID"));
        }
        try (Connection c = server.connect(); PreparedStatement done = c.prepareStatement(
                "update 打印任务 set 打印时间 = current_timestamp, 服务器 = ?, 打印用户 = ? where id = ? and 打印时间 is null")) {
            done.setString(1, req.q("Server"));
            done.setString(2, req.q("User"));
            done.setInt(3, id);
            return text(done.executeUpdate() == 1 ? "isSuccess:1" : "isSuccess:0 打印任务不存在或已打印：" + id);
        }
    }

    private static ErpServer.Reply text(String s) {
        return new ErpServer.Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }
}
