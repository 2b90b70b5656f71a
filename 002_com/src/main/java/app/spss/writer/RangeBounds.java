/*
 * Holds one to three doubles plus a signed count that IndexedEntry and TextEntry write just before
 * writing the doubles. The two- and three-value constructors accept only a count of the matching
 * size, with either sign. Any other count logs an error and leaves the bounds null with a count of
 * 0.
 */
package app.spss.writer;

import com.bridalix.survey.util.Logger;
import encoder.StringTable;

public class RangeBounds {
	private static final Logger log;


	private double[] bounds;
	private int dimensionCount;


	public RangeBounds(double value) {
		bounds = null;
		bounds = new double[1];
		bounds[0] = value;
		dimensionCount = 1;
	}

	public RangeBounds(double first, double second, int count) {
		bounds = null;
		if (count == 2 || count == -2) {
			bounds = new double[2];
			bounds[0] = first;
			bounds[1] = second;
			// The sign given by the caller is kept as is.
			dimensionCount = count;
		} else {
			String message = StringTable.text(366997) + first + StringTable.text(367072) + second + StringTable.text(367078);
			log.error(message);
			dimensionCount = 0;
		}
	}

	public RangeBounds(double first, double second, double third, int count) {
		bounds = null;
		if (count == 3 || count == -3) {
			bounds = new double[3];
			bounds[0] = first;
			bounds[1] = second;
			bounds[2] = third;
			dimensionCount = count;
		} else {
			String message = StringTable.text(366997) + first + StringTable.text(193264) + second + StringTable.text(367072) + third + StringTable.text(367078);
			log.error(message);
			dimensionCount = 0;
		}
	}

	protected int getDimensionCount() {
		return dimensionCount;
	}

	protected double[] getBounds() {
		return bounds;
	}

	static {
		log = Logger.getLogger(StringTable.text(365731));
	}
}
