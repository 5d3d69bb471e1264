/*
 * A Principal naming one role, built only through of(), with equality and hash on the name alone.
 */
package com.ixbevan.security;

import java.security.Principal;
import java.util.Objects;

/**
 * A role granted to the user.
 */
public class IxbevanRole implements Principal {

	private final String name;

	private IxbevanRole(String name) {
		this.name = name;
	}

	/**
	 * The constructor is private, so this factory is the only way to create a role.
	 */
	public static IxbevanRole of(String name) {
		return new IxbevanRole(name);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IxbevanRole && Objects.equals(name, ((IxbevanRole) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return "IxbevanRole[" + name + "]";
	}
}
