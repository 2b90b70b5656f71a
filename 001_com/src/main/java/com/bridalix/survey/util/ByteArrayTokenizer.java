package com.bridalix.survey.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

import strings.StringTable;

/**
 * Class to take a byte array of delimited values and parse through them. 
 */
public class ByteArrayTokenizer {
   /**
    * nextString copies a token into an array of this size, so a token longer than 1000 bytes makes
    * the copy throw IndexOutOfBoundsException.
    */
   private static final int BUFFER_SIZE = 1000;

   /**
    * The array is shared, not copied; copyTokenInto hands the same array to other tokenizers.
    */
   private byte[] data;
   private char delimiter;
   /**
    * start and length mark the window [start, start + length) inside data; position is an absolute
    * index into data.
    */
   private int start;
   private int length;
   /**
    * -1 once a final token with no delimiter after it has been consumed; hasMore is then false.
    */
   private int position;

   private ByteArrayTokenizer(char delimiter) {
      this.delimiter = delimiter;
   }

   /**
    * Constructor that wraps the first <tt>length</tt> bytes of an array of already-read bytes.
    */
   public ByteArrayTokenizer(byte[] data, int length, char delimiter) {
      this(delimiter);
      setBuffer(data, 0, length);
   }

   /**
    * Returns the number of bytes in the buffer from the starting position to its end.
    */
   public int getLength() {
      return length;
   }

   /**
    * Counts the delimiters in the buffer and adds one more when the buffer is not empty.
    */
   public synchronized int countDelimiters() {
      // Returns the token count, e.g. "a,b" gives 1 + 1 = 2, "a," gives 2 and an empty buffer
      // gives 0.
      int delimiters = 0;
      int end = start + length;
      for(int i = start; i < end; i++) {
         if(data[i] == delimiter) {
            delimiters++;
         }
      }
      
      if(getLength() > 0) {
         delimiters++;
      }
      
      return delimiters;
   }
   
   public void setDelimiter(char delimiter) {
      this.delimiter = delimiter;
   }

   public char getDelimiter() {
      return delimiter;
   }

   /**
    * Wraps the given array inside this tokenizer.
    *
    * @param offset  index to start within the received data to place in the internal buffer
    * @param length  number of bytes to buffer, starting at <tt>offset</tt>
    */ 
   public synchronized void setBuffer(byte[] data, int offset, int length) {
      if(data == null) {
         throw new IllegalArgumentException(StringTable.get(280662));
      }
      // An offset equal to data.length passes only with length 0, which the length check below
      // enforces, so a zero-length window can sit at the array end.
      if(offset < 0 || offset > data.length) {
         throw new IllegalArgumentException(StringTable.get(280681) + offset);
      }
      if(length < 0 || length > data.length - offset) {
         throw new IllegalArgumentException(StringTable.get(280703) + length);
      }

      this.data = data;
      position = offset;
      start = offset;
      // The check above already bounds length by data.length - offset, so this is always length.
      this.length = Math.min(data.length - offset, length);
   }

   /**
    * Returns true while a token remains: the current position lies inside the buffer, or
    * just past a delimiter that ends the buffer.
    */
   public synchronized boolean hasMore() {
      if(position == start + length && position > 0 && data[position-1] == delimiter) {
         // just past a trailing delimiter: an empty last token remains
         return true;
      }
      // A position of -1 (the last token consumed) makes this false.
      return position >= 0 && position < start + length;
   }

   /**
    * Returns true if the current position points at the current delimiter.
    */
   public synchronized boolean isAtDelimiter() {
      if(hasMore() == false) {
         throw new NoSuchElementException(StringTable.get(280576));
      }

      // hasMore only reports true at the window end when position > 0, so position - 1 is a valid
      // index here.
      if(position == start + length && data[position-1] == delimiter) {
         // just past a trailing delimiter
         return true;
      }
      if(position >= 0 && position < start + length && data[position] == delimiter) {
         return true;
      }

      return false;
   }

   /**
    * Advance to the next token and return true if there is a next token.  Return false if
    * there are no further tokens, where the current position is either at the end of the buffer,
    * or the buffer is empty.
    */
   public synchronized boolean advance() {
      if(hasMore() == false) {
         throw new NoSuchElementException(StringTable.get(280576));
      }
      // Sitting on a delimiter means the current token is empty; step over just that delimiter.
      if(position > 0 && position < data.length && data[position] == delimiter) {
         position++;
      }
      else if(position >= 0) {
         // Otherwise jump past the next delimiter; with none left, position becomes -1 and hasMore
         // returns false.
         position = indexOfDelimiter(position);
         if(position != -1) {
            position++;
         }
      }
      
      return hasMore();
   }
   /**
    * Attempt to parse the next token (assumed to be a decimal integer) from
    * the array data up until the next occurrence of "delimiter" and return 
    * the parsed value.
    */
   public long nextLong() throws NumberFormatException {
      return nextLong(10);
   }
   /**
    * Parses the current token in the given radix (10 or 16) and moves the
    * current position past its delimiter.
    */
   public synchronized long nextLong(int radix) throws NumberFormatException {
      // parseLong handles only these two radixes.
      if(radix != 10 && radix != 16) {
         throw new IllegalArgumentException(StringTable.get(280631) + radix);
      }
      if(hasMore() == false) {
         throw new NoSuchElementException(StringTable.get(280576));
      }

      int eoi = indexOfDelimiter(position);
      // The token runs to the next delimiter, or to the window end when none follows.
      int count = (eoi == -1) ? start + length - position : eoi - position;
      // An empty token, e.g. the middle one in "1,,2", is not a number.
      if(count <= 0) {
         throw new NumberFormatException(StringTable.get(280647));
      }

      long value = parseLong(data, position, count, radix);
      // With no delimiter after this token the buffer is exhausted, marked by -1.
      position = (eoi == -1) ? -1 : eoi+1;
      return value;
   }

