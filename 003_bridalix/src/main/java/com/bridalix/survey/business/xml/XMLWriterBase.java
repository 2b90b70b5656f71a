/*
 * Helpers for the XML writers. Each element is built as one complete string, turned into bytes
 * with the given charset (or the system encoding for null) and written with a single write.
 * IOException is rethrown unchecked, so the writers need no throws clauses.
 */
package com.bridalix.survey.business.xml;

import com.bridalix.survey.business.SystemGlobals;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Base of the XML writers: writes one-line value elements. A null charset means the system
 * character encoding; write errors come out as UncheckedIOException.
 */
public abstract class XMLWriterBase {

	/** Writes indent&lt;name&gt;value&lt;/name&gt; and a line break. */
	protected static void writeElement(OutputStream os, String indent, String name, long value, String charset) {
		// The long is written in decimal, for example 42 becomes <id>42</id>.
		writeElement(os, indent, name, String.valueOf(value), charset);
	}

	protected static void writeElement(OutputStream os, String indent, String name, String value, String charset) {
		// A null value gives an empty element. The value goes in without escaping, so it must hold
		// no markup characters.
		put(os, indent + "<" + name + ">" + (value == null ? "" : value) + "</" + name + ">\r\n", charset);
	}

	/** Writes the text in a CDATA section; nothing for null text. */
	protected static void writeTextElement(OutputStream os, String indent, String name, String text, String charset) {
		// An empty string still writes an empty CDATA element. Only null writes nothing. The text
		// must not contain the CDATA end marker.
		if (text != null)
			put(os, indent + "<" + name + "><![CDATA[" + text + "]]></" + name + ">\r\n", charset);
	}

	private static void put(OutputStream os, String s, String charset) {
		try {
			// The whole string is turned into bytes first, so a failure in encoding leaves nothing
			// partly written for that element.
			os.write(s.getBytes(charset != null ? charset : SystemGlobals.getCharacterEncoding()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
