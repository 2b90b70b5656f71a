package com.bridalix.plugin.survey.SurveyLoginPlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.interfaces.ISurveyLogin;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 *
 * Example survey login plugin.
 *
 */
public class SurveyLoginPlugin
    extends Plugin
    implements ISurveyLogin
{
    // Name of the parameter used to pass the password entry from the
    // login plugin html form.
    private static final String PARAMETER_NAME_PASSWORD = "plugin_password";

    // Name of the parameter used to pass the name entry from the
    // login plugin html form.
    private static final String PARAMETER_NAME_LOGIN = "plugin_loginName";


//////////////////////////////////////////////////////////////////////////
// Constructors:
//////////////////////////////////////////////////////////////////////////


    /**
     * Constructor.
     */
    public SurveyLoginPlugin()
    {
        super();
        // Empty constructor.
    }


//////////////////////////////////////////////////////////////////////////
// Interface ISurveyLogin:
//////////////////////////////////////////////////////////////////////////

    /**
     * Return a html string that will be embedded in a html form. The html
     * string should contain form input widgets the user can use to enter
     * a password and user name that will be passed to checkLogin().
     *
     * @see ISurveyLogin#getLoginScreen
     *
     */
    public String getLoginScreen(long sessionId,    // Opaque session descriptor
                               HashMap params) {      // Parameter->value pairs parsed from the user's current request

        // Get the name entered in a previous login request.
        String loginName = ((HttpServletRequest) params.get("HttpRequest")).getParameter(PARAMETER_NAME_LOGIN);
        // On the first display no form was posted, so getParameter returns null; escapeHtml would
        // throw on null.
        if (loginName == null)
            loginName = "";

        StringBuffer buffer = new StringBuffer();

        buffer.append("<table border=0 cellspacing=0>");

        // Login information.
        buffer.append("<tr><td class=login colspan=2><br><br>");
        buffer.append("This is a survey login example.<br>");
        buffer.append("Valid login name and password to start the survey are <b>foo</b> and <b>bar</b>.<br><br>");
        buffer.append("</td>");

        // Login data.
        buffer.append("<tr><td class=login width=\"15%\">");
        buffer.append("Login name:");
        buffer.append("</td>");
        buffer.append("<td class=login width=\"85%\">");
        // The value is double-quoted, which is why escapeHtml must encode '"'.
        buffer.append("<input type=text name=" + PARAMETER_NAME_LOGIN + " value=\"");
        // Echoes the previously entered name so the user need not retype it. Escaping keeps a
        // quote or bracket in the name inside the value attribute, e.g. a"b is written as
        // a&quot;b.
        buffer.append(escapeHtml(loginName));
        buffer.append("\">");
        buffer.append("\t</td></tr>");

        // Password data.
        buffer.append("<tr><td class=login>");
        buffer.append("Password:");
        buffer.append("</td>");
        buffer.append("<td class=login>");
        // The password input gets no value attribute, so a typed password is never written back
        // into the page.
        buffer.append("<input type=password name=" + PARAMETER_NAME_PASSWORD + ">&nbsp;");
        buffer.append("<input type=submit name=plugin_loginButton value=Login>");
        buffer.append("</td></tr>");


        buffer.append("<tr><td class=login colspan=2 height=15></td></tr>");

        buffer.append("</table>");


        return (buffer.toString());

    } //getLoginScreen


    /**
     *
     * Called when the login form has been posted. It's up to the
     * login plugin to extract the name and password entry
     * field values and check if they're valid.
     *
     * To get a hold of the name and password the entry fields of the
     * html form, call HttpRequest.getParameter() and pass the values
     * for PARAMETER_NAME_LOGIN and PARAMETER_NAME_PASSWORD.
     *
     * Only a valid name and password should make this method return true.
     *
     * @see ISurveyLogin#checkLogin
     *
     */
    public boolean checkLogin(long sessionId,
                              HashMap params) {


        // Expects the servlet request under the key "HttpRequest"; without that entry the
        // getParameter calls throw NullPointerException.
        HttpServletRequest httpRequest = (HttpServletRequest) params.get("HttpRequest");

        // Get the name string from the form.
        String loginName =  httpRequest.getParameter(PARAMETER_NAME_LOGIN);

        // Get the password string from the form.
        String password =  httpRequest.getParameter(PARAMETER_NAME_PASSWORD);


        // A missing field counts as a failed login instead of reaching equals.
        if (loginName == null || password == null)
            return (false);


        // IMPLEMENT: This is where the listener should check if the submitted
        //            login screen values are accepted or not.

        // Example, a very simple user database .
        //
        if (loginName.equals("foo") && password.equals("bar"))
            return (true); // success


        // Any other pair fails, including "Foo", because equals is case-sensitive.
        return (false); // failure

    } //checkLogin


    // Escapes characters that would break out of an html attribute value.
    private static String escapeHtml(String value) {
        // The initial capacity is only a hint. Escaping can make the output longer, e.g. "&"
        // becomes five characters, and the buffer grows as needed.
        StringBuffer escaped = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':  escaped.append("&amp;");  break;
                case '<':  escaped.append("&lt;");   break;
                case '>':  escaped.append("&gt;");   break;
                case '"':  escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;");  break;
                default:   escaped.append(c);
            }
        }
        return escaped.toString();
    }


} //class SurveyLoginPlugin