   public synchronized String nextString(String charsetName) throws UnsupportedEncodingException {
      byte[] bytes = new byte[BUFFER_SIZE];
      readToken(bytes, 0);
      // The array is zero-filled past the token. For single-byte and UTF-8 charsets those bytes
      // decode to U+0000, which trim removes along with surrounding spaces.
      return (new String(bytes, charsetName)).trim();
   }

   /**
    * Copy source array data into a destination array, starting from
    * 'offset', up to the delimiter and then advance 'position' to 1 byte 
    * after the delimiter.  Return the number of bytes read (excludes
    * the delimiter).
    */
   public synchronized int readToken(byte[] destination, int offset) {
      if(destination == null) {
         throw new IllegalArgumentException(StringTable.get(280609));
      }
      // Only offset is checked; a token longer than the room after offset makes arraycopy throw
      // IndexOutOfBoundsException.
      if(offset < 0 || offset >= destination.length) {
         throw new IllegalArgumentException(StringTable.get(280358) + offset);
      }
      if(hasMore() == false) {
         throw new NoSuchElementException(StringTable.get(280576));
      }

      int eoi = indexOfDelimiter(position);
      // May be 0 for an empty token; position still moves past its delimiter.
      int count = (eoi == -1) ? start + length - position : eoi - position;
      System.arraycopy(data, position, destination, offset, count);

      position = (eoi == -1) ? -1 : eoi+1;
      return count;
   }

   /**
    * Points the target at the current token inside the shared internal buffer.  The current
    * position is moved past the token and its delimiter.  When no delimiter follows, the current
    * position is set to -1.
    */
   public synchronized void copyTokenInto(ByteArrayTokenizer target) {
      if(target == null) {
         throw new IllegalArgumentException(StringTable.get(280591));
      }
      if(hasMore() == false) {
         throw new NoSuchElementException(StringTable.get(280576));
      }

      int eoi = indexOfDelimiter(position);

      if(eoi == -1) {
         target.setBuffer(data, position, start + length - position);
      }
      else {
         target.setBuffer(data, position, eoi - position);
      }
      position = (eoi == -1) ? -1 : eoi+1;
   }

   /**
    * Returns whether the token at the current position of the tokenizer begins with the given string.
    */
   public synchronized boolean matchesNext(String fragment) {
      if(fragment == null || fragment.length() == 0) {
         throw new IllegalArgumentException(StringTable.get(280552));
      }
      if(hasMore() == false) {
         throw new NoSuchElementException(StringTable.get(280576));
      }

      int eoi = indexOfDelimiter(position);
      if(eoi == -1) {
         eoi = start + length;
      }
      int cellLength = eoi - position;
      int fragmentLength = fragment.length();
      // A fragment longer than the token cannot be its prefix.
      if(fragmentLength > cellLength) {
         return false;
      }
      int tokenPosition = position;
      int fragmentPosition = 0;
      while(tokenPosition < eoi && fragmentPosition < fragmentLength) {
         // Bytes are signed, so bytes above 0x7F are negative and never equal a char; only ASCII
         // fragments can match.
         if(data[tokenPosition] != fragment.charAt(fragmentPosition)) {
            return false;
         }
         tokenPosition++;
         fragmentPosition++;
      }
      return true;
   }

   public String toString() {
      if(data != null) {
         // Decodes the whole window with the platform default charset, regardless of the current
         // position.
         return new String(data, start, length);
      }
      else {
         return "";
      }
   }

