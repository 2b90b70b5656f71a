/*
 * Holds one, two or three doubles with a kind code: 1 for the single-value constructor, or the
 * given type for pairs (2 or -2) and triples (3 or -3). Any other type logs an error, sets kind 0
 * and leaves values null.
 */
package dbf;

import com.bridalix.survey.util.Logger;

public class NumericSpec {

    protected static Logger logger = Logger.getLogger(Strings.StringTable.get(402627));
    private int kind;
    private double[] values = null;

    public NumericSpec(double anchor)
    {
        this.values = new double[1];
        this.values[0] = anchor;
        this.kind=1;
    }

    public NumericSpec(double firr, double lir, int type) {
        if (type == 2 || type == -2) {
            this.values = new double[2];
            this.values[0] = firr;
            this.values[1] = lir;
            this.kind = type;
        }
        else {
            logger.error(Strings.StringTable.get(402686) + firr + Strings.StringTable.get(93322) + lir + Strings.StringTable.get(402761));
            this.kind = 0;
        }
    }


    public NumericSpec(double firr, double lir, double pir, int type) {
        if (type == 3|| type == -3) {
            this.values = new double[3];
            this.values[0] = firr;
            this.values[1] = lir;
            this.values[2] = pir;
            this.kind = type;
        }
        else {
            logger.error(Strings.StringTable.get(402686) + firr + Strings.StringTable.get(186235) + lir + Strings.StringTable.get(93322) + pir + Strings.StringTable.get(402761));
            this.kind = 0;
        }
    }

    //getters
    protected int getKind() {
        return this.kind;
    }

    /**
     * Returns the internal array itself, so callers share it. It is null when kind is 0. Example:
     * new NumericSpec(180.0, 190.0, -2) gives kind -2 and values {180.0, 190.0}.
     */
    protected double[] getValues() {
        return this.values;
    }

}
