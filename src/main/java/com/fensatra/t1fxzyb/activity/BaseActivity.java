/*
 * Provides the shared shell for the app's screens. Subclasses supply the layout and toolbar
 * through setContentLayout and initToolbar, which onCreate calls before it builds a custom action
 * bar view, creates the data presenter and starts observing scanner results. Loading feedback goes
 * through a Handler that owns one reusable dialog, and the cancelLocked flag decides whether Back
 * or tryDismissLoading may close it. Activity results are matched to requests through a FIFO queue
 * of callbacks. Permissions are requested with a retry or settings fallback, and a single-stream
 * SoundPool plays two short prompts.
 */
package com.fensatra.t1fxzyb.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import com.alibaba.ha.adapter.service.tlog.TLogService;
import com.fensatra.lite.R;

import app.auth.AuthWarningHandler;
import data.DataCallback;
import data.DataLoader;
import app.network.PriceSourceFactory;
import androidx.appcompat.content.res.AppCompatResources;
import app.util.AppUtils;
import app.util.BillUtils;
import app.util.DialogUtils;

import flow.EnvProvider;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import model.ScannerObserver;

/**
 * Base activity with a custom action bar, a loading dialog, scanner input,
 * sound prompts and permission handling.
 */
public abstract class BaseActivity extends AppCompatActivity implements DataCallback, EnvProvider{
    protected Toolbar toolbar;
    protected TextView titleView;
    /**
     * These toolbar settings are only stored while onCreate runs. onPostCreate applies them, so
     * subclasses may set them in their own onCreate after calling super.
     */
    protected String titleText = "";
    protected boolean actionVisible = true;
    protected boolean titleClickable = false;
    protected int actionIconRes = R.drawable.ic_baseline_more_horiz_36;
    protected boolean filterVisible = false;
    protected boolean customActionBar = true;
    /**
     * Created in onCreate by PriceSourceFactory. Back on an unlocked loading dialog calls its
     * cancel.
     */
    protected DataLoader presenter;
    protected SoundPool soundPool = null;

    protected ImageButton backButton;
    protected ImageButton actionButton;

