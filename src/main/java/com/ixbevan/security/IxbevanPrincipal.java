/*
 * A Principal holding the user's id, with equality and hash on that single name, which may be
 * null.
 */
package com.ixbevan.security;

import java.security.Principal;
import java.util.Objects;

/**
 * The user's identity, the _id of the user document.
 */
public class IxbevanPrincipal implements Principal {

	private final String name;

	public IxbevanPrincipal(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Only another IxbevanPrincipal can be equal, so an IxbevanIdentity or IxbevanRole with
		// the same name is distinct.
		return o instanceof IxbevanPrincipal && Objects.equals(name, ((IxbevanPrincipal) o).name);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public String toString() {
		return "IxbevanPrincipal[" + name + "]";
	}
}
