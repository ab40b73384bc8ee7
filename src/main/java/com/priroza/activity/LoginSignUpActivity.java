/*
 * First screen a signed-out user sees: it opens login or registration and switches the app
 * language between English and Portuguese. The flag icon shows the language a tap will switch to.
 * Each switch saves two language preferences and restarts this screen so its text reloads.
 */
package com.priroza.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.priroza.R;

import java.util.Locale;

public class LoginSignUpActivity extends BaseActivity {
	private Button loginBT,registerBT;
	private TextView language_label;
	private ImageView languageBrazilPortugueseIV;


	/**
	 * requestWindowFeature has to come before setContentView, or the window rejects the feature
	 * request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_sign_up);
		initUI();
	}

	private void initUI() {
		language_label = (TextView) findViewById(R.id.language_label);
		loginBT = (Button) findViewById(R.id.loginBT);
		registerBT = (Button) findViewById(R.id.registerBT);
		languageBrazilPortugueseIV= (ImageView) findViewById(R.id.languageBrazilPortugueseIV);
		// A missing or non-Portuguese setting shows the Brazilian flag, meaning a tap switches to
		// Portuguese; Portuguese shows the US flag.
		String language = store.getString("language");
		if (language == null) {
			languageBrazilPortugueseIV.setImageResource(R.drawable.br_flag);
		}else if (language.equalsIgnoreCase("portuguese")) {
			languageBrazilPortugueseIV.setImageResource(R.drawable.us_flag);
		}else {
			languageBrazilPortugueseIV.setImageResource(R.drawable.br_flag);
		}

		loginBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent login = new Intent(LoginSignUpActivity.this, LoginActivity.class);
				startActivity(login);
				// The stored profile is reset with null each time the login or registration flow
				// starts.
				saveUserProfileDataInPrefStore(null);
			}
		});
		registerBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent register = new Intent(LoginSignUpActivity.this, RegisterWelcomeActivity.class);
				startActivity(register);
				saveUserProfileDataInPrefStore(null);
			}
		});
		languageBrazilPortugueseIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The preference is read again on each tap instead of reusing the value from
				// initUI.
				String language = store.getString("language");
				if (language == null) {
					changeLanguageToPortuguese();
				} else if (language.equalsIgnoreCase("portuguese")) {
					changeLanguageToEnglish();
				} else {
					changeLanguageToPortuguese();
				}
			}
		});
	}

	/**
	 * Sets "pt" as both the JVM default locale and the resource locale. "language" holds the name
	 * this screen checks, while "languages" holds the tag that the push service passes to
	 * setBaseUrl. The screen then relaunches itself and clears the task so it inflates with the
	 * new strings.
	 */
	private void changeLanguageToPortuguese() {

		String languageToLoad = "pt";
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());
		store.saveString("language","portuguese");
		store.saveString("languages","pt-BR");
		checkLanguage();
		Intent i = new Intent();
		i.setComponent(new ComponentName(this, LoginSignUpActivity.class));
		startActivity(i);
		finishAffinity();
	}

	/**
	 * Mirrors the Portuguese switch with "en", storing "english" for this screen and "en" as the
	 * request tag.
	 */
	private void changeLanguageToEnglish() {
		String languageToLoad = "en";
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		this.getResources().updateConfiguration(config, this.getResources().getDisplayMetrics());
		store.saveString("language","english");
		store.saveString("languages","en");
		checkLanguage();
		Intent i = new Intent();
		i.setComponent(new ComponentName(this, LoginSignUpActivity.class));
		startActivity(i);
		finishAffinity();
	}


}
