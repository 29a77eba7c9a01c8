/*
 * Speaks HTTP/1.1 over one plain or TLS socket, which is opened on the first write and reused
 * across requests. sendRequest writes the request line, headers and body, then reads the status
 * and header block byte by byte and picks a body stream from the framing headers. It hands the
 * typed response to the processor and then drains the body, so the next response starts at the
 * right byte. A failure before any response byte leads to a reconnect and resend, up to three
 * tries in total, and runtime failures close the socket. When an IOHistory is set, connects,
 * disconnects, errors and socket traffic are recorded into it.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;
import com.sap.dtr.console.SATStatus;
import com.sap.dtr.console.basis.Codecs;
import com.sap.dtr.console.io.AutoClosingInputStream;
import com.sap.dtr.console.io.IOHistory;
import com.sap.dtr.console.io.InputStreamWithHistory;
import com.sap.dtr.console.io.LimitedLengthInputStream;
import com.sap.dtr.console.io.OutputStreamWithHistory;
import com.sap.dtr.console.io.UnchunkingInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An HTTP connection over a single socket to a host and port.
 */
public class Connection {

    // -- members class Connection ---------------------------------------------

    private final String host;
    private final int port;

    /**
     * Set by readResponse as soon as any byte arrives; sendRequestFewTimes reads it so that a
     * request is resent only when the server sent nothing back.
     */
    private boolean firstResponseByteRead;

    private OutputStream out;
    private Socket socket;
    private InputStream in;
    /**
     * Seconds for SO_LINGER; with linger on and a time of 0, closing the socket discards unsent
     * data and resets the connection instead of closing it gracefully.
     */
    private int lingerTime = 0;
    private IOHistory ioHistory;

    /**
     * Total tries per request, the first one included.
     */
    private final int SEND_REQUEST_MAX_ATTEMPTS = 3;
    /**
     * Read timeout in milliseconds, 60 s unless the http.readtimeout system property overrides it.
     */
    private int socketReadTimeout = 60 * 1000;
    private final boolean https;
    /**
     * Built on the first HTTPS connect and reused on every later reconnect of this connection.
     */
    private SSLSocketFactory factory;

    /** The console's single activity trace: while it is on, its parameter joins each request's URL. */
    public static SATStatus satStatus;

    // -- methods class Connection ---------------------------------------------

