/*
 * Supplies two numbered menu actions, 1 and 2, each with a label, a one-field HTML form and a
 * handler that reads that field from the submitted request. The input names written by
 * getFunctionHTML must match those read in processFunctionHTML. Other numbers get a fallback
 * label, empty HTML and the inherited handler.
 */
package com.bridalix.plugin.survey.SurveyFunctionExamplePlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.ProcessResult;
import com.bridalix.survey.plugin.api.HtmlUtils;
import com.bridalix.survey.plugin.interfaces.menu.IPageActionSurvey;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * This example plugin demonstrates how plugins can make use of
 * Survey's action functionality (part of the Survey menu bar).
 */
public class SurveyFunctionExamplePlugin extends Plugin implements IPageActionSurvey {

    /**
     * Numbering is one-based: the other methods handle 1 and 2, so this count must change together
     * with their switch cases.
     */
    public int getFunctionCount() {
        // Two functions available
        return 2;
    }
    
    public String getFunctionLabel(int function, HashMap params) {
        switch(function) {
            case 1: return "Recognize address";
            case 2: return "Recognize name";
        }
        // Reached for 0, 3 or any other number outside the handled cases.
        return "Unsupported function";
    }

    public String getFunctionHTML(int function, HashMap params) {
        // Each case appends a table with one text input and a submit button; an unmatched number
        // leaves the buffer empty, so an empty string is returned.
        StringBuffer b = new StringBuffer();
        switch(function) {
            case 1:
                b.append("<table>");
                b.append("	<tr><td class=\"form label\">Your mail address:</td>");
                b.append("		<td class=\"form value\">");
                b.append("			<INPUT TYPE=\"text\" class=width200 name=\"plugin_email\" value=\"\">");
                b.append("		</td>");
                b.append("	</tr>");

                b.append("	<tr><td></td><td class=buttons>");
                b.append("			<INPUT TYPE=submit class=button value=\"Ok\">");
                b.append("		</td>");
                b.append("	</tr>");
                b.append("</table>");
            break;
            case 2:
                b.append("<table>");
                b.append("	<tr><td class=\"form label\">Name:</td>");
                b.append("		<td class=\"form value\">");
                b.append("			<INPUT TYPE=\"text\" class=width200 name=\"plugin_name\" value=\"\">");
                b.append("		</td>");
                b.append("	</tr>");

                b.append("	<tr><td></td><td class=buttons>");
                b.append("			<INPUT TYPE=submit class=button value=\"Ok\">");
                b.append("		</td>");
                b.append("	</tr>");
                b.append("</table>");
            break;
            default:break;
        }
        return b.toString();
    }

    public ProcessResult processFunctionHTML(int function, HashMap params) {
        // If no request is stored under this key, req is null and cases 1 and 2 throw on
        // getParameter.
        HttpServletRequest req = (HttpServletRequest)params.get("HttpRequest");

        switch(function) {
            case 1: {
                String email = req.getParameter("plugin_email");
                // A missing field (null) and an empty string both count as blank; whitespace-only
                // input such as " " passes.
                if(email == null || email.equals("")) {
                    return new ProcessResult("Email cannot be blank!", true);
                }
                else {
                    // The submitted text goes through HtmlUtils.htmlEncode before it is joined
                    // into the message; the flag is false here and true on the blank path.
                    return new ProcessResult("Entered email is "+HtmlUtils.htmlEncode(email), false);
                }
            }
            case 2: {
                String name = req.getParameter("plugin_name");
                if(name == null || name.equals("")) {
                    return new ProcessResult("Name cannot be blank!", true);
                } else {
                    return new ProcessResult("Entered name is "+HtmlUtils.htmlEncode(name), false);
                }
            }
            default: break;
        }
        return super.processFunctionHTML(function, params);
    }

}
