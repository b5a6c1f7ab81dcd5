/*
 * Walks RetrievePasswordActivity through its two steps. codeStep enters the phone, fetches and
 * types the SMS code and taps next, which reveals the password field; the second step submits the
 * new password. Each outcome is checked on the server by calling passwordSubmit with the password
 * expected to be current, and an error-free answer proves that password.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.RetrievePasswordActivity;

import org.json.JSONObject;
import org.junit.Test;

/** Resetting a forgotten password: the SMS code first, then the new password. */
public class RetrievePasswordActivityTest extends AccountsHost {

	@Test
	public void newPasswordBecomesTheAccounts() {
		JSONObject account = registeredPhone("13700001111", "oldpass1");
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.forgetpass_text);
		RetrievePasswordActivity retrieve = open(RetrievePasswordActivity.class, started(login, RetrievePasswordActivity.class));
		// The password field stays hidden until the code step succeeds.
		assertFalse(retrieve.findViewById(R.id.retrieve_password).isShown());
		codeStep(retrieve, "13700001111");
		assertTrue(retrieve.findViewById(R.id.retrieve_password).isShown());

		type(retrieve, R.id.retrieve_password, "newpass2");
		click(retrieve, R.id.retrieve_btn);
		waitForToast("Your password has been reset");
		assertTrue(retrieve.isFinishing());
		// the account now takes the new password as its current one
		assertFalse(api("method", "passwordSubmit", "msgToken", account.optString("msgToken"),
				"origPwd", "newpass2", "newPwd", "newpass3").has("error"));
	}

	@Test
	public void wrongCodeKeepsTheFirstStep() {
		registeredPhone("13700002222", "oldpass1");
		RetrievePasswordActivity retrieve = open(RetrievePasswordActivity.class);
		type(retrieve, R.id.retrieve_phone, "13700002222");
		click(retrieve, R.id.get_verifycode_btn);
		String code = smsCode("13700002222");
		// The same wrong-code choice as in registration: anything except the code that was sent.
		type(retrieve, R.id.retrieve_verifycode, code.equals("1234") ? "4321" : "1234");
		click(retrieve, R.id.retrieve_next);
		waitForToast(string(R.string.getVagainerror));
		assertFalse(retrieve.findViewById(R.id.retrieve_password).isShown());
	}

	@Test
	public void newPasswordMustHave6To11Characters() {
		JSONObject account = registeredPhone("13700003333", "oldpass1");
		RetrievePasswordActivity retrieve = open(RetrievePasswordActivity.class);
		codeStep(retrieve, "13700003333");
		type(retrieve, R.id.retrieve_password, "12345");
		click(retrieve, R.id.retrieve_btn);
		waitForToast(string(R.string.laginactivity_loginpassword));
		assertFalse(retrieve.isFinishing());
		// The old password still works, so the refused reset changed nothing; this call itself
		// moves the password on to oldpass2.
		assertFalse(api("method", "passwordSubmit", "msgToken", account.optString("msgToken"),
				"origPwd", "oldpass1", "newPwd", "oldpass2").has("error"));
	}

	@Test
	public void unknownPhoneIsRefused() {
		RetrievePasswordActivity retrieve = open(RetrievePasswordActivity.class);
		// The code step passes even for a phone with no account, and the refusal comes only at the
		// final submit.
		codeStep(retrieve, "13700004444");
		type(retrieve, R.id.retrieve_password, "newpass2");
		click(retrieve, R.id.retrieve_btn);
		waitForToast("No account is registered with this mobile number");
		assertFalse(retrieve.isFinishing());
	}

	@Test
	public void phoneNumberIsNeededForACode() {
		RetrievePasswordActivity retrieve = open(RetrievePasswordActivity.class);
		click(retrieve, R.id.get_verifycode_btn);
		waitForToast(string(R.string.login_prompt_mobile_hint));
		// Nine digits are refused for their format, after the empty field got the mobile hint.
		type(retrieve, R.id.retrieve_phone, "137000055");
		click(retrieve, R.id.get_verifycode_btn);
		waitForToast(string(R.string.retieve_phone_num));
	}

	/** First step: phone, the code received, next. */
	private void codeStep(RetrievePasswordActivity retrieve, String phone) {
		type(retrieve, R.id.retrieve_phone, phone);
		click(retrieve, R.id.get_verifycode_btn);
		type(retrieve, R.id.retrieve_verifycode, smsCode(phone));
		click(retrieve, R.id.retrieve_next);
	}
}
