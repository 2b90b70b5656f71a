/*
 * Ordered list of long pairs kept as two parallel lists of Long, where the same index in both
 * forms one pair. add, addIfAbsent and set always write both lists so their sizes stay equal,
 * which lets size read only the first list.
 */
package com.bridalix.survey.util;

import java.util.ArrayList;

/**
 * A list of pairs of long values.
 */
public class LongPairList implements Cloneable {


	private ArrayList firsts;
	private ArrayList seconds;

	public LongPairList() {
        firsts = new ArrayList();
        seconds = new ArrayList();
	}

	public Object clone() throws CloneNotSupportedException {

        // super.clone shares both list references, so each list is rebuilt below with fresh Long
        // objects to keep the copy independent of the original.
        LongPairList clone = (LongPairList) super.clone();

        if (firsts != null) {
			ArrayList cl = new ArrayList(firsts.size());
			for (int i = 0; i < firsts.size(); i++) {

				Long n = (Long)firsts.get(i);
				cl.add(new java.lang.Long(n.longValue()));
			}
			clone.firsts = cl;
        }

		if (seconds != null) {
			ArrayList cl2 = new ArrayList(seconds.size());
			for (int i = 0; i < seconds.size(); i++) {
				Long n = (Long)seconds.get(i);
				cl2.add(new java.lang.Long(n.longValue()));
			}
			clone.seconds = cl2;
        }

        return clone;

    }

    public void add(long a, long b) {

        firsts.add(new Long(a));
		seconds.add(new Long(b));

	}

    /**
     * Returns true only when the pair was new and appended; an existing pair leaves the list
     * unchanged.
     */
    public boolean addIfAbsent(long a, long b) {

		int ibp = findIndex(a, b);
		if (ibp < 0) {
			firsts.add(new Long(a));
			seconds.add(new Long(b));
			return true;
		}
		else {
			return false;
		}

	}

    /**
     * Linear scan returning the first index where both values match, or -1; cost grows with the
     * list size.
     */
    public int findIndex(long a, long b) {

        Long fp;
        Long sp;

        for (int i = 0; i < firsts.size(); i++) {
            fp = (Long)firsts.get(i);
			sp = (Long)seconds.get(i);
			if (a == fp.longValue() && b == sp.longValue()) {
				return i;
			}
		}

		return -1; // not found

	}

	public void set(int i, long a, long b) {
		firsts.set(i, new Long(a));
		seconds.set(i, new Long(b));
	}

    public long getFirst(int i) {
        Long p = (Long)firsts.get(i);
        // A null element reads as 0; an index outside 0 to size()-1 throws from ArrayList.get.
        return (p != null ? p.longValue() : 0);
    }

    public long getSecond(int i) {
		Long p = (Long)seconds.get(i);
        return (p != null ? p.longValue() : 0);
	}

    public boolean isEmpty() { return (firsts.isEmpty() && seconds.isEmpty()); }

    public int size() { return firsts.size(); }

	public String toString() {
		return format(Strings.Decoder.decode(1594));
	}

	public String format(String nl) {

		StringBuffer tmp = new StringBuffer();

		for (int i = 0; i < firsts.size(); i++) {
			// The separator goes before each pair, so a non-empty result starts with it and an
			// empty list yields an empty string.
			tmp.append(nl);
			Long n1 = (Long)firsts.get(i);
			Long n2 = (Long)seconds.get(i);
			tmp.append(Strings.Decoder.decode(186519));
			tmp.append(n1 + Strings.Decoder.decode(186523) + n2);
			tmp.append(Strings.Decoder.decode(186521));
		}

		return tmp.toString();

	}


}
