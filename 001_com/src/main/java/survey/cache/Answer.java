package survey.cache;

import com.bridalix.survey.util.SystemClock;

/**
 * Answer describes an abstract answer, which has a value (text), and an identifier
 */

public class Answer {
    /**
     * Every field can be changed through its setter and none is validated, so name, text and extra
     * may be null.
     */
    private long timestamp;
    private String name;
    private String text;
    private String extra;
    private long id;

    /**
     * Gets the name of the question.
     * @return
     */

    public String getName() {
        return name;
    }

    /**
     * Constructs a new Answer, with the specified id, name, text and extra
     * @param id
     * @param name
     * @param text
     * @param extra
     */

    public Answer(long id, String name, String text, String extra) {
        this.name = name;
        this.id = id;
        // The timestamp records when this object is built, not when it is stored anywhere.
        // setTimestamp is the only way to change it afterwards.
        this.timestamp = SystemClock.getCurrentTime();
        this.text = text;
        this.extra = extra;
    }

    /**
     * Sets the name of the question.
     * @param name
     */

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets the timestamp of the answer
     * @return
     */

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the timestamp of the answer
     * @param timestamp
     */

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Get the current id.
     * @return
     */

    public long getId() {
        return id;
    }

    /**
     * Sets the id of the answer.
     * @param id
     */

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Gets the current extra data of the answer.
     * @return
     */

    public String getExtra() {
        return extra;
    }

    /**
     * Sets the extra data of the answer.
     * @param extra
     */

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Gets the current answer text.
     * @return
     */

    public String getText() {
        return text;
    }

    /**
     * Sets the current answer text.
     * @param text
     */

    public void setText(String text) {
        this.text = text;
    }
}
