// Stand-in for the third-party sign-in SDKs' sign-in screen: asks for an account name on the platform and returns that platform's user id and a token.
package com.standin.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class SignInActivity extends Activity {

    private static final int ACCOUNT_ID = View.generateViewId();
    private static final int SIGN_IN_ID = View.generateViewId();
    private static final int CANCEL_ID = View.generateViewId();

    private String platform;
    private EditText account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        platform = getIntent().getStringExtra(PlatformSignIn.EXTRA_PLATFORM);
        setTitle("Sign in with " + platform);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("Sign in with " + platform);
        layout.addView(title);

        account = new EditText(this);
        account.setId(ACCOUNT_ID);
        account.setSingleLine(true);
        account.setInputType(InputType.TYPE_CLASS_TEXT);
        // The field starts as player1 and no password is asked, so pressing Sign in at once signs
        // in as that account, unlike the platforms' real sign-in, which authenticates the user.
        // The returned token is a random UUID rather than one the platform issues.
        account.setText("player1");
        layout.addView(account);

        Button signIn = new Button(this);
        signIn.setId(SIGN_IN_ID);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        layout.addView(signIn);

        Button cancel = new Button(this);
        cancel.setId(CANCEL_ID);
        cancel.setText("Cancel");
        cancel.setOnClickListener(v -> finish());
        layout.addView(cancel);

        setContentView(layout);
    }

    private void signIn() {
        String name = account.getText().toString().trim();
        if (name.isEmpty()) {
            account.setError("Enter an account name");
            return;
        }
        Intent data = new Intent()
                .putExtra(PlatformSignIn.EXTRA_PLATFORM, platform)
                .putExtra(PlatformSignIn.EXTRA_ACCOUNT, name)
                .putExtra(PlatformSignIn.EXTRA_USER_ID, PlatformSignIn.userIdFor(platform, name))
                .putExtra(PlatformSignIn.EXTRA_TOKEN, UUID.randomUUID().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
