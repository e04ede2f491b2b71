/*
 * Shows the terms of use. Accepting records the agreement in ClientSettings and moves on to
 * MainActivity. Either choice finishes this screen, so back never returns to it.
 */
package com.zenlafen;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

public class TOUActivity extends BaseActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tou);
        ButterKnife.inject(this);
    }

    /**
     * The agreement is stored before MainActivity starts, so that screen already sees it set.
     */
    @OnClick(R.id.accept_button) void onClickAcceptButton() {
        getTmlApplication().client.getSettings().setAgreedToTou(true);
        final Intent startActivity = new Intent(this, MainActivity.class);
        startActivity(startActivity);
        finish();
    }

    @OnClick(R.id.decline_button) void onClickDeclineButton() {
        finish();
    }
}
