/*
 * Supplies AbstractVersionSetComparator with what version-set comparison needs: the server report
 * path, a parser for the report body and the entity label "VersionSet".
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.VersionSetCompareResultParser;

import java.io.InputStream;
import java.util.Iterator;

public class VersionSetComparator extends AbstractVersionSetComparator {

    public VersionSetComparator(final Session session, final IResource versionSet1, final IResource versionSet2) {

        super(session, versionSet1, versionSet2);
    }

    public VersionSetComparator(final Session session1, final IResource versionSet1, final Session session2,
            final IResource versionSet2) {

        super(session1, versionSet1, session2, versionSet2);
    }

    protected String getReportPath() {

        return "/system-tools/reports/VersionSetComparison";
    }

    protected Iterator parseCompareResult(final InputStream responseBody) {

        VersionSetCompareResultParser parser;
        String errorMessage;

        parser = new VersionSetCompareResultParser();
        parser.parse(responseBody);
        errorMessage = parser.getErrorMessage();

        // A parser error message becomes a CommandLineException, so no diff iterator is returned
        // for a failed comparison.
        if (errorMessage != null) {

            throw new CommandLineException(errorMessage);
        }

        return parser.getDiffs();
    }

    protected String getCompareEntity() {

        return "VersionSet";
    }
}
