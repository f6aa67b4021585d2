// Stands in for the ERP server's report images of a bill (GetReportImageBSZIP.api, printing/RemotePrintJob.kt): the
// bill drawn in a print style of its type (打印样式, Call 127) as PNG pages, 20 lines a page, sent as a ZIP of stored
// entries named page1.png, page2.png, ... A style of another bill type, an unknown bill or book answer 404.
package stubserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves /GetReportImageBSZIP.api by looking up the bill of the requested type and id together
 * with a print style of that type, and checking that the named book exists; if any of these is
 * missing it replies 404 with JSON. Otherwise it draws the bill's lines as grayscale PNG pages of
 * 20 lines each, with the total only on the last page, and zips them as stored (uncompressed)
 * entries named page1.png onward. A bill with no lines still gets one page.
 */
final class ReportImageServer {
    private static final int WIDTH = 576;
    private static final int LINE = 28;
    private static final int LINES_A_PAGE = 20;
    private final ErpServer server;

    ReportImageServer(ErpServer server) {
        this.server = server;
    }

    void mount() {
        server.route("/GetReportImageBSZIP.api", this::pages);
    }

    private Object pages(ErpServer.Req req) throws SQLException, IOException {
        String book = req.q("db_name");
        List<List<String>> head = server.query("select s.ShowName, b.单据编号, b.单据日期, coalesce(u.名称, ''), b.金额"
                + " from 单据 b join 打印样式 s on s.List_ID = ?3 and s.单据类型ID = b.单据类型ID left join 往来单位 u on u.id = b.往来单位ID"
                + " where b.id = ?2 and b.单据类型ID = ?1 and exists (select 1 from 帐套 where 帐套名称 = ?4)",
                List.of(req.q("BillType"), req.q("Bill_ID"), req.q("StyleID"), book), book).data();
        if (head.isEmpty()) return ErpServer.json(404, ErpServer.fail("单据或打印样式不存在"));
        List<List<String>> lines = server.query("select g.名称, d.数量, d.单位, d.单价, d.金额 from 单据明细 d"
                + " join 商品 g on g.id = d.商品ID where d.单据ID = ?1 order by d.行号", List.of(req.q("Bill_ID")), book).data();
        List<String> h = head.get(0);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            int pages = Math.max(1, (lines.size() + LINES_A_PAGE - 1) / LINES_A_PAGE);
            for (int p = 0; p < pages; p++) {
                List<List<String>> part = lines.subList(p * LINES_A_PAGE, Math.min(lines.size(), (p + 1) * LINES_A_PAGE));
                byte[] png = page(h, part, p + 1, pages);
                ZipEntry entry = new ZipEntry("page" + (p + 1) + ".png");
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(png.length);
                CRC32 crc = new CRC32();
                crc.update(png);
                entry.setCrc(crc.getValue());
                out.putNextEntry(entry);
                out.write(png);
                out.closeEntry();
            }
        }
        return new ErpServer.Reply(200, "application/zip", zip.toByteArray());
    }

    /** One page: style, bill number, date and partner, then the lines, and on the last page the total. */
    private static byte[] page(List<String> head, List<List<String>> lines, int page, int pages) throws IOException {
        int height = LINE * (lines.size() + 6);
        BufferedImage image = new BufferedImage(WIDTH, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
        int y = LINE;
        g.drawString(head.get(0) + "  " + page + "/" + pages, 8, y);
        g.drawString(head.get(1) + "  " + head.get(2) + "  " + head.get(3), 8, y += LINE);
        g.drawLine(0, y + 8, WIDTH, y + 8);
        for (List<String> line : lines) {
            g.drawString(line.get(0), 8, y += LINE);
            g.drawString(line.get(1) + line.get(2), 260, y);
            g.drawString(line.get(3), 360, y);
            g.drawString(line.get(4), 460, y);
        }
        g.drawLine(0, y + 8, WIDTH, y + 8);
        if (page == pages) g.drawString("合计: " + head.get(4), 8, y + LINE);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
