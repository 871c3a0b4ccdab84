/*
 * Builds the API key and endpoint URLs, choosing test or production values from
 * TransitActivity.debugBuild when the class loads. Member-specific and plan-specific paths are
 * assembled per call, and plan texts carry a language code.
 */
package com.calvalio.TAT.data.pbsc;

import com.calvalio.TAT.TransitActivity;

import java.util.Locale;

public class PbscEndpoints {
	public static final String apiKey = TransitActivity.debugBuild ? "YOUR_TEST_API_KEY" : "YOUR_API_KEY";

	private static final String baseUrl = TransitActivity.debugBuild ? "https://tb-showroom.publicbikesystem.net/ube/mobile/v1/" : "https://mobileasp.publicbikesystem.net/ube/mobile/v1/";

	public static final String authenticateUrl = baseUrl + "authenticate";
	public static final String signUpUrl = baseUrl + "public/signup";
	/**
	 * The language code is fixed here when the class initializes, while planAgreementUrl
	 * recomputes it on each call.
	 */
	public static final String plansUrl = baseUrl + "public/plans/" + getLocaleCode();
	public static final String validateMemberUrl = baseUrl + "public/validateMember";
	public static final String serverTimeUrl = baseUrl + "public/server-time";

	public static String planUrl(int memberId) {
		return baseUrl + "members/" + memberId + "/plan";
	}

	public static String rideCodesUrl(int memberId) {
		return baseUrl + "members/" + memberId + "/ride-codes";
	}

	public static String planAgreementUrl(int planId) {
		return baseUrl + "public/plans/" + planId + "/agreement/" + getLocaleCode();
	}

	public static String getLocaleCode() {
		String languageCode = Locale.getDefault().getLanguage();
		// Matching uses contains; any language other than fr or es falls back to "en", for example
		// "de" gives "en".
		return languageCode.contains("fr") ? "fr" : languageCode.contains("es") ? "es" : "en";
	}
}
