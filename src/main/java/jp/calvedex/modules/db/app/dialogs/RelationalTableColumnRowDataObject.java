/*
 * Holds one row of a column-definition table. The primary-key flag, name, data type, length and
 * allow-nulls are shown as five cells, while the default value, comment and numeric precision are
 * kept as three side properties. Static arrays give the five headers, a sample value per cell for
 * its class, and lists of type names. Setting the data type applies a per-type default length and
 * switches which cells may be edited; setting the primary key forces allow-nulls off and locks
 * that cell. isChanged compares the current values with the defaults the row started from.
 */
package jp.calvedex.modules.db.app.dialogs;

public class RelationalTableColumnRowDataObject {
    private boolean primaryKey;
    private boolean allow_nulls;
    /**
     * Headers for cells 0–4, in the index order used by getValueAt and setValueAt.
     */
    private static String[] columnNames = { "PK", "Column Name", "Data Type", "Length", "Allow Nulls" };
    /**
     * One sample value per cell; its class is what the table model reports as the column class.
     */
    private static Object[] columnTypeArray = {
                                                           Boolean.FALSE, "", "",
                                                           new Integer(0), Boolean.FALSE
                                               };
    /**
     * Returned by getSupportedDataTypes. Each name has its own branch in setValueAt with a default
     * length.
     */
    private static String[]  supportedDataTypes = { "serial", "serial8", "bool", "char", "date", "float4", "float8",
    													   "int2", "int4", "int8",
                                                       "text", "time", "timestamptz", "varchar" 
                                                };

    /**
     * Returned by getUnsupportedDataTypes. Choosing any of these as a type falls to the final
     * branch of setValueAt, except "numeric", which has its own branch.
     */
    private static String[] unsupportedDataTypes = { "SET", "abstime", "aclitem", "bit", "box", "bpchar", "bytea",
                                                     "cid", "cidr", "circle", "inet", "int2vector", "interval",
                                                     "line", "lseg", "macaddr", "money", "name", "numeric", "oid",
                                                     "oidvector", "path", "point", "polygon", "refcursor", "regproc",
                                                     "reltime", "smgr", "tid", "timestamp", "timez", "tinterval","unknown",
                                                     "varbit", "xid"
                                                };
    

	/**
	 * Current values: the first five back cells 0–4, and the last three back properties 0–2.
	 */
	private Boolean relationalColumnPrimaryKey;
    private String relationalColumnName;
    private String relationalColumnType;
    private Integer relationalColumnLength;
    private Boolean relationalColumnAllowNulls;
    private String relationalColumnDefaultValue;
    private String relationalColumnComment;
    private String relationalColumnNumericPrecision;
    
    /**
     * Starting values, copied in by the constructor and used by isChanged as the baseline.
     */
    private Boolean defaultRelationalColumnPrimaryKey = Boolean.FALSE;
    private String defaultRelationalColumnName = null;
    private String defaultRelationalColumnType = null;
    private Integer defaultRelationalColumnLength = null;
    private Boolean defaultRelationalColumnAllowNulls = Boolean.FALSE;
    private String defaultRelationalColumnDefaultValue = "";
    private String defaultRelationalColumnComment = "";
    private String defaultRelationalColumnNumericPrecision = "";
    
    /**
     * Editability of cells 0–4, rewritten by setValueAt as the primary key or type changes. Each
     * row has its own array, so locking a cell in one row leaves other rows alone.
     */
    private boolean[] isEditable = { true, true, true, true, true };

	/**
	 * Editability of properties 0–2. Numeric precision (index 2) starts locked and is unlocked
	 * only by choosing "numeric".
	 */
	private boolean[] isPropertyEditable = { true, true, false };
    
    /**
     * Set by every setValueAt call, even one that writes back the same value. The property setters
     * leave it untouched.
     */
    private boolean dataChanged = false;
    
    public RelationalTableColumnRowDataObject() {
        relationalColumnPrimaryKey = defaultRelationalColumnPrimaryKey;
    	relationalColumnName = defaultRelationalColumnName;
    	relationalColumnType = defaultRelationalColumnType;
        relationalColumnLength = defaultRelationalColumnLength;
        relationalColumnAllowNulls = defaultRelationalColumnAllowNulls;
        relationalColumnDefaultValue = defaultRelationalColumnDefaultValue;
        relationalColumnComment = defaultRelationalColumnComment;
        relationalColumnNumericPrecision = defaultRelationalColumnNumericPrecision;
    }
    
