/*
 * Builds markup documents in StringBuffers out of string-table fragments: a list of resource
 * entries, a single entry, named fields and indexed value lists, and input and select forms. The
 * resource documents start with XmlTags.xmlHeader and an opening fragment, then take one entry per
 * resource from append, then a closing fragment. append, appendField and appendList share the same
 * opening and closing entry fragments, so changing one of those fragments changes every entry
 * type. Names, values and titles pass through Util.htmlEncode, but resource ids and functionName
 * are inserted as given.
 */
package com.bridalix.survey.view.util;

import strings.StringTable;
import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * HTML snippets/templates.
 */
public class ResourceHtml {
    public static StringBuffer resourceListHtml(ArrayList resources, String newItemTitle) {
        StringBuffer b = new StringBuffer();
        b.append(XmlTags.xmlHeader);
        b.append(StringTable.get(466923));
        // A null or empty list still yields exactly one entry: a fresh ResourceBean whose name is
        // the message built from newItemTitle, and whose id is whatever a new bean holds.
        if (resources != null && 0 < resources.size()) {
            for (int i = 0; i < resources.size(); ++i) {
                // Every element must be a ResourceBean, or the cast throws ClassCastException.
                ResourceHtml.append(b, (ResourceBean) resources.get(i));
            }
        } else {
            ResourceBean placeholder = new ResourceBean();
            placeholder.setResourceName(Utilities.getMessage(StringTable.get(418633), newItemTitle));
            ResourceHtml.append(b, placeholder);
        }
        b.append(StringTable.get(466963));

        return b;
    }

    public static StringBuffer singleResourceHtml(String newItemTitle) {
        StringBuffer b = new StringBuffer();
        b.append(XmlTags.xmlHeader);
        b.append(StringTable.get(466923));

        // Unlike the empty-list case above, newItemTitle is used directly as the name, without
        // message formatting.
        ResourceBean parent = new ResourceBean();
        parent.setResourceName(newItemTitle);

        ResourceHtml.append(b, parent);

        b.append(StringTable.get(466963));

        return b;
    }

    /**
     * Writes one entry with the encoded resource name followed by the raw id. A null resource
     * throws NullPointerException before anything past the first two fragments is written.
     */
    public static void append(StringBuffer buffer, ResourceBean resource) {
        buffer.append(StringTable.get(467134));
        buffer.append(StringTable.get(467143));
        buffer.append(Util.htmlEncode(resource.getResourceName()));
        buffer.append(StringTable.get(467153));

        buffer.append(StringTable.get(467197));
        buffer.append(resource.getResourceId());
        buffer.append(StringTable.get(467207));
        buffer.append(StringTable.get(467187));
    }

    public static void appendField(StringBuffer buffer, String name, String value) {
        buffer.append(StringTable.get(467134));
        buffer.append(StringTable.get(467143));
        buffer.append(Util.htmlEncode(name));
        buffer.append(StringTable.get(467153));

        buffer.append(StringTable.get(467197));
        buffer.append(Util.htmlEncode(value));
        buffer.append(StringTable.get(467207));
        buffer.append(StringTable.get(467187));
    }

    /**
     * A null or empty Values writes only the name. Otherwise each item is wrapped in a fragment
     * pair whose placeholder is replaced by the item's zero-based index, so the third value is
     * tagged 2.
     */
    public static void appendList(StringBuffer buffer, String name, StringList Values) {
        buffer.append(StringTable.get(467134));
        buffer.append(StringTable.get(467143));
        buffer.append(Util.htmlEncode(name));
        buffer.append(StringTable.get(467153));

        for (int i = 0; Values != null && i < Values.size(); i++) {
            buffer.append(StringTable.get(467163).replaceAll(StringTable.get(467174), "" + i));
            buffer.append(Util.htmlEncode(Values.get(i)));
            buffer.append(StringTable.get(467176).replaceAll(StringTable.get(467174), "" + i));
        }
        buffer.append(StringTable.get(467187));
    }

    public static String inputHtml(String properties, String functionName, String title) {
        StringBuffer b = new StringBuffer();

        b.append(XmlTags.xmlHeader);
        b.append(StringTable.get(467025));

        b.append(StringTable.get(467032));
        // The visible title comes from Utilities.getMessage(properties, title) and is encoded.
        // functionName below is not encoded.
        b.append(Util.htmlEncode(Utilities.getMessage(properties, title)));
        b.append(StringTable.get(467038));

        b.append(StringTable.get(467045));
        b.append(functionName);
        b.append(StringTable.get(467052));

        b.append(StringTable.get(467126));

        return b.toString();
    }

    public static String selectHtml(String properties, String functionName, String title) {
        StringBuffer b = new StringBuffer();

        b.append(XmlTags.xmlHeader);

        b.append(StringTable.get(467025));

        b.append(StringTable.get(467032));
        b.append(Util.htmlEncode(Utilities.getMessage(properties, title)));
        b.append(StringTable.get(467038));

        b.append(StringTable.get(467045));
        b.append(functionName);
        b.append(StringTable.get(467052));

        // Same header and function block as inputHtml, followed by a fixed run of six fragments
        // before the shared closing fragment.
        b.append(StringTable.get(467060));
        b.append(StringTable.get(467072));
        b.append(StringTable.get(467086));
        b.append(StringTable.get(467099));
        b.append(StringTable.get(73150));
        b.append(StringTable.get(467112));

        b.append(StringTable.get(467126));

        return b.toString();
    }
}
