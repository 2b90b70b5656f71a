/*
 * callBackOnError receives the error text; callBack receives nothing.
 */
package com.bridalix.survey.event;

/**
 * Told when a background job (such as a data export) has ended, normally or with an error.
 */
public interface CallBack {
	void callBack();

	void callBackOnError(String message);
}
