package com.zalvavex.powerplate;

import org.json.JSONObject;

/** What the ranking, feedback, report and orphan screens' tests share: the profile the reports are made of. */
abstract class ReportsHost extends AppHost {

	/** Setup only: the member's profile as the profile wizard saves it (editUserInfo); a man of 30, 170 cm. */
	protected JSONObject profiled(JSONObject member, String weight) {
		// These figures fix the reports' expected values (65 kg gives BMI 22.5, waist/hip 80/95
		// gives 0.84); changing any changes those.
		result("editUserInfo", "msgToken", member.optString("msgToken"), "gender", string(R.string.man), "age", "30",
				"height", "170", "weight", weight, "waistline", "80", "hipline", "95", "targetWeight", "60");
		return member;
	}
}
