package com.bridalix.survey.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

/**
 * Splits a byte array into tokens that are separated by a single delimiter character.
 * Navigation works with a cursor: check with <tt>hasMore</tt> whether a token is left, then
 * either skip it with <tt>advance</tt> or read it with one of the read methods, which move the
 * cursor past the token.
 */
public class ByteTokenizer {

    /**
     * Size of the scratch array that readString decodes. A token longer than this cannot be copied
     * into it by readBytes.
     */
    private static final int BUFFER_SIZE = 1000;
    private byte[] buffer;
    private char delimiter;
    /**
     The index in the buffer where the tokenized data starts.
     */
    private int offset;
    /**
     The number of valid bytes in the buffer, starting from offset.
     */
    private int length;
    /**
     position points to the current (begin of the token) cursor-position in buffer. The value is
     set to -1 when the end of the buffer is reached
     */
    private int position;
    
    // Constructors ----------------------------

    private ByteTokenizer(char delimiter) {
        // Sets only the delimiter. The buffer stays null until setBuffer runs, which is why
        // toString checks for null.
        this.delimiter = delimiter;
    }

    /**
     * Creates a ByteTokenizer that works on a byte array.
     * @param buffer The byte array to work on.
     * @param length The number of bytes that are valid in the byte array, starting from index 0.
     * @param delimiter The delimiter used to terminate the tokens.
     */
    public ByteTokenizer(byte[] buffer, int length, char delimiter) {
        this(delimiter);
        // An empty array with length 0 is accepted here and yields no tokens.
        setBuffer(buffer, 0, length);
    }

    /**
     * The number of bytes that are valid in the byte array, starting from the offset.
     */
    public int getSize() {
        return length;
    }

    /**
     * Return the number of tokens in this buffer, that is, the number of delimiters found in it
     * and if there would have been at least one byte, incremented by one.
     */
    public synchronized int countTokens() {
        // Example with ',' as delimiter: "a,b" counts 1 delimiter plus 1, so 2; "a," also gives 2,
        // counting the empty token after the delimiter; no bytes gives 0.
        int count = 0;
        int endPos = offset + length;
        for (int i = offset; i < endPos; i++) {

            if (buffer[i] == delimiter) {
                count++;
            }
        }
        if (getSize() > 0) {
            count++;
        }
        return count;
    }

    /**
     * The delimitier used to terminate the tokens in the buffer.
     */
    public void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * Get the delimitier used to terminate the tokens in the buffer.
     */
    public char getDelimiter() {
        return delimiter;
    }

    /**
     * Set the buffer to work on.
     * 
     * @param buffer The byte array to work on.
     * @param offset The start position, that is, the position for the buffer from which this
     *        ByteTokenizer should start taking the first token.
     * @param length The number of bytes that are valid in the byte array, starting from offset.
     */
    public synchronized void setBuffer(byte[] buffer, int offset, int length) {
        if (buffer == null) {

            throw new IllegalArgumentException(StringTable.getString(220595));
        } else if (offset < 0 || offset >= buffer.length && buffer.length > 0) {

            // An offset equal to buffer.length is let through only for an empty array. For an
            // empty array, any larger offset fails the length check below, because buffer.length -
            // offset is then negative.
            throw new IllegalArgumentException(StringTable.getString(220614) + offset);
        } else if (length < 0 || length > buffer.length - offset) {

            // The data may reach the end of the array but never beyond it.
            throw new IllegalArgumentException(StringTable.getString(220636) + length);
        }
        this.buffer = buffer;
        this.position = offset;
        this.offset = offset;
        this.length = Math.min(buffer.length - offset, length);
    }

    /**
     * Is there another token left to tokenize?
     * @return <true> if there is another token left (at the current position) to tokenize,
     *     otherwise <false>.
     */
    public synchronized boolean hasMore() {                
        // edge case: a delimiter as the last byte leaves an empty last token at the end of the data
        if (position == offset + length && position > 0 && buffer[position - 1] == delimiter) {
            // Example: after reading "a" from "a,", position is 2, one past the last byte. That
            // still counts as a token, the empty one after the comma. The position > 0 test keeps
            // position - 1 a valid index.
            return true;
        }
        // A position of -1 means the last token has been consumed.
        return position >= 0 && position < offset + length;
    }

