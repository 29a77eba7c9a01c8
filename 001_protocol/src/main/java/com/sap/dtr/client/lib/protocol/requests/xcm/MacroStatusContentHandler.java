/*
 * A SAX handler that fills a MacroStatus from the macro status XML. Each execution-time element
 * supplies a content ID and a duration, and the text of macro-error becomes the macro error.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.entities.SAXResponseEntity;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class MacroStatusContentHandler extends SAXResponseEntity{

   private MacroStatus macroStatus;

   public MacroStatusContentHandler(MacroStatus macroStatus){
      this.macroStatus = macroStatus;
   }

   public void startElement(String uri, String localName, String qName, Attributes attributes)
                     throws SAXException{
      if(localName.equals("execution-time")){
         String contentID = attributes.getValue("content-id");
         String duration = attributes.getValue("duration");
         // Long.parseLong throws NumberFormatException for a missing or non-numeric duration,
         // which ends the parse.
         long executionTime = Long.parseLong(duration);
         if(contentID.equals("macro"))
            macroStatus.setMacroExecutionTime(executionTime);
         else
            macroStatus.setExecutionTime(contentID, executionTime);
      }
   }

   public void endElement(String uri, String localName, String qName)
                   throws SAXException{
      // The error text is taken when the element closes, through getStringValue from
      // SAXResponseEntity.
      if(localName.equals("macro-error"))
         macroStatus.setMacroError(getStringValue());
   }
}
