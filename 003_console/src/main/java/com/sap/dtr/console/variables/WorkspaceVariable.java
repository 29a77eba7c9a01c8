package com.sap.dtr.console.variables;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ScalarVariable;
import com.sap.dtr.cmdlinefwk.VariableValue;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;

/**
 * Read-only system variable "ws": the path of the workspace that contains the
 * current directory of the current session, e.g. <code>/ws/dir/wsp</code>.
 * It is computed on each read from the <code>DAV:workspace</code> property of the
 * current directory; it is empty if there is no current session or the directory
 * lies outside a workspace.
 */
public class WorkspaceVariable extends ScalarVariable {

	public WorkspaceVariable() {
		super("ws", "Workspace containing the current directory", true);
	}

	public VariableValue getValue() {
		SessionManager sessionManager = SessionManager.getInstance();
		if (!sessionManager.hasCurrent()) {
			return new VariableValue("");
		}
		Session session = sessionManager.currentSession();
		Path directory = session.getDirectory();
		try {
			IResource resource = Resource.fetchResource(session, directory,
					new PropertyNamesList().add(PropertyName.DAV_workspace));
			if (resource == null || !resource.isPropertyValueAvailable(PropertyName.DAV_workspace)) {
				return new VariableValue("");
			}
			Path workspace = resource.getProperty(PropertyName.DAV_workspace).getValueAsPath();
			if (workspace == null || !workspace.isPrefixOf(directory)) {
				return new VariableValue("");
			}
			return new VariableValue(workspace.toString());
		} catch (IOException e) {
			throw new CommandLineException(e.getMessage(), e);
		}
	}

	public void updateValue(VariableValue value) {
		throw new CommandLineException("The variable " + getName() + " is read-only");
	}

	public void resetValue() {
		// the value is computed on each read
	}
}
