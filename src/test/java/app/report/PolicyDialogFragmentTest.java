/*
 * Shows PolicyDialogFragment in a plain FragmentActivity and records each answer that its confirm
 * listener receives. A first dialog is dismissed with the disagree button: the dialog must be
 * removed, the "policy" preference must stay false and the listener must not be called. A second
 * dialog on the same host and with the same answer list is then agreed to, which must set the
 * preference to true and call the listener exactly once, with true. Before the first answer, the
 * test also checks that the policy text carries two PolicyLinkSpan links and checks the text of
 * the first one.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fensatra.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

import app.util.PrefsHelper;
import kotlin.Unit;

/** The privacy consent dialog (nothing in the app shows it yet): only agreeing is kept in pref "policy". */
@RunWith(RobolectricTestRunner.class)
public class PolicyDialogFragmentTest {

    private static PolicyDialogFragment show(FragmentActivity host, List<Object> answers) {
        PolicyDialogFragment dialog = new PolicyDialogFragment();
        dialog.setArguments(new Bundle());
        // The listener has a Kotlin function type, so the lambda returns Unit.INSTANCE; each call
        // adds its boolean to the shared answers list.
        dialog.setConfirmListener(agreed -> {
            answers.add(agreed);
            return Unit.INSTANCE;
        });
        dialog.show(host.getSupportFragmentManager(), "policy");
        // Runs the pending main-looper work so that the dialog's fragment transaction completes
        // and requireView returns its view.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void onlyAgreeingIsKept() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        List<Object> answers = new ArrayList<>();
        PolicyDialogFragment first = show(host, answers);
        TextView links = first.requireView().findViewById(R.id.showPolicy);
        Spanned text = (Spanned) links.getText();
        PolicyLinkSpan[] spans = text.getSpans(0, text.length(), PolicyLinkSpan.class);
        // Exactly two link spans; the first one's covered text is cut out using its span start and
        // end.
        assertEquals(2, spans.length);
        assertEquals("示例商务隐私政策", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        first.requireView().findViewById(R.id.disagree).performClick();
        // Lets the dismissal run before isAdded is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isAdded());
        assertFalse(PrefsHelper.getPrefs(host).getBoolean("policy", false));
        assertTrue(answers.isEmpty());

        // The second dialog shares the same answers list, so List.of(true) at the end shows that
        // disagreeing added nothing and agreeing added one entry.
        show(host, answers).requireView().findViewById(R.id.agree).performClick();
        // No looper idle here: the test expects the preference and the callback to be set during
        // the click itself.
        assertTrue(PrefsHelper.getPrefs(host).getBoolean("policy", false));
        assertEquals(List.of(true), answers);
    }
}
