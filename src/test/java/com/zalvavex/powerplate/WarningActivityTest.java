/*
 * Covers the launcher's warning screen: tapping its image leads to LoginActivity when no KEY_TOKEN
 * is stored, and to MainActivity when one is.
 */
package com.zalvavex.powerplate;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalvavex.powerplate.activity.LoginActivity;
import com.zalvavex.powerplate.activity.MainActivity;
import com.zalvavex.powerplate.activity.WarningActivity;
import com.zalvavex.powerplate.db.PreferenceUtil;

import org.junit.Test;

/** The start: the launcher's safety warning leads to login, or straight in with a stored token. */
public class WarningActivityTest extends AppHost {

	@Test
	public void okWithoutTokenOpensLogin() {
		WarningActivity warning = open(WarningActivity.class);
		View ok = warning.findViewById(R.id.warn_image);
		// The tap target must be laid out with a real size before the click.
		assertTrue(ok.getWidth() > 0 && ok.getHeight() > 0);
		click(warning, R.id.warn_image);
		started(warning, LoginActivity.class);
		assertTrue(warning.isFinishing());
	}

	@Test
	public void okWithTokenOpensMain() {
		// A stored token is enough to skip the login.
		PreferenceUtil.setString(app, "KEY_TOKEN", "token-1");
		WarningActivity warning = open(WarningActivity.class);
		click(warning, R.id.warn_image);
		started(warning, MainActivity.class);
	}
}
