package com.bridalix.taglib.extremetabletag;

import javax.servlet.http.HttpServletResponse;

import org.extremecomponents.table.bean.Table;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.tag.TableTag;

/**
 * Table tag whose form action goes through the response's URL encoding.
 */
public class CustomTableTag extends TableTag {
    /*-= Implementation =-*/
    /**
     * Add customized attributes to the table tag
     */
    public void addTableAttributes(TableModel model, Table table) {
        // The base attributes are applied first, and the action read next is whatever they leave
        // in place.
        super.addTableAttributes(model, table);
        HttpServletResponse response = (HttpServletResponse) this.pageContext.getResponse();
        String url = table.getAction();

        // encode the action url with the session id if needed
        url = response.encodeURL(url);

        // save encoded url
        table.setAction(url);
    }
}
