/*
 * Static helpers that read values out of a StAX XMLStreamReader for subclasses. Each parser, name
 * or number problem becomes a DetailedException that reports the reader's current line number.
 * readText is the core: from a start tag it steps one event and returns that event's text, or null
 * for an empty element. The typed readers convert that text, and the xxxElement readers first call
 * nextStartElement to reach the next start tag, check its local name with require, then read. The
 * only state passed between calls is the reader's cursor, so callers must ask for elements in the
 * order the document holds them.
 */
package survey.xmlreader;

import com.bridalix.survey.business.DetailedException;
import com.bridalix.survey.util.Utilities;
import resources.MessageResources;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Holds no fields and only static methods; all state lives in the reader each caller passes in.
 */
public abstract class XmlReaderBase
{

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//   s t a t i c
//
//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    //************************************************************************************
   // Caution: don't break the logic below by putting XMLStreamReader.next() at the end
   // of a method or else advancing of the pointer will happen twice at the next method.
   //************************************************************************************


////////////////////////////////////////////////////////////////////////////////////////////////////////
//
//   r e a d x x x x ( XmlStreamReader ) functions
//
////////////////////////////////////////////////////////////////////////////////////////////////////////

protected static String readText( XMLStreamReader xr)
              throws DetailedException
   {
      // Expects the cursor on the element's start tag and moves it exactly one event. After a
      // non-empty element the cursor is left on the text, and after an empty one on the end tag.
      // The end tag of an element with text is never consumed here, and the next nextStartElement
      // call steps over it.
      try
      {
         // the reader must not already be on an end tag
         if(xr.getEventType() == XMLStreamConstants.END_ELEMENT)
            throw new DetailedException(MessageResources.getString(268952));
         xr.next();
         // an end tag right after the start tag means the element is empty, so return null
         if(xr.getEventType() == XMLStreamConstants.END_ELEMENT)
            return null;

         // A child element in place of text is rejected, so only leaf elements can be read this
         // way.
         if(xr.getEventType() == XMLStreamConstants.START_ELEMENT)
            throw new DetailedException(MessageResources.getString(268908));

         // Other events without text, such as a processing instruction, also give null.
         if(!xr.hasText())
            return null;

      // The character array can be the parser's own buffer, so the range is copied into a new
      // String at once; with start 10 and length 3 the string holds array positions 10 to 12.
      int first = xr.getTextStart();
      int length = xr.getTextLength();
      char[] text = xr.getTextCharacters();
      return new String(text,first,length);

      }
      catch(XMLStreamException ex)
      {
         // Parser errors become an DetailedException that carries the line number and the stack trace
         // as text.
         throw new DetailedException(MessageResources.getString(269025) + xr.getLocation().getLineNumber() + MessageResources.getString(268876) + Utilities.getStackTraceAsString(ex));
      }
   }

/**
 * Long(String) parses with Long.parseLong, so an empty element, whose text is null, and text with
 * spaces such as " 5" both throw NumberFormatException, which readLongElement turns into its
 * number message.
 */
protected static long readLong( XMLStreamReader xr)
              throws DetailedException
   {
      String text = readText(xr);
      return (new Long(text)).longValue();
   }

/**
 * Works like readLong for int, and a value outside the int range, such as 3000000000, also throws
 * NumberFormatException.
 */
protected static int readInt( XMLStreamReader xr)
              throws DetailedException
   {
      String text = readText(xr);
      return (new Integer(text)).intValue();
   }

/**
 * Unlike the whole-number readers, Double trims surrounding whitespace, so " 2.5 " reads as 2.5.
 */
protected static double readDouble( XMLStreamReader xr)
              throws DetailedException
   {
      String text = readText(xr);
      // An empty element gives null text, rejected with NumberFormatException like readLong.
      if(text == null)
         throw new NumberFormatException();
      return (new Double(text)).doubleValue();
   }

/**
 * Never fails on content. Null, empty text or any text that differs from the resource value after
 * lower-casing gives false, and mixed-case spellings of that value give true.
 */
protected static boolean readBoolean( XMLStreamReader xr)
               throws DetailedException
   {
      String text = readText(xr);
      return (text != null && text.toLowerCase().equals(MessageResources.getString(1198)))?true:false;
   }

/**
 * Calls next() before each test, so a cursor already on a start tag moves past it. Text, comments
 * and end tags are skipped until a start tag, and its local name is returned. For <a>5</a><b> with
 * the cursor on the text 5, it steps over the text and the end of a and stops on b. Running out of
 * events throws a DetailedException instead of returning.
 */
protected static String nextStartElement( XMLStreamReader xr)
              throws DetailedException
   {
      try
      {
         while(true)
         {
            if(xr.hasNext())
            {
               xr.next();
               if(xr.getEventType() == XMLStreamConstants.START_ELEMENT)
               {
                  return xr.getLocalName();
               }
            }  // end if hasNext
            else
            {
               throw new DetailedException(MessageResources.getString(268803));
            }
         }  // end while true
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(268836) + xr.getLocation().getLineNumber() + MessageResources.getString(268876) + Utilities.getStackTraceAsString(ex));
      }
   }

