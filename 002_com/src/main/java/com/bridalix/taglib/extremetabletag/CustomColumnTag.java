/*
 * JSP column tag that extends the eXtremeComponents ColumnTag. It replaces the column title with
 * markup made from an optional image and an optional message-resolved title. The tag attributes
 * arrive through the setters. addColumnAttributes combines them with the locale stored in the
 * session and writes the result onto the Column. Message keys go through resolveTitle, which falls
 * back to the key itself, wrapped in a marker fragment, when no message exists for it.
 */
package com.bridalix.taglib.extremetabletag;

import strings.StringTable;

import com.bridalix.survey.util.Utilities;

import java.util.Locale;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.tag.ColumnTag;

public class CustomColumnTag extends ColumnTag {

	private String titleKey;
	private String imageUrl;
	private String imageId;
	private String onMouseOver;
	private String onMouseClick;
	private String toolTipKey;

	public String getTitleKey() {
		return titleKey;
	}

	public void setTitleKey(String title) {
		this.titleKey = title;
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

	public void addColumnAttributes(TableModel model, Column column) {

		// The locale comes from a session attribute and is passed to getMessage as is, even when
		// it is null.
		Locale locale = (Locale) pageContext.getSession().getAttribute(StringTable.get(253973));
        boolean hasTitle = !Utilities.isNullOrEmpty(titleKey);
        boolean hasImage = !Utilities.isNullOrEmpty(imageUrl);

        // With neither a title key nor an image, the title is set to an empty string rather than
        // left at the column's default.
        if (!hasTitle && !hasImage) {
            column.setTitle("");
            return;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append(StringTable.get(548484));
        buffer.append(StringTable.get(2875));

        // The image is written before the title text. Its id, click and hover handlers are added
        // only when non-empty and are inserted unencoded; the tooltip is a resolved message.
        if (hasImage) {
            buffer.append(StringTable.get(548490));
            buffer.append(StringTable.get(394860)).append(imageUrl).append(StringTable.get(192450));
            if (!Utilities.isNullOrEmpty(imageId)) {
                buffer.append(StringTable.get(548511)).append(imageId).append(StringTable.get(192450));
            }
            if (!Utilities.isNullOrEmpty(onMouseClick)) {
                buffer.append(StringTable.get(548517)).append(onMouseClick).append(StringTable.get(192450));
            }
            if (!Utilities.isNullOrEmpty(onMouseOver)) {
                buffer.append(StringTable.get(548528)).append(onMouseOver).append(StringTable.get(192450));
            }
            if (!Utilities.isNullOrEmpty(toolTipKey)) {
                buffer.append(StringTable.get(548543)).append(resolveTitle(toolTipKey, locale)).append(StringTable.get(192450));
            }
            buffer.append(StringTable.get(548552));
        }
        // The title text is the resolved message for titleKey and is not encoded.
        if (hasTitle) {
            buffer.append(StringTable.get(548490));
            buffer.append(resolveTitle(titleKey, locale));
            buffer.append(StringTable.get(451372));
        }
        buffer.append(StringTable.get(263697));
        column.setTitle(buffer.toString());
    }

	/**
	 * Looks up key for the locale. If getMessage returns null, for example for key "x", the result
	 * is the marker fragment, then "x", then the marker again, so the output still shows the key.
	 */
	private String resolveTitle(String key, Locale locale) {
        String title = Utilities.getMessage(key, locale);
        if (title == null) {
            title = new StringBuffer().append(StringTable.get(548481)).append(key).append(StringTable.get(548481)).toString();
        }
        return title;
    }

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

}
