/*
 * Holds the settings FileLookup reads when it is built: the file path, the key for each batch of
 * lines, and the composite lookup state whose name selects the lookup to call.
 */
package com.renvetro.get.common.data.lookup.file;

import com.renvetro.get.common.data.lookup.LookupState;
import com.renvetro.get.common.data.lookup.composite.CompositeLookupState;

/**
 * This class holds the state of the File Lookup
 * 
 */
public class FileLookupState extends  LookupState {

  /**
   * Default file path, used only when the precache system property is unset.
   */
  private String path;
  private String lineDelim;
  /**
   * Key under which each batch of file lines is put in the composite lookup parameters.
   */
  private String colName;
  private CompositeLookupState  compLookupState;
  
  public CompositeLookupState getCompLookupState() {
    return compLookupState;
  }
  public void setCompLookupState(CompositeLookupState compLookupState) {
    this.compLookupState = compLookupState;
  }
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