    /**
     * Check whether we're at a delimiter position. Throw an exception if there is no next token,
     * since you only call this method when you expect there is a next token, so we should not
     * hide this erroneous situation from you with our default fall back behavior.
     */
    public synchronized boolean isAtDelimiter() {
        if (hasMore() == false) {
            throw new NoSuchElementException(StringTable.getString(220509));
        }
        // edge case: the last token ends with a delimiter, but the postion points to one index past the last byte
        if (position == offset + length && buffer[position - 1] == delimiter) {
            // The empty trailing token sits one past the last byte, so it is treated as being at a
            // delimiter.
            return true;
        }
        return position >= 0 && position < offset + length && buffer[position] == delimiter;
    }

    /**
     * Moves to the next token, if there is one.
     * Use hasMore to check whether there is a next token before you advance. You must do this,
     * otherwise you'll end up with unwanted exceptions.
     */
    public synchronized boolean advance() {
        if (hasMore() == false) {
            throw new NoSuchElementException(StringTable.getString(220509));
        } else if (position > 0 && position < buffer.length && buffer[position] == delimiter) {
            // The current token is empty, so only its delimiter is skipped.
            ++position;
        }
        else if (position >= 0) {
            // Jumps just past the next delimiter. If none is left this was the last token, and
            // position stays -1.
            position = findDelimiter(position);
            if (position != -1) {
                ++position;
            }
        }
        // Reports whether a token follows, so callers can loop on the return value.
        return hasMore();
    }

    /**
     * Parse the current token as a decimal long value and advance the tokenizer.
     * Use hasMore to be able decide if there is a next token.
     */
    public long readLong() throws NumberFormatException {
        return readNumber(10); // default radix == 10
    }

    /**
     * Parse the current token as a number in the given radix (10 or 16) and advance the tokenizer.
     * Use hasMore to be able decide if there is a next token.
     */
    public synchronized long readNumber(int radix) throws NumberFormatException {
        if (radix != 10 && radix != 16) {
            throw new IllegalArgumentException(StringTable.getString(220564) + radix);
        } else if (hasMore() == false) {
            throw new NoSuchElementException(StringTable.getString(220509));
        }
        int findDelimiter = findDelimiter(position);
        // The local offset here holds the token length, not the field. Example: "12,x" at position
        // 0 finds the delimiter at 2, so the length is 2.
        int offset = findDelimiter == -1 ? this.offset + this.length - position : findDelimiter - position;
        if (offset > 0) {
            long number = parseNumber(buffer, position, offset, radix);
            // After the last token the cursor becomes -1, otherwise it moves past the delimiter.
            position = findDelimiter == -1 ? -1 : findDelimiter + 1;
            return number;
        } else {
            // An empty token cannot be parsed. Position is left unchanged, so the token is not
            // consumed.
            throw new NumberFormatException(StringTable.getString(220580));
        }
    }    

    /**
     * Read all bytes from the data up to the delimiter as a trimmed String
     * and advance the tokenizer.
     * Use hasMore to be able decide if there is a next token.
     */
    public synchronized String readString(String encoding) throws UnsupportedEncodingException {
        // The token is copied to index 0 of a zero-filled array that is larger than the token.
        byte[] bytes = new byte[BUFFER_SIZE];
        readBytes(bytes, 0);
    	// trim also drops the zero bytes left after the token. It also drops whitespace inside the
    	// token at either end.
    	return new String(bytes, encoding).trim();
    }    
        
