/*
 * Carries one user's profile data for the admin pages: id, name, login, password and its
 * confirmation, email, group, time zone, language and memo. It also carries display flags, style
 * and image locations, and the group and time-zone option lists used to render choices. All
 * members are plain accessors except clear, which blanks the editable fields, and
 * getGroupListSize, which reads the size of the group list.
 */
package com.bridalix.survey.view.admin.user;

import com.bridalix.survey.view.admin.AdminActionForm;

import java.util.ArrayList;

/**
 *  Form support for user administration page
 */

public final class UserForm extends AdminActionForm
{

    /**
     * Each value matches the name of a property of this form: userLogin, password, userGroup,
     * confirmPassword and email.
     */
    protected static final String   FIELD_LOGIN						= "userLogin";
    protected static final String   FIELD_PASSWORD 					= "password";
    protected static final String	FIELD_GROUP						= "userGroup";
    protected static final String	FIELD_CONFIRM_PASSWORD			= "confirmPassword";
    protected static final String	FIELD_EMAIL						= "email";

    private long userId;
    private String userName;
    /**
     * lastLogin and createdDate start as empty strings, so their getters return non-null before
     * anything is set; clear does not reset them.
     */
    private String lastLogin = "";
    private String userLogin;
    private String memo;
    private String password;
    private String confirmPassword;
    private String createdDate = "";
    private String email;
    private ArrayList groupList;
    private ArrayList timezones;
    private long userGroup;
    private String timezone;
    private String language;
    /**
     * Defaults to 1, the same starting position the list form uses.
     */
    private int from = 1;

    /**
     * showCreateLib starts false explicitly; the other boolean flags default to false as Java
     * fields.
     */
    private boolean showCreateLib = false;
    private boolean canCreateLibrary;
    private boolean isSuperUser;
    private boolean isOwnProfile;
    private String cssFilesLocation;
    private String imagesLocation;
    private String noGroupChoiceLabel;

    public void setConfirmPassword( String confirmPassword )
    {
        this.confirmPassword = confirmPassword;
    }

    public void setCreatedDate( String createdDate )
    {
        this.createdDate = createdDate;
    }

    public void setEmail( String email )
    {

        this.email = email;
    }

    public void setGroupList( ArrayList groupList )
    {
        this.groupList = groupList;
    }

    public void setLanguage( String lang )
    {
        this.language = lang;
    }

    public void setLastLogin( String lastLogin )
    {
        this.lastLogin = lastLogin;
    }

    public void setUserLogin( String userLogin )
    {
        this.userLogin = userLogin;
    }

    public void setMemo( String memo )
    {
        this.memo = memo;
    }

    public void setPassword( String password )
    {
        this.password = password;
    }

    public void setUserGroup( long userGroup )
    {
        this.userGroup = userGroup;
    }

    public void setUserId( long userId )
    {
        this.userId = userId;
    }

    public void setUserName( String userName )
    {
        this.userName = userName;
    }

    public void setCanCreateLibrary( boolean canCreateLibrary )
    {
        this.canCreateLibrary = canCreateLibrary;
    }

    public void setIsSuperUser( boolean isSuperUser )
    {
        this.isSuperUser = isSuperUser;
    }

    public void setShowCreateLib( boolean createLibrary )
    {
        this.showCreateLib = createLibrary;
    }

    public void setCssFilesLocation( String cssFilesLoc )
    {
        this.cssFilesLocation = cssFilesLoc;
    }

    public void setImagesLocation( String imagesLoc )
    {
        this.imagesLocation = imagesLoc;
    }

    public String getConfirmPassword()
    {
        return confirmPassword;
    }

    public String getCreatedDate()
    {
        return createdDate;
    }

    public String getEmail()
    {

        return email;
    }

    public String getLanguage()
    {
        return language;
    }

    public String getLastLogin()
    {
        return lastLogin;
    }

    public String getUserLogin()
    {
        return userLogin;
    }

    public String getMemo()
    {
        return memo;
    }

    public String getPassword()
    {
        return password;
    }

    public long getUserGroup()
    {
        return userGroup;
    }

    public long getUserId()
    {
        return userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public boolean getCanCreateLibrary()
    {
        return canCreateLibrary;
    }

    public boolean getIsSuperUser()
    {
        return isSuperUser;
    }


    public ArrayList getGroupList()
    {
        return groupList;
    }

    /**
     * Throws NullPointerException if setGroupList has not been called, because groupList starts
     * null.
     */
    public int getGroupListSize()
    {
        return groupList.size();
    }

    public boolean getShowCreateLib()
    {
        return showCreateLib;
    }

    public String getCssFilesLocation()
    {
        return cssFilesLocation;
    }

    public String getImagesLocation()
    {
        return imagesLocation;
    }

    /**
     * Blanks the login, name, passwords, email, language and memo to empty strings rather than
     * null, and sets userId and userGroup to 0. It keeps lastLogin, createdDate, timezone, both
     * option lists, all flags, from, the locations and the no-group label, so a reused form still
     * shows those unless they are set again.
     */
    public void clear()
    {
        userId = 0;
        userLogin = "";
        userName = "";
        password = "";
        confirmPassword = "";
        email = "";
        language = "";
        memo = "";
        userGroup = 0;
    }

    public String getTimezone()
    {
        return timezone;
    }

    public ArrayList getTimezones()
    {
        return timezones;
    }

    public void setTimezone( String timezone )
    {
        this.timezone = timezone;
    }

    public void setTimezones( ArrayList timezones )
    {
        this.timezones = timezones;
    }

    public void setIsOwnProfile( boolean isOwnProfile )
    {
        this.isOwnProfile = isOwnProfile;
    }

    public boolean getIsOwnProfile()
    {
        return isOwnProfile;
    }

    public int getFrom()
    {
        return from;
    }

    public void setFrom( int from )
    {
        this.from = from;
    }

    public String getNoGroupChoiceLabel()
    {
        return noGroupChoiceLabel;
    }

    public void setNoGroupChoiceLabel( String noGroupChoiceLabel )
    {
        this.noGroupChoiceLabel = noGroupChoiceLabel;
    }

}// end UserForm
