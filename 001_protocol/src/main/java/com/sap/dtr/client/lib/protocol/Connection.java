package com.sap.dtr.client.lib.protocol;

import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.impl.EmptyResponseStream;
import com.sap.dtr.client.lib.protocol.impl.ResponseStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

/**
 * A connection to a DTR server over HTTP/1.1.
 * <br><br>
 * Each request is sent with the Host header, its own headers, HTTP Basic authentication with
 * the user and password of the session context, and Content-Type/Content-Length taken from
 * its entity, which is written thru an <code>IRequestStream</code>. Responses are read with
 * bodies framed by Content-Length, by chunked transfer coding, or by the end of the connection.
 * <br><br>
 * The connection is kept alive between requests. Before the next request is sent, whatever
 * is left unread of the previous response's body is skipped. A request that fails with an
 * IO error is sent again on a new connection (see <code>setRequestRepetitions</code>), if
 * its entity can be reset.
 */
public class Connection implements IConnection
{
  private static final String CRLF = "\r\n";

  /**
   * The character encoding of the lines of a message head.
   */
  private static final String HEADER_ENCODING = "UTF-8";

  private String host;

  private int port;

  private ISessionContext session;

  private int readTimeout;

  private int repetitions = 1;

  private boolean repeatIfDataWasSent;

  private Socket socket;

  private InputStream in;

  private OutputStream out;

  /**
   * The last response received; its body may still be unread.
   */
  private Response lastResponse;

  /**
   * Creates a connection, which is opened with the first request or with open().
   *
   * @param host the name or address of the server.
   * @param port the port of the server.
   * @param session the session whose credentials are sent with each request, or null.
   */
  public Connection( String host, int port, ISessionContext session )
  {
    this.host = host;
    this.port = port;
    this.session = session;
  }

  /**
   * @see com.sap.dtr.client.lib.protocol.IConnection#setSocketReadTimeout(int)
   */
  public void setSocketReadTimeout( int timeout )
  {
    readTimeout = timeout;
    // The timeout is stored for sockets opened later and also applied to the current one.
    Socket s = socket;
    if( s != null )
    {
      try
      {
        s.setSoTimeout( timeout );
      }
      catch( SocketException e )
      {
        // applied when the next socket is opened
      }
    }
  }

  /**
   * Sets how often a request is sent again after an IO error; the default is once. A request
   * whose entity does not support reset() is not sent again.
   *
   * @param number the number of repetitions.
   * @param repeatIfDataWasSent whether to repeat a request also when it had been sent
   *        completely and the error occurred while its response was read. (A request on a
   *        kept-alive connection that the server closed before answering is always repeated.)
   */
  public void setRequestRepetitions( int number, boolean repeatIfDataWasSent )
  {
    this.repetitions = number;
    this.repeatIfDataWasSent = repeatIfDataWasSent;
  }

  /**
   * @see com.sap.dtr.client.lib.protocol.IConnection#open()
   */
  public synchronized void open() throws IOException
  {
    if( isOpen() )
    {
      return;
    }
    Socket s = new Socket( host, port );
    s.setSoTimeout( readTimeout );
    s.setTcpNoDelay( true );
    in = new BufferedInputStream( s.getInputStream() );
    out = new BufferedOutputStream( s.getOutputStream() );
    // Assigned last, so `isOpen()` stays false until both streams exist.
    socket = s;
  }

  /**
   * @see com.sap.dtr.client.lib.protocol.IConnection#close()
   */
  public void close()
  {
    Socket s = socket;
    if( s != null )
    {
      try
      {
        s.close();
      }
      catch( IOException e )
      {
        // closed anyway
      }
    }
  }

  /**
   * @see com.sap.dtr.client.lib.protocol.IConnection#send(IRequest)
   */
  public IResponse send( IRequest request ) throws IOException, HTTPException
  {
    return send( request, true );
  }

