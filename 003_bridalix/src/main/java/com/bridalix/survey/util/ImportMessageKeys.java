/*
 * Holds string constants that serve as message-resource keys, not display text, for invitee import
 * errors, invitation validation and export errors, a menu-file view error and a few global
 * messages; callers pass them to a message lookup, sometimes through ValidationMessage.
 */
package com.bridalix.survey.util;

/**
 * Contains internationalization keys for import and validation messages.
 */
public final class ImportMessageKeys
{
    public static final String MSG_EMAIL_COLUMN_NOT_FOUND =
        "inviteeImport.error.emailColumnNotFound";
    public static final String MSG_INVALID_NO_OF_COLUMNS =
        "inviteeImport.error.invalidNoOfColumns";
    public static final String MSG_INVALID_EMAIL_ADDRESS =
        "inviteeImport.error.invalidEmailAddress";
    public static final String MSG_COLUMN_HEADING_MISSING =
        "inviteeImport.error.columnHeadingMissing";
    
    /**
     * The two invitee-limit keys differ only in whether the limit was reached for a whole survey
     * or for a single list, so pick the one that matches the count that overflowed.
     */
    public static final String MSG_MAX_INVITEES_PER_SURVEY =
    	"inviteeImport.error.maximumInviteesReachedPerSurvey";

    public static final String MSG_MAX_INVITEES_PER_LIST =
    	"inviteeImport.error.maximumInviteesReachedPerList";
    
    public static final String MSG_NOTHING_TO_VALIDATE = 
    	"invitation.error.nothingToValidate";
    
    public static final String MSG_EXPORT_INVITEES_ERROR = 
    	"invitation.exportInvitees.error";
    
    public static final String MSG_MENU_FILE_ERROR = 
    	"view.error.menuFile";
    
    public static final String MSG_BLANK_WITH_PARAMETER_ONLY = 
    	"global.blankWithParameterOnly";
    
    public static final String MSG_TEXT_LENGTH_ERROR = 
    	"global.error.textLength";

    public static final String MSG_DUPLICATE_ENTRIES = 
    	"global.error.duplicateEntries";

}
