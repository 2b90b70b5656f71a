package errors;

import app.strings.StringTable;

import java.sql.PreparedStatement;

public class SurveyException extends app.exception.SurveyException {

    public SurveyException(int severity, String detail) {
        // The message comes from string table entry 71850; only the (severity, msg, detail)
        // constructor supplies its own.
        super(StringTable.get(71850), detail);
        // setSeverity must follow super, which Java requires as the first constructor statement.
        setSeverity(severity);
    }

    public SurveyException(int severity, String msg, String detail) {
        super(msg, detail);
        setSeverity(severity);
    }

    public SurveyException(final String s, PreparedStatement stmt) {
        super(StringTable.get(71850)
                , s
        );
        // Constructors built from statements always get severity 2.
        setSeverity(2);
    }

    // the given statements, if any, are appended to the detail text
    public SurveyException(final String s, PreparedStatement stmt, PreparedStatement stmt1) {
        super(StringTable.get(71850)
                , s
        );
        setSeverity(2);
        if (stmt != null) {
            appendDetail(StringTable.get(71881) + stmt);
        }
        if (stmt1 != null) {
            appendDetail(StringTable.get(71892) + stmt1);
        }
    }

    private int errorLevel;

    // a number a caller may set beside the severity (1: the object was not found)
    public void setErrorLevel(int errorLevel) {
        this.errorLevel = errorLevel;
    }
}
