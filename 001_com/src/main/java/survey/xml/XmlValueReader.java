package survey.xml;

import app.strings.StringTable;
import com.bridalix.survey.business.SurveyException2;
import com.bridalix.survey.util.Utilities;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Static helpers for reading simple values from a StAX cursor. Every read expects the cursor on a
 * start element and leaves it on that element's text event.
 */
public abstract class XmlValueReader {

  /**
   *  Moves the cursor past the current start element and returns its text,
   *  or null if the element is empty.
   */
  protected static String readText(XMLStreamReader reader_p)
    throws SurveyException2
  {
    try
    {
      // If the cursor already sits on an end element, there is no start element to read, so this
      // fails instead of picking up text from whatever follows.
      if (reader_p.getEventType()==XMLEvent.END_ELEMENT)
        throw new SurveyException2(StringTable.get(270231));

      reader_p.next();

      // Both <a/> and <a></a> produce an END_ELEMENT right after the start, and both are returned
      // as null.
      if (reader_p.getEventType()==XMLEvent.END_ELEMENT)
        return null;

      // A child element means this is not a simple value, so it is rejected.
      if (reader_p.getEventType()==XMLEvent.START_ELEMENT)
        throw new SurveyException2(StringTable.get(270187));

      // If the first content is something other than text, such as a comment or processing
      // instruction, null is returned.
      if (!reader_p.hasText())
        return null;

      // Only this one text event is read. The cursor stays on it, not on the end element, and the
      // next nextElementName call skips the end tag.
      int ofs = reader_p.getTextStart();
      int length = reader_p.getTextLength();
      // getTextCharacters exposes the reader's own buffer, which may be overwritten by the next
      // call to next(), so the characters are copied here.
      return new String(reader_p.getTextCharacters(), ofs, length);
    }
    catch (javax.xml.stream.XMLStreamException ex_p)
    {
      throw new SurveyException2(StringTable.get(270304) + reader_p.getLocation().getLineNumber() + StringTable.get(270155) + Utilities.getStackTraceAsString(ex_p));
    }
  }

  /**
   *  Reads the text of the current element as a long.
   */
  protected static long readLong(XMLStreamReader reader_p) throws SurveyException2 {
    // An empty element yields null, and the Long constructor rejects null with a
    // NumberFormatException. readNamedLong reports that as a number error.
    String str = readText(reader_p);
    return new Long(str).longValue();
  }

  /**
   *  Reads the text of the current element as an int.
   */
  protected static int readInt(XMLStreamReader reader_p) throws SurveyException2 {
    String str = readText(reader_p);
    // As with readLong, an empty element reaches the Integer constructor as null and raises a
    // NumberFormatException.
    return new Integer(str).intValue();
  }

  /**
   *  Reads the text of the current element as a double.
   */
  protected static double readDouble(XMLStreamReader reader_p) throws SurveyException2 {
    String str = readText(reader_p);
    if (str == null)
      throw new NumberFormatException();
    return new Double(str).doubleValue();
  }

  /**
   *  Reads the text of the current element as a boolean by comparing
   *  the lowercased text with the expected flag value.
   */
  protected static boolean readBoolean(XMLStreamReader reader_p) throws SurveyException2 {
    String str = readText(reader_p);
    // The text is lowercased first so the match ignores case. Any other text, or an empty
    // element, reads as false rather than raising an error.
    return str != null && str.toLowerCase().equals(StringTable.get(71044));
  }

