/*
 * Changes the password from the settings row for accounts that log in by phone. A successful
 * change is proved afterwards by a second change that uses the new password as the original. A
 * wrong original password, or a missing old or new password, each gives a toast and keeps the
 * screen open. A third-party login is stopped at the settings row, before any screen opens.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.zalvavex.powerplate.activity.ModifyPasswordActivity;
import com.zalvavex.powerplate.activity.MySettingActivity;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;

/** Changing the password from Mine → settings, for phone accounts. */
public class ModifyPasswordActivityTest extends AccountsHost {

	@Test
	public void settingsChangeThePassword() {
		// The account is given a known password, so the original entered below can be right or
		// wrong on purpose.
		JSONObject account = registeredPhone("13600001111", "oldpass1");
		logIn("13600001111");
		MySettingActivity settings = open(MySettingActivity.class);
		click(settings, R.id.my_setting_modifypassword);
		// The intent that settings started is the one used to open the screen, just as the system
		// would.
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, started(settings, ModifyPasswordActivity.class));
		type(modify, R.id.old_password, "oldpass1");
		type(modify, R.id.new_password, "newpass2");
		click(modify, R.id.submit_button);

		waitForToast(string(R.string.modify_success));
		waitFor("the screen to close", modify::isFinishing);
		waitForCalls(); // the call's thread is through once the toast is shown
		// Using the new password as the original in a second change only works if the first change
		// took effect.
		assertFalse(api("method", "passwordSubmit", "msgToken", account.optString("msgToken"),
				"origPwd", "newpass2", "newPwd", "newpass3").has("error"));
	}

	@Test
	public void wrongOriginalPasswordIsRefused() {
		registeredPhone("13600002222", "oldpass1");
		logIn("13600002222");
		// Opened directly; the settings row is covered by the first test.
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
		type(modify, R.id.old_password, "wrong12");
		type(modify, R.id.new_password, "newpass2");
		click(modify, R.id.submit_button);
		waitForToast("The original password is wrong");
		assertFalse(modify.isFinishing());
	}

	@Test
	public void bothPasswordsAreNeeded() {
		registeredPhone("13600003333", "oldpass1");
		logIn("13600003333");
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class);
		// With both fields empty, the old password is asked for first; the new one is asked for
		// only once the old is filled in.
		click(modify, R.id.submit_button);
		waitForToast(string(R.string.enter_original_password));
		type(modify, R.id.old_password, "oldpass1");
		click(modify, R.id.submit_button);
		waitForToast(string(R.string.enter_new_password));
	}

	@Test
	public void thirdPartyAccountCannotChangeIt() {
		logIn(account("QQ", "username", "qq-2", "nickName", "Q"));
		PreferenceUtil.setBoolean(app, "ISPHONE", false); // a QQ login
		MySettingActivity settings = open(MySettingActivity.class);
		click(settings, R.id.my_setting_modifypassword);
		waitForToast(string(R.string.thread_regist));
		// Only the toast is shown; no activity starts.
		assertNull(shadowOf(settings).getNextStartedActivity());
	}
}
