/*
 * Describes one table column by name, numeric type code, default value, ordinal position, and
 * generated and active flags. ColumnList collects these, and DerbyUpgrade.copyTableData reads the
 * type code to pick the JDBC type for a null value.
 */
package com.bridalix.survey.upgrade;

public class ColumnDef {
	/**
	 * These are the type codes that DerbyUpgrade.copyTableData maps to java.sql.Types. Any other
	 * value there falls through to type 0.
	 */
	protected final static int	TYPE_BIGINT	= 1;
	protected final static int	TYPE_VARCHAR	= 2;
	protected final static int	TYPE_DOUBLE	= 3;
	protected final static int	TYPE_INTEGER	= 4;
	protected final static int	TYPE_CLOB		= 5;

	private String			name;
	private int				dataType;
	private boolean			generated;
	private boolean			active;
	private String			defaultValue;
	private int				ordinal;

	/**
	 * A new column starts active and not generated, with no default value and ordinal 0.
	 */
	public ColumnDef(String ColumnName, int ColumnDataType) {
		this.name = ColumnName;
		this.dataType = ColumnDataType;
		this.generated = false;
		this.active = true;
	}

	/**
	 * Constructor for ColumnDef.
	 * 
	 * @param ColumnName
	 * @param DefaultValue
	 * @param ColumnDataType
	 */
	public ColumnDef(String ColumnName, String DefaultValue, int ColumnDataType) {
		this.name = ColumnName;
		this.defaultValue = DefaultValue;
		this.dataType = ColumnDataType;
		this.generated = false;
		this.active = true;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	protected boolean isActive() {
		return active;
	}

	protected void setActive(boolean active) {
		this.active = active;
	}

	protected int getDataType() {
		return this.dataType;
	}

	protected void setDataType(int dataType) {
		this.dataType = dataType;
	}

	protected String getName() {
		return this.name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	protected boolean isGenerated() {
		return this.generated;
	}

	protected void setGenerated(boolean generated) {
		this.generated = generated;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

}
