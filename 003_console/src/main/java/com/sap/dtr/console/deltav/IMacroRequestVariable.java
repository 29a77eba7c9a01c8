/*
 * Declares a single accessor that returns a variable's placeholder string.
 */
package com.sap.dtr.console.deltav;

public interface IMacroRequestVariable
{
  String getPlaceholder();
}
