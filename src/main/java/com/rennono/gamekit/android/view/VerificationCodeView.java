/*
 * Sends a verification code to the account typed in the field this view is tied to, and reads back
 * the code the user enters. A tap on the button runs sendCode, which finds the hosting activity
 * through the context chain, checks the account with that activity's checks, and picks the code
 * type by whether the host is the bind screen. setEmailView and setPhoneNumberView each clear the
 * other, so at most one account source is set at a time. The button stays disabled until the
 * server request settles.
 */
package com.rennono.gamekit.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.material.textfield.TextInputEditText;
import com.oasis.sdk.R;
import com.rennono.gamekit.BaseGameKit;
import com.rennono.gamekit.android.activity.GameKitBaseActivity;
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity;
import com.rennono.gamekit.android.utils.GameKitBridge;
import com.rennono.gamekit.android.utils.ToastUtil;

import kotlin.Unit;

/**
 * The code field and its "Send code" button. The button sends a code to the email or phone view
 * this view is tied to: for registering or logging in on the login screens, for linking on the
 * account screen.
 */
public class VerificationCodeView extends LinearLayout {

    private final EditText codeInput;
    private final Button sendButton;
    private EditText emailView;
    private PhoneNumberView phoneNumberView;

    public VerificationCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.gamekit_view_verification_code, this);
        codeInput = findViewById(R.id.gamekit_code_input);
        sendButton = findViewById(R.id.gamekit_send_code);
        sendButton.setOnClickListener(v -> sendCode());
    }

    /** The code as typed, without surrounding blanks. */
    public String getVerificationCode() {
        return codeInput.getText().toString().trim();
    }

    /**
     * Tying the email field drops the phone view; without this, sendCode's phone branch, which is
     * tested first, would keep winning.
     */
    public void setEmailView(TextInputEditText emailView) {
        this.emailView = emailView;
        this.phoneNumberView = null;
    }

    public void setPhoneNumberView(PhoneNumberView phoneNumberView) {
        this.phoneNumberView = phoneNumberView;
        this.emailView = null;
    }

    private void sendCode() {
        BaseGameKit kit = GameKitBridge.INSTANCE.getBaseGameKit();
        // With no kit from GameKitBridge, the tap does nothing and the button stays enabled.
        if (kit == null) return;
        Activity activity = findActivity();
        GameKitBaseActivity host = (GameKitBaseActivity) activity;
        // Only the bind screen asks for connect codes; any other host asks for login or register
        // codes.
        boolean linking = activity instanceof GameKitFragmentBindActivity;
        String account;
        BaseGameKit.VerificationCodeType type;
        if (phoneNumberView != null) {
            String number = phoneNumberView.getPhoneNumber();
            String countryCode = phoneNumberView.getCountryCode();
            if (!host.checkPhone(number, countryCode)) return;
            // getCountryCode has already stripped a leading "+", so "+44" and "7000000" become
            // "447000000".
            account = countryCode + number;
            type = linking ? BaseGameKit.VerificationCodeType.PHONE_CONNECT : BaseGameKit.VerificationCodeType.LOGIN;
        } else if (emailView != null) {
            // A null text counts as empty, so checkEmail decides on it like any other bad input.
            account = emailView.getText() == null ? "" : emailView.getText().toString().trim();
            if (!host.checkEmail(account)) return;
            type = linking ? BaseGameKit.VerificationCodeType.EMAIL_CONNECT : BaseGameKit.VerificationCodeType.REGISTER;
        } else {
            // Neither field is tied, so nothing is sent.
            return;
        }
        // This blocks repeated sends while a request is in flight; the eventually block re-enables
        // the button after either success or failure.
        sendButton.setEnabled(false);
        kit.sendVerificationCode(type, account).then(unit -> {
            ToastUtil.INSTANCE.showL(R.string.gamekit_code_sent);
            sendButton.setText(R.string.gamekit_resend_code);
            return Unit.INSTANCE;
        }).otherwise(reason -> {
            host.showReason(reason);
            return Unit.INSTANCE;
        }).eventually(() -> {
            sendButton.setEnabled(true);
            return Unit.INSTANCE;
        });
    }

    /**
     * Walks the base contexts because the view's context can be a wrapper around the activity. It
     * returns null if no Activity is found before the chain ends.
     */
    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