    /**
     * Exits at once with false when no cell was ever set. Otherwise the chain stops at the first
     * field that differs from its default. For example, ticking PK and then unticking it sets
     * dataChanged but leaves every field at its default, so the result is false.
     */
    public boolean isChanged() {
    		if (!dataChanged) return false;
            boolean temp_dataChanged = false;
    		if (!relationalColumnPrimaryKey.equals(defaultRelationalColumnPrimaryKey)) temp_dataChanged = true;
    		else if (relationalColumnName!=defaultRelationalColumnName) temp_dataChanged = true;
			else if (relationalColumnType!=defaultRelationalColumnType) temp_dataChanged = true;
			else if (relationalColumnLength!=defaultRelationalColumnLength) temp_dataChanged = true;
    		else if (!relationalColumnAllowNulls.equals(defaultRelationalColumnAllowNulls)) temp_dataChanged = true;
    		else if (!relationalColumnDefaultValue.equals(defaultRelationalColumnDefaultValue)) temp_dataChanged = true;
    		else if (!relationalColumnComment.equals(defaultRelationalColumnComment)) temp_dataChanged = true;
			else if (!relationalColumnNumericPrecision.equals(defaultRelationalColumnNumericPrecision)) temp_dataChanged = true;
            
            return temp_dataChanged;
    }
    
    /**
     * The index must be 0–4; any other index throws ArrayIndexOutOfBoundsException.
     */
    public boolean isCellEditable(int column) { return isEditable[column]; }
    public boolean isPropertyCellEditable(int column) { return isPropertyEditable[column]; }
    public Object getValueAt(int column) {
        // Any index outside 0–4 yields null.
        if (column==0) return relationalColumnPrimaryKey;
        else if (column==1) return relationalColumnName;
        else if (column==2) return relationalColumnType;
        else if (column==3) return relationalColumnLength;
        else if (column==4) return relationalColumnAllowNulls;
        return null;
    }
    