  /**
   * @see com.sap.dtr.client.lib.protocol.IConnection#send(IRequest, boolean)
   */
  public IResponse send( IRequest request, boolean receiveAfterBreak )
          throws IOException, HTTPException
  {
    return send( request, request.getPath(), receiveAfterBreak );
  }

  /**
   * @see com.sap.dtr.client.lib.protocol.IConnection#redirect(IResponse)
   */
  public IResponse redirect( IResponse orgResponse ) throws IOException, HTTPException
  {
    return redirect( orgResponse, true );
  }

  /**
   * Sends the request of the given response again, to the path of its Location header. An
   * absolute URL in the header is reduced to its path: the request goes to the host of this
   * connection.
   *
   * @see com.sap.dtr.client.lib.protocol.IConnection#redirect(IResponse, boolean)
   */
  public IResponse redirect( IResponse orgResponse, boolean receiveAfterBreak )
          throws IOException, HTTPException
  {
    String location = orgResponse.getHeaderValue( "Location" );
    if( location == null )
    {
      throw new HTTPException( "Response without Location header cannot be redirected: "
                               + orgResponse.getStatusLine() );
    }
    int scheme = location.indexOf( "://" );
    if( scheme >= 0 )
    {
      int slash = location.indexOf( '/', scheme + 3 );
      location = ( slash < 0 ) ? "/" : location.substring( slash );
    }
    return send( orgResponse.getRequest(), location, receiveAfterBreak );
  }

  private boolean isOpen()
  {
    return socket != null && !socket.isClosed();
  }

  private synchronized IResponse send( IRequest request, String path, boolean receiveAfterBreak )
          throws IOException, HTTPException
  {
    IRequestEntity entity = request.getRequestEntity();
    for( int attempt = 0; ; attempt++ )
    {
      // Must come before writing, or unread bytes of the previous body would be read as this
      // response's status line. It runs before `open()`, so `reused` is true only when the socket
      // survived the previous response.
      boolean reused = finishLastResponse();
      boolean sent = false;
      boolean answered = false;
      try
      {
        open();
        long start = System.currentTimeMillis();
        writeRequest( request, path, entity );
        sent = true;
        String statusLine = readStatusLine();
        answered = true;
        Response response = readResponse( request, statusLine, start );
        // Kept so that the next send can skip this body; until then its bytes stay unread on the
        // socket.
        lastResponse = response;
        return response;
      }
      catch( IOException e )
      {
        // After closing, `isOpen()` is false, so the next attempt's `open()` creates a new socket.
        close();
        // A request is sent again only if the caller allows it, fewer than `repetitions` extra
        // attempts were made, and the entity is absent or resettable. With the default of 1 it is
        // sent at most twice. A request not fully written is always repeatable. A fully written
        // one is repeated only with `repeatIfDataWasSent`, or when a reused socket gave no status
        // line because the server closed an idle kept-alive connection.
        boolean repeat = receiveAfterBreak && attempt < repetitions
                         && ( entity == null || entity.supportsReset() )
                         && ( !sent || repeatIfDataWasSent || ( reused && !answered ) );
        if( !repeat )
        {
          throw e;
        }
        if( entity != null )
        {
          // Rewinds the entity so the next attempt writes it from its start.
          entity.reset();
        }
      }
      catch( HTTPException e )
      {
        // A malformed response leaves the stream position unknown, so the socket is dropped; such
        // errors are never repeated.
        close();
        throw e;
      }
    }
  }

  /**
   * Skips the unread rest of the last response's body, and closes the socket if the server
   * does not keep it alive.
   *
   * @return whether the socket is open and can be used again.
   */
  private boolean finishLastResponse()
  {
    Response last = lastResponse;
    lastResponse = null;
    if( last != null )
    {
      try
      {
        last.skipContent();
      }
      catch( IOException e )
      {
        close();
      }
      if( !last.keepAlive )
      {
        close();
      }
    }
    return isOpen();
  }

