package com.renvetro.get.common.data.lookup.dna;

import com.renvetro.get.common.data.dm.ClientConfigState;
import com.renvetro.get.common.data.lookup.LookupState;

import org.nakedobjects.applib.annotation.Optional;

/**
 * Settings for one lookup. Query is the text sent to the service, and config supplies the retry
 * counts, the pool and the context.
 */
public class DNALookupState extends LookupState {

    private String instance;
    // This is the actual query string
    private String query;

    /**
     * When this param is present with a non-null value, the lookup runs even if declared params
     * are missing.
     */
    private String fallbackParam;
    //alias to be used in non-simple statements
    private String lookupAlias;
    private ClientConfigState config;

    @Override
    public String toString() {
        return "DNALookupState [config=" + config + ", instance=" + instance
                + ", isSpCallNoParam=" + isSpCallNoParam + ", isStatement=" + isStatement + ", query="
                + query + ", alias=" + lookupAlias + "]";
    }

    /**
     * Flag to indicate if value is in the form of simple sql statement or expanded
     * one with parameters
     */
    private boolean isStatement = true;

    /**
     * Flag to determine it query is just the stored procedure name and no
     * parameters are passed.
     */
    private boolean isSpCallNoParam = false;

    /**
     * @return the alias
     */
    @Optional
    public String getLookupAlias() {
        return lookupAlias;
    }

    /**
     * @param lookup_alias the alias to set
     */
    public void setLookupAlias(String lookup_alias) {
        this.lookupAlias = lookup_alias;
    }

    /**
     * @return the instance
     */
    @Optional
    public String getInstance() {
        return instance;
    }

    /**
     * @return the query
     */
    public String getQuery() {
        return query;
    }

    /**
     * @param instance the instance to set
     */
    public void setInstance(String instance) {
        this.instance = instance;
    }

    /**
     * @param query the query to set
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * @return the config
     */
    public ClientConfigState getConfig() {
        return config;
    }

    /**
     * @param config the config to set
     */
    public void setConfig(ClientConfigState config) {
        this.config = config;
    }

    /**
     * @return the isStatement
     */
    public boolean isStatement() {
        return isStatement;
    }

    /**
     * @param isStatement the isStatement to set
     */
    public void setIsStatement(boolean isStatement) {
        this.isStatement = isStatement;
    }

    /**
     * @return the isSpCallNoParam
     */
    public boolean isSpCallNoParam() {
        return isSpCallNoParam;
    }

    /**
     * @param isSpCallNoParam the isSpCallNoParam to set
     */
    public void setIsSpCallNoParam(boolean isSpCallNoParam) {
        this.isSpCallNoParam = isSpCallNoParam;
    }

    @Optional
    public String getFallbackParam() {
        return fallbackParam;
    }

    public void setFallbackParam(String fallbackParam) {
        this.fallbackParam = fallbackParam;
    }

}
