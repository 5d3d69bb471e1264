/*
 * Runs the JAAS login module lifecycle by handing the real checks to a login context built for
 * each login attempt. initialize stores the subject, callback handler and options, including the
 * context class name from the "context" option. login builds the context and lets it authenticate
 * through the callback handler, then commit lets that same context add principals to the subject.
 * The succeeded and commitSucceeded flags carry the outcome between calls, so login must come
 * before commit, abort or logout.
 */
package com.ixbevan.jaas;

import com.ixbevan.security.IxbevanIdentity;
import com.ixbevan.security.IxbevanPrincipal;
import com.ixbevan.security.IxbevanRole;

import java.lang.reflect.Constructor;
import java.security.Principal;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of login module for JAAS
 *
 */
public class IxbevanLoginModule implements LoginModule {

	private static final Logger LOGGER = LoggerFactory.getLogger(IxbevanLoginModule.class);

	private static final String OPTION_CONTEXT = "context";

	private Subject subject;

	private CallbackHandler callbackHandler;

	private Map<String, ?> options;

	private String contextClassname;

	private AbstractLoginContext context;

	/** True is login step succeeded */
	private boolean succeeded;

	/** True is commit step succeeded */
	private boolean commitSucceeded;

	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		LOGGER.debug("Initializing with options {}", options);
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.options = options;
		// The class name is only read here and resolved later in createContext, so initialize must
		// run before login.
		this.contextClassname = (String) options.get(OPTION_CONTEXT);
	}

	@Override
	public boolean login() throws LoginException {
		// The handler is checked before any context is built, so a missing handler never triggers
		// reflection.
		if (callbackHandler == null) {

			throw new LoginException("No CallbackHandler available to garner authentication information from the user");
		}
		// A new context is created on every attempt; subclasses may override createContext to
		// avoid the reflective lookup.
		context = createContext();
		if (context.authenticate(callbackHandler)) {
			succeeded = true;
			return true;
		} else {
			// On failure the context is dropped and an exception is thrown instead of returning
			// false, so a later commit sees succeeded as false.
			succeeded = false;
			context = null;
			throw new FailedLoginException("Cannot authenticate");
		}
	}

	protected AbstractLoginContext createContext() {
		try {
			LOGGER.debug("Configured context class name {}", contextClassname);
			// The configured class must extend AbstractLoginContext and have a public constructor
			// taking a Map; the module options are passed to it unchanged.
			final Class<? extends AbstractLoginContext> contextClass = Class.forName(contextClassname).asSubclass(AbstractLoginContext.class);
			final Constructor<? extends AbstractLoginContext> constructor = contextClass.getConstructor(Map.class);
			return constructor.newInstance(getOptions());
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Failed to create context", e);
			throw new IllegalStateException("Cannot create context for login module", e);
		}
	}

	@Override
	public boolean commit() throws LoginException {
		// If login failed, commit adds nothing and returns false.
		if (succeeded == false) {
			return false;
		}
		// The context is released after use, but commitSucceeded is kept so that abort can tell
		// whether principals were added.
		commitSucceeded = context.commit(subject);
		context = null;
		return commitSucceeded;
	}

	@Override
	public boolean abort() throws LoginException {
		// There are three cases: login failed (nothing to undo), login passed but commit did not
		// (reset state only), or both passed (logout removes the added principals).
		if (succeeded == false) {
			return false;
		} else if (succeeded == true && commitSucceeded == false) {
			succeeded = false;
			context = null;
		} else {
			logout();
		}
		return true;
	}

	@Override
	public boolean logout() throws LoginException {
		// Removes only the three Ixbevan principal types and leaves principals added by other
		// modules.
		subject.getPrincipals().removeIf(this::isIxbevanPrincipal);
		succeeded = false;
		commitSucceeded = false;
		context = null;
		return true;
	}

	private boolean isIxbevanPrincipal(Principal p) {
		// isInstance also accepts subclasses of these three types.
		return (IxbevanPrincipal.class.isInstance(p)) || (IxbevanIdentity.class.isInstance(p)) || (IxbevanRole.class.isInstance(p));
	}

	protected Map<String, ?> getOptions() {
		return options;
	}
}
