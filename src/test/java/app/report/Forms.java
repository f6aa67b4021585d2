package app.report;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fensatra.lite.R;
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity;
import com.fensatra.t1fxzyb.activity.LoginTest;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import entry.BillShownItem;

/** The query forms and lists that tiles open in BaseFragmentActivity, driven as the user does. */
public final class Forms {
    private Forms() {
    }

    /** Starts the host the tile's intent names and returns it. */
    static BaseFragmentActivity host(Intent intent) {
        return Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
    }

    /** The topmost page of this class the host shows, once it has its view. */
    public static <T extends Fragment> T top(BaseFragmentActivity host, Class<T> type) {
        return LoginTest.await(() -> {
            List<Fragment> fragments = host.getSupportFragmentManager().getFragments();
            for (int i = fragments.size() - 1; i >= 0; i--) {
                Fragment f = fragments.get(i);
                if (type.isInstance(f) && f.getView() != null && f.isAdded()) return type.cast(f);
            }
            return null;
        });
    }

    /** The form's row view with this key, laid out. */
    static View row(BaseBillFragment form, String key) {
        RecyclerView list = form.getView().findViewById(R.id.recyclerView);
        List<BillShownItem> items = form.getAdapter().getItems();
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(items.get(i).getKey())) position = i;
        }
        if (position < 0) throw new AssertionError("no row " + key);
        list.scrollToPosition(position);
        list.measure(1080, 8000);
        list.layout(0, 0, 1080, 8000);
        int at = position;
        return LoginTest.await(() -> list.findViewHolderForAdapterPosition(at)).itemView;
    }

    /** Types into the input row of this key. */
    static void type(BaseBillFragment form, String key, String text) {
        ((EditText) row(form, key).findViewById(R.id.input)).setText(text);
    }

    /** Chooses a position in the spinner row of this key. */
    static void choose(BaseBillFragment form, String key, int position) {
        Spinner spinner = row(form, key).findViewById(R.id.spinner);
        spinner.setSelection(position);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
    }

    /** The text a text row shows. */
    static String shown(BaseBillFragment form, String key) {
        return ((TextView) row(form, key).findViewById(R.id.value)).getText().toString();
    }

    /**
     * Taps the text row of this key, picks the row at this index in the list screen it opens and hands
     * the answer back; returns the intent that started the picker.
     */
    static Intent pick(BaseFragmentActivity host, BaseBillFragment form, String key, int index) {
        row(form, key).findViewById(R.id.value).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        Class<? extends Activity> picker;
        try {
            picker = Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity screen = Robolectric.buildActivity(picker, asked.intent).setup().get();
        ListView list = screen.findViewById(R.id.containlist);
        LoginTest.await(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() > index);
        list.performItemClick(new View(screen), list.getHeaderViewsCount() + index, 0);
        shadowOf(host).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return asked.intent;
    }

    /** Sets a bound of the date row (R.id.starttime or R.id.endtime) through its date picker. */
    static void date(BaseBillFragment form, int bound, java.time.LocalDate day) {
        row(form, "日期").findViewById(bound).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps 查询 of the form. */
    static void search(BaseBillFragment form) {
        form.getView().findViewById(R.id.search).performClick();
    }
}
