/*
 * Policy consent dialog: shows a content text plus a line with two clickable links, then waits for
 * agree or disagree. Each link is found in the formatted text by its title and covered by a
 * `PolicyLinkSpan` that opens its page. Agreeing saves the "policy" preference and calls
 * `confirmListener` with true. Either button closes the dialog.
 */
package app.report;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import app.binding.DialogPolicyConfirmBinding;
import app.util.PrefsHelper;

import com.fensatra.lite.R;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class PolicyDialogFragment extends DialogFragment implements View.OnClickListener {
    private DialogPolicyConfirmBinding binding;
    /**
     * Must be set before the user can agree, since agreeing invokes it without a null check.
     */
    public Function1 confirmListener;

    /**
     * Finds the first case-sensitive match of the fixed prefix plus `linkText` and spans it; 33 is
     * `Spanned.SPAN_EXCLUSIVE_EXCLUSIVE`. The text must be present, because a miss gives start -1,
     * which `setSpan` rejects.
     */
    private void appendLink(SpannableStringBuilder sb, String linkText, String url) {
        String target = "示例商务" + linkText;
        int start = StringsKt.indexOf(sb, target, 0, false);
        int end = start + target.length();
        sb.setSpan(new PolicyLinkSpan(url, this), start, end, 33);
    }

    @Override
    public void onClick(@Nullable View v) {
        boolean isAgree;
        if (v != null && v.getId() == R.id.agree) {
            isAgree = true;
        } else {
            isAgree = false;
        }

        if (isAgree) {
            Context context = this.requireContext();
            PrefsHelper.saveValue(context, "policy", true);
            // Only agreeing stores the policy flag and calls the listener, which must be set by
            // then. Any click then calls dismiss().
            this.getConfirmListener().invoke(true);
        }

        this.dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The binding is kept for `onViewCreated`, which reads every child view through it.
        DialogPolicyConfirmBinding it = DialogPolicyConfirmBinding.inflate(inflater);
        this.binding = it;
        ConstraintLayout root = it.getRoot();
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Object[] contentArgs = new Object[]{"示例商务", "示例商务", "示例商务", "示例商务",
                "示例商务"};
        String format = this.getString(R.string.policy);
        // Fallback text, used only when the arguments have no "content" string; `requireArguments`
        // throws if no arguments were set at all.
        String defaultContent = String.format(format, Arrays.copyOf(contentArgs, contentArgs.length));
        DialogPolicyConfirmBinding contentBinding = this.binding;

        contentBinding.content.setText(this.requireArguments().getString("content", defaultContent));
        SpannableStringBuilder sb = new SpannableStringBuilder();
        Object[] shownArgs = new Object[]{"示例商务", "示例商务"};
        format = this.getString(R.string.policyShown);
        // The link titles searched for by `appendLink` must appear in this formatted string.
        String policy = String.format(format, Arrays.copyOf(shownArgs, shownArgs.length));
        sb.append(policy);
        this.appendLink(sb, "隐私政策", "http://policy.example/Home/page/yscl.aspx");
        this.appendLink(sb, "服务协议", "http://www.vendor.example/Home/page/示例商务服务协议.html");
        // Mask 1 is `Linkify.WEB_URLS`, which also turns any plain URLs in the text into links.
        Linkify.addLinks(sb, 1);
        DialogPolicyConfirmBinding authorization = this.binding;

        authorization.showPolicy.setText(sb);
        DialogPolicyConfirmBinding policyBinding = this.binding;

        // Without this movement method, taps on the spans would not fire.
        policyBinding.showPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        DialogPolicyConfirmBinding disagreeBinding = this.binding;

        disagreeBinding.disagree.setOnClickListener(this);
        DialogPolicyConfirmBinding agreeBinding = this.binding;

        agreeBinding.agree.setOnClickListener(this);
    }

    public final void setConfirmListener(@NonNull Function1 listener) {
        this.confirmListener = listener;
    }

    @NonNull
    public final Function1 getConfirmListener() {
        return this.confirmListener;
    }
}
