/*
 * Holds one option's label, its HTML-encoded label, two layout codes and an image name and URL.
 * All strings start empty rather than null.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.util.Utilities;

public class QuestionMultOptionBean {     

	private int layout;
	private int imageLayout;	
    private String label = "";
    //HTML encoded label
    private String labelHTMLEncoded = "";
	private String imageName = ""; 
	private String imageUrl = ""; 
	
	/**
	 * Constructor for QuestionMultOptionBean.
	 */
	public QuestionMultOptionBean() {
		super();
	}

	public int getImageLayout(){
		return this.imageLayout; 
	}
	
	public int getLayout(){
		return this.layout; 
	}
	
	public String getLabel(){
		return this.label; 
	}

	public String getImageName(){
		return this.imageName; 
	}
	
	public String getImageUrl(){
		return this.imageUrl; 
	}
	
	public void setImageName(String value){
		this.imageName=value; 
	}
	
	public void setImageUrl(String value){
		this.imageUrl=value; 
	}
	
	public void setImageLayout(int value){
		this.imageLayout=value; 
	}
	
	public void setLayout(int value){
		this.layout=value;
	}

	public void setLabel(String value){
		this.label=value;
	}	
	
	/**
	 * Returns true only when both the label and the image URL are null or empty. The image name,
	 * the layouts and the encoded label play no part in this test.
	 */
	public boolean isEmpty(){
	    if(Utilities.isNullOrEmpty(label) &&
		    Utilities.isNullOrEmpty(imageUrl)) return true;
	    else return false;
	}

    /**
     * @return the labelHTMLEncoded
     */
    public String getLabelHTMLEncoded() {
        return labelHTMLEncoded;
    }

    /**
     * @param labelHTMLEncoded the labelHTMLEncoded to set
     */
    public void setLabelHTMLEncoded(String labelHTMLEncoded) {
        this.labelHTMLEncoded = labelHTMLEncoded;
    }

}