  private void writeRequest( IRequest request, String path, IRequestEntity entity )
          throws IOException
  {
    long length = 0;
    byte[] buffered = null;
    if( entity != null )
    {
      length = entity.getContentLength();
      // Content-Length is always sent and chunked request bodies are not used, so an entity of
      // unknown length is buffered completely in memory. On a repeat it is buffered again.
      if( length < 0 )
      {
        // unknown length: write the entity to memory first
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        entity.write( new RequestStream( bytes ) );
        buffered = bytes.toByteArray();
        length = buffered.length;
      }
    }

    StringBuffer head = new StringBuffer();
    // an empty path (MultiExpandPropertyReport) is sent as "/"
    head.append( request.getMethod() ).append( ' ' ).append( path.length() > 0 ? encodePath( path ) : "/" )
        .append( " HTTP/1.1" ).append( CRLF );
    head.append( "Host: " ).append( host );
    // Port 80 is omitted; another port is appended, as "Host: name:8080".
    if( port != 80 )
    {
      head.append( ':' ).append( port );
    }
    head.append( CRLF );
    boolean authorization = false;
    for( Iterator names = request.getHeaderNames(); names.hasNext(); )
    {
      String name = ( String )names.next();
      Header header = request.getHeader( name );
      // These headers are computed here, and a caller's values could contradict the framing;
      // headers without a value are dropped.
      if( header == null || header.getValue() == null || name.equalsIgnoreCase( "Host" )
          || name.equalsIgnoreCase( "Content-Length" ) || name.equalsIgnoreCase( "Content-Type" )
          || name.equalsIgnoreCase( "Transfer-Encoding" ) )
      {
        continue;
      }
      // A caller's own Authorization header suppresses the Basic credentials of the session.
      authorization |= name.equalsIgnoreCase( "Authorization" );
      head.append( name ).append( ": " ).append( header.getValue() ).append( CRLF );
    }
    if( !authorization && session != null && session.getUser() != null )
    {
      // A null password is sent as empty. For example, user "a" and password "b" give "a:b", sent
      // as "Basic YTpi".
      String password = session.getPassword() != null ? session.getPassword() : "";
      byte[] credentials = ( session.getUser() + ":" + password ).getBytes( HEADER_ENCODING );
      head.append( "Authorization: Basic " ).append( Base64.getEncoder().encodeToString( credentials ) )
          .append( CRLF );
    }
    if( entity != null )
    {
      if( entity.getContentType() != null )
      {
        head.append( "Content-Type: " ).append( entity.getContentType() ).append( CRLF );
      }
      head.append( "Content-Length: " ).append( length ).append( CRLF );
    }
    head.append( CRLF );

    out.write( head.toString().getBytes( HEADER_ENCODING ) );
    if( buffered != null )
    {
      out.write( buffered );
    }
    else if( entity != null )
    {
      RequestStream body = new RequestStream( out );
      entity.write( body );
      // The server frames the body by the Content-Length already sent, so a different count would
      // desynchronize the connection. This IOException is thrown before `sent` is set, so the
      // request counts as not sent and may be repeated.
      if( body.count != length )
      {
        throw new IOException( "The request entity wrote " + body.count
                               + " bytes, but its content length is " + length );
      }
    }
    out.flush();
  }

  /**
   * Percent-encodes (as UTF-8) the characters that must not appear in a request line.
   */
  private static String encodePath( String path ) throws UnsupportedEncodingException
  {
    byte[] bytes = path.getBytes( "UTF-8" );
    StringBuffer encoded = new StringBuffer( bytes.length );
    for( int i = 0; i < bytes.length; i++ )
    {
      int c = bytes[i] & 0xff;
      // Encodes controls, space, DEL, every byte of a multibyte UTF-8 sequence and the listed
      // characters. '%', '/' and '?' stay as they are, so an already encoded path is not encoded
      // twice. For example, "a b" gives "a%20b" and "ä" gives "%C3%A4".
      if( c <= 0x20 || c >= 0x7f || "\"#<>\\^`{|}".indexOf( c ) >= 0 )
      {
        encoded.append( '%' ).append( Character.toUpperCase( Character.forDigit( c >> 4, 16 ) ) )
               .append( Character.toUpperCase( Character.forDigit( c & 0xf, 16 ) ) );
      }
      else
      {
        encoded.append( ( char )c );
      }
    }
    return encoded.toString();
  }

