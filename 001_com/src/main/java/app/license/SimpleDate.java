/*
 * Holds a calendar date without time as year, month and day, where all three being zero means
 * unset. Values come from the int constructor or from a whitespace-separated "year month day"
 * string, and both go through setDate's range checks. toString writes the date back out and
 * daysFromToday measures its distance from the current moment.
 */
package app.license;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import app.strings.StringTable;

/**
 *
 * Internal class.<p>
 *
 * Represents a Date (no time).
 *
 */
public class SimpleDate {
    public final static int MIN_YEAR = 1999;

    public SimpleDate() {
    }

    public SimpleDate(int year, int month, int day)
            throws NumberFormatException {
        this();

        // All zeros leaves the fields at zero, so isSet returns false.
        if ((year == 0) && (month == 0) && (day == 0)) {
            return;
        }

        setDate(year, month, day);
    }

    public SimpleDate(String date) throws NumberFormatException {
        this();

        if (date.equals(StringTable.get(311136))) {
            return;
        }

        // Splits on whitespace; fewer than three tokens makes nextToken throw
        // NoSuchElementException, and any extra tokens are ignored.
        StringTokenizer tokens = new StringTokenizer(date);

        setDate(Integer.parseInt(tokens.nextToken()),
                Integer.parseInt(tokens.nextToken()),
                Integer.parseInt(tokens.nextToken()));
    }

    private int year;

    private int month;

    private int day;

    private void setDate(int fYear, int fMonth, int fDay)
            throws NumberFormatException {
        // Checks are per field only: day accepts 1 to 31 whatever the month, and nothing is
        // assigned unless all three pass.
        if ((fYear < MIN_YEAR) || (fYear > 2030)) {
            throw new NumberFormatException(StringTable.get(365584));
        }

        if ((fMonth < 1) || (fMonth > 12)) {
            throw new NumberFormatException(StringTable.get(365597));
        }

        if ((fDay < 1) || (fDay > 31)) {
            throw new NumberFormatException(StringTable.get(365611));
        }

        year = fYear;
        month = fMonth;
        day = fDay;
    }

    public String toString() {
        if (!isSet()) {
            return StringTable.get(311136);
        }

        DecimalFormat nf = new DecimalFormat(StringTable.get(358459));
        DecimalFormat twoDigits =
                new DecimalFormat(StringTable.get(365581));
        return nf.format(year) + StringTable.get(1594) + twoDigits.format(
                month) + StringTable.get(1594) + twoDigits.format(day);
    }

    public boolean isSet() {
        return (day != 0) && (month != 0) &&
                (year != 0);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }
    /**
     * Determine the number of days from today until this date.
     *
     */
    public int daysFromToday() {
        Calendar cal1 = Calendar.getInstance();
        // Calendar months are zero-based, hence month - 1; the other fields keep the current time
        // of day.
        cal1.set(year, month - 1, day);
        Date thisDate = cal1.getTime();

        Date today = new Date();

        // Divides the millisecond difference by 86,400,000 with truncation toward zero, so past
        // dates give negative counts.
        return (int) ((thisDate.getTime() - today.getTime()) / (1000 * 60 * 60 * 24));
    }
}
