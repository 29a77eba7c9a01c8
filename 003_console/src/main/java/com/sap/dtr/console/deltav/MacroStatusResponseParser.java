/*
 * Stores the macro-error text passed to endMacro_error and returns it from getMacroError; the
 * value stays null until that callback runs.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;

/**
 * MacroStatusResponseParser - Reads the macro-error from macro status response bodies.
 */
public class MacroStatusResponseParser extends ReflectiveSAXParser {
  private String macroError;

  public MacroStatusResponseParser() {
    super(true);
  }

  public void endMacro_error(String macroError) {
    this.macroError = macroError;
  }
  
  public String getMacroError() {
    return macroError;
  }

}
