package com.bridalix.license;

/**
 *
 * Subtractive lagged Fibonacci random number generator with an additional
 * drifting offset. Used internally.
 * <p>
 * 
 * <B>Remarks:</B> The number sequence is not cryptographically secure.
 * <p>
 */

public class LaggedFibonacciRandom {
    /**
     * The generator keeps 97 values and pairs each with the value 33 places ahead.
     */
    private static final int              length         =97;
    private static final int              lag            =33;
    private double              state     [] =new double[length];
    private int                 index;
    private double              offset;
    
    /**
     * Creates a RNG seeded from the current time.
     */
    public LaggedFibonacciRandom() {
        long        now   =System.currentTimeMillis();
        long        second=now/1000;
        
        // The casts keep only the low 32 bits. Two generators created in the same millisecond
        // produce the same sequence.
        seed((int)(second/ 17),(int)(second%1017),
                   (int)(now   / 23),(int)(now   %2023));
    }

    /**
     * Creates a RNG with the specified seed.
     */
    public LaggedFibonacciRandom(int seed1,int seed2,int seed3,int seed4) {
        seed(seed1,seed2,seed3,seed4);
    }

    /**
     * Reseeds the RNG with the specified seed values.
     */
    public void seed(int seed1,int seed2,int seed3,int seed4) {
        int               nextSequence;
        double            fractional,value;
       
        // nextDouble walks the state downward from the last entry.
        index=length-1;
        for(int s=0;s<length;s++) {
            value=0.0;
            fractional=0.5;

            // Build a 24 bit fraction from the seed sequences.
            for(int f=0;f<24;f++) {
                nextSequence=seed1*seed2%179*seed3%179;
                seed1   =seed2;
                seed2   =seed3;
                seed3   =nextSequence;
                seed4   =(seed4*53+1)%169;

                if(nextSequence*seed4%64>=32)
                    value+=fractional;

                fractional/=2.0;
            }

            state[s]=value;
        }
        offset  =0.021602869033813477;
    }

    /**
     * Returns a new random number between 0 and 1 as a double.
     */
    public double nextDouble() {
        double delta =state[index]-state[(index+lag)%length];
        
        // Wraps the difference back into [0, 1).
        if(delta<0)
            delta+=1;
        state[index--]=delta;
        if(index<0)
            index=length-1;
        // Subtract a drifting offset from the lagged difference.
        offset-=0.45623308420181274;
        // Keeps the offset in [0, 1), so the result below is also in [0, 1).
        if(offset<0)
            offset+=0.9999998211860657;
        delta-=offset;
        if(delta<0)
            delta+=1;
        return delta;
    }

}
