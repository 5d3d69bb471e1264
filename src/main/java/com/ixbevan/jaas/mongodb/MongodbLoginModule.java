/*
 * Builds MongodbLoginContext directly from the module options, so no "context" class option is
 * needed.
 */
package com.ixbevan.jaas.mongodb;

import com.ixbevan.jaas.AbstractLoginContext;
import com.ixbevan.jaas.IxbevanLoginModule;

public class MongodbLoginModule extends IxbevanLoginModule {

	@Override
	protected AbstractLoginContext createContext() {
		return new MongodbLoginContext(getOptions());
	}
}
