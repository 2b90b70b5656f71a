/*
 * An ordered template list: addTemplate appends, addTemplateAt places or moves one, lookups go by
 * name, and getTemplates returns a fresh copy so callers cannot reorder the set.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;

import com.bridalix.survey.business.User2;

/**
 * The templates of one kind (report, report portal, survey or poll), in order; the default
 * template comes first.
 */
public class PortalLayoutInfo {
	private final ArrayList<PortalTemplate> templates = new ArrayList<PortalTemplate>();

	public void addTemplate(PortalTemplate template) {
		templates.add(template);
	}

	/** Puts the template at the index, moving it there if it is already in the set. */
	public void addTemplateAt(PortalTemplate template, int index) {
		// PortalTemplate does not override equals, so remove matches by identity; with [A, B, C],
		// addTemplateAt(A, 2) gives [B, C] and then [B, C, A].
		templates.remove(template);
		templates.add(index, template);
	}

	/** The template with the name, or null. */
	public PortalTemplate getByName(String name) {
		for (PortalTemplate template : templates) {
			// Unnamed templates are skipped, so a null name finds nothing; with duplicate names
			// the first in order wins.
			if (template.getName() != null && template.getName().equals(name))
				return template;
		}
		return null;
	}

	public PortalTemplate getTemplate(String name) {
		return getByName(name);
	}

	public PortalTemplate getFirstTemplate() {
		return templates.isEmpty() ? null : templates.get(0);
	}

	/** The templates offered to the user: every template of the set, in order. */
	public ArrayList getTemplates(User2 user) {
		return new ArrayList<PortalTemplate>(templates);
	}
}
