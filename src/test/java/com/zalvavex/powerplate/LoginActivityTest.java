/*
 * Robolectric tests of the login screen, driven from outside. Accounts live on a test server
 * reached through the host's helpers, and ShareSDK sign-ins are staged before the screen opens.
 * Each test checks what gets stored in preferences and GVariable and which activity starts next.
 * An SMS login needs send_v clicked first so that the server issues a code, which smsCode reads
 * back for that number. A new account starts ModifyMemberInfoActivity with a ThreadLogin extra and
 * keeps login open, while a known account starts MainActivity and finishes login.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioButton;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.activity.ModifyMemberInfoActivity;
import com.zalvavex.powerplate.bean.ThreadLogin;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Logging in: by SMS code, as a guest, with QQ / WeChat / Weibo; the first login of a new account opens the profile. */
public class LoginActivityTest extends AccountsHost {

	@Test
	public void smsCodeLogsInAndOpensMain() {
		JSONObject account = registeredPhone("13800001111", "secret1");
		LoginActivity login = open(LoginActivity.class);
		assertEquals(string(R.string.sendvir), text(login, R.id.send_v));
		type(login, R.id.login_telephone, "13800001111");
		click(login, R.id.send_v);
		// The code typed is the one the server issued to this number after send_v was clicked.
		type(login, R.id.login_password, smsCode("13800001111"));
		click(login, R.id.login_btn);

		assertClosesTheOldMain(started(login, MainActivity.class));
		assertTrue(login.isFinishing());
		// The first entry of appUserInfoResults is the account's main member, and its id is what
		// login stores under ID.
		JSONObject main = account.optJSONArray("appUserInfoResults").optJSONObject(0);
		// After a phone login, the same token is expected under KEY_TOKENMAIN, under KEY_TOKEN and
		// in GVariable.msgToken.
		assertEquals(account.optString("msgToken"), pref("KEY_TOKENMAIN"));
		assertEquals(account.optString("msgToken"), pref("KEY_TOKEN"));
		assertEquals(account.optString("msgToken"), GVariable.msgToken);
		assertEquals(main.optString("id"), pref("ID"));
		// The nickname is User plus the number's last four digits, the same pattern the next test
		// expects as User2222 for 13800002222.
		assertEquals("User1111", pref("NICKNAME"));
		assertFalse(PreferenceUtil.getBoolean(app, "ISTourise", true));
		assertTrue(PreferenceUtil.getBoolean(app, "ISPHONE", false));
	}

