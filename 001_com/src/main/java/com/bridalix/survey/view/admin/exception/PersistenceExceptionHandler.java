package com.bridalix.survey.view.admin.exception;

import org.apache.struts.action.ExceptionHandler;

/**
 * For catching and handling persistence exceptions.
 */
public class PersistenceExceptionHandler extends ExceptionHandler {
}