    /**
     * Created lazily by the first show message and reused after that. It is only read and changed
     * from the handler and lifecycle callbacks.
     */
    private Dialog loadingDialog;
    // what 0 hides the loading dialog, what 1 shows it
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    boolean isShowing = loadingDialog != null && loadingDialog.isShowing();
                    if (isShowing) {
                        loadingDialog.dismiss();
                    }
                    // The lock is only cleared here, so a locked dialog is released only by a
                    // dismiss posted through postDismissLoading.
                    cancelLocked = false;
                    break;
                case 1:
                    // On the first show the dialog is built from the netloading layout with the
                    // AnimationDialog style. Later shows reuse it.
                    if (loadingDialog == null) {
                        loadingDialog = new Dialog(BaseActivity.this, R.style.AnimationDialog);
                        View view = View.inflate(BaseActivity.this, R.layout.netloading, null);
                        // Detaches the inflated view if it already has a parent, since a view with
                        // a parent cannot be set as dialog content.
                        if (view.getParent() != null) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                        loadingDialog.setContentView(view);
                        if (cancelLocked) {
                            loadingDialog.setCancelable(false);
                        }

                        loadingDialog.setCanceledOnTouchOutside(false);
                        // Unless cancelLocked is set, Back cancels the presenter's request and
                        // closes the dialog. Returning false still lets the default key handling
                        // run.
                        loadingDialog.setOnKeyListener((dialog, keyCode, event) -> {
                            if (keyCode == KeyEvent.KEYCODE_BACK && !cancelLocked) {
                                if (presenter != null) {
                                    presenter.cancel(null);
                                }
                                dialog.cancel();
                            }
                            return false;
                        });
                        loadingDialog.show();
                    } else if (!loadingDialog.isShowing()) {
                        if (cancelLocked) {
                            loadingDialog.setCancelable(false);
                        }
                        loadingDialog.show();
                    }
                    else if (cancelLocked) {
                        loadingDialog.setCancelable(false);
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Becomes true on any showLoading(false) call. It stays true across later showLoading(true)
     * calls until a dismiss message (what 0) clears it.
     */
    private boolean cancelLocked;
    /**
     * Registered in onCreate, because the Activity Result API needs launchers registered before
     * the activity starts.
     */
    private ActivityResultLauncher activityLauncher;
    protected ActivityResultLauncher permissionLauncher;

    /**
     * FIFO of per-launch callbacks. Each startActivityWithResult adds one and each result removes
     * the oldest, so results pair with launches in launch order.
     */
    private final ConcurrentLinkedQueue resultCallbacks = new ConcurrentLinkedQueue();

    protected abstract void setContentLayout();

    protected abstract void initToolbar();

    @Override
    public Resources getInnerResources() {
        return getResources();
    }

    @Override
    public Lifecycle getInnerLifecycle() {
        return getLifecycle();
    }

    @Override
    public void showAnimation() {
        showLoading(true);
    }

    @Override
    public void dismissAnimation() {
        tryDismissLoading();
    }

    /**
     * Feeds each scan result into the focused EditText through setFocusedEditText, then loads the
     * prompt sounds.
     */
    private void observeScanner() {
        new ScannerObserver(this, getLifecycle())
                .getScanResults()
                .observe(this, value -> this.setFocusedEditText((String) value));

        loadSoundPool();
    }

    /**
     * Passing isNegative as false makes the dialog non-cancelable. The flag is ORed, so
     * showLoading(false) followed by showLoading(true) leaves cancelLocked true. The show is
     * posted to the handler and happens after this call returns.
     */
    public void showLoading(boolean isNegative) {
        try {
            cancelLocked = cancelLocked || !isNegative;
            Message.obtain(handler, 1).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a dismiss that ignores cancelLocked and clears it. It is skipped while the activity is
     * finishing, when onDestroy dismisses the dialog instead.
     */
    public void postDismissLoading() {
        if (!isFinishing()) {
            Message.obtain(handler, 0).sendToTarget();
        }

    }

    /**
     * Only dismisses an unlocked dialog. While cancelLocked is set this does nothing, so callers
     * such as onDataLoaded cannot close a locked spinner.
     */
    public void tryDismissLoading() {
        if (!cancelLocked) {
            postDismissLoading();
        }
    }

    public boolean isLoadingShowing() {
        return loadingDialog != null && loadingDialog.isShowing();
    }

    /**
     * The request code is captured in the queued callback and passed to onResultReceived when the
     * result arrives, because the launcher carries no code.
     */
    public void startActivityWithResult(Intent intent, int requestCode) {
        this.resultCallbacks.add((ActivityResultCallback) (result) -> {
            this.onActivityResultCallback(requestCode, (ActivityResult) result);
        });

        this.activityLauncher.launch(intent);
    }

    protected void onResultReceived(int requestCode, int resultCode, Intent data) {
    }

    public void setActionVisible(boolean visible) {
        this.actionVisible = visible;
        this.refreshActionButton();
    }

    public void setActionIcon(int iconRes) {
        this.actionIconRes = iconRes;
        this.refreshActionButton();
    }

    /**
     * Needs the toolbar to contain a view with id filter. Its click goes to onFilterClicked
     * through the shared listener.
     */
    public void setFilterVisible(boolean visible) {
        this.filterVisible = visible;
        ImageButton filterButton = (ImageButton) this.toolbar.findViewById(R.id.filter);
        filterButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        filterButton.setOnClickListener(this.clickListener);
    }

    public void setFilterIcon(int iconRes) {
        ((ImageButton) this.toolbar.findViewById(R.id.filter)).setImageDrawable(this.getDrawableCompat(iconRes));
    }

    protected void onFilterClicked() {

    }

    public void setTitleText(String title) {
        this.titleText = title;
        this.titleView.setText(title);
    }

    public void setTitleClickable(boolean clickable) {
        this.titleClickable = clickable;
    }

    protected void onTitleClicked() {
    }


    protected void onActionViewClicked() {
    }

    /**
     * Needs actionButton, which is only assigned when onCreate builds the custom action bar view.
     */
    protected void refreshActionButton() {
        if (this.actionVisible) {
            this.actionButton.setVisibility(View.VISIBLE);
            this.actionButton.setImageDrawable(this.getDrawableCompat(this.actionIconRes));
            this.actionButton.setOnClickListener(this.clickListener);
        } else {
            this.actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the color resource as a ColorStateList and returns its default color.
     */
    public int getColorCompat(int colorRes) {
        return AppCompatResources.getColorStateList(this, colorRes).getDefaultColor();
    }

    public Drawable getDrawableCompat( int drawableRes) {
        return AppCompatResources.getDrawable(this, drawableRes);
    }

    /**
     * The order matters. The result launcher is registered first. Then setContentLayout and
     * initToolbar run, so the support action bar and toolbar exist before the custom view and
     * toolbar colors are applied below.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            this.dispatchActivityResult((ActivityResult) result);
        });
        // Lets WebViews draw the whole document, not just the visible part. This must be enabled
        // before any WebView is created.
        WebView.enableSlowWholeDocumentDraw();
        Bundle extras = this.getIntent().getExtras();
        // Each intent extra is logged, but only when the bundle has fewer than 25 keys. Values
        // pass through BillUtils.nullToEmpty.
        if (extras != null && extras.size() < 25) {
            Iterator keys = extras.keySet().iterator();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                TLogService.logi("activity", key, BillUtils.nullToEmpty(extras.get(key)));
            }
        }

        this.setContentLayout();
        this.initToolbar();
        // The activity passes itself, which implements both DataCallback and EnvProvider.
        this.presenter = PriceSourceFactory.create(this, 0);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null && this.customActionBar) {
            // Width and height -1 mean MATCH_PARENT and gravity 17 is Gravity.CENTER, so the
            // custom view fills the bar and is centered.
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(-1, -1, 17);
            View customView = View.inflate(this, R.layout.actionbar_layout, null);
            this.backButton = (ImageButton) customView.findViewById(R.id.action_back);
            this.backButton.setOnClickListener(this.clickListener);
            this.titleView = (TextView) customView.findViewById(R.id.title);
            this.titleView.setTextColor(
                    getColorCompat(android.R.color.primary_text_dark)
            );
            this.actionButton = (ImageButton) customView.findViewById(R.id.action_view);
            // 16 is ActionBar.DISPLAY_SHOW_CUSTOM. The calls that follow also hide the default
            // title and home icon.
            actionBar.setDisplayOptions(16);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(customView, layoutParams);
        }

        if (this.toolbar != null) {
            this.toolbar
                    .setBackgroundColor(
                            this.getColorCompat(R.color.colorPrimary)
                    );

            this.toolbar.setTitleTextColor(
                            this.getColorCompat(android.R.color.primary_text_dark)
            );
            this.toolbar.setPopupTheme(R.style.Theme_AppCompat_DayNight_NoActionBar);
        }

        new AuthWarningHandler(this);
        this.observeScanner();
    }

    /**
     * Runs after the subclass's onCreate has finished, so the title, action icon, clickable title
     * and filter flags it set are applied here in one place. Nothing is applied when there is no
     * toolbar or the custom action bar is off.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.toolbar != null && this.customActionBar) {
            this.setTitleText(this.titleText);
            this.refreshActionButton();
            if (this.titleClickable) {
                this.titleView.setOnClickListener(this.clickListener);
                this.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vane_clk, 0);
            }
            if (this.filterVisible) {
                ImageButton filterButton = (ImageButton) this.toolbar.findViewById(R.id.filter);
                filterButton.setVisibility(View.VISIBLE);
                filterButton.setOnClickListener(this.clickListener);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any loading dialog, locked or not, when the activity leaves the foreground, and
        // hides the keyboard.
        this.postDismissLoading();
        View focused = this.getCurrentFocus();
        if (focused != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }
    }

    // Scan code 249 is the hardware scanner key
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event is forwarded (action 0 is ACTION_DOWN, repeat count 0), so
        // holding the key sends one broadcast.
        if (event.getScanCode() == 249 && event.getAction() == 0 && event.getRepeatCount() == 0) {
            this.sendBroadcast(new Intent("android.intent.action.SCANNER_BUTTON_DOWN"));
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Action 1 is ACTION_UP. A canceled key-up sends nothing.
        if (event.getScanCode() == 249 && event.getAction() == 1 && !event.isCanceled()) {
            this.sendBroadcast(new Intent("android.intent.action.SCANNER_BUTTON_UP"));
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Hides the keyboard before super.onDestroy. Afterwards it dismisses the dialog, unloads both
     * sounds and then releases the pool.
     */
    protected void onDestroy() {
        View focused = this.getCurrentFocus();
        if (focused != null) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }

        super.onDestroy();
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }

        if (this.soundPool != null) {
            this.soundPool.unload(this.audioSoundId);
            this.soundPool.unload(this.promptSoundId);
            this.soundPool.release();
        }

    }

    /**
     * Registers a new multiple-permission launcher on each call and launches it at once. The
     * result goes to onPermissionResult with the same arguments.
     */
    public void requestPermissionsWithRationale(final boolean finishOnDeny, final Runnable onGranted, final String... permissions) {
        this.permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                (results) -> {
                    this.onPermissionResult(permissions, onGranted, finishOnDeny, (Map<String, Boolean>) results);
                }
        );

        this.permissionLauncher.launch(permissions);
    }

    private void onPermissionResult(final String[] permissions, final Runnable onGranted, final boolean finishOnDeny, final Map<String, Boolean> results) {
        boolean allGranted = true;
        // Below API 23 (M) the rationale is never checked, so a denial always leads to the
        // settings screen.
        boolean showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        String[] requested = permissions;
        int count = permissions.length;
        // showRationale stays true only if every denied permission would show a rationale. One
        // false result makes it false for good.
        for (int index = 0; index < count; ++index) {
            String permission = requested[index];
            boolean granted = AppUtils.toBoolean(results.get(permission));
            allGranted = allGranted && granted;
            if (showRationale && !granted) {
                showRationale = this.shouldShowRequestPermissionRationale(permission);
            }
        }

        if (allGranted) {
            onGranted.run();
        } else {
            // Suppose one permission is denied and its rationale check returns true. askAgain
            // stays true, so the positive button asks again. If the check returns false, the
            // positive button opens the app's settings instead.
            final boolean askAgain = showRationale;
            DialogUtils.showConfirmDialogOptional(
                    this,
                    this.getString(R.string.permissWarning),
                    (dialog, which) -> this.handlePermissionPositive(askAgain, permissions, dialog, which),
                    (dialog, which) -> this.finishIfRequired(finishOnDeny, dialog, which),
                    false
            );
        }
    }

    /**
     * Runs from the confirm dialog's positive button. It either asks again through the same
     * launcher, or opens this package's application details screen, where the permission can be
     * granted by hand.
     */
    private void handlePermissionPositive(boolean askAgain, String[] permissions, DialogInterface dialog, int which) {
        if (askAgain) {
            this.permissionLauncher.launch(permissions);
        } else {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", this.getPackageName(), null));
            this.startActivity(intent);
        }
    }

    /**
     * Runs from the negative button. It closes the activity only when the caller asked for finish
     * on deny; otherwise the activity stays open without the permissions.
     */
    private void finishIfRequired(boolean finishOnDeny, DialogInterface dialog, int which) {
        if (finishOnDeny) {
            this.finish();
        }

    }

    /**
     * Shared by the back, title, action and filter buttons. handleClick routes each click by view
     * id.
     */
    private View.OnClickListener clickListener = (view) -> {
        this.handleClick(view);
    };

    private void handleClick(View view) {
        int id = view.getId();
        if (id == R.id.action_view) {
            this.onActionViewClicked();
        } else if (id == R.id.title) {
            this.onTitleClicked();
        } else if (id == R.id.filter) {
            this.onFilterClicked();
        } else if (id == R.id.action_back) {
            // Back hides the keyboard for the focused view before calling onBackPressed.
            View focused = this.getCurrentFocus();
            if (focused != null) {
                InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
                }
            }

            this.onBackPressed();
        }

    }

    /**
     * Removes the oldest queued callback. A result that has no queued callback is dropped.
     */
    private void dispatchActivityResult(ActivityResult result) {
        ActivityResultCallback callback = (ActivityResultCallback) this.resultCallbacks.poll();
        if (callback != null) {
            callback.onActivityResult(result);
        }

    }

    /**
     * Sets the window's soft input mode to visible, then hides the keyboard if an EditText holds
     * focus.
     */
    private void adjustKeyboardForEditText() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        View focused = this.getWindow().getCurrentFocus();
        if (focused instanceof EditText) {
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
        }

    }

