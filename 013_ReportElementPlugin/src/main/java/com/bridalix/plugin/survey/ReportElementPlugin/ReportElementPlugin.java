package com.bridalix.plugin.survey.ReportElementPlugin;

import com.bridalix.survey.plugin.Plugin;
import com.bridalix.survey.plugin.interfaces.IReportElement;

/**
 * <p>Example of a simple report element plugin for Enterprise Survey. This 
 * plugin does not really do anything, it is just a simple example of how to 
 * create Enterprise Survey plugins.
 */

public class ReportElementPlugin extends Plugin implements IReportElement {

    public ReportElementPlugin( /* your plugin specific arguments go here */ ) {
        /* if your plugin needs any plugin specific arguments,
         * add them as arguments to the constructor above. */
    }


    /**
     * Every survey and report gets the same type name.
     */
    public String getElementType( long surveyID, long reportID ) {
        return "My report type";
    }


    /**
     * Returns true for any survey and report, so this element is never restricted; both IDs are
     * ignored.
     */
    public boolean availableForReport( long surveyID, long reportID ) {
        return true;
    }


    /**
     * The HTML is the same fixed text for every survey, question index and report.
     */
    public String getQuestionReportHTML( long surveyID, int questionIndex, 
                                         long reportID ) {
        StringBuffer pluginHTMLBuffer = new StringBuffer();
        pluginHTMLBuffer.append( "Hello world!" );
        return pluginHTMLBuffer.toString();
    }
}
