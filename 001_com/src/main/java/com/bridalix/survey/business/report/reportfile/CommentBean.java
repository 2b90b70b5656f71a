/*
 * Pairs a comment text with a url; both can be given to the constructor and replaced later through
 * the setters.
 */
package com.bridalix.survey.business.report.reportfile;

public class CommentBean implements Cloneable{
	private String comment;
	private String url;

    public CommentBean(String cmnt, String url) {
		this.comment = cmnt;
		this.url = url;
    }

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
}
