/*
 * Builds indented XML-style text for a dropdown and for a header or footer record by appending
 * fixed fragments fetched from MessageResources by number, with names, labels, item values and
 * notes passed through escapeXml. Each builder starts a fresh StringBuffer and puts the caller's
 * spaces string before most fragments. It returns the buffer for the caller to append elsewhere.
 * Neither builder keeps state between calls, and record lookups go through the ResourceManager
 * instance as the system user.
 */
package survey.xmlreader;

import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.ResourceManager;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.ItemDescriptor;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import resources.MessageResources;

import java.util.ArrayList;

public class DropdownXmlWriter
{
   private static final Logger logger = Logger.getLogger(MessageResources.getString(1248));

   /**
    * Replaces the five XML special characters, so "a<b & c" becomes "a&lt;b &amp; c". Null comes
    * back as null, and StringBuffer.append then writes the text "null".
    */
   private static String escapeXml(String s)
   {
      if(s == null)
         return null;
      // The buffer starts at the input length, and each escaped character makes it grow past that.
      StringBuffer out = new StringBuffer(s.length());
      for(int i = 0; i < s.length(); i++)
      {
         char c = s.charAt(i);
         switch(c)
         {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&apos;"); break;
            // Every other character, control characters and non-ASCII included, is copied
            // unchanged.
            default: out.append(c);
         }
      }
      return out.toString();
   }

   /**
    * Writes the name, multiple flag, sort flag and size in that order, then the label if there is
    * one, then one block per item, then a closing fragment. A null dropdown gives an empty buffer
    * rather than null, so callers can append the result without a check.
    */
   protected static StringBuffer dropdownToXml(Dropdown dd, String spaces)
      {

         StringBuffer xml = new StringBuffer();

         if(dd != null)
         {
            xml.append(spaces+MessageResources.getString(293364));
            xml.append(spaces+MessageResources.getString(293381));
            xml.append(escapeXml(dd.getDropdownName()));
            xml.append(MessageResources.getString(293406));

            xml.append(spaces+MessageResources.getString(293427));
            // The multiple, sort and size values are appended as StringBuffer renders their types,
            // without escaping; only text values go through escapeXml.
            xml.append(dd.getMultipleOn());
            xml.append(MessageResources.getString(293449));

            xml.append(spaces+MessageResources.getString(293473));
            xml.append(dd.getSortOn());
            xml.append(MessageResources.getString(293483));

            xml.append(spaces+MessageResources.getString(293495));
            xml.append(dd.getDropdownSize());
            xml.append(MessageResources.getString(293511));

            String label = dd.getDropdownLabel();
            // A null or empty label leaves out the whole label block, its opening and closing
            // fragments included.
            if(label != null && !label.equals(""))
            {
               xml.append(spaces+MessageResources.getString(293529));
               xml.append(escapeXml(label));
               xml.append(MessageResources.getString(293555));
            }

            // size() is called on the returned list directly, so the dropdown has to supply a
            // list; an empty list writes no item blocks, only the closing fragment.
            ArrayList ddItems = dd.getDropdownItems();

            for(int i = 0; i < ddItems.size(); i++)
            {
               DropdownItem ddi = (DropdownItem)ddItems.get(i);
               xml.append(spaces+MessageResources.getString(293577));
               xml.append(spaces+MessageResources.getString(293587));
               // Items are numbered by list position from zero, so a three-item dropdown writes
               // the indices 0, 1 and 2.
               xml.append(i);
               xml.append(MessageResources.getString(293604));

               xml.append(spaces+MessageResources.getString(293622));
               xml.append(escapeXml(ddi.getItemName()));
               xml.append(MessageResources.getString(293644));

               // the value is only written when it differs from the item name
               String itemvalue = ddi.getItemValue();
               // Name Red with value Red, an empty value or a null value writes no value block,
               // while name Red with value R writes R; the comparison is case-sensitive, so value
               // red is written.
               if(itemvalue != null && !itemvalue.equals("") && !itemvalue.equals(ddi.getItemName()))
               {
                  xml.append(spaces+MessageResources.getString(293661));
                  xml.append(escapeXml(ddi.getItemValue()));
                  xml.append(MessageResources.getString(293684));
               }
               xml.append(spaces+MessageResources.getString(293702));

            }  // end for ddItems.size()

            xml.append(spaces+MessageResources.getString(293713));

      }  // end if dd != null

      return xml;

   }  // end dropdownToXml

   /**
    * Type 1 looks the record up as a header and type 2 as a footer, both as the system user. Any
    * other type, or a record that is not found, gives an empty buffer.
    */
   protected static StringBuffer appendRecordXml(long recordId, String spaces, int type)
      {
         StringBuffer xml = new StringBuffer();
         // The same system user goes to the lookup and to the error handler.
         User2 user = SystemGlobals.getSystemUser();

         try
         {
            // The two type checks are separate ifs, but a type can equal only one of 1 and 2, so
            // at most one block is written.
            if(type == 1)
            {
               ItemDescriptor rec = ResourceManager.getInstance().getHeader(user, recordId);
               if(rec != null)
               {
                  xml.append(spaces+MessageResources.getString(277691));
                  xml.append(spaces+MessageResources.getString(277702));
                  xml.append(escapeXml(rec.getName()));
                  xml.append(MessageResources.getString(277714));
                  xml.append(spaces+MessageResources.getString(277728));
                  // The id is appended as StringBuffer renders its type, while the name before it
                  // and the note after it are escaped.
                  xml.append(rec.getId());
                  xml.append(MessageResources.getString(277751));

                  String note = rec.getText();
                  // A null or empty note leaves out the whole note block.
                  if(note != null && !note.equals(""))
                  {
                     xml.append(spaces+MessageResources.getString(277770));
                     xml.append(escapeXml(note));
                     xml.append(MessageResources.getString(277793));
                  }

                  xml.append(spaces+MessageResources.getString(277812));
               }
            }   // end if type 1

            if(type == 2)
            {
               // The footer branch mirrors the header branch, using its own set of fragments.
               ItemDescriptor rec = ResourceManager.getInstance().getFooter(user, recordId);
               if(rec != null)
               {
                  xml.append(spaces+MessageResources.getString(277824));
                  xml.append(spaces+MessageResources.getString(277835));
                  xml.append(escapeXml(rec.getName()));
                  xml.append(MessageResources.getString(277847));
                  xml.append(spaces+MessageResources.getString(277861));
                  xml.append(rec.getId());
                  xml.append(MessageResources.getString(277884));

                  String note = rec.getText();
                  if(note != null && !note.equals(""))
                  {
                     xml.append(spaces+MessageResources.getString(277903));
                     xml.append(escapeXml(note));
                     xml.append(MessageResources.getString(277926));
                  }

                  xml.append(spaces+MessageResources.getString(277945));

               }
            }   // end if type 2
         }
         catch(Exception ex)
         {
            // Any exception, from the lookup or from appending, goes to Utilities.handleException
            // and is not rethrown; the buffer is still returned and may hold part of a block
            // written before the failure.
            Utilities.handleException(user, ex, MessageResources.getString(277957));
         }

         return xml;

      }  // end appendRecordXml
}  // end DropdownXmlWriter class
