/*
 * Ties each login type to the authority it grants: AGENT logins get agent authority, while USER
 * and FACEBOOK logins get ALL.
 */
package com.obdaro.android.data.session;

public enum LoginType {
	AGENT(UserAuthority.AGENT), USER(UserAuthority.ALL), FACEBOOK(
			UserAuthority.ALL);

	private UserAuthority authority;

	private LoginType(final UserAuthority iAuthority) {
		authority = iAuthority;
	}

	public UserAuthority getUserAuthority() {
		return authority;
	}
}
