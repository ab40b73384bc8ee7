package com.priroza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.priroza.R;

/**
 * First sign-up screen. Its button leads on to RegisterCityActivity, which comes back here with a
 * new instance, so this one finishes; the back icon just closes it.
 */
public class RegisterWelcomeActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_message);
        findViewById(R.id.signInBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RegisterWelcomeActivity.this, RegisterCityActivity.class));
                finish();
            }
        });
        findViewById(R.id.backIV).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
