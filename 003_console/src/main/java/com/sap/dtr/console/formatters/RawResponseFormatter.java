package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.console.deltav.HttpHeader;
import com.sap.dtr.console.deltav.HttpHeaders;
import com.sap.dtr.console.deltav.HttpResponse;

import java.util.Iterator;

/**
 * The RawResponseFormatter writes a textual representation of an HttpResponse:
 * the status line, the headers and the body.
 */
public class RawResponseFormatter {

    private final ICommandLineResponseWriter writer;

    private final HttpResponse response;

    /**
     * Constructs a RawResponseFormatter.
     * @param writer The CommandLineResponseWriter to write the formatted
     *               response to.
     * @param response The Response that should be formatted.
     */
    public RawResponseFormatter(ICommandLineResponseWriter writer, HttpResponse response) {
        this.writer = writer;
        this.response = response;
    }

    /**
     * Writes the status code and name, one "name: value" line per header in iteration order, a
     * blank line, then the body, in the layout of an HTTP message.
     */
    public final void format() {
        writer.println(response.getStatus().getStatusCode() + " " + response.getStatus().getStatusName()); //$NON-NLS-1$
        HttpHeaders headers = response.getHeaders();
        Iterator it = headers.iterator();
        while (it.hasNext()) {
            HttpHeader h = (HttpHeader) it.next();
            writer.println(h.name() + ": " + h.value()); //$NON-NLS-1$
        }
        writer.println();
        // print rather than println, so nothing is added after the body.
        writer.print(response.getBody());
    }
}