    /**
     * Read the bytes from the data up to but excluding the delimiter and advance the tokenizer.
     * If a null byte[] parameter is specified an exception is thrown - IllegalArgumentException.
     * If the tokenizer is pointing at no token, an exception is thrown - NoSuchElementException
     * @param dest The destination byte array, must not be <null>.
     * @param offset The position within the destination array from which the first byte will be put.
     *                         must be between 0 (inclusive) and the length of the array (exclusive).
     * @returns The number of bytes read.
     */
    public synchronized int readBytes(byte[] dest, int offset) {
        if (dest == null) {
            throw new IllegalArgumentException(StringTable.getString(220542));
        } else if (offset < 0 || offset >= dest.length) {
            throw new IllegalArgumentException(StringTable.getString(220291) + offset);
        } else if (hasMore() == false) {
            throw new NoSuchElementException(StringTable.getString(220509));
        }
        int findDelimiter = findDelimiter(position);
        // An empty token gives 0 here. The dest offset check above still requires offset <
        // dest.length.
        int numBytes = findDelimiter == -1 ? this.offset + this.length - position : findDelimiter - position;
        // dest needs room for numBytes from offset. Otherwise arraycopy throws and the cursor does
        // not move.
        System.arraycopy(buffer, position, dest, offset, numBytes);
        position = findDelimiter == -1 ? -1 : findDelimiter + 1;
        return numBytes;
    }    

    /**
     * The current token of this tokenizer, if it is not empty, is set as the buffer
     * of the specified tokenizer, and this tokenizer is advanced. When there is no
     * next position (and therefore this tokenizer does not point at a token) an exception
     * is thrown - NoSuchElementException.
     * @param toTokenizer The tokenizer to receive a copy of the current byte token. Must not 
     *                  be <null>.
     */
    public synchronized void copyTokenTo(ByteTokenizer toTokenizer) {
        if (toTokenizer == null) {
            throw new IllegalArgumentException(StringTable.getString(220524));
        } else if (hasMore() == false) {
            throw new NoSuchElementException(StringTable.getString(220509));
        }
        int findDelimiter = findDelimiter(position);
        if (findDelimiter == -1 && offset + length - position > 0) {
            // The target tokenizer is given this same array, not a copy of the bytes, so both see
            // later changes to it.
            toTokenizer.setBuffer(buffer, position, offset + length - position);
        } else if (findDelimiter - position > 0) {
            toTokenizer.setBuffer(buffer, position, findDelimiter - position);
        }
        position = findDelimiter == -1 ? -1 : findDelimiter + 1;
    }

    /**
     * Check if the current token starts with the specified string.
     * @param toMatch The string to match. May not be <null> or empty
     * @return <true> If the token starts with the specified string. Be aware that it  
     * can also start with the string and contain additional information after it
     * (that is not at the next position). If you do not want this behavior, you will 
     * have to check also comparing the size of the returned value from readBytes with
     * the <tt>length</tt> in this value.
     * If the string does not match, if it appears after the first byte of the token, if
     * it is longer than the token length, <false> is returned.
     */
    public synchronized boolean matches(String toMatch) {
        if (toMatch == null || toMatch.length() == 0) {
            throw new IllegalArgumentException(StringTable.getString(220485));
        } else if (hasMore() == false) {
            throw new NoSuchElementException(StringTable.getString(220509));
        }
        int findDelimiter = findDelimiter(position);
        int endPosition = findDelimiter == -1 ? offset + length : findDelimiter;
        int tokenLength = endPosition - position;
        int matchLength = toMatch.length();
        // A token shorter than toMatch can never start with it.
        if (matchLength > tokenLength) {
            return false;
        }
        // compare each char one-by-one. We avoid string creation with string.equals(..) or such..
        int matchPosition = position;
        int toMatchPosition = 0;
        while (matchPosition < endPosition && toMatchPosition < matchLength) {
            // Bytes are signed, so a byte of 0x80 or above becomes negative and never equals a
            // char. Only characters below 128 can match.
            if (buffer[matchPosition] != toMatch.charAt(toMatchPosition)) {
                return false;
            }
            ++matchPosition;
            ++toMatchPosition;
        }
        // Reaching here means toMatch is a prefix of the token, not necessarily all of it.
        return true;
    }

