/*
 * Strategy that writes an ITableModel's cells to a given PrintWriter.
 */
package com.sap.dtr.cmdlinefwk.support.io;

import java.io.PrintWriter;

public interface ITableFormatter {
    void print(ITableModel model, PrintWriter writer);
}
