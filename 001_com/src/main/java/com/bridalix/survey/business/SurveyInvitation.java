package com.bridalix.survey.business;

import com.bridalix.survey.util.RandomCodeGenerator;

/**
 * An invitation holding a key, token, title, message and url.
 */
public class SurveyInvitation {

    // The invitation key
    private String key;
    private String token;
    private String message = "";
    private String url;
    private String title = "";
    // The id of the record storing this invitation
    private long recordId;


    /**
     * Constructor.
     *
     * @param key
     * @param token
     * @param title
     * @param message
     */
    public SurveyInvitation(String key, String token, String title,
                            String message) {
        // Key and token are stored as given, null included, and no key is generated.
        this.key = key;
        this.token = token;
        this.title = title;
        this.message = message;
        // -1 means no stored record yet.
        this.recordId = -1;
    }

    /**
     * 
     * @param title
     * @param message
     */
    public SurveyInvitation(String title, String message) {
        this.title = title;
        this.message = message;
        this.recordId = -1;
        // Key comes from RandomCodeGenerator.randomCode(6); the token stays null until generateToken or
        // setToken.
        generateKey();
    }

    /**
     * Title and message keep their empty-string defaults; url and token are null.
     */
    public SurveyInvitation() {
        this.recordId = -1;
        generateKey();
    }

    /**
     * Set the message.
     *
     * @param message The message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Set the key.
     *
     * @param key The key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Set the invite token.
     *
     * @param token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Set the url.
     *
     * @param url The url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Set the title.
     *
     * @param title The title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Set the record id for the row storing this invitation
     *
     * @param id
     */
    public void setRecordId(long id) {
        this.recordId = id;
    }

    /**
     * Return the messsage.
     *
     * @return String
     */
    public String getMessage() {
        return message;
    }

    /**
     * Return the key.
     *
     * @return String
     */
    public String getKey() {
        return key;
    }

    /**
     * Return the invite token
     *
     * @return String
     */
    public String getToken() {
        return token;
    }

    /**
     * Return the url.
     *
     * @return String
     */
    public String getUrl() {
        return url;
    }

    /**
     * Return the title.
     *
     * @return String
     */
    public String getTitle() {
        return title;
    }

    /**
     * Return the record id.
     *
     * @return long
     */
    public long getRecordId() {
        return recordId;
    }

    /**
     * Generates a key
     */
    public void generateKey() {
        key = RandomCodeGenerator.randomCode(6);
    }

       /**
     * Generates a token
     */
    public void generateToken() {
        // Separate call from generateKey with the same length argument.
        token = RandomCodeGenerator.randomCode(6);
    }

}
