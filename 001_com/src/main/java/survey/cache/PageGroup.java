package survey.cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PageGroup holds pages of answers
 *
 */

public class PageGroup {
    private String title;
    private long id;
    private HashMap pages;
    private long rank;

    /**
     * Creates a new PageGroup, with the specified title and identifier.
     * @param title
     * @param id
     */

    public PageGroup(String title, long id) {
        this.title = title;
        this.id = id;
        this.pages = new HashMap();
    }

    /**
     * Get the identifier of the group.
     * @return
     */

    public long getId() {
        return id;
    }

    /**
     * Gets the title of the group.
     * @return
     */

    public String getTitle() {
        return title;
    }

    /**
     * Get the number of pages in the group.
     * @return
     */

    public int pageCount() {
        return pages.size();
    }

    /**
     * Lists all pages keys in an arraylist
     * @return
     */

    public ArrayList listPages() {
        // Returns a new list, so changing it leaves the group untouched. HashMap gives the keys in
        // no fixed order.
        return new ArrayList(pages.keySet());
    }

    /**
     * Gets a specific page.
     * @param key
     * @return
     */

    public Page getPage(String key) {
        // Returns null for a key never added with putPage or createPage.
        return (Page)pages.get(key);
    }

    /**
     * Gets the rank of the group.
     * @return
     */

    public long getRank() {
        return rank;
    }

    /**
     * Sets the rank of the group.
     * @param rank
     */

    public void setRank(long rank) {
        this.rank = rank;
    }

    /**
     * Adds a new answer to the group.
     * @param id
     * @param pageName
     * @param name
     * @param text
     * @param extra
     */

    public void addEntry(long id, String pageName, String name, String text, String extra) {
        // The page must already exist. An unknown pageName gives null here and a
        // NullPointerException on the next line.
        Page page1 = getPage(pageName);
        page1.addEntry(id, name, text, extra);
    }

    /**
     * Puts a new page with a key
     * @param page
     * @param key
     */

    public void putPage(Page page, String key) {
        // Replaces any page already stored under the same key.
        pages.put(key, page);
    }

    /**
     * Creates a new page in the group.
     * @return
     */

    protected Page createPage(String key) {
        Page result = new Page();
        // Like putPage, this drops any earlier page stored under the same key.
        pages.put(key, result);
        return result;
    }
}
