/*
 * Unchecked error from LexicalAnalyzer, which the parser rethrows as CommandLineException.
 */
package com.sap.dtr.cmdlinefwk.support.parser;

class LexicalAnalyzerException extends RuntimeException {
	LexicalAnalyzerException(String message) {
		super(message);
	}
}
