package com.sap.dtr.client.lib.protocol;

import java.io.IOException;

/**
 * Represents a serializable entity of a protocol request to be sent to a server host.
 * Implementations of this interface might support multiple representations of this entity. The
 * client has some control about the representation that is sent to the host. The final
 * representation chosen to be sent, is influenced by the capabilities of the host, previous
 * negotitation between the client and host, etc. The content type of the written entity has to be
 * determined by the <code>IRequestEntity</code> implementations.
 */
public interface IRequestEntity
{
  /**
   * Returns the type of the entity. The type identifies some programmatic aspects of entity, not
   * concerning the communication representation (Java object, stream, or file). Thus for example
   * the <code>getEntityType() </code> for an <code>FileNode</code> and a
   * <code>TempFileRequestEntity</code> return the same type.
   *
   * @return one of the constants declared in <code>IEntity</code>-Interface
   */
  public String getEntityType();

  /**
   * Returns the total size in bytes of this entity in its actual representation with the given
   * content type. Usually used as argument for determining the content length of the message.
   *
   * The content length <= 0 will cause an error message when trying to write thru the associated
   * output stream of the request becuse it will determined with the length of the amount of bytes
   * written.
   *
   * @return a long value that represents the length of the entity.
   */
  public long getContentLength();

  /**
   * Returns the person's best-guess as to the MIME-type of the entity in its actual
   * representation.
   *
   * @return a String that represents the MIME type of the entity.
   */
  public String getContentType();

  /**
   * Returns the MD5-hash of this entity with the given content type for serialization.
   *
   * @return a String with the MD5 hash of this entity.
   */
  public String getContentMD5();

  /**
   * Writes this entity to the given message stream for sending to a host. After writing, the
   * stream is not closed by this method.
   *
   * @param output the IRequestStream to which the entity shall be written.
   */
  public void write( IRequestStream output ) throws IOException;

  /**
   * Resets any internal data in the associated entity for a next call of write(). Some entities
   * even have to be closed by this method, like for example a temporary file based entity.
   *
   * @throws IOException in connection to the internal IO operations.
   */
  public void reset() throws IOException;

  /**
   * Checks wether this entity supports a reset operation/
   *
   * @return <code>true</code> if reset operation possible; false otherwise.
   */
  public boolean supportsReset();
}
