package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;

/**
 * MacroStatusResponseParser - Reads the macro-error from macro status response bodies.
 */
public class MacroStatusResponseParser extends ReflectiveSAXParser {
  private String marcoError;

  public MacroStatusResponseParser() {
    super(true);
  }

  public void endMacro_error(String marcoError) {
    this.marcoError = marcoError;
  }
  
  public String getMacroError() {
    return marcoError;
  }

}
