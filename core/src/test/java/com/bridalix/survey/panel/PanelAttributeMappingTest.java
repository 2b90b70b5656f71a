package com.bridalix.survey.panel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.bridalix.survey.util.StringList;

/**
 * A cloned mapping (a copied sample definition's condition) keeps its values apart from the
 * original's.
 */
public class PanelAttributeMappingTest {

	@Test
	public void cloneValuesDoNotChangeOriginal() throws Exception {
		PanelAttributeMapping original = new PanelAttributeMapping();
		StringList values = new StringList();
		values.add("a");
		original.setValues(values);

		PanelAttributeMapping copy = (PanelAttributeMapping) original.clone();
		copy.getValues().add("b");

		assertEquals(1, original.getValues().size());
	}
}
