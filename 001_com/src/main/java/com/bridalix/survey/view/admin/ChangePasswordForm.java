/*
 * Form bean shared by the reset screens. requestPassword reads the inherited login name and stores
 * the generated key in key. changePassword reads userName, key and both password fields, and
 * compares the two passwords only after trimming them. The shown action never reads loginUrl.
 */
package com.bridalix.survey.view.admin;

/**
 * Change password form.
 */
public final class ChangePasswordForm extends AdminActionForm {
    private String loginUrl;
    private String userName;
    private String key;
    private String newPassword;
    private String confirmNewPassword;

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }

    public String getConfirmNewPassword() {
        return confirmNewPassword;
    }
    
    public void setConfirmNewPassword(String confirmNewPassword) {
        this.confirmNewPassword = confirmNewPassword;
    }
}
