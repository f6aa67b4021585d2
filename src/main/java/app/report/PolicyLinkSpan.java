package app.report;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Clickable text span that opens its URL with `ACTION_VIEW` through a browser chooser, started
 * from the owning dialog fragment.
 */
public final class PolicyLinkSpan extends ClickableSpan {
    final String url;
    final PolicyDialogFragment fragment;

    PolicyLinkSpan(String url, PolicyDialogFragment fragment) {
        this.url = url;
        this.fragment = fragment;
    }

    @Override
    public void onClick(@NonNull View widget) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(this.url));
        // Starting through the fragment needs it attached when the link is tapped.
        this.fragment.startActivity(Intent.createChooser(intent, "选择浏览器"));
    }
}
