/*
 * Holds a mutable id, name and enabled flag. Every constructor chains to the no-argument one, so a
 * new record starts enabled and with the default name unless a name is passed.
 */
package com.bridalix.survey.business.invitation;

import strings.StringDecoder;

/**
 * Record holding an id, a name and an enabled flag.
 */
public class InviteeRecord {
    private long id;
    private String name;
    private boolean enabled;

    public InviteeRecord() {
        this.name = StringDecoder.decode(289623);
        this.enabled = true;
    }

    public InviteeRecord(String name) {
        this();

        this.name = name;
    }

    public InviteeRecord(long groupId) {
        this();

        this.id = groupId;
    }

    /**
     * Chains through the name constructor and then the default one, so the record is enabled,
     * keeps the given name and takes groupId as its id.
     */
    public InviteeRecord(long groupId, String name) {
        this(name);

        this.id = groupId;
    }


    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEnabled(boolean status) {
        this.enabled = status;
    }


    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
