/*
 * Calls populateDateCondition through reflection with a mapping of two millisecond values and
 * checks which of them lands as the bean's minimum and which as its maximum.
 */
package com.bridalix.survey.view.admin.panel;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

import com.bridalix.survey.business.User2;
import com.bridalix.survey.panel.PanelAttribute;
import com.bridalix.survey.panel.PanelAttributeMapping;
import com.bridalix.survey.util.StringList;

/**
 * The edit page of a sample definition shows a stored date condition (lower bound first, upper
 * bound second, both in milliseconds) through SampleConditionIteratorBean.
 */
public class SampleDefinitionActionTest {

	@Test
	public void dateConditionKeepsLowerBoundAsMinAndUpperAsMax() throws Exception {
		PanelAttribute attribute = new PanelAttribute();
		attribute.setDatePattern("yyyy-MM-dd");
		StringList values = new StringList();
		values.add("1000");
		values.add("2000");
		PanelAttributeMapping mapping = new PanelAttributeMapping();
		mapping.setValues(values);
		SampleConditionIteratorBean cond = new SampleConditionIteratorBean();

		// getDeclaredMethod needs the exact parameter types; if the method's signature changes,
		// this throws NoSuchMethodException.
		Method m = SampleDefinitionAction.class.getDeclaredMethod("populateDateCondition",
				User2.class, SampleConditionIteratorBean.class, PanelAttribute.class, PanelAttributeMapping.class);
		// setAccessible lets the call go through whatever the method's access level is.
		m.setAccessible(true);
		m.invoke(new SampleDefinitionAction(), new User2(), cond, attribute, mapping);

		// The first value, 1000, is the minimum and the second, 2000, the maximum, both unchanged.
		assertEquals(1000L, cond.getLocalDateMinMillisec());
		assertEquals(2000L, cond.getLocalDateMaxMillisec());
	}
}