  /**
   * Reads the status line of the next response, skipping interim (1xx) responses.
   */
  private String readStatusLine() throws IOException
  {
    while( true )
    {
      String line = readLine( in );
      // Skips blank lines, such as a stray CRLF left after the previous body.
      while( line != null && line.length() == 0 )
      {
        line = readLine( in );
      }
      if( line == null )
      {
        throw new EOFException( "The server closed the connection without a response" );
      }
      // Interim responses such as "HTTP/1.1 100 Continue" are dropped with their headers; only
      // these two version prefixes are recognized.
      if( !line.startsWith( "HTTP/1.1 1" ) && !line.startsWith( "HTTP/1.0 1" ) )
      {
        return line;
      }
      readHeaders( in );
    }
  }

  private Response readResponse( IRequest request, String statusLine, long start )
          throws IOException, HTTPException
  {
    Response response = new Response( request, statusLine, readHeaders( in ) );
    response.duration = System.currentTimeMillis() - start;

    String connection = response.getHeaderValue( "Connection", "" ).toLowerCase();
    // Any Connection value containing "close" ends reuse. An HTTP/1.0 response is reused only with
    // an explicit "keep-alive".
    response.keepAlive = ( connection.indexOf( "close" ) < 0 )
                         && ( !response.getUsingHTTP10() || connection.indexOf( "keep-alive" ) >= 0 );

    InputStream body = null;
    String transferEncoding = response.getHeaderValue( "Transfer-Encoding" );
    int status = response.getStatus();
    // These responses never have a body, whatever their headers say. Chunked coding is checked
    // before Content-Length, so it wins when both are present.
    if( "HEAD".equalsIgnoreCase( request.getMethod() ) || status == 204 || status == 304 )
    {
      body = null;
    }
    else if( transferEncoding != null && transferEncoding.toLowerCase().indexOf( "chunked" ) >= 0 )
    {
      body = new ChunkedInputStream( in );
    }
    else if( response.contentLength >= 0 )
    {
      // A length of 0 leaves the content as the empty stream, so `hasContent()` is false.
      body = ( response.contentLength > 0 ) ? new LengthInputStream( in, response.contentLength ) : null;
    }
    else
    {
      // the body ends with the connection
      body = new LengthInputStream( in, -1 );
      // Such a body is ended only by the server closing the socket, so the socket cannot be used
      // again.
      response.keepAlive = false;
    }
    if( body != null )
    {
      response.content = new ResponseStream( body );
    }
    return response;
  }

  /**
   * Reads header lines up to the empty line that ends them. Continuation lines are joined,
   * and the values of repeated headers are joined with commas.
   *
   * @return the list of Headers.
   */
  private static List readHeaders( InputStream in ) throws IOException
  {
    List headers = new ArrayList();
    String name = null;
    String value = null;
    while( true )
    {
      String line = readLine( in );
      if( line == null || line.length() == 0 )
      {
        break;
      }
      // Continuation lines are joined with one space. One that comes before any header is taken as
      // a header line.
      if( ( line.charAt( 0 ) == ' ' || line.charAt( 0 ) == '\t' ) && name != null )
      {
        value = value + " " + line.trim();
        continue;
      }
      if( name != null )
      {
        addHeader( headers, name, value );
      }
      int colon = line.indexOf( ':' );
      // A line without a colon becomes a header with an empty value.
      name = ( colon < 0 ) ? line.trim() : line.substring( 0, colon ).trim();
      value = ( colon < 0 ) ? "" : line.substring( colon + 1 ).trim();
    }
    if( name != null )
    {
      addHeader( headers, name, value );
    }
    return headers;
  }

