/*
 * Extends InternetAddress with a delivery status, a label and a numeric id. MailSender writes
 * status 1 after a successful send and 3 after a failure, and its send method can copy in another
 * code taken from a ValidationException.
 */
package com.bridalix.survey.util;

import java.io.UnsupportedEncodingException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class RecipientAddress extends InternetAddress {
    public static final int STATUS_NONE = 0;
    public static final int STATUS_DELIVERED = 1;
    public static final int STATUS_UNSENT = 2;
    public static final int STATUS_FAILED = 3;
    /**
     * Starts at 0 (STATUS_NONE); setStatus stores any int without checking it against the STATUS_
     * constants.
     */
    private int status;
    private String label;
    private long id;

    public RecipientAddress() {
    }

    public RecipientAddress(String address) throws AddressException {
        super(address);
    }

    /**
     * Parses the address first, then sets the personal name encoded with charset; an unknown
     * charset raises UnsupportedEncodingException.
     */
    public RecipientAddress(String address, String personal, String charset) throws AddressException, UnsupportedEncodingException {
        super(address);
        this.setPersonal(personal, charset);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return this.label;
    }

    public long getId() {
        return this.id;
    }
}
