/*
 * Shows a registration message screen: its sign-in button opens NewRegisterActivity on top of it,
 * and its back arrow simply closes it.
 */
package com.priroza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.priroza.R;

public class RegisterMessageActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_message);
        initUI();
    }

    private void initUI()
    {
        findViewById(R.id.signInBT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This screen is not finished here, so backing out of NewRegisterActivity returns
                // to it.
                Intent register = new Intent(RegisterMessageActivity.this , NewRegisterActivity.class);
                startActivity(register);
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
