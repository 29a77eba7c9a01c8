/*
 * Empty class with no fields or methods.
 */
package com.sap.dtr.console.deltav;

public class CookieParser {
}