    public void setValueAt(Object value, int column) {
        // The flag is set before the column is checked, so even an unknown index passes
        // isChanged's first test.
        dataChanged = true;
        if (column==0) { 
                relationalColumnPrimaryKey = (value==null) ? null : (Boolean) value;
                if (relationalColumnPrimaryKey!=null) {
                	// A primary key may not allow nulls, so ticking it forces Allow Nulls to FALSE
                	// and locks that cell. Unticking or clearing it only unlocks the cell and
                	// leaves the stored value as it was.
                	if (relationalColumnPrimaryKey.equals(Boolean.TRUE)) {
                		relationalColumnAllowNulls = Boolean.FALSE;
                		isEditable[4] = false;
                    } else {
                		isEditable[4] = true;
                    }
                } else {
                	isEditable[4] = true;
                }
        }
        else if (column==1) { relationalColumnName = (value==null) ? null : (String) value; }
        else if (column==2) { 
                relationalColumnType = (value==null) ? null : (String) value;
                // A null type changes neither the length nor any edit flag.
                if (relationalColumnType!=null) {
                	// Set Defaults here!
                	if (relationalColumnType.equals("serial")) { 
                		// Each type branch sets three flags: whether PK (cell 0) may be edited,
                		// whether Length (cell 3) may be edited, and whether the numeric precision
                		// property may be edited. It also overwrites any length entered earlier.
                		// For example, "int2" sets the length to 2 and locks it, while "varchar"
                		// sets 255 and leaves it editable.
                		isEditable[0] = true; isEditable[3] = false; isPropertyEditable[2] = false;
                		relationalColumnLength = new Integer(4); // Default
                    } else if (relationalColumnType.equals("serial8")) { 
                		isEditable[0] = true; isEditable[3] = false; isPropertyEditable[2] = false; 
                		relationalColumnLength = new Integer(8); // Default
                    } else if (relationalColumnType.equals("bool")) { 
                		// bool and text also clear the primary key, lock the PK cell and unlock Allow
                		// Nulls, which a primary key had locked.
                		isEditable[0] = false; isEditable[3] = false; isPropertyEditable[2] = false; 
                		relationalColumnPrimaryKey = Boolean.FALSE;
                		isEditable[4] = true;
                        relationalColumnLength = new Integer(1); // Default
                    } else if (relationalColumnType.equals("char")) { 
		                // char, varchar, numeric and unlisted types are the only ones that keep
		                // Length editable.
		                isEditable[0] = true; isEditable[3] = true; isPropertyEditable[2] = false;
		                relationalColumnLength = new Integer(10); // Default
                    } else if (relationalColumnType.equals("date")) {
	                    isEditable[0] = true; isEditable[3] = false; isPropertyEditable[2] = false;
	                    relationalColumnLength = new Integer(8); // Default
                    } else if (relationalColumnType.equals("float4")) { 
		                isEditable[0] = true; isEditable[3] = false;
                     	relationalColumnLength = new Integer(4); // Default
                        isPropertyEditable[2] = false;
                    } else if (relationalColumnType.equals("float8")) { 
	                    isEditable[0] = true; isEditable[3] = false;
                     	relationalColumnLength = new Integer(8); // Default
	                    isPropertyEditable[2] = false;
                    } else if (relationalColumnType.equals("int2")) { 
                    	isEditable[0] = true; isEditable[3] = false;
                    	relationalColumnLength = new Integer(2); // Default
                        isPropertyEditable[2] = false;
                    } else if (relationalColumnType.equals("int4")) { 
	                    isEditable[0] = true; isEditable[3] = false;
                    	relationalColumnLength = new Integer(4); // Default
	                    isPropertyEditable[2] = false;
                    } else if (relationalColumnType.equals("int8")) { 
	                    isEditable[0] = true; isEditable[3] = false;
                    	relationalColumnLength = new Integer(8); // Default
	                    isPropertyEditable[2] = false;
                    } else if (relationalColumnType.equals("text")) { 
			            isEditable[0] = false; isEditable[3] = false; isPropertyEditable[2] = false;
			            relationalColumnPrimaryKey = Boolean.FALSE;
			            isEditable[4] = true;
			            relationalColumnLength = new Integer(16); // Default 
                    } else if (relationalColumnType.equals("time")) { 
	                    isEditable[0] = true; isEditable[3] = false; isPropertyEditable[2] = false;
	                    relationalColumnLength = new Integer(8); // Default
                    } else if (relationalColumnType.equals("timestamptz")) { 
	                    isEditable[0] = true; isEditable[3] = false; isPropertyEditable[2] = false;
	                    relationalColumnLength = new Integer(8); // Default
                    } else if (relationalColumnType.equals("varchar")) { 
			                isEditable[0] = true; isEditable[3] = true; isPropertyEditable[2] = false;
			                relationalColumnLength = new Integer(255); // Default
                    } else if (relationalColumnType.equals("numeric")) { 
		                    // The only branch that unlocks the numeric precision property.
		                    isEditable[0] = true; isEditable[3] = true; isPropertyEditable[2] = true; 
		            		relationalColumnLength = new Integer(255); // Default
		            } else {
                        // Any other name, including the unsupported ones, unlocks PK and Length
                        // and clears the length to null, so no default size is implied.
                        isEditable[0] = true; isEditable[3] = true; isPropertyEditable[2] = false; 
                        relationalColumnLength = null; // Default
                    }
                }
        }
        else if (column==3) { relationalColumnLength = (value==null) ? null : (Integer) value; }
        else if (column==4) { relationalColumnAllowNulls = (value==null) ? null : (Boolean) value; }
    }
    /**
     * The shared static arrays are returned directly, so writing into them changes the headers and
     * classes seen by every row and by the table model.
     */
    public static String[] getColumnNames() { return columnNames;}
    public static Object[] getColumnTypeArray() { return columnTypeArray; }
    
    public static String[] getSupportedDataTypes() { return supportedDataTypes; }
    public static String[] getUnsupportedDataTypes() { return unsupportedDataTypes; }
    
    /**
     * Properties are 0 for the default value, 1 for the comment and 2 for numeric precision; other
     * indexes return null.
     */
    public Object getPropertyValueAt(int propertyIndex) {
        if (propertyIndex==0) return relationalColumnDefaultValue;
        else if (propertyIndex==1) return relationalColumnComment;
        else if (propertyIndex==2) return relationalColumnNumericPrecision;
        return null;
    }
    
    /**
     * Checks neither isPropertyEditable nor dataChanged, so callers must consult
     * isPropertyCellEditable before writing.
     */
    public void setPropertyValueAt(Object value, int propertyIndex) {
        if (propertyIndex==0) relationalColumnDefaultValue = (value==null) ? null : (String) value;
        else if (propertyIndex==1) relationalColumnComment = (value==null) ? null : (String) value;
        else if (propertyIndex==2) relationalColumnNumericPrecision = (value==null) ? null : (String) value;
    }
    
    /**
     * The same flag as isCellEditable(3). It is true before any type is chosen and after char,
     * varchar, numeric or an unlisted type, and false for the fixed-length types.
     */
    public boolean isLengthEditable() { return isEditable[3];}
}
