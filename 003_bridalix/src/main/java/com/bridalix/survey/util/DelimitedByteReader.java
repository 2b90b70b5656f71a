/*
 * Adapter over ByteTokenizer: the constructor passes the buffer, its used length and the delimiter
 * straight up, and each method here forwards to one tokenizer method.
 */
package com.bridalix.survey.util;

import java.io.UnsupportedEncodingException;

/**
 * Reads the delimited fields of a byte line (for example a CSV line of an invitee file) under the
 * names this version's callers use; ByteTokenizer does the work.
 */
public class DelimitedByteReader extends ByteTokenizer {
	public DelimitedByteReader(byte[] buffer, int length, char delimiter) {
		super(buffer, length, delimiter);
	}

	public int getColumnCount() { return countTokens(); }

	public boolean hasMoreFields() { return hasMore(); }

	public boolean hasNext() { return hasMore(); }

	/** The current field, trimmed, decoded with the encoding; the reader moves past it. */
	public String nextField(String encoding) throws UnsupportedEncodingException { return readString(encoding); }

	/**
	 * Both this and nextField call readString, so mixing them reads one sequence of fields.
	 */
	public String nextToken(String encoding) throws UnsupportedEncodingException { return readString(encoding); }
}
