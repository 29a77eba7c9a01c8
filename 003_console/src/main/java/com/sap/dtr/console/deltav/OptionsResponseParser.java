/*
 * Collects repository functionalities and their option names from parsed XML. startFunctionality
 * adds a new RepositoryFunctionality and makes it current, and startOption adds option names to
 * that current one. contains then checks a requested functionality against what was collected.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.xml.ReflectiveSAXParser;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;

public class OptionsResponseParser extends ReflectiveSAXParser {
  
  private List functionalities = new LinkedList();
  private RepositoryFunctionality currentFunctionality;
  
  public OptionsResponseParser() {
    super(true);
  }
  
  public void startFunctionality(Attributes attr) {
    // Only the first attribute is checked; it must be named name, and its value becomes the
    // functionality name.
    if (attr != null 
        && attr.getLocalName(0) != null 
        && attr.getLocalName(0).equals("name")) {
      currentFunctionality = new RepositoryFunctionality(attr.getValue(0));
      functionalities.add(currentFunctionality);
    }
  }
  
  public void startOption(Attributes attr) {
    if (attr != null 
        && attr.getLocalName(0) != null 
        && attr.getLocalName(0).equals("name")
        && currentFunctionality != null) {
      currentFunctionality.addOption(attr.getValue(0));
    }
  }
  
  public RepositoryFunctionality[] getFunctionalities() {
    return(RepositoryFunctionality[]) functionalities
      .toArray(new RepositoryFunctionality[functionalities.size()]);
  }
  
  public boolean contains(RepositoryFunctionality functionality) {
    for (Iterator it = functionalities.iterator(); it.hasNext(); ) {
      RepositoryFunctionality f = (RepositoryFunctionality)it.next();
      // Only the first functionality with a matching name is checked: true when it holds every
      // requested option, so a request with no options matches on name alone.
      if (f.getName().equals(functionality.getName())) {
        boolean ret = true;
        String[] options = functionality.getOptions();
        for (int i = 0; i < options.length; i++) {
          if (!f.containsOption(options[i])) {
            ret = false;
          }
        }
        return ret;
      }
    }
    return false;
  }
}
