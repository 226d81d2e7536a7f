/*
 * Settings subclass holding one public flag, UseSmallImages, which defaults to false.
 */
package com.quavazo.mynews360.logic.categoryBlocks.settings;

public class AllBlockS extends BlockSettings {

    public boolean UseSmallImages;
}
