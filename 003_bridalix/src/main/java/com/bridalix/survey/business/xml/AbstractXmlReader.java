/*
 * Static StAX helpers for XML readers, all built on two primitives: readText for the current
 * element and nextStartElement for moving forward. The getXxxValue methods combine both and check
 * the element name first. The many one-line aliases only forward, so a change to readText or
 * nextStartElement affects every alias. Callers must keep the cursor order: the read methods
 * expect a start element, and afterwards the cursor is on that element's end tag.
 */
package com.bridalix.survey.business.xml;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Static helpers the XML readers share for reading values from a StAX cursor. A read expects the
 * cursor on a start element, returns the element's text (CDATA included) and leaves the cursor on
 * the element's end tag. Numbers that do not parse throw NumberFormatException; an element that is
 * not the one expected, or XML that does not read, throws IllegalArgumentException.
 */
public abstract class AbstractXmlReader {

	/** Reads the text of the current element. */
	protected static String readText(XMLStreamReader reader) {
		try {
			// StAX getElementText fails on nested child elements, and that failure surfaces as
			// IllegalArgumentException.
			return reader.getElementText();
		} catch (XMLStreamException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	protected static int readInt(XMLStreamReader reader) {
		// Surrounding whitespace is trimmed, so indented numbers still parse.
		return Integer.parseInt(readText(reader).trim());
	}

	protected static long readLong(XMLStreamReader reader) {
		return Long.parseLong(readText(reader).trim());
	}

	protected static double readDouble(XMLStreamReader reader) {
		return Double.parseDouble(readText(reader).trim());
	}

	/** Only "true" (any case) reads as true. */
	protected static boolean readBoolean(XMLStreamReader reader) {
		// Any other text, such as "1" or "yes", reads as false without an error.
		return Boolean.parseBoolean(readText(reader).trim());
	}

	/** Moves the cursor to the next start element; false when the document ends first. */
	protected static boolean nextStartElement(XMLStreamReader reader) {
		try {
			while (reader.hasNext()) {
				// Text, comments and end tags are skipped until a start element is found.
				if (reader.next() == XMLStreamReader.START_ELEMENT)
					return true;
			}
			return false;
		} catch (XMLStreamException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Moves to the next start element, which must be named name, and reads its text. */
	protected static String getStringValue(XMLStreamReader reader, String name) {
		nextStartElement(reader);
		// The error message names both elements and the line, so the cursor's position can be
		// traced.
		if (!name.equals(reader.getLocalName()))
			throw new IllegalArgumentException("Element was <" + reader.getLocalName() + "> but <" + name + "> was expected (line "
					+ reader.getLocation().getLineNumber() + ")");
		return readText(reader);
	}

	protected static int getIntValue(XMLStreamReader reader, String name) {
		// The name check and parse happen in one call; a mismatch or bad number aborts the read.
		return Integer.parseInt(getStringValue(reader, name).trim());
	}

	protected static long getLongValue(XMLStreamReader reader, String name) {
		return Long.parseLong(getStringValue(reader, name).trim());
	}

	protected static double getDoubleValue(XMLStreamReader reader, String name) {
		return Double.parseDouble(getStringValue(reader, name).trim());
	}

	protected static boolean getBooleanValue(XMLStreamReader reader, String name) {
		// Unlike the numeric reads, an unexpected value never fails here; it becomes false.
		return Boolean.parseBoolean(getStringValue(reader, name).trim());
	}

	// The readers name the same reads differently; these forward to the reads above.

	protected static String readString(XMLStreamReader reader) { return readText(reader); }
	protected static String readElementText(XMLStreamReader reader) { return readText(reader); }
	protected static String getElementText(XMLStreamReader reader) { return readText(reader); }
	protected static int getElementInt(XMLStreamReader reader) { return readInt(reader); }
	protected static long getElementLong(XMLStreamReader reader) { return readLong(reader); }
	protected static double getElementDouble(XMLStreamReader reader) { return readDouble(reader); }
	/**
	 * These attribute-named aliases read the element's text, not an XML attribute.
	 */
	protected static String readAttributeName(XMLStreamReader reader) { return readText(reader); }
	protected static String readAttributeKey(XMLStreamReader reader) { return readText(reader); }
	protected static String readAttributeValue(XMLStreamReader reader) { return readText(reader); }
	protected static String getAttributeName(XMLStreamReader reader) { return readText(reader); }
	protected static String getAttributeValue(XMLStreamReader reader) { return readText(reader); }
	protected static String getReportTextName(XMLStreamReader reader) { return readText(reader); }
	protected static String getReportTextValue(XMLStreamReader reader) { return readText(reader); }
	protected static String getRawDataName(XMLStreamReader reader) { return readText(reader); }
	protected static String getRawDataValue(XMLStreamReader reader) { return readText(reader); }
	/**
	 * Like nextStartElement, these return false when the document ends.
	 */
	protected static boolean nextElement(XMLStreamReader reader) { return nextStartElement(reader); }
	protected static boolean skipToNextElement(XMLStreamReader reader) { return nextStartElement(reader); }
	protected static boolean moveToNextStartElement(XMLStreamReader reader) { return nextStartElement(reader); }
}
