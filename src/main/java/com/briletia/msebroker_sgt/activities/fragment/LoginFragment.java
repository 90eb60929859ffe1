/*
 * Builds the login screen and sends the login request. On creation it wires the views and the
 * "Forgot Password?" link, and pre-fills a remembered user id. A login tap is debounced and
 * checked for empty fields. It then collects the trimmed user id, the encrypted password, the app
 * version, the stored device id and the wlan0 hardware address into one request map for ApiClient.
 * The callback hands successful content to LoginTask, or clears the password and shows a message.
 * onDestroyView clears the activity and preference store, so each callback checks isAdded first.
 */
package com.briletia.msebroker_sgt.activities.fragment;

import app.utils.FormatUtils;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.listeners.ForgotPasswordSpan;
import app.listeners.LoginTask;
import app.listeners.PasswordActionModeCallback;
import app.listeners.RememberMeListener;
import app.listeners.UserIdActionModeCallback;
import app.api.ApiClient;
import app.utils.ViewUtils;
import app.ui.LoadingOverlay;
import app.ui.dialogs.ConfirmDialog;

import com.briletia.msebroker_sgt.activities.R;

import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LoginFragment extends BaseFragment implements View.OnClickListener {

    public static final int DEFAULT_VALUE = 0;
    public LoginListener listener;
    public EditText userIdInput;
    public EditText passwordInput;
    public RelativeLayout loginButton;
    public RelativeLayout signUpButton;
    public ProgressBar progressBar;
    public CheckBox rememberMeCheck;
    public TextView versionText;
    public TextView openAccountText;
    public TextView loginLabel;
    public TextView termsText;
    public LoadingOverlay loadingDialog;

    public boolean loginPending = false;
    /**
     * Time of the last accepted login tap, from SystemClock.elapsedRealtime. Starting at 0 lets
     * the first tap pass the one-second check.
     */
    public long lastClickTime = 0;
    public ConfirmDialog noticeDialog;
    public TextView forgotPasswordText;

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        userIdInput = (EditText) view.findViewById(R.id.login_userID);
        passwordInput = (EditText) view.findViewById(R.id.login_password);
        // The same font asset, fetched through the ViewUtils singleton, is applied to both inputs
        // and the labels below.
        userIdInput.setTypeface(ViewUtils.getInstance().getTypeface(activity, "font/VarelaRound-Regular.otf"));
        passwordInput.setTypeface(ViewUtils.getInstance().getTypeface(activity, "font/VarelaRound-Regular.otf"));
        loginButton = (RelativeLayout) view.findViewById(R.id.login_btn);
        signUpButton = (RelativeLayout) view.findViewById(R.id.sign_up_btn);
        progressBar = (ProgressBar) view.findViewById(R.id.loadingBar);
        rememberMeCheck = (CheckBox) view.findViewById(R.id.rememberMeCheck);
        versionText = (TextView) view.findViewById(R.id.lbl_version);
        openAccountText = (TextView) view.findViewById(R.id.open_acc);
        loginLabel = (TextView) view.findViewById(R.id.login_lbl);
        termsText = (TextView) view.findViewById(R.id.tnc);

        rememberMeCheck.setTypeface(ViewUtils.getInstance().getTypeface(activity, "font/VarelaRound-Regular.otf"));
        versionText.setTypeface(ViewUtils.getInstance().getTypeface(activity, "font/VarelaRound-Regular.otf"));
        termsText.setTypeface(ViewUtils.getInstance().getTypeface(activity, "font/VarelaRound-Regular.otf"));
        openAccountText.setTypeface(ViewUtils.getInstance().getTypeface(activity, "font/VarelaRound-Regular.otf"));
        loginLabel.setTypeface(ViewUtils.getInstance().getTypeface(activity, "font/VarelaRound-Regular.otf"));

        forgotPasswordText = (TextView) view.findViewById(R.id.forgot_password);
        userIdInput.setCustomSelectionActionModeCallback(new UserIdActionModeCallback(this));
        passwordInput.setCustomSelectionActionModeCallback(new PasswordActionModeCallback(this));
        // The clickable span covers the whole text, from 0 to its length. SPAN_EXCLUSIVE_EXCLUSIVE
        // keeps text inserted at either end outside the span.
        SpannableString forgotPasswordLink = new SpannableString("Forgot Password?");
        ForgotPasswordSpan clickableSpan = new ForgotPasswordSpan(this);

        forgotPasswordLink.setSpan(clickableSpan, 0, forgotPasswordLink.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        forgotPasswordText.setText(forgotPasswordLink);
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod. The
        // transparent highlight hides the press color.
        forgotPasswordText.setMovementMethod(LinkMovementMethod.getInstance());
        forgotPasswordText.setHighlightColor(Color.TRANSPARENT);

        loginButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        rememberMeCheck.setOnCheckedChangeListener(new RememberMeListener(this));

        // A user id that is non-null and non-empty is filled in, focus moves to the password, and
        // the remember-me box is checked. Setting the box here also triggers RememberMeListener.
        // Otherwise the user id field gets focus.
        if (preferenceStore.getRememberedUserId() != null
                && preferenceStore.getRememberedUserId().length() > 0) {
            userIdInput.setText(preferenceStore.getRememberedUserId());
            passwordInput.requestFocus();
            rememberMeCheck.setChecked(true);
        } else {
            userIdInput.requestFocus();
        }
        return view;

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                // ignore taps within a second of the previous one
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                    return;
                }
                // The time is stored only for taps that pass the check. With taps every 600 ms, at
                // 5000, 5600 and 6200, the 5600 tap is dropped because 600 < 1000. The 6200 tap
                // passes because 1200 >= 1000.
                lastClickTime = SystemClock.elapsedRealtime();

                // The emptiness test uses the untrimmed user id. An id of only spaces passes here
                // and is sent as an empty string after the trim below.
                if (!userIdInput.getText().toString().equals("") && !passwordInput.getText().toString().equals("")) {
                    // The bar stays visible until one of the three callbacks hides it.
                    progressBar.setVisibility(View.VISIBLE);

                    ApiClient helper = new ApiClient(activity);
                    ApiClient.Callback callback = new ApiClient.Callback() {
                        @Override
                        public void onSuccess(String content) {
                            // Callbacks can arrive after the fragment is detached or its view is
                            // destroyed (onDestroyView nulls activity). The isAdded check keeps
                            // views and getString from being used then; LoginTask and onError
                            // also check activity.
                            if (isAdded()) {
                                progressBar.setVisibility(View.GONE);
                                new LoginTask(LoginFragment.this).execute(content);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // Unlike the other two callbacks, this one also checks activity,
                            // because the non-timeout branch calls activity.showAlert.
                            if (isAdded() && activity != null) {
                                progressBar.setVisibility(View.GONE);
                                userIdInput.requestFocus();
                                passwordInput.setText("");
                                // A SocketTimeoutException gets the timeout text through
                                // showMessage. Any other Throwable gets the generic connection
                                // text as an activity alert.
                                if (e instanceof SocketTimeoutException) {
                                    showMessage(getString(R.string.connection_timeout));
                                } else {
                                    activity.showAlert(getString(R.string.failed_to_connect));
                                }
                            }
                        }

                        @Override
                        public void onFailure(String errorMessage) {
                            // The error text from ApiClient is shown as given, after the password
                            // is cleared and focus returns to the user id.
                            if (isAdded()) {
                                progressBar.setVisibility(View.GONE);
                                userIdInput.requestFocus();
                                passwordInput.setText("");
                                showMessage(errorMessage);
                            }
                        }
                    };
                    // Only the user id is trimmed. Leading or trailing spaces in the password are
                    // sent as typed.
                    String user = userIdInput.getText().toString().trim();
                    String pw = passwordInput.getText().toString();
                    // The version keeps this fallback when the package lookup throws, because the
                    // catch below is empty.
                    String version = "1.0.0";
                    try {
                        PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        version = pInfo.versionName;
                    } catch (Exception e) {
                    }

                    // Reads the stored "fcm_device_id" value directly from the preferences. It is
                    // "" when the key is absent.
                    String fcmID = preferenceStore.preferences.getString("fcm_device_id", "");
                    // mac address of the wifi interface
                    String mac = "";

                    try {
                        // Stops at the first interface named wlan0, ignoring case. If there is
                        // none, or enumeration throws, mac stays "".
                        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                        for (NetworkInterface intf : interfaces) {
                            if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                            byte[] macBytes = intf.getHardwareAddress();
                            // An interface with no hardware address leaves mac empty and ends the
                            // search.
                            if (macBytes == null) {
                                mac = "";
                                break;
                            }

                            StringBuilder macBuilder = new StringBuilder();
                            for (byte b : macBytes) {
                                // Masking with 0xFF turns the signed byte into 0 to 255, so byte
                                // -1 gives "ff" rather than "ffffffff". There is no zero padding,
                                // so 0x0A gives "a".
                                macBuilder.append(Integer.toHexString(b & 0xFF) + ":");
                            }

                            // Removes the trailing colon. For bytes {0x0A, 0xFF} the builder holds
                            // "a:ff:", which becomes "a:ff".
                            if (macBuilder.length() > 0) {
                                macBuilder.deleteCharAt(macBuilder.length() - 1);
                            }
                            mac = macBuilder.toString();
                            break;
                        }
                    } catch (Exception ex) {
                    }

                    // The callback must be set before enqueue so the response can reach it.
                    helper.callback = callback;
                    HashMap map = new HashMap();
                    map.put("u", user);
                    // The password is not sent as typed. It is passed through FormatUtils.encrypt together with
                    // the EN_KEY string resource.
                    map.put("p", FormatUtils.encrypt(pw, helper.context.getString(R.string.EN_KEY)));
                    map.put("v", version);
                    map.put("devid", fcmID);
                    map.put("uuid", mac);
                    map.put("platform", "android");
                    // The call runs through ApiClient.enqueue, and results come back through the
                    // callback above rather than a return value.
                    helper.enqueue(helper.service.requestLogin(map));
                } else {
                    // Reached when either field is empty. The password is cleared and focus
                    // returns to the user id.
                    userIdInput.requestFocus();
                    passwordInput.setText("");
                    showMessage(getString(R.string.empty_userid_password));
                }
                break;
            case R.id.sign_up_btn:
                // Opens the sign-up page in whatever app handles ACTION_VIEW for the URL.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://broker.example/appointment/?utm_source=app&utm_m"));
                activity.startActivity(intent);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After these fields are cleared, pending ApiClient callbacks skip their work through the
        // isAdded and activity checks.
        activity = null;
        preferenceStore = null;
        // progressBar still refers to the destroyed view's bar, so hiding it here needs no lookup.
        progressBar.setVisibility(View.GONE);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public interface LoginListener {
    }

}
