/*
 * Holds three named constants, each built from a string and a long, grouped in FEATURES, which
 * SmsRetrieverGmsClient returns from B().
 */
package app.smsretriever;

import g4.c_2;

public final class ApiFeatures {
		public static final c_2 SMS_CODE_AUTOFILL = new c_2("sms_code_autofill", 2L);
		public static final c_2 SMS_RETRIEVE = new c_2("sms_retrieve", 1L);
		public static final c_2 USER_CONSENT = new c_2("user_consent", 3L);
		public static final c_2[] FEATURES = { SMS_CODE_AUTOFILL, SMS_RETRIEVE, USER_CONSENT };
}
