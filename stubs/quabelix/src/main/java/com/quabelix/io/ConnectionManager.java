// Stand-in for the maker's framework, written from the project's call sites.
package com.quabelix.io;

import com.quabelix.model.Model;

/** Reports to the maker. The stand-in sends nothing anywhere; it only logs that. */
public class ConnectionManager {
	private final Model model;

	public ConnectionManager(Model model) {
		this.model = model;
	}

	/** Logs that no usage data or logs are sent. */
	public void sendAnonymousData(boolean withLogs) {
		LogManager.logInfo(model.getName() + ": no usage data" + (withLogs ? " or logs" : "") + " sent (no report server)");
	}
}
