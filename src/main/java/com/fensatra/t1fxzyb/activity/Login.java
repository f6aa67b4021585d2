/*
 * Signs a user in. onCreate restores the saved user name, remember flag and password, then asks
 * the server for the account books of the stored phone-number UID. showBooks fills books and the
 * spinner in the same order, and login uses the spinner position to pick a book and checks the
 * name and password with Call 84. Only after a match are the choices written back to the
 * preferences and the user handed to BaseApplication. A platform session may be opened before the
 * main screen replaces this one.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fensatra.breath.BreathManager;
import com.fensatra.lite.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.network.ApiQueryParams;
import app.util.BillUtils;
import app.util.ModeFlags;
import app.util.PrefsHelper;
import entry.SqlDataResponse;
import entry.User;
import flow.FlowWarp;
import app.util.DialogUtils;

/**
 * The launcher: the server and authorisation code saved by ConnectSet, the account book
 * (ZTlist.api), user name and password (Call 84), then the platform session; on success the
 * session is kept in BaseApplication and the main screen starts.
 */
public class Login extends BaseActivity implements View.OnClickListener {
    private Spinner bookSpinner;
    private EditText userEdit;
    private EditText passwordEdit;
    private CheckBox rememberBox;
    private TextView messageView;
    /**
     * Account book rows kept in the same order as the spinner entries, so a spinner position
     * indexes this list.
     */
    private final List<Map<String, String>> books = new ArrayList<>();

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.login);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleText = "登录";
        actionVisible = false;
        bookSpinner = (Spinner) findViewById(R.id.book);
        userEdit = (EditText) findViewById(R.id.username);
        passwordEdit = (EditText) findViewById(R.id.password);
        rememberBox = (CheckBox) findViewById(R.id.remember);
        messageView = (TextView) findViewById(R.id.login_message);
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.connectset).setOnClickListener(this);

        Intent intent = getIntent();
        // Stored before the preferences are read below, so the server label shows the address
        // passed in.
        if (intent.hasExtra("neturladd")) {
            PrefsHelper.putString(this, "neturladd", intent.getStringExtra("neturladd"));
        }
        SharedPreferences prefs = PrefsHelper.getPrefs(this);
        // A reset clears the saved password and the remember flag before the fields are filled, so
        // the password box stays empty.
        if (intent.getBooleanExtra("reset", false)) {
            prefs.edit().putString("password", "").putBoolean("remamber", false).apply();
        }
        userEdit.setText(prefs.getString("username", ""));
        rememberBox.setChecked(prefs.getBoolean("remamber", false));
        if (rememberBox.isChecked()) {
            passwordEdit.setText(prefs.getString("password", ""));
        }
        ((TextView) findViewById(R.id.server)).setText(prefs.getString("neturladd", ""));
        BaseApplication.setUID(prefs.getString("telnumber", ""));
        loadBooks();
    }

    /** The account books of the authorisation code, from ZTlist.api. */
    private void loadBooks() {
        // Without an applied server address nothing is requested and books stays empty, which
        // login() then refuses.
        if (!BaseApplication.applyServerAddress()) {
            showMessage("请先设置服务器地址");
            return;
        }
        // The phone-number UID is sent in both arguments. The reply goes to showBooks, and a
        // failure goes to the message line.
        presenter.bindTel(BaseApplication.getUID(), BaseApplication.getUID())
                .subscribe(getLifecycle(), response -> showBooks((SqlDataResponse) response), this::showLoginError);
    }

    private void showBooks(SqlDataResponse response) {
        books.clear();
        books.addAll(response.toMapList());
        List<String> names = new ArrayList<>();
        String saved = PrefsHelper.getString(this, "Ztname", "");
        // Spinner index of the book whose name equals the saved Ztname, taken as the size of names
        // before each add. With books A, B and a saved B it is 1. It stays 0 when nothing matches,
        // and a later duplicate name wins.
        int selected = 0;
        for (Map<String, String> book : books) {
            if (BillUtils.nullToEmpty(book.get("帐套名称")).equals(saved)) {
                selected = names.size();
            }
            names.add(book.get("帐套名称"));
        }
        bookSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        bookSpinner.setSelection(selected);
        if (books.isEmpty()) {
            showMessage("该授权码下没有账套");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.connectset) {
            startActivity(new Intent(this, ConnectSet.class));
        } else if (v.getId() == R.id.login) {
            login();
        }
    }

    private void login() {
        // The user name is trimmed but the password is sent exactly as typed.
        String name = userEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        // Checked first, so books.get below always has a row for the selected spinner position.
        if (books.isEmpty()) {
            showMessage("请先选择账套");
            return;
        }
        if (name.isEmpty()) {
            showMessage("请输入用户名");
            return;
        }
        Map<String, String> book = books.get(bookSpinner.getSelectedItemPosition());
        String bookName = book.get("帐套名称");
        // Call 84 runs against the path UID/book name. The book and typed values travel with the
        // callback so they are saved only after the check succeeds.
        presenter.fetchPageDefault(BaseApplication.getUID() + "/" + bookName, 84, new ApiQueryParams(name, password))
                .subscribe(getLifecycle(), response -> onUserLoaded((SqlDataResponse) response, book, name, password),
                        this::showLoginError);
    }

    private void onUserLoaded(SqlDataResponse response, Map<String, String> book, String name, String password) {
        // An empty reply means no user matched the name and password, and nothing is saved.
        if (response.isEmpty()) {
            showMessage("用户名或密码错误");
            return;
        }
        User user = new User(response.toMapList().get(0));
        String bookName = book.get("帐套名称");
        // The password is kept only while remember is ticked; otherwise an empty string overwrites
        // it.
        PrefsHelper.getPrefs(this).edit()
                .putString("username", name)
                .putString("Ztname", bookName)
                .putString("Ztcode", BillUtils.nullToEmpty(book.get("帐套标识")))
                .putString("ZtNumber", BillUtils.nullToEmpty(book.get("客户编码")))
                .putBoolean("remamber", rememberBox.isChecked())
                .putString("password", rememberBox.isChecked() ? password : "")
                .apply();
        user.saveToPreference(this);
        BaseApplication.login(user, bookName, name);
        // In mode two or in demo the platform session is skipped. Otherwise the main screen opens
        // only after serverLogin succeeds, and a failure leaves this screen showing the error.
        if (ModeFlags.isModeTwo() || BaseApplication.isDemo()) {
            enterMain();
        } else {
            new FlowWarp<>(new BreathManager().serverLogin(this, password))
                    .subscribe(getLifecycle(), ok -> enterMain(), this::showLoginError);
        }
    }

    private void enterMain() {
        startActivity(new Intent(this, NewMainActivity.class));
        // Finishing removes the login screen, so Back from the main screen does not return here.
        finish();
    }

    private void showLoginError(Throwable throwable) {
        // A throwable without a message still shows its toString text.
        showMessage(throwable.getMessage() == null ? throwable.toString() : throwable.getMessage());
    }

    private void showMessage(String message) {
        // Shown both in the message line, where it stays, and as a toast.
        messageView.setText(message);
        DialogUtils.showToast(this, message);
    }
}
