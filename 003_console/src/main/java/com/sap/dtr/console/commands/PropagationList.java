package com.sap.dtr.console.commands;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.Session;

/**
 * Specification of a propagation list.
 * A propagation list contains a base workspace
 * and a from and to isn.
 */
class PropagationList extends VersionSet {

    /**
     * Fields are package-visible. fromIsn and toIsn are stored as given, with no check on their
     * order.
     */
    VersionSet baseWorkspace;
    int fromIsn;
    int toIsn;

    public PropagationList(
        Session session,
        Path path,
        VersionSet baseWorkspace,
        int fromIsn,
        int toIsn)
    {
        super(session, path);
        this.baseWorkspace=baseWorkspace;
        this.fromIsn=fromIsn;
        this.toIsn=toIsn;
    }

}
