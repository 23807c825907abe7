/*
 * Holder for a string value and an int count, exposed only through getters.
 */
package app.auth;

final class PairHolder {
	private String value;
	private int count;

	final String getValue() {
		return this.value;
	}

	final int getCount() {
		return this.count;
	}
}
