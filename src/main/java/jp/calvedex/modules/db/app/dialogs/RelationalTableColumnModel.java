/*
 * Table model for a grid of column definitions in which each row is a
 * RelationalTableColumnRowDataObject. Cell values and editability are delegated to that row
 * object. Column names and column classes come once from the row class's static arrays. Each row
 * also carries extra "property" values, reached by separate get/set methods that fire no table
 * events. getModifiedDataRows gathers the rows whose objects report a change, in table order.
 */
package jp.calvedex.modules.db.app.dialogs;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

class RelationalTableColumnModel extends AbstractTableModel  {
    Vector dataRows;
    String[] columnNames;
    Object[] columnTypeArray;
    boolean dataChanged = false;
    public RelationalTableColumnModel() {
        super();
        dataRows = new Vector();
        columnNames = RelationalTableColumnRowDataObject.getColumnNames();
        columnTypeArray = RelationalTableColumnRowDataObject.getColumnTypeArray();
        int i;
        // The grid is pre-filled with 256 blank rows, so getRowCount returns 256. This class never
        // adds or removes rows, and untouched rows are filtered out later by isChanged.
        for (i=0; i<256; i++) {
            dataRows.add(new RelationalTableColumnRowDataObject());
        }
    }
    
    public int getColumnCount() { return columnNames.length; }
    public int getRowCount() {
      if (dataRows==null) {
        return 0;
      }
      return dataRows.size();
    }
    public Object getValueAt(int row, int column) {
        RelationalTableColumnRowDataObject relationalTableColumnRowDataObject;
        relationalTableColumnRowDataObject = (RelationalTableColumnRowDataObject) dataRows.get(row);
        return relationalTableColumnRowDataObject.getValueAt(column);
    }
    /**
     * A null entry in the shared names array is shown as "No Names" instead of an empty header.
     */
    public String getColumnName(int column) { return columnNames[column] == null ? "No Names" : columnNames[column]; }
    
    public void setValueAt(Object value, int row, int column) {
        dataChanged = true;
        RelationalTableColumnRowDataObject relationalTableColumnRowDataObject;
        relationalTableColumnRowDataObject = (RelationalTableColumnRowDataObject) dataRows.get(row);
        relationalTableColumnRowDataObject.setValueAt(value,column);
        // The event covers the whole row, not one cell. That lets the table redraw neighbouring
        // cells the row object changes as a side effect, such as Allow Nulls being forced off when
        // PK is ticked.
        fireTableChanged(new TableModelEvent(this,row));
    }
    
    public boolean isCellEditable(int row, int column) {
        RelationalTableColumnRowDataObject relationalTableColumnRowDataObject;
        relationalTableColumnRowDataObject = (RelationalTableColumnRowDataObject) dataRows.get(row);
        return relationalTableColumnRowDataObject.isCellEditable(column);
    }
    
    public boolean isPropertyCellEditable(int row, int column) {
        RelationalTableColumnRowDataObject relationalTableColumnRowDataObject;
        relationalTableColumnRowDataObject = (RelationalTableColumnRowDataObject) dataRows.get(row);
        return relationalTableColumnRowDataObject.isPropertyCellEditable(column);
    }
    
    public Class getColumnClass(int c) {
        // The class comes from the sample object in the type array: Boolean for PK and Allow
        // Nulls, Integer for Length, and String for Column Name and Data Type.
        return columnTypeArray[c].getClass();
    }
    public String[] getColumnNames() { return columnNames;}
    
    public Object getPropertyValueAt(int row, int propertyIndex) {
        RelationalTableColumnRowDataObject relationalTableColumnRowDataObject;
        relationalTableColumnRowDataObject = (RelationalTableColumnRowDataObject) dataRows.get(row);
        return relationalTableColumnRowDataObject.getPropertyValueAt(propertyIndex);
    }
    
    /**
     * Unlike setValueAt, this fires no table event. The row's own setter does not mark it as
     * changed either, so a row edited only through properties is not returned by
     * getModifiedDataRows.
     */
    public void setPropertyValueAt(Object value, int row, int propertyIndex) {
        RelationalTableColumnRowDataObject relationalTableColumnRowDataObject;
        relationalTableColumnRowDataObject = (RelationalTableColumnRowDataObject) dataRows.get(row);
        relationalTableColumnRowDataObject.setPropertyValueAt(value,propertyIndex);
    }
    
    public Vector getModifiedDataRows() {
      int i;
      Vector modifiedDataRows = new Vector();
      // Every row is checked, including the blank ones.
      for (i=0;i<dataRows.size();i++) {
        RelationalTableColumnRowDataObject dataObject = (RelationalTableColumnRowDataObject) dataRows.get(i);
                if (dataObject.isChanged()) {
                    modifiedDataRows.add(dataObject);
                }
      }
      return modifiedDataRows;
    }
}
