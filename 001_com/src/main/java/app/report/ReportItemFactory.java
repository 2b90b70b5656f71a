package app.report;

import com.bridalix.survey.business.User;
import com.bridalix.survey.util.TemplateList;

/**
 * Creates a template list for a user.
 */
public interface ReportItemFactory {

    /**
     * Returns the template list built for the given user.
     */
    public TemplateList createItem(User user);

}
