/*
 * Collects tag names in two lists, unused and undefined, which are filled only through protected
 * methods by package or subclass code. Callers read the lists through the getters or summarize
 * them with toString. isEmpty is true only when both lists are empty.
 */
package com.bridalix.survey.business;

import java.util.ArrayList;

public class QuestionTagFieldError {
	  
	private ArrayList unusedTags = new ArrayList();
	private ArrayList undefinedTags = new ArrayList();
	
	protected QuestionTagFieldError() {
		
	}
	
	public ArrayList getUnusedTags() {
		// Returns the live list, not a copy.
		return this.unusedTags;
	}
	
	public ArrayList getUndefinedTags() {
		return this.undefinedTags;
	}
	
	protected void addUnusedTag(String tag) {
		this.unusedTags.add(tag);
	}
	
	protected void addUndefinedTag(String tag) {
		this.undefinedTags.add(tag);
	}
	
	public boolean isEmpty() {
		if (this.unusedTags.size() == 0 && this.undefinedTags.size() == 0) {
			return true;
		} else {
			return false; 
		}
	}
	
	
	/**
	 * For example, unused tags a and b with no undefined tags give "QuestionTagFieldError errors:
	 * unused = [a, b], undefined = []".
	 */
	public String toString() {
		if (isEmpty()) {
			return "QuestionTagFieldError: no errors";
		} else {
			StringBuffer sb = new StringBuffer("QuestionTagFieldError errors: ");
			sb.append("unused = [");
			for (int i = 0; i < this.unusedTags.size(); i++) {
				String tag = (String) this.unusedTags.get(i);
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(tag);
			}
			sb.append("], undefined = [");
			for (int i = 0; i < this.undefinedTags.size(); i++) {
				String tag = (String) this.undefinedTags.get(i);
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(tag);
			}
			sb.append("]");
			
			return sb.toString();
		}
		
	}
	
}
