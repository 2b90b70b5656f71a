/*
 * Decides whether the given user may use a feature, chosen by numeric feature id.
 */
package com.bridalix.survey.plugin.interfaces;

import com.bridalix.survey.plugin.api.User;

public interface IUserFeatureAccess {
	public boolean hasFeatureAccess(User user, int featureId);
}
