package com.bridalix.survey.view.admin;

/**
 * Controller object for the send password screen.
 */
public final class SendPasswordForm extends AdminActionForm {
    /**
     * The only field this form adds; the login name used by SendPasswordAction comes from
     * AdminActionForm.
     */
    private String loginUrl;

    public String getLoginUrl() {
        return loginUrl;
    }
    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }
}
