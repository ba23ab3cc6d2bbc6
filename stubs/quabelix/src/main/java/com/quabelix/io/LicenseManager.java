// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import com.quabelix.model.Model;

/**
 * Licence check. The maker's licence server cannot be reached, so this stand-in answers as a
 * server that refuses every key: no key, setting or class makes a licence valid.
 */
public final class LicenseManager {

	private LicenseManager() {
	}

	public static LicenseManager getLicenseManager(Model model) {
		return new LicenseManager();
	}

	/** Always false: the licence is refused. */
	public boolean isLicenseKeyValid() {
		return false;
	}
}
