package app.report;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.binding.ShareChoiceBinding;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import kotlin.jvm.functions.Function1;

/**
 * Bottom sheet of share targets. The WeChat and "more" icons pass the clicked view id to
 * shareAction and then call dismiss(). Cancel only calls dismiss().
 */
public final class ShareSheetDialog extends BottomSheetDialogFragment implements View.OnClickListener {

  private final Function1 shareAction;

  private ShareChoiceBinding binding;

  public ShareSheetDialog(Function1 shareAction) {
    this.shareAction = shareAction;
  }

  private static final void handleClick(ShareSheetDialog dialog, View v) {
    dialog.dismiss();
  }

  @Override
  public void onClick(View v) {
    // The action runs before dismiss(), using the id of the clicked view.
    shareAction.invoke(v.getId());
    this.dismiss();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    ShareChoiceBinding inflated = ShareChoiceBinding.inflate(getLayoutInflater(), container, false);
    this.binding = inflated;
    ConstraintLayout root = inflated.getRoot();
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // binding was set in onCreateView, which runs before this method.
    ShareChoiceBinding shareChoiceBinding = this.binding;
    shareChoiceBinding.weChatIcon.setOnClickListener(this);

    shareChoiceBinding = this.binding;
    shareChoiceBinding.moreIcon.setOnClickListener(this);

    shareChoiceBinding = this.binding;
    shareChoiceBinding.cancelShare.setOnClickListener(t -> handleClick(this, t));
  }
}