  private static void addHeader( List headers, String name, String value )
  {
    Header header = Header.find( headers, name );
    if( header == null )
    {
      headers.add( new Header( name, value ) );
    }
    else
    {
      // Values are joined in place, so "Accept: a" and "Accept: b" give "a, b" at the position of
      // the first.
      headers.set( headers.indexOf( header ), new Header( header.getName(), header.getValue() + ", " + value ) );
    }
  }

  /**
   * Reads a line that ends with LF or CRLF.
   *
   * @return the line without its end, or null at the end of the stream.
   */
  private static String readLine( InputStream in ) throws IOException
  {
    ByteArrayOutputStream line = new ByteArrayOutputStream( 80 );
    int c = in.read();
    if( c < 0 )
    {
      return null;
    }
    while( c >= 0 && c != '\n' )
    {
      line.write( c );
      c = in.read();
    }
    byte[] bytes = line.toByteArray();
    // Only one trailing CR is removed. A last line without LF is still returned; null comes only
    // when no byte is left.
    int length = ( bytes.length > 0 && bytes[bytes.length - 1] == '\r' ) ? bytes.length - 1 : bytes.length;
    return new String( bytes, 0, length, HEADER_ENCODING );
  }

  /**
   * A response read from the connection.
   */
  private static final class Response implements IResponse
  {
    private IRequest request;

    private String statusLine;

    private String version;

    private int status;

    private String description;

    private List headers;

    private long contentLength;

    /**
     * Stays this shared instance when there is no body; `hasContent()` compares against it by
     * identity.
     */
    private IResponseStream content = EmptyResponseStream.getInstance();

    private IResponseEntity entity;

    long duration;

    boolean keepAlive;

    Response( IRequest request, String statusLine, List headers ) throws HTTPException
    {
      this.request = request;
      this.statusLine = statusLine;
      this.headers = headers;
      // "HTTP/1.1 207 Multi-Status" gives "HTTP/1.1", 207 and "Multi-Status", and "HTTP/1.1 200"
      // gives an empty description. A line without a space fails in `substring` and becomes an
      // HTTPException.
      int first = statusLine.indexOf( ' ' );
      int second = ( first < 0 ) ? -1 : statusLine.indexOf( ' ', first + 1 );
      try
      {
        version = statusLine.substring( 0, first );
        status = Integer.parseInt( ( second < 0 ) ? statusLine.substring( first + 1 ).trim()
                                                  : statusLine.substring( first + 1, second ) );
        description = ( second < 0 ) ? "" : statusLine.substring( second + 1 );
      }
      catch( RuntimeException e )
      {
        throw new HTTPException( "Malformed status line: " + statusLine, e );
      }
      if( !version.startsWith( "HTTP/" ) )
      {
        throw new HTTPException( "Malformed status line: " + statusLine );
      }
      String length = getHeaderValue( "Content-Length" );
      try
      {
        // A missing header gives -1. A repeated Content-Length, joined as "5, 5", fails to parse
        // and is reported as malformed.
        contentLength = ( length == null ) ? -1 : Long.parseLong( length );
      }
      catch( NumberFormatException e )
      {
        throw new HTTPException( "Malformed Content-Length: " + length, e );
      }
    }

    public boolean isValid()
    {
      return status > 0;
    }

    public String getHTTPVersion()
    {
      return version;
    }

    public boolean getUsingHTTP10()
    {
      return "HTTP/1.0".equals( version );
    }

    public int getStatus()
    {
      return status;
    }

    public String getStatusDescription()
    {
      return description;
    }

    public String getStatusLine()
    {
      return statusLine;
    }

