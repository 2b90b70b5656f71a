/*
 * Builds the header title of an eXtremeComponents table column from optional settings: an image
 * with optional id, click handler, mouseover handler and localized tooltip, plus a localized text
 * title. The JSP tag setters fill the fields first. addColumnAttributes then reads the session
 * locale, joins StringTable pieces around those values and stores the result as the column title.
 * resolveMessage supplies each localized text, falling back to the key itself.
 */
package com.bridalix.taglib.extremetabletag;

import strings.StringTable;

import com.bridalix.survey.util.Utilities;

import java.util.Locale;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.tag.ColumnTag;

/**
 * CustomColumnTag augments ColumnTag with
 * i18n titles, tooltips, images and clickable images.
 */
public class CustomColumnTag extends ColumnTag {
    /*-= Members =-*/
    private String titleKey;
    /**
     * A non-empty imageUrl switches on the image part of the title; imageId, onMouseClick,
     * onMouseOver and toolTipKey are read only when it is set.
     */
    private String imageUrl;
    private String imageId;
    private String onMouseOver;
    private String onMouseClick;
    /**
     * This is a message key, not literal text; it is turned into text through resolveMessage with
     * the session locale.
     */
    private String toolTipKey;

    /*-= Methods =-*/
    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOnMouseClick() {
        return onMouseClick;
    }

    public String getOnMouseOver() {
        return onMouseOver;
    }

    public void setOnMouseClick(String onMouseClick) {
        this.onMouseClick = onMouseClick;
    }

    public void setOnMouseOver(String onMouseOver) {
        this.onMouseOver = onMouseOver;
    }

    public String getToolTipKey() {
        return toolTipKey;
    }

    public void setToolTipKey(String toolTipKey) {
        this.toolTipKey = toolTipKey;
    }

    /**
     * The whole title is built in one buffer, so the order of appends fixes the order of parts in
     * the header.
     */
    public void addColumnAttributes(TableModel model, Column column) {
        // The locale comes from a session attribute whose name is held in StringTable, and it is
        // passed unchanged to every resolveMessage call.
        Locale locale = (Locale) pageContext.getSession().getAttribute(StringTable.get(246755));

        boolean hasTitle = !Utilities.isNullOrEmpty(titleKey);
        boolean hasImage = !Utilities.isNullOrEmpty(imageUrl);

        // With neither a title key nor an image URL, the column gets an empty title and no wrapper
        // pieces are written.
        if (!hasTitle && !hasImage) {
            column.setTitle("");
            return;
        }

        // create the body for the title attribute
        StringBuffer sb = new StringBuffer();
        // These opening pieces are written whenever either part is present, and they are balanced
        // by the closing piece appended just before setTitle.
        sb.append(StringTable.get(529556));
        sb.append(StringTable.get(1728));

        // set image for title
        if (hasImage) {
            // Each optional value below is placed between its own StringTable prefix and the same
            // closing piece, so an empty or null value leaves out its whole entry.
            sb.append(StringTable.get(529562));

            // add image url
            sb.append(StringTable.get(380291)).append(imageUrl).append(StringTable.get(185709));

            // add image id (if any)
            if (!Utilities.isNullOrEmpty(imageId)) {
                sb.append(StringTable.get(529583)).append(imageId).append(StringTable.get(185709));
            }

            // add onMouseClick (if any)
            if (!Utilities.isNullOrEmpty(onMouseClick))
                sb.append(StringTable.get(529589)).append(onMouseClick).append(StringTable.get(185709));

            // add onMouseOver (if any)
            if (!Utilities.isNullOrEmpty(onMouseOver))
                sb.append(StringTable.get(529600)).append(onMouseOver).append(StringTable.get(185709));

            // add tooltip (if any)
            if (!Utilities.isNullOrEmpty(toolTipKey))
                sb.append(StringTable.get(529615)).append(resolveMessage(toolTipKey, locale)).append(StringTable.get(185709));

            // finish the image part
            sb.append(StringTable.get(529624));
        }

        // set plain text title for title
        if (hasTitle) {
            // The text part follows the image part, so with both imageUrl and titleKey set the
            // image comes before the text.
            sb.append(StringTable.get(529562));
            sb.append(resolveMessage(titleKey, locale));
            sb.append(StringTable.get(434264));
        }

        sb.append(StringTable.get(256479));

        column.setTitle(sb.toString());
    }

    /**
     * When no message exists for the key, the key is wrapped on both sides by the same StringTable
     * piece. For example, a missing key "col.name" becomes that piece, then "col.name", then the
     * piece again, which keeps the missing key visible in the page.
     */
    private String resolveMessage(String key, Locale locale) {
        String message = Utilities.getMessage(key, locale);
        if (message == null)
            message = StringTable.get(529553) + key + StringTable.get(529553);
        return message;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }
}
