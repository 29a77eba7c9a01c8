package com.sap.dtr.console.deltav;

/**
 * MacroStatusResponse - Represents the 200 (OK) response of a macro status.
 */
public class MacroStatusResponse {

  private MacroStatusResponseParser parser = new MacroStatusResponseParser();

  /**
   * Constructor - Parses an OkResponse for the macro-error and creates a MacroStatusResponse object.
   */
  public MacroStatusResponse(OkResponse okResponse) {
    // The body is parsed once here; getMacroError returns null if endMacro_error was never called.
    parser.parse(okResponse.getBody());
  }

  /**
   * getMacroError - Returns the value of the macro-error.
   */
  public String getMacroError() {
    return parser.getMacroError();
  }
}