   /**
    * Write the given number of tokens to the target parameter.  The current position is
    * advanced by the number of bytes read.  If count is 0, nothing is written; if count
    * is -1, the rest of the buffer is written.
    */
   public synchronized void writeTokens(int count, OutputStream out) throws IOException {
      if(out == null) {
         throw new IllegalArgumentException(StringTable.get(280491));
      }
      if(count < -1) {
         throw new IllegalArgumentException(StringTable.get(280513) + count);
      }
      if(count == 0) {
         return;
      }
      if(hasMore() == false) {
         throw new NoSuchElementException(StringTable.get(280532));
      }

      if(count == -1) {
         out.write(data, position, start + length - position);
         position = start + length;
         return;
      }

      int tokens = 0;
      int end = position;
      int i = position;
      // A delimiter closes a token, and the last byte closes the final one. E.g. "a,b,c" from 0
      // with count 2 stops at index 3, writes "a,b" and leaves position at 4.
      while(i < start + length) {
         byte datum = data[i];

         if(datum == delimiter) {
            tokens++;
            if(tokens == count) {
               end = i;
               break;
            }
         }
         else {
            if(i == start + length - 1) {
               tokens++;
               end = start + length;
            }
         }
         i++;
      }

      if(tokens > 0) {
         out.write(data, position, end - position);
         // Reaching the end means everything was consumed, marked by -1.
         position = (end == start + length) ? -1 : end+1;
      }
   }
   
   /**
    * Write the given number of tokens from the end of the array to the target parameter.  
    * Afterwards the current position is at the end of the buffer.  If count is 0, 
    * nothing is written.
    */
   public synchronized void writeTokensReversed(int count, OutputStream out) throws IOException {
      if(out == null) {
         throw new IllegalArgumentException(StringTable.get(280491));
      }
      if(count < -1) {
         throw new IllegalArgumentException(StringTable.get(280513) + count);
      }
      if(count == 0) {
         return;
      }
      if(hasMore() == false) {
         throw new NoSuchElementException(StringTable.get(280532));
      }

      if(count == -1) {
         out.write(data, position, start + length - position);
         position = start + length;
         return;
      }
      
      int tokens = 0;
      int i = start + length - 1;
      // Scans backwards from the last byte. E.g. "a,b,c" with count 2 stops at the comma at index
      // 1, so position becomes 2 and "b,c" is written.
      while(i >= start) {
         byte datum = data[i];

         if(datum == delimiter) {
            tokens++;
            if(tokens == count) {
               position = i+1;
               break;
            }
         }
         else {
            if(i == start) {
               tokens++;
               position = start;
            }
         }
         i--;
      }

      if(tokens > 0) {
         out.write(data, position, start + length - position);
         position = start + length;
      }
   }
   
   protected int getStart() {
      return start;
   }

   protected synchronized void setPosition(int position) {
      // The position must stay inside the window [start, start + length).
      if(position < start) {
         throw new IllegalArgumentException(StringTable.get(280406) + position);
      }
      if(position >= (start + length)) {
         throw new IllegalArgumentException(StringTable.get(280447) + position);
      }

      this.position = position;
   }

   protected synchronized int getPosition() {
      return position;
   }

   /**
    * The parameter shadows the field; this.start is still used to find the window end. Returns -1
    * when no delimiter follows.
    */
   private int indexOfDelimiter(int start) {
      int eoi = this.start + length;
      for(int i = start; i < eoi; i++) {
         if(data[i] == delimiter) {
            return i;
         }
      }
      return -1;
   }

   /**
    * Parse a signed number from the given bytes.
    *
    * @param data bytes to read
    * @param offset the index to start reading from
    * @param length the number of bytes to read, starting from 'offset'
    * @param radix either 10 or 16.
    */ 
   private long parseLong(byte[] data, int offset, int length, int radix)
      throws NumberFormatException {
      if(data == null) {
         throw new IllegalArgumentException(StringTable.get(280343));
      }
      if(offset < 0 || offset >= data.length) {
         throw new IllegalArgumentException(StringTable.get(280358) + offset);
      }
      if(length < 1) {
         throw new IllegalArgumentException(StringTable.get(280374) + length);
      }

      boolean positive = true;
      // Only a leading '-' is taken as a sign; '+' fails the digit check below.
      if(data[offset] == '-') {
         positive = false;
         offset++;
         length--;
      }

      long value = 0;

      if(radix == 10) {
         for(int i = offset; i < offset + length && i < data.length; i++) {
            // Accumulates digit by digit, e.g. "123" gives ((1 * 10) + 2) * 10 + 3 = 123, and hex
            // "-1F" gives -(1 * 16 + 15) = -31.
            value *= radix;

            // Non-digit bytes, including negative (non-ASCII) ones, fall outside 0..9 and are
            // rejected.
            int n = data[i] - '0';
            if(n < 0 || n > 9) {
               throw new NumberFormatException(StringTable.get(280390) + data[i]);
            }

            value += n;
         }
      }
      else if(radix == 16) {
         for(int i = offset; i < offset + length && i < data.length; i++) {
            value *= radix;

            int n = 0;
            char character = (char)data[i];
            if(character >= '0' && character <= '9') {
               n = character - '0';
            }
            else if(character >= 'a' && character <= 'f') {
               n = (character - 'a') + 10;
            }
            else if(character >= 'A' && character <= 'F') {
               n = (character - 'A') + 10;
            }
            else {
               throw new NumberFormatException(StringTable.get(280390) + character);
            }

            value += n;
         }
      }

      return (positive) ? value : -value;
   }

}
