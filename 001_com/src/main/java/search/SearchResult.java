/*
 * Holds one search hit as a mutable bean of an item ID, name, category, path and two more text
 * values, each written by a setter and read by a getter.
 */
package search;

/**
 * Represents a resource or group returned by a full-text search of the index.<br>
 * 
 *
 */
public class SearchResult {
	/**
	 * Stays 0 unless setId is called, so 0 can mean the hit carried no item ID.
	 */
	private long id;
	private String name;
	private String category;
	private String folder;
	private String login;
	private String path;
	

	public long getId() {
		return id;
	}
	public void setId(long itemId) {
		this.id = itemId;
	}
	public String getName() {
		return name;
	}
	public void setName(String itemName) {
		this.name = itemName;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getFolder() {
		return login;
	}
	public void setFolder(String login) {
		this.login = login;
	}
	public String getLogin() {
		return folder;
	}
	public void setLogin(String folder) {
		this.folder = folder;
	}
	public String getPath() {
		return this.path;
	}
	public void setPath(String path) {
		this.path = path;
	}

}
