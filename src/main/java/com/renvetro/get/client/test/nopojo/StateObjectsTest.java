/*
 * Calls StateGenerator.wc with a fixed output file and a template file, both absolute paths on a
 * Windows drive.
 */
package com.renvetro.get.client.test.nopojo;

import com.renvetro.get.common.data.utils.StateGenerator;

public class StateObjectsTest {
    public static void main(String[] args) {
        String outputFile="I:\\devuser_workspace\\RISK\\CONCORDANCE\\data_api\\trunk\\config\\c_sharp_out.txt";
         String templateFile ="I:\\devuser_workspace\\RISK\\CONCORDANCE\\data_api\\trunk\\config\\c_sharp.stg";
        StateGenerator.wc(outputFile,templateFile);
    }
}
