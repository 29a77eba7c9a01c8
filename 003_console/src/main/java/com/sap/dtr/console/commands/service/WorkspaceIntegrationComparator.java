/*
 * Supplies AbstractVersionSetComparator with what workspace-integration comparison needs: the
 * WorkspaceComparison report path, a matching result parser, the entity label "Wsp" and an extra
 * report parameter.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.WorkspaceIntegrationsCompareResultParser;

import java.io.InputStream;
import java.util.Iterator;

public class WorkspaceIntegrationComparator extends AbstractVersionSetComparator {

    public WorkspaceIntegrationComparator(final Session session, final IResource versionSet1, final IResource versionSet2) {

        super(session, versionSet1, versionSet2);
    }

    public WorkspaceIntegrationComparator(final Session session1, final IResource versionSet1, final Session session2,
            final IResource versionSet2) {

        super(session1, versionSet1, session2, versionSet2);
    }

    protected String getReportPath() {

        return "/system-tools/reports/WorkspaceComparison";
    }

    protected Iterator parseCompareResult(final InputStream responseBody) {

        WorkspaceIntegrationsCompareResultParser parser;
        String errorMessage;

        parser = new WorkspaceIntegrationsCompareResultParser();
        parser.parse(responseBody);
        errorMessage = parser.getErrorMessage();

        // A parser error message becomes a CommandLineException, so no diff iterator is returned
        // for a failed comparison.
        if (errorMessage != null) {

            throw new CommandLineException(errorMessage);
        }

        return parser.getDiffs();
    }

    protected String[] getAdditionalReportParameters() {

        // Asks the report to compare integrations rather than plain workspace content.
        return new String[] { "compare=integrations" };
    }

    protected String getCompareEntity() {

        return "Wsp";
    }
}