    protected void onResume() {
        super.onResume();
        if (this.toolbar != null) {
            // Posted to the toolbar's message queue, so it runs after onResume returns rather than
            // inside it.
            this.toolbar.post(() -> this.adjustKeyboardForEditText());
        }

    }

    /**
     * Does nothing when no view has focus. Otherwise it clears focus and then moves focus to the
     * toolbar, so focus is not passed to another field.
     */
    public void clearFocusAndHideKeyboard() {
        View focused = this.getWindow().getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            InputMethodManager inputManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }

            if (this.toolbar != null) {
                this.toolbar.setFocusable(true);
                this.toolbar.setFocusableInTouchMode(true);
                this.toolbar.requestFocus();
            }
        }

    }

    /**
     * Passes the keys on, shows a toast when the result is empty, and then dismisses an unlocked
     * loading dialog.
     */
    @Override
    public void onDataLoaded(List<Map<String, String>> list, String[] keys, boolean empty) {
        this.onSearchKeys(keys);
        if (empty) {
            this.showAlertMessage("没有找到符合的内容");
        }

        this.tryDismissLoading();
    }

    /**
     * By default this only dismisses the loading dialog. Subclasses can override it to use the
     * search keys.
     */
    protected void onSearchKeys(String[] keys) {
        this.tryDismissLoading();
    }

    private void onActivityResultCallback(int requestCode, ActivityResult result) {
        this.onResultReceived(requestCode, result.getResultCode(), result.getData());
    }

    /**
     * From API 24 (N) it returns a FileProvider content URI, and the authority must match a
     * provider declared in the manifest. Older versions get a plain file URI.
     */
    public Uri getFileUri(File file) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, "com.fensatra.lite.provider", file) : Uri.fromFile(file);
    }

    /**
     * Logs the message with its exception and shows it as a toast, which also dismisses an
     * unlocked loading dialog.
     */
    @Override
    public void onError(String message, Exception e) {
        Log.e("error", message, e);
        this.showErrorMessage(message);
    }

    public void showAlertMessage(String message) {
        this.tryDismissLoading();
        DialogUtils.showToast(this, message);
    }

    public void showErrorMessage(String message) {
        this.tryDismissLoading();
        DialogUtils.showToast(this, message);
    }

    private int audioSoundId;
    private int promptSoundId;

    public void playAudioSound() {
        if (this.soundPool != null) {
            // Play arguments are full left and right volume, priority 1, no loop and normal rate.
            // Nothing plays until loadSoundPool has created the pool.
            this.soundPool.play(this.audioSoundId, 1.0F, 1.0F, 1, 0, 1.0F);
        }
    }

    public void playPromptSound() {
        if (this.soundPool != null) {
            this.soundPool.play(this.promptSoundId, 1.0F, 1.0F, 1, 0, 1.0F);
        }

    }

    /**
     * Builds the pool only once, because of the null check. It allows at most one stream at a time
     * and uses the notification stream type.
     */
    public void loadSoundPool() {
        if (this.soundPool == null) {
            this.soundPool = (new SoundPool.Builder())
                    .setMaxStreams(1)
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                    .build()
                    ).build();

            this.audioSoundId = this.soundPool.load(this, R.raw.audio, 1);
            this.promptSoundId = this.soundPool.load(this, R.raw.prompt, 1);
        }
    }

    /**
     * Replaces the text of the focused EditText with the scanned text. When nothing is focused, or
     * focus is not on an EditText, the scan is ignored.
     */
    protected void setFocusedEditText(String text) {
        View focused = this.getWindow().getCurrentFocus();
        if (focused instanceof EditText) {
            ((EditText) focused).setText(text);
        }
    }
}
