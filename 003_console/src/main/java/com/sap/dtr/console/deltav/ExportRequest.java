/*
 * Builds an EXPORT request whose XML body adds optional history, relocation and substitution
 * elements, then always a handles-segments marker.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;

public class ExportRequest extends HttpXmlRequest
{
  private final boolean includeHistory;
  private final String targetRepositoryID;
  private final String[] substitutions;

  /**
   * @param targetRepositoryID optional target repository ID, if relocation of export is desired
   * @param substitutions optional substitutions
   */
  public ExportRequest(Session session, Path resourcePath, boolean includeHistory, String targetRepositoryID, String[] substitutions)
  {
    super(session, "EXPORT", resourcePath);
    this.includeHistory = includeHistory;
    this.targetRepositoryID = targetRepositoryID;
    this.substitutions = substitutions;
  }

  protected void writeXml(IXmlBuilder b)
  {
    b.open_XCM_export();
    if(includeHistory)
    {
      b 
        .open_XCM_options()
        .empty_XCM_include_history()
        .close_XCM_options();
    }
    
    if(targetRepositoryID != null)
    {
      b
        .open_XCM_relocate()
        .open_XCM_target_rep_id()
        .text(targetRepositoryID)
        .close_XCM_target_rep_id()
        .close_XCM_relocate();
    }
    
    // A null or empty array writes no substitutions element at all.
    if(substitutions != null && substitutions.length > 0)
    {
      b.open_XCM_substitutions();
        
      for(int i = 0; i < substitutions.length; i++)
      {
        String s = substitutions[i];
        // Each entry is split at its first equals sign into a name attribute and text content:
        // a=b=c gives name a and value b=c. An entry without = makes indexOf return -1, and
        // substring then throws StringIndexOutOfBoundsException.
        int j = s.indexOf('=');
        String name = s.substring(0, j);
        String value = s.substring(j + 1);
        b
          .withAttribute("name", name)
          .open_XCM_entry()
            .text(value)
          .close_XCM_entry();
      }
      b.close_XCM_substitutions();
    }
    
    // Emitted on every export, regardless of the options above.
    b.empty_XCM_handles_segments();
      
    b.close_XCM_export();
  }
}
