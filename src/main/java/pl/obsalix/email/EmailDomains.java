package pl.obsalix.email;

import android.util.Patterns;

public final class EmailDomains {

	/** True for an address of the form local@domain.tld. */
	public static boolean isValidEmail(String email) {
		// The whole string must match. A null address throws.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
