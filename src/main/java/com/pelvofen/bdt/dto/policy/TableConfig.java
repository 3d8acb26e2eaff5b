/*
 * Describes one table of a policy: source and destination names and schemas, an optional data
 * subset, and the column configs that Jackson binds through the constructor. getSourceTable and
 * getDestinationTable turn the stored names into qualified names by the same rules. Each name is
 * trimmed. When AbstractInfo reports case-insensitive mode, unquoted parts are upper-cased and
 * quoted parts keep their case. In every other case the name goes through
 * StringUtil.getProcessedValue and gets the configured schema as a prefix. The schema getters turn
 * null or empty into null, and clone gives a copy with its own column list.
 */
package com.pelvofen.bdt.dto.policy;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelvofen.bdt.dto.AbstractInfo;
import com.pelvofen.bdt.util.MiscUtil;
import com.pelvofen.bdt.util.StringUtil;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * contains information about Tables included data subseting and transformation
 */
public class TableConfig extends AbstractInfo {
	
	private String sourceTable;
	private String destinationTable;
	private String sourceSchema;
	private String destinationSchema;
	private DataSubsetInfo dataSubset;
	/**
	 * May be null: getRemoveColumns then returns an empty list, while the two column-name getters
	 * return null.
	 */
	private List<ColumnConfig<AbstractActionConfig>> columns;
	private boolean createDestinationTable;
    private boolean createUniqueKey;

	@JsonCreator
	public TableConfig(@JsonProperty("source") String sourceTable, @JsonProperty("destination")String destinationTable,
			           @JsonProperty("sourceSchema") String sourceSchema, @JsonProperty("destinationSchema") String destinationSchema,
			           @JsonProperty("subset") DataSubsetInfo subset, @JsonProperty("columns") List<ColumnConfig<AbstractActionConfig>> columns,
                       @JsonProperty("createDestinationTable") boolean createDestinationTable, @JsonProperty("createUniqueKey")boolean createUniqueKey) {


        this.sourceTable = sourceTable;
        this.destinationTable = destinationTable;
        this.sourceSchema = sourceSchema;
        this.destinationSchema = destinationSchema;
        this.dataSubset = subset;
        this.columns = columns;
        this.createDestinationTable = createDestinationTable;
        this.createUniqueKey = createUniqueKey;
    }
	
	/**
	 * Trims surrounding whitespace on every call; null stays null.
	 */
	public String getSourceTableName () {
	    if (this.sourceTable != null) {
            return this.sourceTable.trim();
        } else {
            return null;
        }
	}
	
	public String getDestinationTableName () {
        if (this.destinationTable != null) {
            return this.destinationTable.trim();
        } else {
            return null;
        }
    }
		
	public String getSourceTable () {
        if (this.getSourceTableName() == null) {
            return null;
        }
	    String schema = null;
	    String table = null;
	    String srcTbl = this.getSourceTableName();
	    // Both parts come from MiscUtil, with a double quote as the enclosing character, and
	    // either may be null.
	    schema = MiscUtil.extractSchemaName(srcTbl,"\"") != null ? MiscUtil.extractSchemaName(srcTbl, "\"") : null;
	    table =  MiscUtil.extractTablename(srcTbl,"\"")  != null ? MiscUtil.extractTablename(srcTbl, "\"") : null;
	    
	    if (!AbstractInfo.isCaseSensitive()) {
	        // Unquoted name: the whole name is upper-cased. The configured schema, itself not
	        // upper-cased, is prepended only when MiscUtil finds no schema in the name. For
	        // example, orders with getSourceSchema() returning sales gives sales.ORDERS.
	        if (srcTbl.contains("\"") == false) {
	            if (schema == null) {                
                    if (StringUtils.isEmpty(getSourceSchema())) {
	                    return srcTbl.toUpperCase();
    	            } else {
    	            	return getSourceSchema() + "." + srcTbl.toUpperCase();
    	            }
                } else {
                    return srcTbl.toUpperCase();
                }	            
	        } else {	      
	            // The name contains a quote but no schema was found, so the extracted table is
	            // wrapped in double quotes with its case kept.
	            if (schema == null) {
                    return "\"" + table + "\"";
                } else if (srcTbl.startsWith("\"") && (srcTbl.contains(".\""))) {	               	             
                    return srcTbl;
	            } else if (srcTbl.startsWith("\"") && (srcTbl.contains(".\"") == false)) {	            	
	                return "\"" + schema + "\"." + table.toUpperCase();
	            } else if (srcTbl.startsWith("\"") == false && (srcTbl.contains(".\""))) {               	                
	                return schema.toUpperCase() + ".\"" + table + "\"";
	            }
	        }	        
	    }
	    
        // Reached in case-sensitive mode, or when no quoted branch above returned. Here the
        // configured schema is prepended whenever it is set, even if the name already carries one.
        if (StringUtils.isEmpty(getSourceSchema())) {
            return StringUtil.getProcessedValue(srcTbl);
        } else {
            return getSourceSchema() + "." + StringUtil.getProcessedValue(srcTbl);
        }	    
	}
	
