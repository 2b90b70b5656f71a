package com.bridalix.survey.view.admin;

/**
 * Form behind the login page, which always uses the simple layout.
 */
public final class LoginForm extends AdminActionForm {

    private String loginAction;

    /** The password of this user trying to login. In plain text. */
    private String loginPassword;

    private String loginUrl;

    /**
     * An encrypted password entered for a user trying to login.
     */
    private String loginEncryptedPassword;    

    /** Login info to be displayed on demand to the user trying to login. */
    private String loginInfo;

    /** 
     * Checkbox to deny or give consent on the login info.
     */
    private boolean loginInfoAccepted;

    /**
     * Loginform only: When consent for loginInfo is required, it is not allowed to
     * login without submitting the consent checkbox.
     */
    private boolean loginInfoConsentRequired = false;

    /**
     * Loginform only: The message to display along with the consent checkbox if the
     * login info is set and consent is required.
     */
    private String loginInfoConsentLabel;
    
    /**
     * Loginform only: Whether the loginInfo is displayed only on consent.
     */
    private boolean loginInfoDisplayOnlyOnConsent;

    public LoginForm() {
        super();
    }

    public void setLoginPassword(String password) {
        loginPassword = password;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public String getLoginPassword() {
        return loginPassword;
    }

    /**
     * This form is used by simple pages, so we return true
     * 
     * @return true
     */
    @Override
    public boolean getIsSimpleLayout() {
        return true;
    }

    /**
     * Clears the password, login name and URL to empty strings. The login info and consent fields
     * keep their values.
     */
    public void reset() {
        this.setLoginPassword("");
        this.setLoginName("");
        this.setLoginUrl("");
    }

    /**
     * Holds the encrypted form of a password, separate from the plain loginPassword.
     */
    public String getLoginEcryptedPassword() {
        return loginEncryptedPassword;
    }

    public void setLoginEcryptedPassword(String encryptedPassword) {
        this.loginEncryptedPassword = encryptedPassword;
    }

    public String getLoginAction() {
        return loginAction;
    }

    public void setLoginAction(String loginAction) {
        this.loginAction = loginAction;
    }

    public String getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(String loginInfo) {
        this.loginInfo = loginInfo;
    }
    
    public boolean getLoginInfoAccepted() {
        return loginInfoAccepted;
    }

    public void setLoginInfoAccepted(boolean loginInfoAccepted) {
        this.loginInfoAccepted = loginInfoAccepted;
    }

    public boolean getLoginInfoConsentRequired() {
        return loginInfoConsentRequired;
    }

    public void setLoginInfoConsentRequired(boolean loginInfoConsentRequired) {
        this.loginInfoConsentRequired = loginInfoConsentRequired;
    }

    public String getLoginInfoConsentLabel() {
        return loginInfoConsentLabel;
    }

    public void setLoginInfoConsentLabel(String loginInfoConsentLabel) {
        this.loginInfoConsentLabel = loginInfoConsentLabel;
    }

    public boolean getLoginInfoDisplayOnlyOnConsent() {
        return loginInfoDisplayOnlyOnConsent;
    }

    public void setLoginInfoDisplayOnlyOnConsent(boolean loginInfoDisplayOnlyOnConsent) {
        this.loginInfoDisplayOnlyOnConsent = loginInfoDisplayOnlyOnConsent;
    }    
}
