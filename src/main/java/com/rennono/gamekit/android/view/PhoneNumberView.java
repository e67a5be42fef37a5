package com.rennono.gamekit.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.oasis.sdk.R;

/** A phone number: the country code field and the number field side by side. */
public class PhoneNumberView extends LinearLayout {

    private final EditText countryCodeInput;
    private final EditText phoneNumberInput;

    public PhoneNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        inflate(context, R.layout.gamekit_view_phone_number, this);
        countryCodeInput = findViewById(R.id.gamekit_country_code);
        phoneNumberInput = findViewById(R.id.gamekit_phone_input);
    }

    /** The number as typed, without surrounding blanks. */
    public String getPhoneNumber() {
        return phoneNumberInput.getText().toString().trim();
    }

    public void setPhoneNumber(String phoneNumber) {
        phoneNumberInput.setText(phoneNumber);
    }

    /** The country code without blanks or a leading "+". */
    public String getCountryCode() {
        String code = countryCodeInput.getText().toString().trim();
        return code.startsWith("+") ? code.substring(1) : code;
    }

    public void setCountryCode(String countryCode) {
        countryCodeInput.setText(countryCode);
    }
}
