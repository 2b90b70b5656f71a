/*
 * Turns a map of attribute pairs into one block of the file DbfWriter writes. writeEntries keeps
 * only keys that the writer's FieldRegistry knows, passes each value through fitValue and
 * sanitize, then writes four integers and the entries with tab bytes between them. All byte counts
 * and written bytes use the DbfWriter's charset, so the length written matches the encoding used
 * for the entries.
 */
package dbf;

import com.bridalix.survey.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class AttributeWriter {

    protected static Logger logger = Logger.getLogger(Strings.StringTable.get(404743));
    /**
     * Kept by reference from the constructor, so changes the caller makes to the map before
     * writeEntries runs still appear. The map may be null or empty; getAttributes then logs a
     * warning.
     */
    private HashMap attributes;

    public AttributeWriter (HashMap attributes){
        this.attributes= attributes;
    }

    //Getters
    protected HashMap getAttributes(){
        if(this.attributes==null||this.attributes.size()==0){
            logger.warn(Strings.StringTable.get(404912));
        }
        return this.attributes;
    }

    /**
     * Nothing at all is written, not even the integer prefix, when the map is null, empty or holds
     * no registered key. Entry order follows HashMap iteration, so it is not fixed.
     */
    protected void writeEntries(BinaryWriter writer,DbfWriter dbf) throws IOException
    {
        if(getAttributes()==null||getAttributes().size()==0){
            logger.warn(Strings.StringTable.get(404838));
            return;
        }

        int byteCount=0;
        ArrayList entries= new ArrayList();
        for (Iterator keys=getAttributes().keySet().iterator();keys.hasNext();){
            String key= (String)keys.next();
            // an attribute whose key is not a registered field is skipped
            if (!dbf.getRegistry().hasField(key)){
                continue;
            }
            String rawValue=(String)getAttributes().get(key);
            String value=fitValue(rawValue,dbf);
            entries.add(key+Strings.StringTable.get(3100)+value);
            byte[] bytes=key.getBytes(dbf.getCharset());
            byte[] valueBytes=value.getBytes(dbf.getCharset());
            // Each kept entry adds its key bytes, its value bytes and 2. Example: entries ab/xyz
            // and c/d give (2+3+2)+(1+1+2)=11, which the decrement below writes as 10.
            byteCount+=bytes.length+valueBytes.length+2;
        }
        if(entries.size()==0){
            return;
        }

        // The fixed integers 7, 13 and 1 must stay in this order ahead of byteCount.
        int recordLength=7;
        writer.writeInt(recordLength);
        int convertedAttrCount=13;
        writer.writeInt(convertedAttrCount);
        int recordCount=1;
        writer.writeInt(recordCount);
        byteCount--;
        writer.writeInt(byteCount);

        for (int i=0;i<entries.size();i++){
            writer.writeString((String)entries.get(i),dbf.getCharset());
            // The tab byte goes only between entries, never after the last one.
            if(i<entries.size()-1){
                writer.writeByte(9);
            }
        }
    }

    // truncates the sanitized value until its encoded form fits in 54 bytes
    private String fitValue(String rawValue,DbfWriter dbf) throws UnsupportedEncodingException {
        String criticalValue=sanitize(rawValue);
        int maximumBytes=54;

        // The copy window starts at 54 bytes and shrinks by 6 on each pass (54, 48, 42 and so on).
        // A cut can split a multi-byte character, and decoding, re-sanitizing and re-encoding can
        // change the length, so the size is checked again each time. Example: 60 one-byte
        // characters need one pass and end at 54 bytes.
        while(54<criticalValue.getBytes(dbf.getCharset()).length){
            byte[] bytes=criticalValue.getBytes(dbf.getCharset());
            byte[] encodedValue=new byte[maximumBytes];
            System.arraycopy(bytes,0,encodedValue,0,maximumBytes);
            criticalValue=sanitize(new String(encodedValue,dbf.getCharset()));
            maximumBytes=maximumBytes-6;
        }
        return criticalValue;
    }

    /**
     * replaceAll treats each first argument as a regular expression. Every match becomes the same
     * replacement string, except two patterns, which are deleted. A null value throws
     * NullPointerException at the first replaceAll.
     */
    private String sanitize(String personDate) {
        String fitValue=personDate.replaceAll(Strings.StringTable.get(398885), Strings.StringTable.get(389712)).
                replaceAll(Strings.StringTable.get(398560), Strings.StringTable.get(389712)).
                replaceAll(Strings.StringTable.get(399102),Strings.StringTable.get(389712)).
                replaceAll(Strings.StringTable.get(186233),Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(3209),Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(3211),Strings.StringTable.get(389712)).
                replaceAll(Strings.StringTable.get(333214), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(333370), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(333343),"").
                replaceAll(Strings.StringTable.get(398989), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(3692), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(93534), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(404812), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(3100), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(92835), Strings.StringTable.get(389712)).
                replaceAll(Strings.StringTable.get(404814), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(404817), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(404820), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(93536), Strings.StringTable.get(389712)).
                replaceAll(Strings.StringTable.get(93539), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(404823),Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(318879), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(164488),Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(404826), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(404829), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(404832), Strings.StringTable.get(389712)).
                replaceAll(Strings.StringTable.get(403327), Strings.StringTable.get(389712)).replaceAll(Strings.StringTable.get(404835),"");
        // The length check stops the loop at one character, so a value made only of these trailing
        // characters is cut to its first character instead of becoming empty.
        while((fitValue.endsWith(Strings.StringTable.get(389712))||fitValue.endsWith(Strings.StringTable.get(398606)))&&fitValue.length()>1){
            fitValue=fitValue.substring(0,fitValue.length()-1);
        }
        return fitValue;
    }


}
