package com.bridalix.survey.bean;

import com.bridalix.survey.business.ListItem;

/**
 * A resource with its creation data and the user it belongs to. No field is checked, and the
 * numeric fields default to 0.
 */
public class ResourceBean {
	 private long resourceId;
	 private String resourceName;
	 private long createdDate;
	 private String createdBy;
	 private long userId;
	 private String userLogin;
	 private String userName;
	 /**
	  * Untyped extra value; callers must know its runtime type and cast it.
	  */
	 private Object attribute; 
	 
	 
	
	
	/**
	 * @return Returns the createdDate.
	 */
	public long getCreatedDate() {
		return createdDate;
	}
	/**
	 * @return Returns the resourceId.
	 */
	public long getResourceId() {
		return resourceId;
	}
	/**
	 * @return Returns the resourceName.
	 */
	public String getResourceName() {
		return resourceName;
	}
	/**
	 * @return Returns the userId.
	 */
	public long getUserId() {
		return userId;
	}
	/**
	 * @return Returns the userLogin.
	 */
	public String getUserLogin() {
		return userLogin;
	}
	/**
	 * @return Returns the userName.
	 */
	public String getUserName() {
		return userName;
	}
	/**
	 * @param resourceDate The createdDate to set.
	 */
	public void setCreatedDate(long resourceDate) {
		this.createdDate = resourceDate;
	}
	/**
	 * @param resourceId The resourceId to set.
	 */
	public void setResourceId(long resourceId) {
		this.resourceId = resourceId;
	}
	/**
	 * @param resourceName The resourceName to set.
	 */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
	/**
	 * @param userId The userId to set.
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}
	/**
	 * @param userLogin The userLogin to set.
	 */
	public void setUserLogin(String userLogin) {
		this.userLogin = userLogin;
	}
	/**
	 * @param userName The userName to set.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * Copies id, name, attribute and createdBy from a list item. createdDate, userId, userLogin
	 * and userName are not copied and stay 0 or null. attribute is stored as the reference the
	 * item returns. A null model throws NullPointerException.
	 */
	public static ResourceBean convertToResourceBean(ListItem model) {
		ResourceBean resourceBean = new ResourceBean();
		resourceBean.setResourceId(model.getListItemId());
		resourceBean.setResourceName(model.getListItemName());
		resourceBean.setAttribute(model.getAttribute());
		resourceBean.setCreatedBy(model.getCreatedBy());
		
		return resourceBean;
	}
	/**
	 * @return Returns the attribute.
	 */
	public Object getAttribute() {
		return attribute;
	}
	/**
	 * @param attribute The attribute to set.
	 */
	public void setAttribute(Object attribute) {
		this.attribute = attribute;
	}
	/**
	 * @return Returns the createdBy.
	 */
	public String getCreatedBy() {
		return createdBy;
	}
	/**
	 * @param createdBy The createdBy to set.
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	
	
}
