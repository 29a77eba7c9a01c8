package com.sap.dtr.console;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.Session;

/**
 * A special resource that marks the end of a stream of resources.
 * <p>
 * A single shared instance is created on first use.
 */
public class EndOfStreamResource extends Resource {
	private static EndOfStreamResource instance;

	private EndOfStreamResource(Session session) {
		super( new Path("/"), session ); //$NON-NLS-1$
	}

	public static EndOfStreamResource getInstance(Session session) {
		// Lazy and unsynchronized. The session is used only on the first call; later calls return
		// that same instance regardless of the session passed.
		if (instance == null) {
			instance = new EndOfStreamResource(session);
		}

		return instance;
	}

}
