/*
 * Binds the fragment_billorder_setting layout, a ConstraintLayout root with twelve child views.
 * These are six SwitchCompat toggles, an EditText, a Spinner and four TextViews. inflate creates
 * the tree and hands its root to bind. bind resolves every id in a fixed order and builds the
 * binding, or throws for the first id it cannot find. The fields are final and public, so callers
 * read and wire the toggles directly after binding.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class FragmentBillorderSettingBinding {
  /**
   * Root of the layout; bind casts to ConstraintLayout before storing, so getRoot can return that
   * type without a check.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound from R.id.baseUnit; the other SwitchCompat fields follow the same pattern, each read
   * through isChecked and changed through setChecked.
   */
  @NonNull
  public final SwitchCompat baseUnit;

  /**
   * Bound from R.id.defaultNum. Its text is whatever the user typed, so any number a caller reads
   * from it must be parsed and checked there.
   */
  @NonNull
  public final EditText defaultNum;

  @NonNull
  public final TextView defaultNumName;

  @NonNull
  public final Spinner defaultSubmit;

  /**
   * Bound from R.id.detail_settings; masterSettings likewise comes from R.id.master_settings.
   */
  @NonNull
  public final TextView detailSettings;

  @NonNull
  public final TextView masterSettings;

  @NonNull
  public final SwitchCompat scanEdit;

  @NonNull
  public final SwitchCompat scanFocus;

  @NonNull
  public final SwitchCompat strictly;

  @NonNull
  public final TextView submitText;

  /**
   * Bound from R.id.switch_insert_end; switchMerge comes from R.id.switch_merge.
   */
  @NonNull
  public final SwitchCompat switchInsertEnd;

  @NonNull
  public final SwitchCompat switchMerge;

  /**
   * Private, so every instance comes from bind with all twelve views already confirmed non-null.
   */
  private FragmentBillorderSettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull SwitchCompat baseUnit, @NonNull EditText defaultNum,
      @NonNull TextView defaultNumName, @NonNull Spinner defaultSubmit,
      @NonNull TextView detailSettings, @NonNull TextView masterSettings,
      @NonNull SwitchCompat scanEdit, @NonNull SwitchCompat scanFocus,
      @NonNull SwitchCompat strictly, @NonNull TextView submitText,
      @NonNull SwitchCompat switchInsertEnd, @NonNull SwitchCompat switchMerge) {
    this.rootView = rootView;
    this.baseUnit = baseUnit;
    this.defaultNum = defaultNum;
    this.defaultNumName = defaultNumName;
    this.defaultSubmit = defaultSubmit;
    this.detailSettings = detailSettings;
    this.masterSettings = masterSettings;
    this.scanEdit = scanEdit;
    this.scanFocus = scanFocus;
    this.strictly = strictly;
    this.submitText = submitText;
    this.switchInsertEnd = switchInsertEnd;
    this.switchMerge = switchMerge;
  }

  /**
   * Returns the bound root, typed as ConstraintLayout so constraint APIs are usable without a
   * cast.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates unattached and adds the root manually, so bind receives the layout root rather than
   * parent. parent must be non-null when attachToParent is true, or addView throws
   * NullPointerException.
   */
  @NonNull
  public static FragmentBillorderSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_billorder_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order baseUnit, defaultNum, defaultNumName, defaultSubmit, detail_settings,
   * master_settings, scanEdit, scanFocus, strictly, submitText, switch_insert_end, switch_merge.
   * Only the first missing id is reported. Example: with scanFocus and strictly both absent, the
   * first eight checks pass and the message ends with id/scanFocus. A view of the wrong class
   * under any id throws ClassCastException at its assignment instead.
   */
  @NonNull
  public static FragmentBillorderSettingBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.baseUnit;
      SwitchCompat baseUnit = ViewBindings.findChildViewById(rootView, id);
      if (baseUnit == null) {
        break missingId;
      }

      id = R.id.defaultNum;
      EditText defaultNum = ViewBindings.findChildViewById(rootView, id);
      if (defaultNum == null) {
        break missingId;
      }

      id = R.id.defaultNumName;
      TextView defaultNumName = ViewBindings.findChildViewById(rootView, id);
      if (defaultNumName == null) {
        break missingId;
      }

      id = R.id.defaultSubmit;
      Spinner defaultSubmit = ViewBindings.findChildViewById(rootView, id);
      if (defaultSubmit == null) {
        break missingId;
      }

      id = R.id.detail_settings;
      TextView detailSettings = ViewBindings.findChildViewById(rootView, id);
      if (detailSettings == null) {
        break missingId;
      }

      id = R.id.master_settings;
      TextView masterSettings = ViewBindings.findChildViewById(rootView, id);
      if (masterSettings == null) {
        break missingId;
      }

      id = R.id.scanEdit;
      SwitchCompat scanEdit = ViewBindings.findChildViewById(rootView, id);
      if (scanEdit == null) {
        break missingId;
      }

      id = R.id.scanFocus;
      SwitchCompat scanFocus = ViewBindings.findChildViewById(rootView, id);
      if (scanFocus == null) {
        break missingId;
      }

      id = R.id.strictly;
      SwitchCompat strictly = ViewBindings.findChildViewById(rootView, id);
      if (strictly == null) {
        break missingId;
      }

      id = R.id.submitText;
      TextView submitText = ViewBindings.findChildViewById(rootView, id);
      if (submitText == null) {
        break missingId;
      }

      id = R.id.switch_insert_end;
      SwitchCompat switchInsertEnd = ViewBindings.findChildViewById(rootView, id);
      if (switchInsertEnd == null) {
        break missingId;
      }

      id = R.id.switch_merge;
      SwitchCompat switchMerge = ViewBindings.findChildViewById(rootView, id);
      if (switchMerge == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless rootView is a ConstraintLayout.
      return new FragmentBillorderSettingBinding((ConstraintLayout) rootView, baseUnit, defaultNum,
          defaultNumName, defaultSubmit, detailSettings, masterSettings, scanEdit, scanFocus,
          strictly, submitText, switchInsertEnd, switchMerge);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
