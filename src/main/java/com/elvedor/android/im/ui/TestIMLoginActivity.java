/*
 * Login screen for the chat client. If EMClient reports an earlier login, it goes straight to
 * TestIMMainActivity and finishes itself. Otherwise it binds the username and password fields and
 * the login button, and a click calls EMClient login with the typed text. Success opens the main
 * activity and finishes this one, while an error shows a toast. The view and listener hooks are
 * empty, so all of the wiring happens in initData.
 */
package com.elvedor.android.im.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.ui.EaseBaseActivity;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;

import io.galvafen.library.mvp.util.ToastHelper;

public class TestIMLoginActivity extends EaseBaseActivity {

    private EditText usernameView, pwdView;

    @Override
    public int getLayoutResourceId() {
        return R.layout.im_test_activity_login;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {
        // The input fields are bound only in the else branch, so when an earlier session exists
        // they stay null. Nothing reads them on that path, because the activity finishes first.
        if (EMClient.getInstance().isLoggedInBefore()) {
            startActivity(new Intent(this, TestIMMainActivity.class));
            finish();
        } else {
            usernameView = findViewById(R.id.et_username);
            pwdView = findViewById(R.id.et_password);
            Button btnLogin = findViewById(R.id.btn_login);

            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EMClient.getInstance().login(usernameView.getText().toString(), pwdView.getText().toString(), new EMCallBack() {
                        @Override
                        public void onSuccess() {
                            startActivity(new Intent(TestIMLoginActivity.this, TestIMMainActivity.class));
                            finish();
                        }

                        @Override
                        public void onError(int code, String error) {
                            // The toast is posted through runOnUiThread so that it shows on the UI
                            // thread, whichever thread delivers the error callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.toastMessage("login failed");
                                }
                            });
                        }

                        @Override
                        public void onProgress(int progress, String status) {

                        }
                    });
                }
            });
        }
    }

    @Override
    public void initListener() {

    }
}
