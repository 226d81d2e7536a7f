/*
 * Lets an implementing type decide on each call whether sport filtering applies.
 */
package com.quavazo.mynews360.mtslogic;

public interface iFilterBySportSometimes {

    boolean iFilterBySportThisTime();

}
