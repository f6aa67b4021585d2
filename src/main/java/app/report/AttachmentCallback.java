/*
 * Receives loaded attachment rows for an order detail fragment. It opens a list dialog of them, or
 * shows a toast when there are none or loading fails.
 */
package app.report;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import data.DataCallback;
import app.util.DialogUtils;
import app.util.ListParcelable;

import java.util.List;

class AttachmentCallback implements DataCallback {
    final OrderDetailFragment fragment;

    @Override
    public void onDataLoaded(@NonNull List resultList, @Nullable String[] column, boolean isEmpty) {
        if (!isEmpty) {
            ChooseListFragment chooseFragment = new ChooseListFragment();
            // Copies the first four column names and adds a fifth heading, so column must hold at
            // least four entries or arraycopy throws.
            String[] columns = new String[5];
            System.arraycopy(column, 0, columns, 0, 4);
            columns[4] = "操作";
            Bundle args = new Bundle();
            args.putParcelable("data", new ListParcelable(resultList));
            args.putStringArray("heads", columns);
            chooseFragment.setArguments(args);
            chooseFragment.show(fragment.getParentFragmentManager(), "attachments");
        } else {
            DialogUtils.showToast(this.fragment.getContext(), "本单据未包含附件");
        }
    }

    @Override
    public void onError(@NonNull String type, @NonNull Exception e) {
        // The error type string itself becomes the toast text.
        DialogUtils.showToast(this.fragment.getContext(), type);
    }

    AttachmentCallback(OrderDetailFragment fragment) {
        this.fragment = fragment;
    }
}