    /**
     * Create a connection to the specified host on the given port
     * 
     */
    public Connection(String host, int port, boolean https) {
        this.host = host;
        this.port = port;
        this.https = https;
        // The value is in milliseconds, e.g. "30000" gives 30 s; a non-integer value is ignored
        // and the default stays.
        String s = System.getProperty("http.readtimeout");
        if (s != null) {
            try {
                socketReadTimeout = Integer.parseInt(s);
            } catch (NumberFormatException e) { }
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
    
    public boolean isHttps(){
    	return https;
    }

    /**
     * Close the socket connection and start recording the IO history.
     * */
    public void startProtocolRecording(IOHistory ioHistory) {
        // Streams are wrapped for recording only in connect, so the open socket is dropped and the
        // next write reconnects with recording streams.
        disconnect();
        this.ioHistory = ioHistory;
    }
    
    /**
     * Record a failed request in the IO history.
     * @param e Exception that caused the request to fail.
     */
    private void traceProtocolError(Exception e) {
        if (ioHistory == null) {
            return;
        }
        ioHistory.appendError(e);
    }
    
    /**
     * Allow logging whenever a connection is opened.
     */
    private void traceSocketConnect() {
        if (ioHistory == null) {
            return;
        }
        ioHistory.appendConnect(host, port);
    }
    

    /**
     * Allow logging whenever a connection is closed.
     */
    private void traceSocketDisconnect() {
        if (ioHistory == null) {
            return;
        }
        ioHistory.appendDisconnect(host, port);
    }

    /** Forget the IO history. */
    public void stopProtocolRecording() {
        ioHistory = null;
    }

    public IOHistory getIOHistory() {
        return ioHistory;
    }

    /**
     * Send http request to remote host and process the response.
     */
    public void sendRequest(HttpRequest request, IResponseProcessor responseProcessor) throws IOException {
        // Consumes the response body by default, so the socket can carry the next request.
        sendRequest(request, responseProcessor, true);
    }

    /**
     * Send http request to remote host and process the response.
     * 
     * @param consumeResponse if false, the response is not automatically
     *                        consumed. Note that connection reuse does not work
     *                        in that case.
     */
    public void sendRequest(HttpRequest request, IResponseProcessor responseProcessor, boolean consumeResponse) throws IOException {
        try {
            sendRequestAndProcessResponse(request, responseProcessor, consumeResponse);
        } catch (RuntimeException e) {
            // Closing on a runtime failure leaves no half-read response on the socket, and the
            // next write opens a fresh one.
            disconnect();
            throw e;
        }
    }

    private void sendRequestAndProcessResponse(HttpRequest request, IResponseProcessor responseProcessor, boolean consumeResponse) throws IOException {
        HttpResponse response = null;

        try {
            response = sendRequestFewTimes(request);
            // Session cookies are taken from the response before the processor sees it.
            response.assignSessionCookies();
            response.process(responseProcessor);
        } catch (RuntimeException e) {
            traceProtocolError(e);
            throw e;
        } finally {
            // Draining runs even when processing throws. With consumeResponse false the caller
            // owns the rest of the body, and the socket is not positioned for the next response.
            if (response != null && consumeResponse) {
                response.consumeResponseBodyStream();
            }
        }
    }

    private HttpResponse sendRequestFewTimes(HttpRequest request) throws IOException {
        HttpResponse response = null;
        int attempts = 0;
        // Trace: attempt 1 fails with no byte read, so the socket is reopened and attempt 2 runs;
        // if attempt 3 fails too, the count check comes first and a RuntimeException wrapping the
        // IOException is thrown. Before that, an IOException after response bytes arrived is
        // rethrown at once.
        while (true) {
            try {
                firstResponseByteRead = false;
                attempts++;
                response = sendRequestOnce(request);
                break;
            } catch (IOException e) {
                traceProtocolError(e);
                disconnect();
                if (attempts == SEND_REQUEST_MAX_ATTEMPTS) {
                    throw new RuntimeException(MessageFormat.format(Messages.getString("Connection.CouldNotSendRequestInNAttempts_Exception"), new Object[] { request.toString(),
                            new Integer(attempts) }), e);
                } else if (!firstResponseByteRead) {
                    // no response arrived, so reconnect and try again
                    connect(1);
                } else {
                    throw e;
                }
            }
        }
        return response;
    }

    private HttpResponse sendRequestOnce(HttpRequest request) throws IOException {
        write(request.getMethod());
        write(" ");
        write(Codecs.URLEncode(request.getHref().getUri(), "UTF8"));
        Map urlQueryParameters =  request.getHref().getUrlQueryParameters();
        // While the activity trace is on, its parameters are merged with the request's own, and on
        // a shared key the request's value wins because it is put last; e.g. trace {a=1} and
        // request {a=2, b=3} send a=2 and b=3.
        if (satStatus != null && satStatus.isOn()) {
            Map parameters = satStatus.getUrlQueryParamers();
            if (urlQueryParameters != null) {
                parameters.putAll(urlQueryParameters);
            }
            urlQueryParameters = parameters;
        }
        // Pairs are joined with & and none follows the last one; with no parameters at all, no
        // question mark is written.
        if(urlQueryParameters != null) {
            write("?");
            final Iterator it = urlQueryParameters.entrySet().iterator();
            while(it.hasNext()) {
                final Map.Entry e = (Map.Entry) it.next();
                write((String)e.getKey());
                write("=");
                write((String)e.getValue());
                if (it.hasNext()) {
                    write("&");
                }
            }
        }
        write(" HTTP/1.1\r\n");

        HttpHeaders headers = request.getHeaders();
        headers.write(out);
        // The empty CRLF line ends the header block before any body.
        write("\r\n");

        HttpBody body = request.getBody();
        if (body != null) {
            body.write(out);
        }

        // Pushes the buffered request onto the socket before the blocking read; otherwise part of
        // it could sit in the buffer while the read waits.
        out.flush();

        HttpResponse r;
        // Interim 100 responses are skipped, so the caller only sees the final status.
        do {
            r = readResponse(request);
        } while (r.getStatus().getStatusCode().equals("100"));

        return r;
    }

    private void write(String msg) throws IOException {
        // getBytes uses the platform default charset.
        byte[] bytes = msg.getBytes();
        write(bytes, bytes.length);
    }

    private void write(byte[] buf, int len) throws IOException {
        // The socket is null before the first request and after disconnect, so the first write
        // reopens it.
        if (socket == null) {
            connect(1);
        }
        out.write(buf, 0, len);
    }

    private HttpResponse readResponse(HttpRequest request) throws IOException, ResponseParsingException {
        HttpResponse result;

        InputStream input = in;
        try {
            firstResponseByteRead = false;
            
            // Read status and headers as US-ASCII.
            // Skip all white space characters before reading first status
            // line character (regardless of this character position in
            // server response) 
            boolean whiteSpaceSkipped = false;
            
            // --- The shift automaton ---
            final int RESPONSE_START = 0;
            final int CR = 1;
            final int CR_LF = 2;
            final int CR_LF_CR = 3;
            final int CR_LF_CR_LF = 4;
            
            int state = RESPONSE_START;
            ByteArrayOutputStream statusAndHeadersBytes = new ByteArrayOutputStream(2048);
            int ch;  
            // The state is checked before each read, so the loop stops right after the blank line
            // and leaves the body unread in the stream.
            while (state != CR_LF_CR_LF && (ch = input.read()) > -1) {
                // response started to arrive
                firstResponseByteRead = true;
                
                // Leading whitespace before the status line, such as a CRLF left after an earlier
                // body, is dropped and not stored.
                if (!whiteSpaceSkipped && Character.isWhitespace((char)ch)) {
                    continue; 
                }
                whiteSpaceSkipped = true;
                
                // --- The shift automaton ---
                statusAndHeadersBytes.write(ch);
                // Trace for "...OK\r\n\r\n": K leaves state 0, then CR goes to 1, LF to 2, CR to 3
                // and LF to 4, which ends the loop; a lone LF or any other byte drops back to 0,
                // so only CR LF CR LF ends the headers.
                if (ch == 0x0D) {
                    // CR
                    if (state == CR_LF) {
                        state = CR_LF_CR;
                    } else {
                        state = CR;
                    }
                } else if (ch == 0x0A) {
                    // LF
                    if (state == CR) {
                        state = CR_LF;
                    } else if (state == CR_LF_CR) {
                        state = CR_LF_CR_LF; 
                    } else {
                        state = RESPONSE_START;
                    }
                } else {
                    // Anything else
                    state = RESPONSE_START;
                }
            }
            
            // An end of stream before any byte becomes an IOException, which lets
            // sendRequestFewTimes reconnect and resend.
            if(firstResponseByteRead == false) {
                throw new IOException();
            }
            
            // The stream ended partway through the header block.
            if (state != CR_LF_CR_LF) {
                throw new IllegalStateException(Messages.getString("Connection.FailedToReadResponseStatusAndHeaderLines_Exception"));
            }

            String statusAndHeaders = new String(statusAndHeadersBytes.toByteArray(), "US-ASCII");
            String[] lines = statusAndHeaders.split("\r\n");
            // Splits into at most three parts: "HTTP/1.1 207 Multi-Status" gives code "207" and
            // name "Multi-Status"; a status line with no reason phrase fails on the index and is
            // wrapped below.
            String[] s = lines[0].split(" ", 3);
            String statusCode = s[1];
            String statusName = s[2];

            HttpHeaders headers = new HttpHeaders();
            for (int i = 1; i < lines.length; i++) {
                // Names are lowercased with the English locale, so the lookups below match
                // whatever case the server used.
                s = lines[i].split(": ");
                String headerName = s[0].toLowerCase(Locale.ENGLISH);
                String headerValue = s[1];
                headers.add(new HttpHeader(headerName, headerValue));
            }

            InputStream responseBodyStream;
            HttpHeader transferEncodingHeader = headers.get("transfer-encoding");
            HttpHeader contentLengthHeader = headers.get("content-length");
            HttpHeader connectionHeader = headers.get("connection");
            // Framing precedence is chunked first, then Content-Length, then Connection: close
            // read to end of stream, and otherwise an empty body; e.g. Content-Length: 120 limits
            // reads to 120 bytes, so the next response stays intact.
            if (transferEncodingHeader != null && "chunked".equals(transferEncodingHeader.value())) {
                responseBodyStream = new UnchunkingInputStream(input);
            }
            else if (contentLengthHeader != null) {
                int contentLength = Integer.parseInt(contentLengthHeader.value().trim());
                responseBodyStream = new LimitedLengthInputStream(input, contentLength);
            }
            else if (connectionHeader != null && "close".equals(connectionHeader.value())) {
                responseBodyStream = new AutoClosingInputStream(input);
            }
            else {
                responseBodyStream = new LimitedLengthInputStream(input, 0);
            }

            result = ResponseFactory.createResponse(statusCode, statusName, headers, responseBodyStream, request);
        } catch (IOException e) {
            // IOException and UnknownResponseCode pass through unchanged, so the retry loop and
            // callers can tell them apart; any other parsing failure becomes a
            // ResponseParsingException.
            throw e;
        } catch (UnknownResponseCode e) {
            throw e;
        } catch (Exception e) {
            throw new ResponseParsingException(e);
        }

        return result;
    }

    private void connect(int maxAttempts) throws IOException {
        // Each failed open is traced and followed by a 1 s pause; after maxAttempts failures a
        // ConnectException is thrown.
        for (int i = 0; i < maxAttempts; i++) {
            try {
                traceSocketConnect();
                socket = openSocket();
                break;
            } catch (IOException x) {
                traceProtocolError(x);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException xx) { }
            }
        }
        if (socket == null) {
            throw new ConnectException(Messages.getString("Connection.ConnectionFailed_Exception"));
        }
        // TCP_NODELAY sends small writes at once instead of holding them back.
        socket.setTcpNoDelay(true);
        socket.setSoLinger(true, lingerTime);
        // make the read timeout finite to not hang endlessly
        socket.setSoTimeout(socketReadTimeout);
        in = new BufferedInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream());
        // The history wrappers sit outside the buffers, so they record bytes as this code reads
        // and writes them.
        if (ioHistory != null) {
            in = new InputStreamWithHistory(in, ioHistory);
            out = new OutputStreamWithHistory(out, ioHistory);
        }
    }

    
    
