/*
 * Exercises the MongoDB login module against an in-memory MongoDB server that is started once for
 * the class and seeded with two users. The tests check the principals a login adds, the
 * credentials it refuses, and what logout and abort remove. Every test reads the static options
 * that startServer fills, and each builds its contexts from a Configuration that maps any name to
 * the one module. The last test reaches the same principals through IxbevanLoginModule, naming the
 * MongoDB context class in an extra option.
 */
package com.ixbevan.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixbevan.jaas.mongodb.MongodbLoginModule;
import com.ixbevan.security.IxbevanIdentity;
import com.ixbevan.security.IxbevanPrincipal;
import com.ixbevan.security.IxbevanRole;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.sun.security.auth.UserPrincipal;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.bson.Document;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginModuleTest {

	/** Not ASCII, so that a login on a platform charset other than UTF-8 (see pom.xml) checks its encoding. */
	private static final String PASSWORD = "s3cr\u00e9t!";

	/** HMAC-SHA256 of the UTF-8 bytes of PASSWORD keyed by "test-secret", in Base64, made with openssl. */
	private static final String STORED_PASSWORD = "q4pC9sKTPFiFTuGn1VVKJO7xmtuQqve+JpswYJvIw8F=";

	/**
	 * Expected principal set after alice's login. The identity's name is the user id u1, not the
	 * email she typed, and the comparison relies on the equals and hashCode of the three principal
	 * classes.
	 */
	private static final Set<Principal> ALICE = Set.of(new IxbevanPrincipal("u1"), new IxbevanIdentity("Ixbevan", "u1"), IxbevanRole.of("admin"),
			IxbevanRole.of("user"));

	private static MongoServer server;

	/**
	 * Shared by all tests. The context test copies it before adding its own key, so other tests
	 * never see that key.
	 */
	private static final Map<String, String> options = new HashMap<>();

	@BeforeClass
	public static void startServer() {
		server = new MongoServer(new MemoryBackend());
		final InetSocketAddress address = server.bind();
		// The port comes from the address the server returns from bind.
		options.put("mongoUrl", "mongodb://127.0.0.1:" + address.getPort());
		options.put("mongoDB", "test");
		options.put("secret", "test-secret");
		try (MongoClient client = new MongoClient(new MongoClientURI(options.get("mongoUrl")))) {
			client.getDatabase("test").getCollection("users").insertMany(Arrays.asList(
					new Document("_id", "u1").append("identities", Arrays.asList(identity("Ixbevan", "alice@example.com")))
							.append("roles", Arrays.asList("admin", "user")),
					// Bob's password is stored only under another provider, next to an Ixbevan identity
					// with another email, so the three fields must match within one identity.
					new Document("_id", "u2").append("identities", Arrays.asList(identity("Google", "bob@example.com"), identity("Ixbevan", "robert@example.com")))
							.append("roles", Arrays.asList("user"))));
		}
	}

	@AfterClass
	public static void stopServer() {
		server.shutdownNow();
	}

	private static Document identity(String provider, String email) {
		return new Document("provider", provider).append("email", email).append("password", STORED_PASSWORD);
	}

	private static CallbackHandler answer(String name, String password) {
		// Assumes the module asks for the name first and the password second; any other order
		// fails on the casts. A null password sets a null char array.
		return callbacks -> {
			((NameCallback) callbacks[0]).setName(name);
			((PasswordCallback) callbacks[1]).setPassword(password == null ? null : password.toCharArray());
		};
	}

	private static Configuration config(Class<?> module, Map<String, String> moduleOptions) {
		return new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// The same single REQUIRED entry is returned for every name, so the names passed
				// to LoginContext are only labels.
				return new AppConfigurationEntry[] { new AppConfigurationEntry(module.getName(), LoginModuleControlFlag.REQUIRED, moduleOptions) };
			}
		};
	}

	private static LoginContext mongodbLogin(Subject subject, CallbackHandler handler) throws LoginException {
		return new LoginContext("Mongodb", subject, handler, config(MongodbLoginModule.class, options));
	}

	@Test
	public void mongodbModuleLogsUserIn() throws LoginException {
		final Subject subject = new Subject();
		mongodbLogin(subject, answer("alice@example.com", PASSWORD)).login();
		// The subject starts empty, so the set must match ALICE exactly.
		assertEquals(ALICE, subject.getPrincipals());
	}

	@Test
	public void mongodbModuleRefusesBadCredentials() {
		final String[][] refused = { { "alice@example.com", "wrong" }, { "nobody@example.com", PASSWORD }, { "bob@example.com", PASSWORD },
				{ "alice@example.com", null } };
		for (String[] credentials : refused) {
			final Subject subject = new Subject();
			// The user name is the failure message, so a failing case is identified. The four
			// cases are a wrong password, an unknown email, bob's email under the wrong provider,
			// and no password.
			assertThrows(credentials[0], FailedLoginException.class, () -> mongodbLogin(subject, answer(credentials[0], credentials[1])).login());
			// A refused login must leave no principals in the subject.
			assertTrue(subject.getPrincipals().isEmpty());
		}
		// No callback handler at all. Any LoginException thrown while building or running the
		// login passes.
		assertThrows(LoginException.class, () -> mongodbLogin(new Subject(), null).login());
	}

	@Test
	public void logoutRemovesOnlyThisModulesPrincipals() throws LoginException {
		final Principal other = new UserPrincipal("other");
		final Subject subject = new Subject();
		subject.getPrincipals().add(other);
		final LoginContext login = mongodbLogin(subject, answer("alice@example.com", PASSWORD));
		login.login();
		login.logout();
		// The principal added before login survives both login and logout.
		assertEquals(Set.of(other), subject.getPrincipals());
	}

	@Test
	public void abortAfterCommitRemovesPrincipals() throws LoginException {
		final Subject subject = new Subject();
		final MongodbLoginModule module = new MongodbLoginModule();
		// Drives the module directly, without a LoginContext, so abort can be called after a
		// commit that succeeded. An empty shared-state map is passed.
		module.initialize(subject, answer("alice@example.com", PASSWORD), new HashMap<>(), options);
		module.login();
		module.commit();
		assertTrue(module.abort());
		assertTrue(subject.getPrincipals().isEmpty());
	}

	@Test
	public void ixbevanModuleCreatesNamedContext() throws LoginException {
		// The copy keeps the added "context" key out of the shared options.
		final Map<String, String> contextOptions = new HashMap<>(options);
		contextOptions.put("context", "com.ixbevan.jaas.mongodb.MongodbLoginContext");
		final Subject subject = new Subject();
		new LoginContext("Ixbevan", subject, answer("alice@example.com", PASSWORD), config(IxbevanLoginModule.class, contextOptions)).login();
		assertEquals(ALICE, subject.getPrincipals());

		// A class name that matches no class must make login fail with a LoginException.
		contextOptions.put("context", "com.ixbevan.jaas.NoSuchContext");
		final LoginContext unknown = new LoginContext("Ixbevan", new Subject(), answer("alice@example.com", PASSWORD),
				config(IxbevanLoginModule.class, contextOptions));
		assertThrows(LoginException.class, unknown::login);
	}
}
