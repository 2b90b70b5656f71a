/*
 * Empty package-private class with no fields, methods or behavior.
 */
package com.bridalix.survey.business.report;

class ReportMarkerTwo {
}