    /**
     * Returns the current internal byte buffer as a String
     */
    public String toString() {
        String s = "";
        if (buffer != null) {
            // Decodes with the platform default charset.
            s = new String(buffer, offset, length);
        }
        return s;
    }

    /**
     * Write the next tokens from the current position to the specified OutputStream,
     * or, when the specified count is -1, everything until the end of the buffer.
     * After writing the tokens, the position is set behind the delimiter that ends
     * the written tokens.
     * @param count The number of tokens to write. If <tt>-1</tt> is specified, this means
     *              all until the end of the buffer.
     * @param out The OutputStream to which the tokens should be written.
     *
     * @throws NoSuchElementException if there is no more (as determined by a hasMore() call),
     *         just as any other tokenizer read-method when there is no more stuff to 
     *         read.
     */
    public synchronized void writeTokens(int count, OutputStream out) 
            throws IOException {
        
        if (out == null) {            
            throw new IllegalArgumentException(StringTable.getString(220424));
        } else if (count < -1) {            
            throw new IllegalArgumentException(
                    StringTable.getString(220446) + count);
        } else if (count == 0) {
            // A count of 0 returns before the hasMore check, so it never throws at the end of the
            // data.
            return;
        } else if (hasMore() == false) {            
            throw new NoSuchElementException(StringTable.getString(220465));
        }
        if (count == -1) {
            // until end of this buffer
            out.write(buffer, position, offset + length - position);
            position = offset + length; // end this buffer
        } else {
            // Example: on "a,b,c" at position 0 with count 2, the loop stops at the comma at index
            // 3, writes "a,b" and leaves position at 4.
            int toPos = offset + length; // the after the token end position
            int tokens = 0;
            // count the tokens to find where the last requested one ends
            for (int i = position; i < offset + length; i++) {
                if (buffer[i] == delimiter) {
                    ++tokens;
                    if (tokens == count) {
                        // The delimiter ending the last requested token is excluded from the
                        // output.
                        toPos = i;
                        break;
                    }                    
                }           
                else if (i == offset + length - 1) {
                    // special case: the last token - not seperated by a delimiter
                    ++tokens;
                    // The final token has no delimiter after it, so it ends at the data end.
                    toPos = offset + length;
                }                
            }            
            // If no token was counted, nothing is written and position is unchanged.
            if (tokens > 0) {
                // write tokens
                out.write(buffer, position, toPos - position);
                // set the position to after the read tokens || mark as end if last
                position = (toPos == offset + length ? -1 : toPos + 1);
            }                
        }        
    }
    
    
    /**
     * Write the last tokens of the buffer to the specified OutputStream, counted from the
     * end, or, when the specified count is -1, everything from the current position until
     * the end of the buffer. After writing, the position is set to the end of the buffer.
     *
     * @param count The number of tokens to write. If <tt>-1</tt> is sepcified, this means
     *              all until the end of the buffer.
     * @param out The OutputStream to which the tokens should be written.
     *
     * @throws IOException If there is an error writing to the specified OutputStream
     *
     * @throws NoSuchElementException if there is no more (as determined by a hasMore() call),
     *         just as any other tokenizer read-method.
     */
    public synchronized void writeTokensFromEnd(int count, OutputStream out) 
            throws IOException {
        
        if (out == null) {  
            throw new IllegalArgumentException(StringTable.getString(220424));
        } else if (count < -1) {            
            throw new IllegalArgumentException(
                    StringTable.getString(220446) + count);
        } else if (count == 0) {
            // nothing to do..
            return; 
        } else if (hasMore() == false) {            
            throw new NoSuchElementException(StringTable.getString(220465));
        }
                
        if (count == -1) {
            // until end of the buffer
            out.write(buffer, position, offset + length - position);
            position = offset + length;
        }
        else {
            // Example: on "a,b,c" with count 2, the scan from the end meets commas at 3 and 1, so
            // position becomes 2 and "b,c" is written.
            int tokens = 0;            
            for (int i = offset + length - 1; i >= offset; i--) {
                if (buffer[i] == delimiter) {
                    ++tokens;
                    if (tokens == count) {
                        position = i + 1;
                        break;
                    }                    
                }           
                else if (i == offset) {
                    // special case: the first token - not seperated by a delimiter
                    ++tokens; 
                    position = offset;
                }                
            }            
            if (tokens > 0) {                
                out.write(buffer, position, offset + length - position);
                // set the position to the end of the buffer
                position = offset + length;
            }                
        }                 
    }
    