    public long getDuration()
    {
      return duration;
    }

    public Header getHeader( String name )
    {
      return Header.find( headers, name );
    }

    public String getHeaderValue( String name )
    {
      Header header = getHeader( name );
      return ( header == null ) ? null : header.getValue();
    }

    public String getHeaderValue( String name, String defaultValue )
    {
      String value = getHeaderValue( name );
      return ( value == null ) ? defaultValue : value;
    }

    public Iterator getHeaderNames()
    {
      return Header.names( headers );
    }

    public String getContentType()
    {
      return getHeaderValue( "Content-Type" );
    }

    public String getMimeType()
    {
      String type = getContentType();
      int semicolon = ( type == null ) ? -1 : type.indexOf( ';' );
      return ( semicolon < 0 ) ? type : type.substring( 0, semicolon ).trim();
    }

    public long getContentLength()
    {
      return contentLength;
    }

    public IResponseStream getContent()
    {
      return content;
    }

    public InputStream getStream()
    {
      return content.asStream();
    }

    public void releaseStream() throws IOException
    {
      content.release();
    }

    public void skipContent() throws IOException
    {
      content.skipContent();
    }

    public boolean hasContent()
    {
      return content != EmptyResponseStream.getInstance();
    }

    public byte[] getDigest()
    {
      String md5 = getHeaderValue( "Content-MD5" );
      try
      {
        // A Content-MD5 value that is not valid Base64 gives null rather than an exception.
        return ( md5 == null ) ? null : Base64.getDecoder().decode( md5.trim() );
      }
      catch( IllegalArgumentException e )
      {
        return null;
      }
    }

    public boolean isContentXML()
    {
      String mime = getMimeType();
      // An XML content type without a body counts as not XML.
      if( mime == null || !hasContent() )
      {
        return false;
      }
      mime = mime.toLowerCase();
      return mime.equals( "text/xml" ) || mime.equals( "application/xml" ) || mime.endsWith( "+xml" );
    }

    public boolean isMultiStatus()
    {
      return status == 207 && MultiStatusEntity.isMultiStatusEntity( entity );
    }

    public IResponseEntity getEntity()
    {
      return entity;
    }

    public void setEntity( IResponseEntity entity )
    {
      this.entity = entity;
    }

    public String getEntityType()
    {
      return ( entity == null ) ? null : entity.getEntityType();
    }

    public IRequest getRequest()
    {
      return request;
    }

    public String getContentID()
    {
      return null;
    }
  }

  /**
   * Writes a request entity to an output stream and counts the bytes written.
   */
  private static final class RequestStream implements IRequestStream
  {
    private OutputStream out;

    long count;

    RequestStream( OutputStream out )
    {
      this.out = out;
    }

    public void write( int value ) throws IOException
    {
      out.write( value );
      count++;
    }

    public void write( byte[] data ) throws IOException
    {
      write( data, 0, data.length );
    }

    public void write( byte[] data, int offset, int length ) throws IOException
    {
      out.write( data, offset, length );
      count += length;
    }

    public void write( String data, String charSetName )
            throws IOException, UnsupportedEncodingException
    {
      write( data.getBytes( charSetName ) );
    }

    public void write( InputStream input ) throws IOException
    {
      byte[] buf = new byte[8192];
      int n;
      while( ( n = input.read( buf ) ) >= 0 )
      {
        write( buf, 0, n );
      }
    }

    public void flush() throws IOException
    {
      out.flush();
    }

    /**
     * Flushes, but leaves the connection open.
     */
    public void close() throws IOException
    {
      out.flush();
    }

    public OutputStream asStream()
    {
      return new OutputStream()
      {
        public void write( int b ) throws IOException
        {
          RequestStream.this.write( b );
        }

        public void write( byte[] b, int off, int len ) throws IOException
        {
          RequestStream.this.write( b, off, len );
        }

        public void flush() throws IOException
        {
          RequestStream.this.flush();
        }

        public void close() throws IOException
        {
          RequestStream.this.close();
        }
      };
    }
  }

