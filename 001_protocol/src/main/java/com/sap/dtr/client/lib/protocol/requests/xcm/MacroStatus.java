/*
 * Holds what a macro's status part reports: an error text, the total macro duration (-1 until set)
 * and durations per content ID, filled in by MacroStatusContentHandler.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.requests.IMacroStatus;

import java.util.HashMap;
import java.util.Map;

class MacroStatus implements IMacroStatus{

   private String macroError;
   private long macroExecutionTime;
   private Map executionTime;

   MacroStatus(){
      macroExecutionTime = -1L;
      executionTime = new HashMap();
   }

   void setMacroError(String error)
   { macroError = error; }

   void setMacroExecutionTime(long executionTime)
   { macroExecutionTime = executionTime; }

   /**
    * The ID "macro" sets the total duration. Any other ID is stored in the map, and a repeated ID
    * replaces the earlier value.
    */
   void setExecutionTime(String contentID, long executionTime){
      if(contentID.equals("macro"))
         macroExecutionTime = executionTime;
      else
         this.executionTime.put(contentID, new Long(executionTime));
   }

   public String getMacroError()
   { return macroError; }

   public long getMacroExecutionTime()
   { return macroExecutionTime; }

   public boolean executionTimeAvailableFor(String id)
   { return executionTime.containsKey(id); }

   /**
    * An ID with no recorded time throws UnsupportedOperationException, so call
    * executionTimeAvailableFor first.
    */
   public long getExecutionTime(String id){
      if(executionTimeAvailableFor(id)){
         return ((Long)executionTime.get(id)).longValue();
      } else{
         throw new UnsupportedOperationException((new StringBuffer()).append("Execution time not available for id = '").append(id).append("'").toString());
      }
   }
}
