package com.bridalix.survey.util;

/**
 * The list of int values that this version's callers name IntegerList; IntList holds it all.
 */
public class IntegerList extends IntList {
}