  /**
   * A body of a known length, or (length -1) a body that ends with the connection.
   * Closing it does not close the connection.
   */
  private static final class LengthInputStream extends InputStream
  {
    private InputStream in;

    private long remaining;

    private boolean untilClose;

    private byte[] one = new byte[1];

    LengthInputStream( InputStream in, long length )
    {
      this.in = in;
      this.untilClose = length < 0;
      // With Long.MAX_VALUE the count never ends the body; only the end of the stream does, and
      // that returns -1 instead of an EOFException.
      this.remaining = untilClose ? Long.MAX_VALUE : length;
    }

    public int read() throws IOException
    {
      return ( read( one, 0, 1 ) < 0 ) ? -1 : one[0] & 0xff;
    }

    public int read( byte[] b, int off, int len ) throws IOException
    {
      if( remaining <= 0 )
      {
        return -1;
      }
      if( len == 0 )
      {
        return 0;
      }
      // Limiting the read to `remaining` keeps it from consuming bytes of a following response.
      int n = in.read( b, off, ( int )Math.min( len, remaining ) );
      if( n < 0 )
      {
        remaining = 0;
        if( !untilClose )
        {
          throw new EOFException( "The connection was closed before the end of the response body" );
        }
        return -1;
      }
      remaining -= n;
      return n;
    }

    public int available() throws IOException
    {
      return ( int )Math.min( in.available(), remaining );
    }
  }

  /**
   * A body in chunked transfer coding. Closing it does not close the connection.
   */
  private static final class ChunkedInputStream extends InputStream
  {
    private InputStream in;

    private long remaining;

    private boolean first = true;

    private boolean eof;

    private byte[] one = new byte[1];

    ChunkedInputStream( InputStream in )
    {
      this.in = in;
    }

    public int read() throws IOException
    {
      return ( read( one, 0, 1 ) < 0 ) ? -1 : one[0] & 0xff;
    }

    public int read( byte[] b, int off, int len ) throws IOException
    {
      if( remaining == 0 && !eof )
      {
        nextChunk();
      }
      if( eof )
      {
        return -1;
      }
      if( len == 0 )
      {
        return 0;
      }
      int n = in.read( b, off, ( int )Math.min( len, remaining ) );
      if( n < 0 )
      {
        eof = true;
        throw new EOFException( "The connection was closed before the end of the response body" );
      }
      remaining -= n;
      return n;
    }

    public int available() throws IOException
    {
      return eof ? 0 : ( int )Math.min( in.available(), remaining );
    }

    private void nextChunk() throws IOException
    {
      if( !first )
      {
        // The first chunk has no preceding data, so only later chunks start by consuming the CRLF
        // that ends the previous chunk's data.
        readLine( in ); // the CRLF after the data of the previous chunk
      }
      first = false;
      String line = readLine( in );
      if( line == null )
      {
        eof = true;
        throw new EOFException( "The connection was closed before the end of the response body" );
      }
      int semicolon = line.indexOf( ';' );
      String size = ( ( semicolon < 0 ) ? line : line.substring( 0, semicolon ) ).trim();
      try
      {
        // The size is hexadecimal; chunk extensions after ';' are ignored. For example, "1a;x=y"
        // gives 26.
        remaining = Long.parseLong( size, 16 );
      }
      catch( NumberFormatException e )
      {
        eof = true;
        throw new IOException( "Malformed chunk size: " + line );
      }
      // Size 0 marks the last chunk; trailer headers are read up to the blank line and discarded.
      if( remaining == 0 )
      {
        // the last chunk: skip the trailer
        String trailer = readLine( in );
        while( trailer != null && trailer.length() > 0 )
        {
          trailer = readLine( in );
        }
        eof = true;
      }
    }
  }
}
