/*
 * Declares a single operation over a raw list of names and a raw map keyed by custom id.
 */
package com.bridalix.survey.persistence;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The store operations that ResourceNameManagerDB implements.
 */
public interface ResourceNameStore {
	void loadNames(ArrayList names, HashMap surveyIdsByCustomId) throws PersistenceException;
}
