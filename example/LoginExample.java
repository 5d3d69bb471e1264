/*
 * Logs a user in as an application does, through the JAAS configuration entry named by its
 * argument: java -Djava.security.auth.login.config=FILE LoginExample ENTRY
 */
import com.sun.security.auth.callback.TextCallbackHandler;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class LoginExample {

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Usage: LoginExample ENTRY");
			System.exit(2);
		}
		try {
			final LoginContext login = new LoginContext(args[0], new TextCallbackHandler());
			login.login();
			login.getSubject().getPrincipals().forEach(System.out::println);
			login.logout();
		} catch (LoginException e) {
			System.err.println("Login failed: " + e.getMessage());
			System.exit(1);
		}
	}
}