    // Protected methods

    protected int getOffset() {
        return offset;
    }

    /**
     * The index must lie inside the data, from offset up to but excluding offset + length. Neither
     * the end position nor -1 can be set this way.
     */
    protected synchronized void setIndex(int index) {
        if (index < offset) {
            throw new IllegalArgumentException(StringTable.getString(220339) + index);
        } else if (index >= offset + length) {
            throw new IllegalArgumentException(StringTable.getString(220380) + index);
        }
        position = index;
    }

    protected synchronized int getPosition() {
        return position;
    }

    // Helper methods
    
    private int findDelimiter(int startIndex) {
        // Searches only up to the end of the data. It returns -1 when no delimiter is found,
        // including when startIndex is already at or past the end.
        int endIndex = offset + length;
        for (int i = startIndex; i < endIndex; i++) {
            if (buffer[i] == delimiter) {
                return i;
            }
        }
        return -1;
    }
        
    /**
     * Parse a number with radix 10 or 16 (including hex alpha digits). A negative number may
     * be specified by starting with a '-'.
     * 
     * @param reqBuffer The array buffer to parse the number from. An exception will be throws when it 
     *                 <tt>null</tt>.
     * @param start The position in the reqBuffer array where to start. Must be between 
     *             <tt>0</tt> (inclusive) and <tt>reqBuffer.length</tt>.
     * @param size The number of bytes to parse. Must be > than zero.
     * @return The parsed number.
     * 
     * @throws NumberFormatException If while parsing any non-radix digit is encountered.
     */
    private long parseNumber(byte[] reqBuffer, int start, int size, int radix) 
    throws NumberFormatException {
        if (reqBuffer == null) {
            
            throw new IllegalArgumentException(StringTable.getString(220276));
        } else if (start < 0 || start >= reqBuffer.length) {
            
            throw new IllegalArgumentException(StringTable.getString(220291) + start);
        } else if (size < 1) {
            
            throw new IllegalArgumentException(StringTable.getString(220307) + size);
        }        
        // Only '-' is accepted as a sign. A leading '+' fails as a non-digit.
        boolean isPositive = true;
        // check for explicit sign
        if (reqBuffer[start] == '-' ) {
            // discount this position
            isPositive = false;
            --size;
            ++start;            
        }
        long value = 0;
        
        if (radix == 10) {
            for (int i = start; i < start + size && i < reqBuffer.length; i++) {
                // Digits are accumulated most significant first. Example: "42" gives 4*10+2 = 42;
                // in radix 16, "1F" gives 1*16+15 = 31.
                value *= radix;                
                int newDigit = reqBuffer[i] - '0';
                if (newDigit >= 0  && newDigit <= 9 ) {
                    value += newDigit;
                }
                else {
                    // invalid radix digit!
                    throw new NumberFormatException(StringTable.getString(220323) + reqBuffer[i]);                   
                }
            }
        }
        else if (radix == 16) {
            for (int i = start; i < start + size && i < reqBuffer.length; i++) {
                value *= radix;
                char req = (char)reqBuffer[i];
                int newDigit;
                if (req >= '0' && req <= '9') {
                    newDigit = req - '0';
                }
                else if (req >= 'a' && req <= 'f') {
                    newDigit = req - 'a' + 10;
                }
                else if (req >= 'A' && req <= 'F') {
                    newDigit = req - 'A' + 10;
                }
                else {
                    // invalid radix digit!
                    throw new NumberFormatException(StringTable.getString(220323) + req);                   
                }        
                value +=  newDigit;
            }
        }                
        // The sign is applied once, after all digits are parsed.
        return isPositive ? value : -value;
    }       
}
