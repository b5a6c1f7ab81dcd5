package com.zalvavex.powerplate;

import org.json.JSONObject;

/** What the account screens' tests share: phone accounts with a password, and the SMS codes the app asks for. */
abstract class AccountsHost extends AppHost {

	/** Setup only: a phone account registered with a password (what RegisterActivity makes); its register result. */
	protected JSONObject registeredPhone(String mobile, String password) {
		// The server answers sendSms with the code in `info`, so setup registers without waiting
		// for an SMS.
		String code = result("sendSms", "mobile", mobile).optString("info");
		return result("register", "mobile", mobile, "password", password, "verifycode", code);
	}

	/** The code the SMS brings to this mobile, once the app that asked for it has its answer too. */
	protected String smsCode(String mobile) {
		waitFor("the code sent to " + mobile, () -> server.lastSmsCode(mobile) != null);
		// The code can reach the server before the app's own sendSms callback has run; this lets
		// that callback finish first.
		waitForCalls();
		return server.lastSmsCode(mobile);
	}
}
