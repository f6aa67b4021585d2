// Stands in for the ERP server's photo upload of the photo reports (AddMobPhotos.api, TakePicActivity): each photo
// goes up alone, as the Base64 text of the file in the body, to the record Call 166 made.
package stubserver;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/** AddMobPhotos.api?UID=<code>/<book>&Param=0,<record id>,<photo type id>,<index>: stores the photo in 照片. */
final class PhotoServer {
    private final ErpServer server;

    PhotoServer(ErpServer server) {
        this.server = server;
    }

    void mount() {
        server.route("/AddMobPhotos.api", this::addPhoto);
    }

    private Object addPhoto(ErpServer.Req req) throws SQLException {
        if (server.bookOf(req.q("UID")) == null) return ErpServer.fail("账套不存在或授权码不符：" + req.q("UID"));
        String[] param = req.q("Param").replace("'", "").split(",");
        if (param.length < 4) return ErpServer.fail("Param 参数无效：" + req.q("Param"));
        byte[] photo;
        try {
            photo = Base64.getMimeDecoder().decode(new String(req.body(), StandardCharsets.US_ASCII).trim());
        } catch (IllegalArgumentException e) {
            return ErpServer.fail("照片数据无效");
        }
        if (photo.length == 0) return ErpServer.fail("照片数据为空");
        try (Connection c = server.connect();
             PreparedStatement ins = c.prepareStatement("merge into 照片 key (记录ID, 照片类型ID, 序号) select ?, ?, ?, ? "
                     + "from 照片记录 where id = ?")) {
            int record = Integer.parseInt(param[1].trim());
            ins.setInt(1, record);
            ins.setInt(2, Integer.parseInt(param[2].trim()));
            ins.setInt(3, Integer.parseInt(param[3].trim()));
            ins.setBytes(4, photo);
            ins.setInt(5, record);
            if (ins.executeUpdate() == 0) return ErpServer.fail("拍照记录不存在：" + record);
        } catch (NumberFormatException e) {
            return ErpServer.fail("Param 参数无效：" + req.q("Param"));
        }
        return Map.of("success", 1, "Result", "照片已保存");
    }
}