  /**
   *  Advances the cursor to the next start element and returns its local name.
   */
  protected static String nextElementName(XMLStreamReader reader_p) throws SurveyException2 {
    try {
      // End tags, text and comments between elements are skipped. The loop stops with the cursor
      // on the next start element, which is where readText expects it.
      while (reader_p.hasNext()) {
        reader_p.next();
        if (reader_p.getEventType()==XMLEvent.START_ELEMENT)
          return reader_p.getLocalName();
      }
      // The stream ended before another start element appeared.
      throw new SurveyException2(StringTable.get(270082));
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(270115) + reader_p.getLocation().getLineNumber() + StringTable.get(270155) + Utilities.getStackTraceAsString(ex_p));
    }
  }

  /**
   *  Checks that the cursor is on the expected start element and reads its text.
   */
  protected static String readTextElement(XMLStreamReader reader_p)
    throws SurveyException2
  {
    String local = null;
    try {
      // The name is captured before require so the error message can show which element was
      // actually found.
      local = reader_p.getLocalName();
      // A null namespace URI means the namespace is not checked, only the event type and local
      // name. A mismatch throws an XMLStreamException.
      reader_p.require(XMLEvent.START_ELEMENT, null, StringTable.get(270067));
      return readText(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(270067) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(270067) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }

  /**
   *  Checks that the cursor is on the expected start element and reads its text.
   */
  protected static String readStringElement(XMLStreamReader reader_p)
    throws SurveyException2
  {
    String local = null;
    try {
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, StringTable.get(270051));
      return readText(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(270051) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(270051) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }


  /**
   *  Checks that the cursor is on the expected start element and reads its text.
   */
  protected static String readAttributeElement(XMLStreamReader reader_p)
    throws SurveyException2
  {
    String local = null;
    try {
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, StringTable.get(270032));
      return readText(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(270032) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(270032) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }

  /**
   *  Checks that the cursor is on the expected start element and reads its text.
   */
  protected static String readEnumElement(XMLStreamReader reader_p)
    throws SurveyException2
  {
    String local = null;
    try {
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, StringTable.get(270012));
      return readText(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(270012) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(270012) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }

  /**
   *  Checks that the cursor is on the expected start element and reads its text.
   */
  protected static String readGroupElement(XMLStreamReader reader_p)
    throws SurveyException2
  {
    String local = null;
    try {
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, StringTable.get(269998));
      return readText(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(269998) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(269998) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }

  /**
   *  Checks that the cursor is on the expected start element and reads its text.
   */
  protected static String readHeaderElement(XMLStreamReader reader_p)
    throws SurveyException2
  {
    String local = null;
    try {
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, StringTable.get(269983));
      return readText(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(269983) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + StringTable.get(269983) + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }

  /**
   *  Advances to the next start element, checks that it is named name_p
   *  and reads its text.
   */
  protected static String readNamedText(XMLStreamReader reader_p, String name_p)
    throws SurveyException2
  {
    String local = "";
    try {
      // The returned name is not used here. It is read again below so the check goes through
      // require and its error message. A SurveyException2 from this call passes straight through.
      nextElementName(reader_p);
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, name_p);
      return readText(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }

  /**
   *  Advances to the next start element, checks that it is named name_p
   *  and reads its text as a boolean.
   */
  protected static boolean readNamedBoolean(XMLStreamReader reader_p, String name_p)
    throws SurveyException2
  {
    String local = "";
    try {
      nextElementName(reader_p);
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, name_p);
      return readBoolean(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }


	/**
	 *  Advances to the next start element, checks that it is named name_p
	 *  and reads its text as a long.
	 */
	protected static long readNamedLong (XMLStreamReader reader_p, String name_p)
     throws SurveyException2
  {
    String local = "";
    try {
      nextElementName(reader_p);
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, name_p);
      // Non-numeric text raises a NumberFormatException, which is caught below before the general
      // IllegalArgumentException. This gives it its own message naming the field.
      return readLong(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (NumberFormatException ex_p) {
      // NumberFormatException extends IllegalArgumentException, so it has to be caught first.
      // Otherwise a bad number would be reported as a wrong element name.
      throw new SurveyException2(StringTable.get(269966) + name_p + StringTable.get(269975) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }

	/**
	 *  Advances to the next start element, checks that it is named name_p
	 *  and reads its text as a double.
	 */
	protected static double readNamedDouble (XMLStreamReader reader_p, String name_p)
     throws SurveyException2
  {
    String local = "";
    try {
      nextElementName(reader_p);
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, name_p);
      // Unlike the long and int readers, an empty element here gives null text. That null goes to
      // the Double constructor rather than through readText's null return path.
      return readDouble(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (NumberFormatException ex_p) {
      throw new SurveyException2(StringTable.get(269966) + name_p + StringTable.get(269975) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }

	/**
	 *  Advances to the next start element, checks that it is named name_p
	 *  and reads its text as an int.
	 */
	protected static int readNamedInt (XMLStreamReader reader_p, String name_p)
     throws SurveyException2
  {
    String local = "";
    try {
      nextElementName(reader_p);
      local = reader_p.getLocalName();
      reader_p.require(XMLEvent.START_ELEMENT, null, name_p);
      return readInt(reader_p);
    } catch (XMLStreamException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (NumberFormatException ex_p) {
      throw new SurveyException2(StringTable.get(269966) + name_p + StringTable.get(269975) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    } catch (IllegalArgumentException ex_p) {
      throw new SurveyException2(StringTable.get(267978) + local + StringTable.get(267992) + name_p + StringTable.get(268000) + reader_p.getLocation().getLineNumber() + StringTable.get(325));
    }
  }

}