/**
 * Does not move the cursor first: it requires the current event to be a start tag with a fixed
 * local name from a message resource. The namespace argument is null, so any namespace is
 * accepted. The tag is read before the check so the error can name what was found beside what was
 * expected.
 */
protected static String readSimpleText(XMLStreamReader xr)
              throws DetailedException
   {
      String tag = null;
      try
      {
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, MessageResources.getString(268788));
         return readText(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268788)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         // IllegalArgumentException gets the same message as a name or event mismatch, so callers
         // see one DetailedException for both.
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268788)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

 /**
  * Same check and read as readSimpleText, against its own fixed element name.
  */
 protected static String readSimpleString(XMLStreamReader xr)
               throws DetailedException
   {
       String tag = null;
       try
      {
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, MessageResources.getString(268772));
         return readText(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268772)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268772)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

 /**
  * Same pattern again, with a different fixed name; the cursor must already be on that element's
  * start tag.
  */
 protected static String readValueElement(XMLStreamReader xr)
               throws DetailedException
   {
       String tag = null;
       try
      {
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, MessageResources.getString(268753));
         return readText(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268753)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268753)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

 /**
  * Same pattern, for another fixed name; on a mismatch the message names the tag actually found.
  */
 protected static String readEntryElement(XMLStreamReader xr)
               throws DetailedException
   {
       String tag = null;
       try
      {
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, MessageResources.getString(268733));
         return readText(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268733)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268733)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

 /**
  * Same pattern, for another fixed name read in place without advancing.
  */
 protected static String readGroupElement(XMLStreamReader xr)
               throws DetailedException
   {
       String tag = null;
       try
      {
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, MessageResources.getString(268719));
         return readText(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268719)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268719)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

/**
 * Same pattern, for the last fixed name; like the others it returns null for an empty element.
 */
protected static String readHeadElement(XMLStreamReader xr)
               throws DetailedException
   {
      String tag = null;
      try
      {
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, MessageResources.getString(268704));
         return readText(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268704)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+MessageResources.getString(268704)+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

/**
 * Unlike the fixed-name readers, this first moves to the next start tag, so the cursor may sit
 * anywhere before it, including on the previous element's text. It then requires that tag to be
 * named element, so an unexpected element in between fails rather than being skipped.
 */
protected static String readTextElement( XMLStreamReader xr, String element)
              throws DetailedException
   {
      String tag = "";
      try
      {
         nextStartElement(xr);
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, element);
         return readText(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

/**
 * Content never fails here, so only a missing or misnamed element throws.
 */
protected static boolean readBooleanElement( XMLStreamReader xr, String element)
            throws DetailedException
   {
      String tag = "";
      try
      {
         nextStartElement(xr);
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, element);
         return readBoolean(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
  }

/**
 * NumberFormatException extends IllegalArgumentException, so its catch has to come before the
 * general one. For <count>abc</count> read as count, the number message naming count is used. For
 * <size> found where count was asked, the mismatch message naming size is used.
 */
protected static long readLongElement( XMLStreamReader xr, String element)
               throws DetailedException
   {
      String tag = "";
      try
      {
         nextStartElement(xr);
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, element);
         return readLong(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(NumberFormatException ex)
      {
         throw new DetailedException(MessageResources.getString(268687)+element+MessageResources.getString(268696)+ xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

/**
 * readDouble turns an empty element into NumberFormatException, so here an empty element gets the
 * number message, as it does in readLongElement.
 */
protected static double readDoubleElement( XMLStreamReader xr, String element)
               throws DetailedException
   {
      String tag = "";
      try
      {
         nextStartElement(xr);
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, element);
         return readDouble(xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(NumberFormatException ex)
      {
         throw new DetailedException(MessageResources.getString(268687)+element+MessageResources.getString(268696)+ xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

/**
 * An empty element, text with spaces, or an out-of-range value such as 3000000000 fails in readInt
 * and is reported with the number message.
 */
protected static int readIntElement( XMLStreamReader xr, String element)
              throws DetailedException
   {
      String tag = "";
      try
      {
         nextStartElement(xr);
         tag = xr.getLocalName();
         xr.require(XMLStreamConstants.START_ELEMENT, null, element);
         return readInt( xr);
      }
      catch(XMLStreamException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(NumberFormatException ex)
      {
         throw new DetailedException(MessageResources.getString(268687)+element+MessageResources.getString(268696)+ xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
      catch(IllegalArgumentException ex)
      {
         throw new DetailedException(MessageResources.getString(266699)+tag+MessageResources.getString(266713)+element+MessageResources.getString(266721)+xr.getLocation().getLineNumber()+MessageResources.getString(378));
      }
   }

}   // end XmlReaderBase class
