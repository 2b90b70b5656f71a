/*
 * Caches display names of resources, keyed by resource type and id, and maps survey custom ids to
 * survey ids, with CacheManager holding both. Loading the class runs a bulk load from the
 * database; after that, each lookup reads the cache first, queries ResourceNameManagerDB on a miss
 * and caches any hit. Types 10 and 11 are stored and read under type 3, so set, get and remove
 * apply the same folding and an entry written under one is found under the others.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.database.ResourceNameManagerDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ResourceNameManager {
    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.ResourceNameManager");

    static {
        // A failed bulk load is logged and not rethrown, so the class still loads; names then come
        // in one at a time as later lookups miss the cache.
        try {
            loadResourceNames();
            log.info("ResourceNameManager: resource names are loaded.");
        }
        catch (PersistenceException e) {
            String msg = "ResourceNameManager: Unable to load resource names";
            e.setLevel(1);
            Utilities.logError(null, e, msg);
        }
    }

    /**
     * Type 0 is dropped here and in removeResourceName, and getResourceName returns null for it.
     */
    public static void setResourceName(int resourceType, long resourceId,
            String name) {
        //ignore 0
        if (resourceType == 0)
            return;

        //Note: 10 and 11 are handled like surveys. 
        if (resourceType == 10
                || resourceType == 11)
            resourceType = 3;

        CacheManager.putResource(resourceType, resourceId, name);
    }

    /**
     * @param resourceType see SecurityResource for resource types
     * @param resourceId
     * @return resource name
     */
    public static String getResourceName(int resourceType, long resourceId) {
        //Note: 10 and 11 are handled like surveys. 
        if (resourceType == 10
                || resourceType == 11)
            resourceType = 3;
        else
        if (resourceType == 0)
            return null;

        // A null from the cache counts as a miss; only a non-null name from the database is
        // cached, so an unknown id is queried again on every call.
        String name = CacheManager.getResource(resourceType, resourceId);;

        if (name == null) {
            ResourceNameManagerDB db = new ResourceNameManagerDB();

            try {
                name = db.getResourceName(resourceType, resourceId);
            }
            catch (Exception e) {
                // Any database exception is logged and handled like a missing name, so callers get
                // null rather than an exception.
                String msg = "ResourceNameManager.getResourceName(): unable to load resource name"
                    + " from database, resource type "
                    + resourceType + ", id " + resourceId;
                Utilities.logError(null, e, msg);
            }
            if (name == null)
                return null;

            CacheManager.putResource(resourceType, resourceId, name);
        }
        return name;
    }

    /**
     * Unboxes the id, so a null Long throws NullPointerException.
     */
    public static String getResourceName(int resourceType, Long resourceId) {
        return getResourceName(resourceType, resourceId.longValue());
    }

    public static void removeResourceName(int resourceType, long id) {
        if (resourceType == 10
                || resourceType == 11)
            resourceType = 3;
        else
        if (resourceType == 0)
            return;

        CacheManager.removeResource(resourceType, id);
    }

    /************************
    *
    *  Survey custom id part
    *
    *************************
    */

    /**
     * Adds the (surveyCustomId -> surveyId) -mapping to custom id cache.
     */
    public static void setSurveyCustomId(long surveyId, String customId) {
        // Null or empty custom ids are never cached, and getSurveyId returns -1 for them without a
        // lookup.
        if (Utilities.isNullOrEmpty(customId))
            return;

        CacheManager.putCustomId(customId, surveyId);
    }

    public static void removeSurveyCustomId(String customId) {
        CacheManager.removeCustomId(customId);
    }

    /**
     * Find out surveyId corresponding to customId.
     * @return surveyId, or -1 if not found.
     */
    public static long getSurveyId(String customId) {
        if (Utilities.isNullOrEmpty(customId))
            return -1;

        long surveyId = CacheManager.getCustomId(customId);
        // A negative cached value counts as a miss; the database result is cached only when it is
        // zero or more, and -1 is returned for not found or on error.
        if (surveyId < 0) {
            ResourceNameManagerDB db = new ResourceNameManagerDB();
            try {
                surveyId = db.getSurveyId(customId);
            }
            catch (Exception e) {
                String msg = "ResourceNameManager.getSurveyId(): Unable to load"
                    + " surveyId from database for customId " + customId;
                Utilities.logError(null, e, msg);
            }
            if (surveyId < 0)
                return -1;
            CacheManager.putCustomId(customId, surveyId);
        }
        return surveyId;
    }


    /**
     * Loads all resource names and survey custom ids from the database into the cache.
     */
    public static void loadResourceNames() throws PersistenceException {
        try {
            ResourceNameManagerDB db = new ResourceNameManagerDB();
            // loadNames fills this list with one id-to-name map per resource type, indexed by the
            // type number; slot 0 is set to null before the call.
            ArrayList resources = new ArrayList(18);
            resources.add(0, null);
            HashMap customIdMap = new HashMap();
            db.loadNames(resources, customIdMap);

            // Types 3 through 17 are copied into the cache, each map entry under its index as the
            // type; a null slot means that type has no names.
            for (int i = 3; i < 18; i++) {
                HashMap map = (HashMap)resources.get(i); //get hashmap per each resource
                if (map == null) //this resource is empty
                    continue;
                Set keyset = map.keySet();
                Iterator itr = keyset.iterator();
                while (itr.hasNext()) {
                    Long resId = (Long)itr.next();
                    String name = (String)map.get(resId);
                    CacheManager.putResource(i, resId.longValue(), name);
                }
            }

            //put custom name stuff to custom id map
            Set keySet = customIdMap.keySet();
            Iterator itr = keySet.iterator();
            while (itr.hasNext()) {
                String customId = (String)itr.next();
                Long surveyId = (Long)customIdMap.get(customId);
                CacheManager.putCustomId(customId, surveyId.longValue());
            }
        }
        catch (PersistenceException e) {
            // Tags the trace and rethrows so the static initializer can log the failure.
            e.addMethodCallTrace("ResourceNameManager.load()");
            throw e;
        }
    }
}
