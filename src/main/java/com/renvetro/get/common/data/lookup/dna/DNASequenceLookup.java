/*
 * Runs a sequence of sub-lookups as one call. It keeps DNALookup's retry and execution flow but
 * changes two steps: getParams packs every LookupQuery from the "sequence" param into one array,
 * and populateRequiredParams adds no defaults. The sequence type is read from the state once, at
 * construction.
 */
package com.renvetro.get.common.data.lookup.dna;

import com.renvetro.get.common.data.utils.LookupQuery;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DNASequenceLookup extends DNALookup {
    private static Logger logger = LoggerFactory.getLogger(DNASequenceLookup.class);

    private DNASequenceLookupState.SequenceType sequenceType;
    
    public DNASequenceLookup(DNASequenceLookupState state) {
        super(state);

        // Copied at construction, so changing the state's sequence type later does not affect this
        // lookup.
        this.sequenceType = state.getSequenceType();
    }

     @SuppressWarnings("unchecked")
     @Override
     protected Object[] getParams(Map<String, Object> params, String serviceType) {

         Object[] p = null;
         String lookup_alias = getState().getLookupAlias();
         int index = 0 ;

         // Without a "sequence" entry the array stays null and exec receives null as the params.
         if (params.containsKey("sequence")) {
             List<LookupQuery> lookups = (List<LookupQuery>) params.get("sequence");
             // Three leading slots plus a name and an array per sub-lookup. Two lookups give
             // [alias, context, type, name1, pairs1, name2, pairs2], 7 slots.
             p = new Object[lookups.size() * 2 + 3];

             p[0] = (lookup_alias == null)?getState().getName(): lookup_alias;
             p[1] = getState().getConfig().getContext();
             // A null type is sent as "ALL".
             p[2] = sequenceType == null ? "ALL" : sequenceType.toString();

             index = 3;
             for (LookupQuery lookup : lookups) {
                 Map<String, Object> singleLookupParams = lookup.getParams();
                 p[index++] = lookup.getLookupName();
                 // The sub-lookup's params flattened as key, value, key, value, in the map's
                 // iteration order.
                 Object[] singleLookupArray = new Object[singleLookupParams.size() * 2];

                 int i = 0;
                 for (Map.Entry<String, Object> entry : singleLookupParams.entrySet()) {
                     singleLookupArray[i++] = entry.getKey();
                     singleLookupArray[i++] = entry.getValue();
                 }
                 p[index++] = singleLookupArray;
             }
         }

         return p;
     }

    /**
     * Returns the params unchanged, so the base class adds no default params.
     */
    @Override
    public Map<String, Object> populateRequiredParams(Map<String, Object> params){
        return params;
    }

}
