/*
 * Value holder for one configuration entry, with plain setters and getters over nine fields and a
 * multi-line text dump. A factory fills only the name, from a ConfigFlags product name. Six checks
 * each look for one fixed token inside the upper-cased name.
 */
package com.bridalix.survey.util;

/**
 * ConfigEntry holds the configuration information of one entry.
 */
public class ConfigEntry {

	/**
	 * Every string field starts as this same decoded value, so an entry made with the no-argument
	 * constructor holds no null string until a setter stores one.
	 */
	private String name      = Strings.Decoder.decode(70554);
	private String title     = Strings.Decoder.decode(70554);
	private String url       = Strings.Decoder.decode(70554);
	private int    index;
	private int    count;
	private String tag       = Strings.Decoder.decode(70554);
	private String note      = Strings.Decoder.decode(70554);
	private boolean enabled;
	private boolean visible;


	public ConfigEntry() {
	}

	/**
	 * The entry of the connected database, named by its product name as 003's ConfigFlags (set at
	 * start by ConnectionPool2) reports it, for the nameContainsToken checks.
	 */
	public static ConfigEntry of(ConfigFlags flags) {
		ConfigEntry entry = new ConfigEntry();
		// Only the name is set here; every other field keeps its initialiser default of the
		// decoded string, zero or false.
		entry.setName(flags.getDatabaseProductName());
		return entry;
	}


	public void setName(String name)       { this.name = name; }
	public void setTitle(String title)     { this.title = title; }
	public void setUrl(String url)         { this.url = url; }
	public void setIndex(int index)        { this.index = index; }
	public void setCount(int count)        { this.count = count; }
	public void setTag(String tag)         { this.tag = tag; }
	public void setNote(String note)       { this.note = note; }
	public void setEnabled(boolean flag)   { this.enabled = flag; }
	public void setVisible(boolean flag)   { this.visible = flag; }

	public String getName()                { return this.name; }
	public String getTitle()               { return this.title; }
	public String getUrl()                 { return this.url; }
	public int    getIndex()               { return this.index; }
	public int    getCount()               { return this.count; }
	public String getTag()                 { return this.tag; }
	public String getNote()                { return this.note; }
	public boolean isEnabled()             { return this.enabled; }
	public boolean isVisible()             { return this.visible; }

	/**
	 * The name is upper-cased with the default locale before indexOf, so any casing of the name
	 * matches a token written in upper case. A null name, stored through setName or the factory,
	 * throws NullPointerException.
	 */
	public boolean nameContainsTokenA()     { return name.toUpperCase().indexOf(Strings.Decoder.decode(70550)) != -1; }
	public boolean nameContainsTokenB()     { return name.toUpperCase().indexOf(Strings.Decoder.decode(70543)) != -1; }
	public boolean nameContainsTokenC()     { return name.toUpperCase().indexOf(Strings.Decoder.decode(70537)) != -1; }
	public boolean nameContainsTokenD()     { return name.toUpperCase().indexOf(Strings.Decoder.decode(70531)) != -1; }
	public boolean nameContainsTokenE()     { return name.toUpperCase().indexOf(Strings.Decoder.decode(70510)) != -1; }
	public boolean nameContainsTokenF()     { return name.toUpperCase().indexOf(Strings.Decoder.decode(70499)) != -1; }


    public String toString() {

        // The separator appended after each line comes from a system property read on every call;
        // the last, index, line gets none.
        String    nl = System.getProperty(Strings.Decoder.decode(1565));
		StringBuffer buf = new StringBuffer();

        // Each line is a decoded label followed by the value; a null field prints as the word null
        // through string concatenation.
        buf.append(Strings.Decoder.decode(70372) + name + nl);
        buf.append(Strings.Decoder.decode(70388) + title + nl);
        buf.append(Strings.Decoder.decode(70407) + url + nl);
        buf.append(Strings.Decoder.decode(70422) + tag + nl);
        buf.append(Strings.Decoder.decode(70436) + note + nl);
        buf.append(Strings.Decoder.decode(70453) + count + nl);
        buf.append(Strings.Decoder.decode(70476) + index);

		return buf.toString();

	}

}
