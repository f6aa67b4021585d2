/*
 * Opens the audited sales bill XS-0003, taps its image entry and walks down the fragment tree
 * (header page, the "images" fragment, the slot picker) waiting at each step, because each child
 * appears only after its parent is attached. It then writes bytes into the first image slot's
 * file, reports a camera result to the picker and confirms. The stub server's 单据图片 table must then
 * hold those bytes as 序号 1 of bill 6, type 1, and the slot's thumbnail address must serve them
 * too.
 */
package com.fensatra.t1fxzyb.activity;

import static com.fensatra.t1fxzyb.activity.BillDetailTest.openAuditedBill;
import static com.fensatra.t1fxzyb.activity.BillDetailTest.texts;
import static com.fensatra.t1fxzyb.activity.BillDetailTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.fensatra.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import app.report.BillImageFragment;
import app.report.ImageResource;
import app.report.OrderDetailFragment;
import app.report.PhotoPickerFragment;

/** Bill images: the header's image entry opens the four slots; a photo taken into one is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class BillImageTest {
    @Rule public final StubServer stub = new StubServer();

    @Before
    public void setUp() {
        app.util.BillLoader.clearCache();  // a fresh process: no rights cached by an earlier test's login
    }

    @After
    public void tearDown() {
        app.util.BillLoader.clearCache();  // leave no user's rights behind for the next test
    }

    @Test
    public void aPhotoTakenIntoSlotOneIsUploadedWithTheBill() throws Exception {
        AuditDetail bill = openAuditedBill("销售单", "XS-0003");
        // The header must be loaded before its image entry is tapped.
        LoginTest.await(() -> texts(bill.getWindow().getDecorView()).contains("单据编号:XS-0003"));
        bill.findViewById(R.id.billImages).performClick();
        OrderDetailFragment header = null;
        for (Fragment f : bill.getSupportFragmentManager().getFragments()) {
            if (f instanceof OrderDetailFragment) header = (OrderDetailFragment) f;
        }
        // The lambda below can only capture an effectively final variable, so the loop's result is
        // copied into one.
        OrderDetailFragment page = header;
        BillImageFragment images = LoginTest.await(() -> (BillImageFragment) page.getChildFragmentManager().findFragmentByTag("images"));
        PhotoPickerFragment slots = LoginTest.await(() -> (PhotoPickerFragment) images.getChildFragmentManager().findFragmentById(R.id.linearLayout));
        // The picker's slot list is read by reflection.
        Field itemsField = PhotoPickerFragment.class.getDeclaredField("items");
        itemsField.setAccessible(true);
        List<?> items = (List<?>) itemsField.get(slots);
        // The first index whose entry is an ImageResource; other entries are skipped, and if none
        // is found get throws IndexOutOfBoundsException.
        int first = 0;
        while (!(items.get(first) instanceof ImageResource)) first++;
        // the camera writes the picture into the slot's file and answers OK
        String slotUrl = String.valueOf(((ImageResource) items.get(first)).getThumb());
        File photo = ((ImageResource) items.get(first)).getFile();
        byte[] picture = "JPEG-bytes-of-the-receipt".getBytes(StandardCharsets.UTF_8);
        Files.write(photo.toPath(), picture);
        // The request code ORs 0x800 with the slot index, so slot 1 would give 0x801; the data
        // intent is null because the picture is already in the file.
        slots.handleActivityResult(0x800 | first, Activity.RESULT_OK, null);
        images.requireView().findViewById(R.id.confirm).performClick();
        LoginTest.await(() -> toast().equals("图片更新成功"));
        try (Connection c = stub.server.connect();
             ResultSet rs = c.createStatement().executeQuery("select 序号, 内容 from 单据图片 where 单据ID = 6 and 单据类型ID = 1")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
            assertArrayEquals(picture, rs.getBytes(2));
        }
        // the slot's own address now shows the picture
        try (java.io.InputStream in = new java.net.URL(new java.net.URI(slotUrl).toASCIIString()).openStream()) {
            assertArrayEquals(picture, in.readAllBytes());
        }
    }
}