	@Test
	public void newPhoneFirstLoginOpensProfileWizard() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_telephone, "13800002222");
		click(login, R.id.send_v);
		type(login, R.id.login_password, smsCode("13800002222"));
		click(login, R.id.login_btn);

		Intent wizard = started(login, ModifyMemberInfoActivity.class);
		assertEquals("User2222", ((ThreadLogin) wizard.getSerializableExtra("threadLogin")).getName());
		// Login stays open under the wizard, yet a token is already stored.
		assertFalse(login.isFinishing());
		assertFalse(pref("KEY_TOKEN").isEmpty());
	}

	@Test
	public void codeMustBeTheOneReceived() {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.login_telephone, "13800003333");
		type(login, R.id.login_password, "1234");
		click(login, R.id.login_btn);
		waitForToast(string(R.string.login_ver_hint)); // no code asked for yet

		click(login, R.id.send_v);
		String code = smsCode("13800003333");
		// An empty code raises its own toast, separate from the toast for a wrong code.
		type(login, R.id.login_password, "");
		click(login, R.id.login_btn);
		waitForToast(string(R.string.login_password_hint));

		// Whichever of 1234 and 4321 differs from the issued code is typed, so the code is certain
		// to be wrong.
		type(login, R.id.login_password, code.equals("1234") ? "4321" : "1234");
		click(login, R.id.login_btn);
		waitForToast(string(R.string.login_ver_hint));

		type(login, R.id.login_telephone, "13800003334"); // the code logs in only the number it was sent to
		type(login, R.id.login_password, code);
		// The toast is reset so that the wait below matches the toast this click raises, not the
		// identical earlier one.
		ShadowToast.reset();
		click(login, R.id.login_btn);
		waitForToast(string(R.string.login_ver_hint));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(pref("KEY_TOKEN").isEmpty());
	}

	@Test
	public void phoneNumberIsNeeded() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.login_btn);
		waitForToast(string(R.string.login_prompt_mobile_hint));

		// Ten digits, one short of a mobile number; send_v refuses it with a toast and the server
		// records no code for it.
		type(login, R.id.login_telephone, "1380000444");
		click(login, R.id.send_v);
		waitForToast(string(R.string.laginactivity_logintelinfo));
		assertNull(server.lastSmsCode("1380000444"));
	}

	@Test
	public void guestLoginKeepsOneAccountPerInstall() {
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.login_skip);
		assertClosesTheOldMain(started(login, MainActivity.class));
		String guest = pref("ID");
		assertFalse(guest.isEmpty());
		assertTrue(PreferenceUtil.getBoolean(app, "ISTourise", false));

		// Clearing ID and logging in as a guest again must give back the same ID, so the guest
		// account does not depend on the stored ID.
		PreferenceUtil.setString(app, "ID", "");
		LoginActivity again = open(LoginActivity.class);
		click(again, R.id.login_skip);
		started(again, MainActivity.class);
		assertEquals(guest, pref("ID"));
	}

	@Test
	public void qqFirstLoginOpensPrefilledProfileThenMain() {
		String avatar = server.baseUrl() + "/files/banner1.png";
		// Stages a QQ sign-in with openid, nickname, avatar URL and gender f; the wizard later
		// shows Lily with the female option checked.
		ShareSDK.signIn(QQ.NAME, "qq-openid-1", "Lily", avatar, "f");
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.qq_login_button);

		Intent profile = started(login, ModifyMemberInfoActivity.class);
		assertEquals(avatar, ((ThreadLogin) profile.getSerializableExtra("threadLogin")).getAvter());
		ModifyMemberInfoActivity wizard = open(ModifyMemberInfoActivity.class, profile);
		assertEquals("Lily", text(wizard, R.id.name_text));
		assertTrue(((RadioButton) wizard.findViewById(R.id.female_radiobtn)).isChecked());
		assertEquals(avatar, pref("USERIMAG"));
		assertFalse(PreferenceUtil.getBoolean(app, "ISPHONE", true));
		assertFalse(PreferenceUtil.getBoolean(app, "ISTourise", true));
		String id = pref("ID");

		// A second QQ login with the same staged identity finds the existing account, starts
		// MainActivity and keeps the same ID.
		LoginActivity again = open(LoginActivity.class);
		click(again, R.id.qq_login_button);
		assertClosesTheOldMain(started(again, MainActivity.class));
		assertEquals(id, pref("ID"));
	}

	@Test
	public void weChatAndWeiboLogInTheirOwnAccounts() {
		ShareSDK.signIn(Wechat.NAME, "wx-1", "Wei", "", "");
		ShareSDK.signIn(SinaWeibo.NAME, "wb-1", "Bo", "", "m");
		LoginActivity login = open(LoginActivity.class);
		click(login, R.id.weixin_login_button);
		ThreadLogin weChat = (ThreadLogin) started(login, ModifyMemberInfoActivity.class).getSerializableExtra("threadLogin");
		assertEquals("Wei", weChat.getName());
		assertEquals(string(R.string.woman), weChat.getSex()); // WeChat without a gender counts as a woman
		String weChatId = pref("ID");

		// The same login screen is reused, and a different provider's identity must give a
		// different stored ID.
		click(login, R.id.sina_login_button);
		ThreadLogin weibo = (ThreadLogin) started(login, ModifyMemberInfoActivity.class).getSerializableExtra("threadLogin");
		assertEquals("Bo", weibo.getName());
		assertEquals("", weibo.getSex()); // Weibo's gender is not sent
		assertFalse(weChatId.equals(pref("ID")));
	}

	@Test
	public void cancelledThirdPartyLoginStays() {
		LoginActivity login = open(LoginActivity.class);
		// No QQ sign-in is staged here, so the login ends without success: the latest dialog is
		// not showing, nothing starts and no token is stored.
		click(login, R.id.qq_login_button);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(pref("KEY_TOKEN").isEmpty());
	}
}
