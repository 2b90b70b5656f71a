/*
 * Wraps log4j loggers in a small facade and caches one instance per name, so repeated getLogger
 * calls with the same name return the same object. Each level method forwards its message to the
 * wrapped log4j logger.
 */
package com.bridalix.survey.util;

import java.util.HashMap;

import org.apache.logging.log4j.LogManager;

/*
*	Logger is a facade over the used logging framework.
*/
public class Logger
{
	public static final String GLOBAL = "com.bridalix";

	/**
	 * Created on first use; the no-argument getLogger looks up the name in GLOBAL.
	 */
	private static HashMap loggers;
	private org.apache.logging.log4j.Logger log4jLogger;

	/**
		Private constructor.
	*/
	private Logger(String name)
	{
		this.log4jLogger = LogManager.getLogger(name);
	}

	/**
		Returns a non-specific logger.
	*/
	public static Logger getLogger()
	{    
		return getLogger(Logger.GLOBAL);
	}

	/**
		Returns a logger with the specific name.
	*/
	public static Logger getLogger (String name)
	{
		if(null == loggers)
			loggers = new HashMap();

		Logger logger = (Logger)loggers.get(name);
		if(null == logger) {
			logger = new Logger(name);
			loggers.put(name, logger);
		}

		return logger;
	}

	public void debug(String msg)
	{
		log4jLogger.debug(msg);
	}
	
	public void info(String msg)
	{
		log4jLogger.info(msg);
	}

	public void warn(String msg)
	{
		log4jLogger.warn(msg);
	}

	public void error(String msg)
	{
		// Only this method checks for a missing log4j logger and falls back to standard output;
		// the other methods call the logger directly.
		if(null == log4jLogger) {
			System.out.println("log4jLogger is null");
			System.out.println("Error message: " + msg);
		}
		else
			log4jLogger.error(msg);		
	}

	public void error(String msg, Throwable t)
	{
		log4jLogger.error(msg, t);
	}

	public void fatal(String msg)
	{
		log4jLogger.fatal(msg);
	}

	public boolean isDebugEnabled()
	{
		return log4jLogger.isDebugEnabled();
	}

	public boolean isInfoEnabled()
	{
		return log4jLogger.isInfoEnabled();
	}

	public boolean isErrorEnabled()
	{
		return log4jLogger.isErrorEnabled();
	}
}
