/*
 * Holds the file path and line delimiter that TypeIdFileLookup reads when it is built.
 */
package com.renvetro.get.common.data.lookup.file;

import com.renvetro.get.common.data.lookup.LookupState;

/**
 * This class holds the state of the File Lookup
 * 
 */
public class TypeIdFileLookupState extends  LookupState {

  /**
   * Default file path, used only when the type-id precache system property is unset.
   */
  private String path;
  /**
   * Used as the Scanner delimiter pattern that splits each line into type and id.
   */
  private String lineDelim;
  private String colName;
  

  public String getPath() {
    return path;
  }
  public String getLineDelim() {
    return lineDelim;
  }
  public String getColName() {
    return colName;
  }
  public void setPath(String path) {
    this.path = path;
  }
  public void setLineDelim(String lineDelim) {
    this.lineDelim = lineDelim;
  }
  public void setColName(String colName) {
    this.colName = colName;
  }
}
