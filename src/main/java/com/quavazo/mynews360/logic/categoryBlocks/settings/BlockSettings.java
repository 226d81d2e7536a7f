/*
 * Empty abstract base type that settings classes such as AllBlockS extend.
 */
package com.quavazo.mynews360.logic.categoryBlocks.settings;

public abstract class BlockSettings {
}