	/**
	 * Applies the same rules as getSourceTable, but to destinationTable and destinationSchema. A
	 * change to one method's rules must be copied to the other, or source and destination names
	 * will be built differently.
	 */
	public String getDestinationTable () {
	 if (this.getDestinationTableName() == null) {
	     return null;
	 }
        String schema = null;
        String table = null;
        String desTbl = this.getDestinationTableName();
        schema = MiscUtil.extractSchemaName(desTbl,"\"") != null ? MiscUtil.extractSchemaName(desTbl, "\"") : null;
        table =  MiscUtil.extractTablename(desTbl,"\"")  != null ? MiscUtil.extractTablename(desTbl, "\"") : null;
 
    if (!AbstractInfo.isCaseSensitive()) {
       if (desTbl.contains("\"")== false) {
	    	if (schema == null) {            	
	    		if (StringUtils.isEmpty(getDestinationSchema())) {
                    return desTbl.toUpperCase();
                } else {
                		return getDestinationSchema() + "." + desTbl.toUpperCase();
                }
	    		
    	        } else {	    	           
    	              return desTbl.toUpperCase();
    	        }
	        
    	  } else {	        	  
    		  if (schema == null) {
    			  return "\"" + table + "\"";
    		  } else if (desTbl.startsWith("\"") && (desTbl.contains(".\""))) {
    			  return getDestinationTableName();
    		  } else if (desTbl.startsWith("\"") && (desTbl.contains(".\"") == false)) {	    		 
    			  return "\"" + schema + "\"." + table.toUpperCase();
    		  } else if (desTbl.startsWith("\"") == false && (desTbl.contains(".\""))) {	    		 
    			  return schema.toUpperCase() + ".\"" + table + "\"";
    		  }
    	  	}
       }
            
    if (StringUtils.isEmpty(getDestinationSchema())) {
    	return StringUtil.getProcessedValue(desTbl);
    } else {
    	return getDestinationSchema() + "." + StringUtil.getProcessedValue(desTbl);
    }
 }
    /**
     * Null or empty gives null. The table getters test this with isEmpty and then leave out the
     * schema prefix.
     */
    public String getSourceSchema() {
		if (StringUtils.isEmpty(this.sourceSchema)) {
			return null;
		} else {
			return StringUtil.getProcessedValue(this.sourceSchema);	
		}
	}

	public String getDestinationSchema() {
		if (StringUtils.isEmpty(this.destinationSchema)) {
			return null;
		} else {
			return StringUtil.getProcessedValue(this.destinationSchema);	
		}
	}

	public List<ColumnConfig<AbstractActionConfig>> getColumns() {
		return this.columns;
	}

	public DataSubsetInfo getDataSubset() {
		return this.dataSubset;
	}

	public boolean isCreateNew() {
		return this.createDestinationTable;
	}

	/**
	 * Matches the action exactly and case-sensitively against "remove". Names keep the order of
	 * columns. No columns give an empty list.
	 */
	public List<String> getRemoveColumns(){
	    List<String> column =  new ArrayList<>();
	    if (this.columns == null) {
	        return column;
	    }
	   for (ColumnConfig<AbstractActionConfig> s : this.columns) {              
           if (s.getSrcColumnAction().equals("remove")) {
               column.add(s.getName());
           }
	   }
	   
	   return column;
	}
	
	public List<String> getTransformationColumnNames() {
	    if (this.columns == null) {
	        return null;
	    }
        // Each name goes through StringUtil.getUnEnclosedValue, and the list keeps the column
        // order.
        return columns.stream().map(value -> StringUtil.getUnEnclosedValue(value.getName())).collect(Collectors.toList());
    }
	
    public List<String> getTargetColumnNames() {
        if (this.columns == null) {
            return null;
        }
        // Target names are taken as given, one entry per column in order, with duplicates kept.
        return columns.stream().map(value -> value.getTargetColName()).collect(Collectors.toList());
    }
    
    /**
     * Stores the raw value. The destination getters trim and qualify it on each call.
     */
    public void setDestinationTable(String table) {
        this.destinationTable = table;
    }
    
    public boolean hasCreateUniqueKey() {
        return this.createUniqueKey;
    }
    
	/**
	 * The column list is copied, so adding or removing columns on the clone leaves this list
	 * alone. The ColumnConfig objects are shared, and dataSubset is cloned. A null subset or
	 * column list stays null.
	 */
	@Override
	public TableConfig clone() {
		// The raw fields are passed rather than the getters' results, so the clone's getters
		// compute the same names again.
		return new TableConfig(this.sourceTable, this.destinationTable, this.sourceSchema,
				               this.destinationSchema, this.dataSubset == null ? null : this.dataSubset.clone(), 
				               this.columns == null ? null : new ArrayList<>(this.columns), this.createDestinationTable, this.createUniqueKey);
	}
}
