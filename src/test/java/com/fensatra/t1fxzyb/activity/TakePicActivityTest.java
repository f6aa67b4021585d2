package com.fensatra.t1fxzyb.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.List;

import app.util.PrefsHelper;

/** Photo report (拍照管理): a saved draft (partner, remark, a shop-front photo) is sent with the location. */
@RunWith(RobolectricTestRunner.class)
public class TakePicActivityTest {
    @Rule public final StubServer stub = new StubServer();

    @Test
    public void aDraftPhotoReportIsSentAndItsPhotoUploaded() throws Exception {
        LoginTest.logIn();
        Context app = RuntimeEnvironment.getApplication();
        File photo = new File(app.getFilesDir(), "front.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        // What the screen's save button left: the partner, the remark and the photos of type 1 门头照.
        PrefsHelper.write(app, "CustomerName", "红星超市");
        PrefsHelper.write(app, "CustomerCompannyId", 1);
        PrefsHelper.write(app, "takePhotoRemark", "新品陈列");
        PrefsHelper.write(app, "1门头照", photo.getAbsolutePath() + ",");
        CustomerManageTest.enableLocation();
        TakePicActivity report = Robolectric.buildActivity(TakePicActivity.class, SignInActivityTest.menuIntent("pzgl"))
                .setup().get();
        LoginTest.await(() -> report.getSupportFragmentManager().findFragmentById(R.id.parent_ll) != null);
        app.report.PhotoPickerFragment photos =
                (app.report.PhotoPickerFragment) report.getSupportFragmentManager().findFragmentById(R.id.parent_ll);
        // The restored photo is scaled into the slot's own file as the list shows it.
        List<File> sent = LoginTest.await(() -> photos.getFilesFrom(0).isEmpty() ? null : photos.getFilesFrom(0));
        assertEquals("红星超市", ((TextView) report.findViewById(R.id.customer_tv)).getText().toString());
        CustomerManageTest.fixAt(32.0603, 118.7969);
        TextView place = report.findViewById(R.id.loaction_tv);
        LoginTest.await(() -> place.getText().length() > 0);
        report.findViewById(R.id.action_view).performClick();
        LoginTest.await(report::isFinishing);
        assertEquals("提交并上传图片成功", Tiles.toast());
        // (read once sent: the slot's file is written in the background)
        byte[] bytes = Files.readAllBytes(sent.get(0).toPath());
        try (Connection c = stub.server.connect(); ResultSet rs = c.createStatement().executeQuery(
                "select r.往来单位ID, r.备注, r.照片数, p.数据 from 照片记录 r join 照片 p on p.记录ID = r.id and p.序号 = 1 "
                        + "where r.照片类型ID = 1")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("新品陈列", rs.getString(2));
            assertEquals(1, rs.getInt(3));
            assertArrayEquals(bytes, rs.getBytes(4));
        }
    }

    @Test
    public void thePickerIsShownAgainWhenTheScreenIsRecreated() {
        LoginTest.logIn();
        ActivityController<TakePicActivity> screen =
                Robolectric.buildActivity(TakePicActivity.class, SignInActivityTest.menuIntent("pzgl")).setup();
        LoginTest.await(() -> "门头照".equals(firstRow(screen.get())));
        // A rotation: the fragment manager brings the picker back before the screen builds it anew.
        screen.recreate();
        assertEquals("门头照", LoginTest.await(() -> firstRow(screen.get())));
    }

    /** The text of the picker's first row, or null while the picker is not shown. */
    private static String firstRow(TakePicActivity report) {
        Fragment picker = report.getSupportFragmentManager().findFragmentById(R.id.parent_ll);
        RecyclerView list = picker == null || picker.getView() == null ? null : picker.getView().findViewById(R.id.recyclerView);
        return list == null || !(list.getChildAt(0) instanceof TextView) ? null : ((TextView) list.getChildAt(0)).getText().toString();
    }
}
