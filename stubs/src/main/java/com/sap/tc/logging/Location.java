package com.sap.tc.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A plain stand-in for SAP's logging API (com.sap.tc.logging), which cannot be had.
 * It offers only the members that the DTR client library calls and hands every message on
 * to java.util.logging: a location is the logger of the class' name, and debug traces are
 * logged at level FINE.
 */
public class Location
{
  private final Logger logger;

  private Location( String name )
  {
    logger = Logger.getLogger( name );
  }

  /**
   * Returns the location for the given class.
   *
   * @param clazz the class whose name names the location.
   */
  public static Location getLocation( Class clazz )
  {
    return new Location( clazz.getName() );
  }

  /**
   * Tells whether debug traces of this location are written.
   */
  public boolean beDebug()
  {
    return logger.isLoggable( Level.FINE );
  }

  /**
   * Writes a debug trace.
   *
   * @param subloc the method that writes the trace.
   * @param msg the message.
   */
  public void debugT( String subloc, String msg )
  {
    logger.logp( Level.FINE, logger.getName(), subloc, msg );
  }

  /**
   * Writes a debug trace whose message has placeholders {0}, {1}, ... in the form of
   * java.text.MessageFormat.
   *
   * @param subloc the method that writes the trace.
   * @param msg the message pattern.
   * @param args the values for the placeholders.
   */
  public void debugT( String subloc, String msg, Object[] args )
  {
    logger.logp( Level.FINE, logger.getName(), subloc, msg, args );
  }
}
