/*
 * Stand-in for Facebook's sign-in screen: the user types the account's id and signs in, which hands back a
 * fresh access token for it (see LoginManager's extras); going back cancels.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.login.LoginManager;

import java.util.UUID;

public class FacebookActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText userId = new EditText(this);
        userId.setHint("Facebook user id");
        Button logIn = new Button(this);
        logIn.setText("Log in");
        logIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent result = new Intent();
                result.putExtra(LoginManager.EXTRA_USER_ID, userId.getText().toString());
                result.putExtra(LoginManager.EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(userId);
        layout.addView(logIn);
        setContentView(layout);
    }
}
