package com.ixbevan.jaas;

import com.ixbevan.security.crypto.SimpleHmac;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAAS context to work with a username and password, extend this class as next:
 * 
 * <pre>
 * public class SampleLoginContext extends AbstractLoginContext {
 * 	protected boolean authenticate(String username, byte[] password) {
 * 		// Your business code here ...
 * 	}
 * 
 * 	public boolean commit(Subject subject) {
 * 		// Your business code here ...
 * 	}
 * }
 * </pre>
 */
public abstract class AbstractLoginContext {

	private static final char[] EMPTY_CHARS = new char[0];

	protected final Logger logger;

	private final String secret;

	/**
	 * Options must hold a String under "secret"; it is the key for the HMAC built by hmac().
	 */
	protected AbstractLoginContext(Map<String, ?> options) {
		logger = LoggerFactory.getLogger(getClass());
		secret = (String) options.get("secret");
	}

	/**
	 * An expected way of authenticate on application (application/http server
	 * container)
	 * 
	 * @param callbackHandler
	 *            Handler which provide a username and password of user authorized as
	 *            a user login
	 * @return True if possible
	 * @throws LoginException
	 *             If there are an important error
	 */
	public boolean authenticate(CallbackHandler callbackHandler) throws LoginException {
		// The name callback must stay at index 0 and the password at index 1, because the casts
		// below read them by position.
		final Callback[] callbacks = new Callback[] { new NameCallback("Username: "), new PasswordCallback("Password: ", false) };
		try {
			callbackHandler.handle(callbacks);
			final String username = ((NameCallback) callbacks[0]).getName();
			final PasswordCallback passwordCallback = (PasswordCallback) callbacks[1];
			// A handler that leaves the password unset yields an empty array, so the subclass
			// never gets null bytes; the username can still be null.
			char[] tmpPassword = Optional.ofNullable(passwordCallback.getPassword()).orElse(EMPTY_CHARS);
			// Clears the password held by the callback once it has been read.
			passwordCallback.clearPassword();
			final byte[] password = new String(tmpPassword).getBytes(StandardCharsets.UTF_8);
			return authenticate(username, password);
		} catch (IOException e) {
			logger.error("Failure on handle callback", e);
			throw new LoginException("Could not handle callbacks");
		} catch (UnsupportedCallbackException e) {
			logger.error("Bad callback {}", e.getCallback(), e);
			throw new LoginException("Error: " + e.getCallback() + " not available to garner authentication information from the user");
		}
	}

	/**
	 * To authenticate by username / password and assign to JAAS context
	 * 
	 * @param username
	 *            User name
	 * @param password
	 *            Password
	 * @return True or false or throws login exception
	 * @throws LoginException
	 *             Failures
	 */
	protected abstract boolean authenticate(String username, byte[] password) throws LoginException;

	/**
	 * Must provide a subject instance with profile, identity information, roles,
	 * claims, so on
	 * 
	 * @param subject
	 * @return True if possible
	 */
	public abstract boolean commit(Subject subject);

	/**
	 * Builds a new HmacSHA256 function on every call, keyed by the UTF-8 bytes of the secret. A
	 * missing secret throws NullPointerException, and setup failures surface as unchecked
	 * IllegalStateException rather than LoginException.
	 */
	protected Function<byte[], String> hmac() {
		try {
			return new SimpleHmac("HmacSHA256", secret.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("No support for UTF8", e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException("Bad secret", e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("No support for SHA256", e);
		}
	}

	/**
	 * Provider name
	 * 
	 * @return The provider name
	 */
	protected String providerName() {
		// Stored identities match only when their provider field equals this name.
		return "Ixbevan";
	}
}
