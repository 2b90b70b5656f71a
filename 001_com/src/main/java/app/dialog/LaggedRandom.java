/*
 * Produces pseudo-random doubles in the range 0 inclusive to 1 exclusive. A 97-entry table, filled
 * by seed from four integers, feeds a subtraction of entries 33 apart, and a running correction is
 * then subtracted from each draw. The no-argument constructor seeds from the clock, so each run
 * gives a different sequence.
 */
package app.dialog;

// Lagged Fibonacci generator (lags 97 and 33) combined with an arithmetic sequence
public class LaggedRandom
{
	
	private double s[];
	private int i;
	private double c;
	
	public LaggedRandom ()
	{
		s = new double[97];
		long millis = System.currentTimeMillis();
		long secs = (long)(millis / 1000);
		seed((int)(secs / 17), (int)(secs % 1017), (int)(millis / 23), (int)(millis % 2023));
	}
	
	public LaggedRandom (int seed1, int seed2, int seed3, int seed4)
	{
		s = new double[97];
		seed(seed1, seed2, seed3, seed4);
	}
	
	public void seed (int seed1, int seed2, int seed3, int seed4)
	{
		i = 96;
		for (int n = 0; n < 97; n++)
		{
			double d = 0;
			double m = 0.5;
			for (int k = 0; k < 24; k++) 
			{
				// Each table entry gets 24 bits, one per pass, from the top half-bit down; a bit
				// is set when a byproduct of the two mixed seed sequences falls in the upper half
				// modulo 64.
				int next = seed1 * seed2 % 179 * seed3 % 179;
				seed1 = seed2;
				seed2 = seed3;
				seed3 = next;
				seed4 = (seed4 * 53 + 1) % 169;
				if ((seed4 * next % 64) >= 32)
					d += m;
				m /= 2;
			}
			s[n] = d;
		}
		c = 0.021602869033813477;
	}
	
	public double nextDouble ()
	{
		// Entry i minus the entry 33 places later, wrapping at 97, taken modulo 1. The result
		// overwrites entry i, and i steps down, wrapping from -1 back to 96.
		double d = s[i] - s[(i + 33) % 97];
		if (d < 0) 
			d += 1;
		s[i--] = d;
		if (i < 0)
			i = 96;
		c -= 0.45623308420181274;
		if (c < 0) 
			c += 0.9999998211860657;
		d -= c;
		if (d < 0)
			d += 1;
		return d;
	}

}
