/*
 * Holds typed references to the sixteen child views of the customer_pirnt_item layout, under a
 * LinearLayout root, so callers reach its checkboxes, radio buttons, spinner, EditText and images
 * without their own lookups. inflate builds the view tree from that layout and hands its root to
 * bind. bind looks up each child id in a fixed order and either returns a fully populated instance
 * or throws on the first id it cannot find. Every public field is final and set once by the
 * private constructor, so an instance always reflects the one tree it was bound to; another tree
 * needs another inflate or bind call.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.fensatra.lite.R;

import androidx.viewbinding.ViewBindings;

public final class CustomerPrintItemBinding {
  /**
   * Top-level view of the layout; bind casts its argument to LinearLayout before storing it, so no
   * other view type ever lands here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox bold;

  @NonNull
  public final CheckBox center;

  @NonNull
  public final TextView confirm;

  @NonNull
  public final EditText content;

  /**
   * Bound from R.id.double_heigth. Field names are camel-case forms of the ids, so match this
   * field to the layout XML by that id rather than by the field name.
   */
  @NonNull
  public final CheckBox doubleHeight;

  @NonNull
  public final ImageView image;

  @NonNull
  public final AppCompatRadioButton imageRadio;

  @NonNull
  public final CheckBox qrcode;

  @NonNull
  public final RadioGroup radiosLayout;

  @NonNull
  public final ImageView search;

  @NonNull
  public final Spinner spinner;

  /**
   * Typed as a plain LinearLayout, so only LinearLayout and ViewGroup methods apply to it.
   */
  @NonNull
  public final LinearLayout textInputLayout;

  @NonNull
  public final AppCompatRadioButton textRadio;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView8;

  /**
   * Private, so instances come only from bind, which has already checked every argument for null
   * before this runs.
   */
  private CustomerPrintItemBinding(@NonNull LinearLayout rootView, @NonNull CheckBox bold,
      @NonNull CheckBox center, @NonNull TextView confirm, @NonNull EditText content,
      @NonNull CheckBox doubleHeight, @NonNull ImageView image,
      @NonNull AppCompatRadioButton imageRadio, @NonNull CheckBox qrcode,
      @NonNull RadioGroup radiosLayout, @NonNull ImageView search, @NonNull Spinner spinner,
      @NonNull LinearLayout textInputLayout, @NonNull AppCompatRadioButton textRadio,
      @NonNull TextView textView, @NonNull TextView textView3, @NonNull TextView textView8) {
    this.rootView = rootView;
    this.bold = bold;
    this.center = center;
    this.confirm = confirm;
    this.content = content;
    this.doubleHeight = doubleHeight;
    this.image = image;
    this.imageRadio = imageRadio;
    this.qrcode = qrcode;
    this.radiosLayout = radiosLayout;
    this.search = search;
    this.spinner = spinner;
    this.textInputLayout = textInputLayout;
    this.textRadio = textRadio;
    this.textView = textView;
    this.textView3 = textView3;
    this.textView8 = textView8;
  }

  /**
   * Returns the same root view that bind received; add it to a parent or set it as content to show
   * the bound views.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false even when attaching, because LayoutInflater returns the
   * parent rather than the layout's root when it attaches. Adding the root by hand keeps bind
   * working on the layout's own root, while parent still supplies its layout params. When
   * attachToParent is true, parent must be non-null, or addView throws NullPointerException.
   */
  @NonNull
  public static CustomerPrintItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.customer_pirnt_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks each required child in the order shown and leaves the labelled block at the first null,
   * so only that first missing view is reported even if later ones are absent too.
   * ViewBindings.findChildViewById searches only beneath rootView, so an id carried by rootView
   * itself is not matched. Example: if bold and center are found but confirm is not, id still
   * equals R.id.confirm when the block is left, and the message ends with id/confirm.
   */
  @NonNull
  public static CustomerPrintItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.bold;
      CheckBox bold = ViewBindings.findChildViewById(rootView, id);
      if (bold == null) {
        break missingId;
      }

      id = R.id.center;
      CheckBox center = ViewBindings.findChildViewById(rootView, id);
      if (center == null) {
        break missingId;
      }

      id = R.id.confirm;
      TextView confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.content;
      EditText content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.double_heigth;
      CheckBox doubleHeight = ViewBindings.findChildViewById(rootView, id);
      if (doubleHeight == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.imageRadio;
      AppCompatRadioButton imageRadio = ViewBindings.findChildViewById(rootView, id);
      if (imageRadio == null) {
        break missingId;
      }

      id = R.id.qrcode;
      CheckBox qrcode = ViewBindings.findChildViewById(rootView, id);
      if (qrcode == null) {
        break missingId;
      }

      id = R.id.radiosLayout;
      RadioGroup radiosLayout = ViewBindings.findChildViewById(rootView, id);
      if (radiosLayout == null) {
        break missingId;
      }

      id = R.id.search;
      ImageView search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.spinner;
      Spinner spinner = ViewBindings.findChildViewById(rootView, id);
      if (spinner == null) {
        break missingId;
      }

      id = R.id.textInputLayout;
      LinearLayout textInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (textInputLayout == null) {
        break missingId;
      }

      id = R.id.textRadio;
      AppCompatRadioButton textRadio = ViewBindings.findChildViewById(rootView, id);
      if (textRadio == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = ViewBindings.findChildViewById(rootView, id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the cast throws ClassCastException if
      // rootView is not a LinearLayout.
      return new CustomerPrintItemBinding((LinearLayout) rootView, bold, center, confirm, content,
          doubleHeight, image, imageRadio, qrcode, radiosLayout, search, spinner, textInputLayout,
          textRadio, textView, textView3, textView8);
    }
    // getResourceName turns the numeric id back into its package:type/entry name, so the error
    // names the view instead of a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
