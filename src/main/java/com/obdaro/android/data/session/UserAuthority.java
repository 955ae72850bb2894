/*
 * Two authority levels, each with a name used in JSON and a number used for comparison; lookups by
 * name or number fall back to ALL when nothing matches.
 */
package com.obdaro.android.data.session;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public enum UserAuthority {
	ALL("all", -1), AGENT("agent", 1);

	private String authorityName;
	private int authValue;

	private UserAuthority(final String name, final int authValue) {
		authorityName = name;
		this.authValue = authValue;
	}

	public String getAuthorityName() {
		return authorityName;
	}

	public int getAuthorityValue() {
		return authValue;
	}

	@JsonCreator
	public static UserAuthority getByName(@JsonProperty final String name) {
		for (final UserAuthority authority : UserAuthority.values()) {
			if (authority.authorityName.equalsIgnoreCase(name)) {
				return authority;
			}
		}
		return UserAuthority.ALL;
	}

	public static UserAuthority getByValue(final int authValue) {
		for (final UserAuthority authority : UserAuthority.values()) {
			if (authority.authValue == authValue) {
				return authority;
			}
		}
		return UserAuthority.ALL;
	}
	
	public static boolean isAuthorized(
		  final UserAuthority userLevel,
		  final UserAuthority requiredLevel
	){
		// Compares the numbers: AGENT (1) meets an ALL (-1) requirement, but ALL does not meet an
		// AGENT requirement.
		return userLevel.authValue >= requiredLevel.authValue;
	}
}
