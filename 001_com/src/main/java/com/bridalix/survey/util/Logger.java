/*
 * Caches one wrapper per logger name in a static HashMap that is created on the first lookup. Each
 * wrapper holds the log4j logger for that name and forwards the debug, info, warn, error and fatal
 * calls and the level checks to it. The constants are dot-separated names, so log4j's name
 * hierarchy lets settings made on "global" apply to "global.business" and its children unless
 * those are configured themselves. The no-argument getLogger looks its name up in the string
 * table.
 */
package com.bridalix.survey.util;

import java.util.HashMap;

import strings.StringTable;

/**
 * Encapsulates thirdparty logging; keeps one log4j logger per name.
 */
public class Logger {
   public static final String GLOBAL = "global";
   public static final String GLOBAL_BUSINESS = "global.business";
   public static final String GLOBAL_BUSINESS_CLUSTERMEMBER = "global.business.clustermember";
   public static final String GLOBAL_BUSINESS_PLUGIN = "global.business.plugin"; 
   public static final String GLOBAL_BUSINESS_SURVEYMANAGER = "global.business.surveymanager";
   public static final String GLOBAL_BUSINESS_RESPONDENTMANAGER = "global.business.respondentmanager";
   public static final String GLOBAL_BUSINESS_USERMANAGEMENT = "global.business.usermanagement";
   public static final String GLOBAL_BUSINESS_REPORTING = "global.business.reporting";
   public static final String GLOBAL_PLUGIN = "global.plugin"; 
   public static final String GLOBAL_DATABASE = "global.database";
   public static final String GLOBAL_DATABASE_RESPONDENT = "global.database.respondent";
   public static final String GLOBAL_DATABASE_RESPONSE = "global.database.response";
   public static final String GLOBAL_SURVEY = "global.survey";
   public static final String GLOBAL_SURVEY_HTMLSURVEY = "global.survey.htmlsurvey";
   public static final String GLOBAL_SURVEY_RESPONDENTHANDLER = "global.survey.respondenthandler";
   public static final String GLOBAL_VIEWS = "global.views";
   public static final String GLOBAL_UNITTEST = "global.unittest";
   public static final String GLOBAL_PERSISTENCE = "global.persistence";
   public static final String GLOBAL_PANEL = "global.panel";
   public static final String GLOBAL_EVENT = "global.event";
   public static final String GLOBAL_TESTS_CLUSTER = "global.tests.cluster";

   /**
    * Shared by all callers; it stays null until the first getLogger call creates it.
    */
   private static HashMap loggers;
   private org.apache.log4j.Logger logger;

   /**
    * ctor.
    * @param name logger name
    */
   private Logger(String name) {
      // log4j supplies the logger for this name; the cache in getLogger keeps one wrapper per name
      // on top of it.
      logger = org.apache.log4j.Logger.getLogger(name);
   }

   public static Logger getLogger() {
      return getLogger(StringTable.get(485));
   }

   /**
    * Equal names return the cached wrapper, so two calls with GLOBAL_DATABASE give the same
    * instance; an unseen name creates a wrapper and stores it.
    */
   public static Logger getLogger(String name) {
      if(loggers == null) {
         loggers = new HashMap();
      }

      Logger instance = (Logger)loggers.get(name);
      if(instance == null) {
         instance = new Logger(name);
         loggers.put(name, instance);
      }
      return instance;
   }

   public void debug(String message) {
      logger.debug(message);
   }

   public void info(String value) {
      logger.info(value);
   }

   public void warn(String value) {
      logger.warn(value);
   }

   public void error(String value) {
      logger.error(value);
   }

   public void fatal(String value) {
      logger.fatal(value);
   }

   /**
    * Callers can check this before building a costly debug message.
    */
   public boolean isDebugEnabled() {
      return logger.isDebugEnabled();
   }
   
   public boolean isInfoEnabled() {
      return logger.isInfoEnabled();
   }
}
