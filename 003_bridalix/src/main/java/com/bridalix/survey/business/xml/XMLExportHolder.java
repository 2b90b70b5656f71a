/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bridalix.survey.business.xml;

class XMLExportHolder
{
}
