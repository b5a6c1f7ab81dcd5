/*
 * Robolectric tests of the quit entry in MySettingActivity. A phone account is logged in through
 * the host's helpers, and the entry raises a confirm dialog. The tests check what its ok and
 * cancel buttons do to the preferences and to GVariable.msgToken. They also check the five cached
 * Discovery tables, read back with ActiveAndroid Select queries. A guest sees a login label on the
 * same entry and keeps its stored token after confirming.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.activeandroid.query.Select;
import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.MySettingActivity;
import com.zalvavex.powerplate.bean.DiscoveryCollectionFragmentBean;
import com.zalvavex.powerplate.bean.DiscoveryConcernFragmentBean;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentBean;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentTopBean;
import com.zalvavex.powerplate.bean.DiscoveryRecommendationFragmentUserBean;
import com.zalvavex.powerplate.config.GVariable;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Logging out from Mine → settings: the stored account, the cached feed and the token go, login opens. */
public class LogoutTest extends AccountsHost {

	@Test
	public void logoutForgetsTheAccountAndOpensLogin() {
		registeredPhone("13500001111", "secret12");
		logIn("13500001111");
		// A stored weight and one saved row in each cached table give the logout something to
		// clear.
		PreferenceUtil.setString(app, "user_weight", "70");
		new DiscoveryCollectionFragmentBean().save();
		new DiscoveryConcernFragmentBean().save();
		new DiscoveryRecommendationFragmentBean().save();
		new DiscoveryRecommendationFragmentTopBean().save();
		new DiscoveryRecommendationFragmentUserBean().save();
		MySettingActivity settings = open(MySettingActivity.class);
		assertEquals(string(R.string.my_quite), text(settings, R.id.my_setting_quite));

		click(settings, R.id.my_setting_quitere);
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The dialog is not an activity, so its message is read from its window's decor view.
		assertEquals(string(R.string.logout_confirm), text(confirm.getWindow().getDecorView(), R.id.contnet));
		confirm.findViewById(R.id.btn_ok).performClick();

		started(settings, LoginActivity.class);
		assertTrue(settings.isFinishing());
		// Each key is passed as the assertion message, so a failure names the preference that kept
		// a value.
		for (String key : new String[] {"KEY_TOKEN", "KEY_TOKENMAIN", "ID", "NICKNAME", "user_weight"}) {
			assertEquals(key, "", pref(key));
		}
		assertEquals("", GVariable.msgToken);
		assertTrue(new Select().from(DiscoveryCollectionFragmentBean.class).execute().isEmpty());
		assertTrue(new Select().from(DiscoveryConcernFragmentBean.class).execute().isEmpty());
		assertTrue(new Select().from(DiscoveryRecommendationFragmentBean.class).execute().isEmpty());
		assertTrue(new Select().from(DiscoveryRecommendationFragmentTopBean.class).execute().isEmpty());
		assertTrue(new Select().from(DiscoveryRecommendationFragmentUserBean.class).execute().isEmpty());
	}

	@Test
	public void cancelKeepsTheAccount() {
		registeredPhone("13500002222", "secret12");
		logIn("13500002222");
		String token = pref("KEY_TOKEN");
		MySettingActivity settings = open(MySettingActivity.class);
		click(settings, R.id.my_setting_quitere);
		// Cancel must leave the token unchanged and the settings screen open.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
		assertEquals(token, pref("KEY_TOKEN"));
		assertFalse(settings.isFinishing());
	}

	@Test
	public void guestIsOfferedLoginInstead() {
		logInAsGuest("install-1");
		MySettingActivity settings = open(MySettingActivity.class);
		// For a guest, the quit entry shows the login label instead of the quit text.
		assertEquals(string(R.string.laginactivity_login), text(settings, R.id.my_setting_quite));
		click(settings, R.id.my_setting_quitere);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

		started(settings, LoginActivity.class);
		assertFalse(pref("KEY_TOKEN").isEmpty()); // the guest account stays stored until another login
	}
}
