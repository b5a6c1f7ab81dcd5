/*
 * Exercises RegisterActivity against the test server. fill() types a phone, asks for an SMS code,
 * reads the code the server sent through smsCode and submits. Each test then checks the toast,
 * whether the screen finished and what landed in the preferences. A successful registration
 * returns RESULT_OK, and its result intent, fed back to LoginActivity, fills the login form.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.RegisterActivity;
import com.zalvavex.powerplate.activity.WebViewActivity;
import com.zalvavex.powerplate.config.GVariable;

import org.junit.Test;

/** Registering a phone account with a password and an SMS code, from the login screen's link. */
public class RegisterActivityTest extends AccountsHost {

	@Test
	public void registeredPhoneAndPasswordFillTheLoginForm() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.register_text);
		Intent toRegister = started(login, RegisterActivity.class);
		// Opening with the intent LoginActivity started keeps the request that receiveResult
		// answers later.
		RegisterActivity register = open(RegisterActivity.class, toRegister);
		fill(register, "13900001111", "secret12");

		waitFor("registration", register::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		// Registering also logs the new account in: the main and current tokens are both set and
		// are equal.
		assertFalse(pref("KEY_TOKENMAIN").isEmpty());
		assertEquals(pref("KEY_TOKENMAIN"), pref("KEY_TOKEN"));
		// The server names the account User plus the phone's last four digits.
		assertEquals("User1111", pref("NICKNAME"));
		shadowOf(login).receiveResult(toRegister, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
		assertEquals("13900001111", text(login, R.id.login_telephone));
		assertEquals("secret12", text(login, R.id.login_password));
	}

	@Test
	public void passwordMustHave6To11Characters() {
		RegisterActivity register = open(RegisterActivity.class);
		// Five characters are refused, and below twelve are refused too, which leaves 6 to 11 as
		// the accepted length.
		fill(register, "13900002222", "12345");
		waitForToast(string(R.string.laginactivity_loginpassword));
		type(register, R.id.register_password, "123456789012");
		click(register, R.id.register_btn);
		waitForToast(string(R.string.laginactivity_loginpassword));
		assertFalse(register.isFinishing());
		// No token was stored, so no account was created.
		assertTrue(pref("KEY_TOKENMAIN").isEmpty());
	}

	@Test
	public void codeMustBeTheOneReceived() {
		RegisterActivity register = open(RegisterActivity.class);
		type(register, R.id.register_phone, "13900003333");
		type(register, R.id.register_password, "secret12");
		click(register, R.id.get_verifycode_btn);
		String code = smsCode("13900003333");
		// Picks a code that is sure to differ from the one sent: 4321 when the real code is 1234,
		// otherwise 1234.
		type(register, R.id.register_verifycode, code.equals("1234") ? "4321" : "1234");
		click(register, R.id.register_btn);
		waitForToast(string(R.string.getVagainerror));
		assertFalse(register.isFinishing());
	}

	@Test
	public void phoneNumberIsNeededForACode() {
		RegisterActivity register = open(RegisterActivity.class);
		click(register, R.id.get_verifycode_btn);
		// An empty phone gives the mobile hint toast, and a ten-digit one gives the number-format
		// toast.
		waitForToast(string(R.string.login_prompt_mobile_hint));
		type(register, R.id.register_phone, "1390000444");
		click(register, R.id.get_verifycode_btn);
		waitForToast(string(R.string.retieve_phone_num));
		// No code was ever sent to the malformed number.
		assertEquals(null, server.lastSmsCode("1390000444"));
	}

	@Test
	public void alreadyRegisteredPhoneIsRefused() {
		registeredPhone("13900005555", "secret12");
		// Another account is logged in first, so the test can see that the refused registration
		// leaves the current session untouched.
		String token = logIn("13900006666").optString("msgToken");
		RegisterActivity register = open(RegisterActivity.class);
		fill(register, "13900005555", "other123");
		waitForToast("This mobile number is already registered");
		assertFalse(register.isFinishing());
		// The main token, the current token and the global token all still belong to the logged-in
		// account.
		assertEquals(token, pref("KEY_TOKENMAIN"));
		assertEquals(token, pref("KEY_TOKEN"));
		assertEquals(token, GVariable.msgToken);
	}

	@Test
	public void userAgreementOpensInWebView() {
		RegisterActivity register = open(RegisterActivity.class);
		click(register, R.id.retievev_ver);
		Intent agreement = started(register, WebViewActivity.class);
		// The agreement link opens WebViewActivity with its address in the "url" extra, and the
		// page loads that same address.
		assertEquals("http://www.vendor-site.example/wm/44753.jhtml", agreement.getStringExtra("url"));
		WebViewActivity page = open(WebViewActivity.class, agreement);
		assertEquals(string(R.string.login_buttom), text(page, R.id.title));
		assertEquals("http://www.vendor-site.example/wm/44753.jhtml",
				shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** Types the phone, asks for the code, types password and the code received, taps register. */
	private void fill(RegisterActivity register, String phone, String password) {
		type(register, R.id.register_phone, phone);
		// The code is requested before the password is typed, so smsCode can read it from the
		// server.
		click(register, R.id.get_verifycode_btn);
		type(register, R.id.register_password, password);
		type(register, R.id.register_verifycode, smsCode(phone));
		click(register, R.id.register_btn);
	}
}