    private Socket openSocket() throws IOException
    {
    	try
    	{
    		if (https)
    		{
    			if (factory == null)
    			{
        			// Use the default trust managers, which validate certificate chains
        			SSLContext sc = SSLContext.getInstance("SSL");
        			sc.init(null, null, new java.security.SecureRandom());
    				factory = sc.getSocketFactory();
    			}
    			SSLSocket sslSocket = (SSLSocket) factory.createSocket(host, port);
    			// Check during the handshake that the certificate matches the host name
    			SSLParameters params = sslSocket.getSSLParameters();
    			params.setEndpointIdentificationAlgorithm("HTTPS");
    			sslSocket.setSSLParameters(params);
    			return sslSocket;
    		}
    		else
    		{
    			return new Socket(host, port);
    		}
    	}
    	catch (KeyManagementException e)
    	{
    		// Context setup errors become unchecked exceptions, and sendRequest answers those by
    		// closing the socket.
    		throw new RuntimeException(e);
    	}
    	catch (NoSuchAlgorithmException e)
    	{
    		throw new RuntimeException(e);
    	}
    }
    
    private void disconnect() {
        try {
            // The disconnect is traced even when no socket is open.
            traceSocketDisconnect();
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException x) {
        } finally {
            // Nulled even when a close fails, so the next write always reconnects.
            socket = null;
        }
    }
    
    /**
     * Return a readable representation of the connection.
     * 
     * @return host:port
     */
    public String toString() {
        return host + ":" + port;
    }
    
    /**
     * Compare two connections. The are equal if host and port coincide.
     * 
     * @param object Other connection
     * 
     * @return true, if the other connection is not null, is of class Connection,
     *         and its host and port coincide with those of this connection.
     */
    public boolean equals(Object object) {
        if ((object == null) || !(object instanceof Connection)) {
            return false;
        } 

        final Connection c = (Connection) object;
        
        return c.getHost().equals(getHost()) && c.getPort() == getPort();
    }
    
    /**
     * Hash code, based on host and port.
     */
    public int hashCode() {
        // Uses only host and port, matching equals.
        return getHost().hashCode() + new Integer(getPort()).hashCode();
    }
}
