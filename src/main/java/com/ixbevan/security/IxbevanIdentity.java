/*
 * A Principal that names the user under one provider. Equality and hash use both provider and
 * name, yet getName returns only the name, so two identities with the same name but different
 * providers are unequal.
 */
package com.ixbevan.security;

import java.security.Principal;
import java.util.Objects;

/**
 * The user's identity as known to one provider.
 */
public class IxbevanIdentity implements Principal {

	private final String provider;

	private final String name;

	public IxbevanIdentity(String provider, String name) {
		this.provider = provider;
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Also false for null, and for an IxbevanPrincipal with the same name, so both kinds can
		// sit in one principal set.
		if (!(o instanceof IxbevanIdentity)) {
			return false;
		}
		final IxbevanIdentity other = (IxbevanIdentity) o;
		return Objects.equals(provider, other.provider) && Objects.equals(name, other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(provider, name);
	}

	@Override
	public String toString() {
		return "IxbevanIdentity[" + provider + ":" + name + "]";
	}
}
