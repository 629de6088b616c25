/*
 * Adds the sequence type, FIRST_MATCH or ALL, to the lookup state. DNASequenceLookup reads it at
 * construction and sends its name as the third parameter.
 */
package com.renvetro.get.common.data.lookup.dna;

public class DNASequenceLookupState extends DNALookupState {

    public enum SequenceType {
        FIRST_MATCH, ALL;

        @Override
        public String toString() {
            // Returns the constant's name, so the text sent matches the enum constant exactly.
            return this.name();
        }
    }

    /**
     * ALL unless set otherwise.
     */
    private SequenceType sequenceType = SequenceType.ALL;
    public SequenceType getSequenceType() {
        return sequenceType;
    }
    public void setSequenceType(SequenceType sequenceType) {
        this.sequenceType = sequenceType;
    }

    @Override
    public String toString() {
        return "DNASequenceLookupState [config=" + this.getConfig() + ", instance=" + this.getInstance()
                + ", isSpCallNoParam=" + this.isSpCallNoParam() + ", isStatement=" + this.isStatement() + ", query="
                + this.getQuery() + ", alias=" + this.getLookupAlias() + ", SequenceType=" + this.getSequenceType() +"]";
    }
}
