package com.bridalix.survey.business.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Static helpers the XML readers share for reading values from a StAX cursor. A read expects the
 * cursor on a start element, returns the element's text (CDATA included) and leaves the cursor on
 * the element's end tag. Numbers that do not parse throw NumberFormatException.
 */
public abstract class AbstractXmlReader {

	/** Reads the text of the current element. */
	protected static String readText(XMLStreamReader reader) throws XMLStreamException {
		return reader.getElementText();
	}

	protected static int readInt(XMLStreamReader reader) throws XMLStreamException {
		return Integer.parseInt(readText(reader).trim());
	}

	protected static long readLong(XMLStreamReader reader) throws XMLStreamException {
		return Long.parseLong(readText(reader).trim());
	}

	protected static double readDouble(XMLStreamReader reader) throws XMLStreamException {
		return Double.parseDouble(readText(reader).trim());
	}

	/** Only "true" (any case) reads as true. */
	protected static boolean readBoolean(XMLStreamReader reader) throws XMLStreamException {
		return Boolean.parseBoolean(readText(reader).trim());
	}

	/** Moves the cursor to the next start element; false when the document ends first. */
	protected static boolean nextStartElement(XMLStreamReader reader) throws XMLStreamException {
		while (reader.hasNext()) {
			if (reader.next() == XMLStreamReader.START_ELEMENT)
				return true;
		}
		return false;
	}

	/** Moves to the next start element, which must be named name, and reads its text. */
	protected static String getStringValue(XMLStreamReader reader, String name) throws XMLStreamException {
		nextStartElement(reader);
		reader.require(XMLStreamReader.START_ELEMENT, null, name);
		return readText(reader);
	}

	protected static int getIntValue(XMLStreamReader reader, String name) throws XMLStreamException {
		return Integer.parseInt(getStringValue(reader, name).trim());
	}

	protected static long getLongValue(XMLStreamReader reader, String name) throws XMLStreamException {
		return Long.parseLong(getStringValue(reader, name).trim());
	}

	protected static double getDoubleValue(XMLStreamReader reader, String name) throws XMLStreamException {
		return Double.parseDouble(getStringValue(reader, name).trim());
	}

	protected static boolean getBooleanValue(XMLStreamReader reader, String name) throws XMLStreamException {
		return Boolean.parseBoolean(getStringValue(reader, name).trim());
	}

	// The readers name the same reads differently; these forward to the reads above.

	protected static String readString(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String readElementText(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String getElementText(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static int getElementInt(XMLStreamReader reader) throws XMLStreamException { return readInt(reader); }
	protected static long getElementLong(XMLStreamReader reader) throws XMLStreamException { return readLong(reader); }
	protected static double getElementDouble(XMLStreamReader reader) throws XMLStreamException { return readDouble(reader); }
	protected static String readAttributeName(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String readAttributeKey(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String readAttributeValue(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String getAttributeName(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String getAttributeValue(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String getReportTextName(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String getReportTextValue(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String getRawDataName(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static String getRawDataValue(XMLStreamReader reader) throws XMLStreamException { return readText(reader); }
	protected static boolean nextElement(XMLStreamReader reader) throws XMLStreamException { return nextStartElement(reader); }
	protected static boolean skipToNextElement(XMLStreamReader reader) throws XMLStreamException { return nextStartElement(reader); }
	protected static boolean moveToNextStartElement(XMLStreamReader reader) throws XMLStreamException { return nextStartElement(reader); }
}
