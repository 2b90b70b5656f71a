package com.bridalix.survey.plugin.interfaces;

/**
 * A validator plugin that checks required answers. Adds no methods to IPluginValidator: survey
 * pages that skip validation (ValidatorPlugin) skip the plugins that implement it.
 */
public interface IPluginRequiredValidator extends IPluginValidator {
}
