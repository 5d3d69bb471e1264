/*
 * Authenticates a user against a MongoDB users collection and, on commit, copies that user's id
 * and roles into the subject. authenticate hashes the password with the HMAC from the base class
 * and searches for a document whose identities array holds a matching element. The match is stored
 * in the user field, so commit must run on the same instance after authenticate returned true.
 */
package com.ixbevan.jaas.mongodb;

import com.ixbevan.jaas.AbstractLoginContext;
import com.ixbevan.security.IxbevanIdentity;
import com.ixbevan.security.IxbevanPrincipal;
import com.ixbevan.security.IxbevanRole;
import com.mongodb.client.model.Filters;

import java.security.Principal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.bson.Document;
import org.bson.conversions.Bson;

public class MongodbLoginContext extends AbstractLoginContext {

	private static final String OPTION_MONGODB = "mongoDB";

	private static final String OPTION_MONGOURL = "mongoUrl";

	private static final String IDENTITIES = "identities";

	private static final String PROVIDER = "provider";

	private static final String USER_EMAIL = "email";

	private static final String USER_PASSWORD = "password";

	private final String mongoUrl;

	private final String mongoDB;

	private Optional<Document> user;

	public MongodbLoginContext(Map<String, ?> options) {
		super(options);
		this.mongoUrl = (String) options.get(OPTION_MONGOURL);
		this.mongoDB = (String) options.get(OPTION_MONGODB);
	}

	@Override
	protected boolean authenticate(String username, byte[] password) throws LoginException {
		// elemMatch requires the provider, email and hashed password to match within the same
		// identities element; only the HMAC output is compared.
		final Bson query = Filters.elemMatch(IDENTITIES, Filters.and(Filters.eq(PROVIDER, providerName()), Filters.eq(USER_EMAIL, username),
				Filters.eq(USER_PASSWORD, hmac().apply(password))));
		// The connection URL and database name come from the mongoUrl and mongoDB options; the
		// result is empty when no document matches.
		user = UsersDatabase.configure(mongoUrl, mongoDB).find(query);
		return user.isPresent();
	}

	@Override
	public boolean commit(Subject subject) {
		// get() relies on authenticate having found a user; the login module calls commit only
		// after a successful login.
		final Document document = user.get();
		final String identity = document.getString("_id");
		final Set<Principal> principals = subject.getPrincipals();
		final IxbevanPrincipal principal = new IxbevanPrincipal(identity);
		principals.add(principal);
		logger.debug("Added Principal {} to Subject", principal);
		final IxbevanIdentity providerIdentity = new IxbevanIdentity(providerName(), identity);
		principals.add(providerIdentity);
		logger.debug("Added Identity {} to Subject", providerIdentity);
		final Set<IxbevanRole> roles = new HashSet<>();
		// Roles are stored as strings and each one is converted with IxbevanRole.of; the HashSet
		// drops duplicate roles.
		final Collection<String> roleNames = (Collection<String>) document.get("roles");
		roleNames.forEach(r -> roles.add(IxbevanRole.of(r)));
		principals.addAll(roles);
		logger.debug("Added Roles {} to Subject", roles);
		return true;
	}
}
