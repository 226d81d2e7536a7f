/*
 * Kinds of home screen block, each paired with an integer value.
 */
package com.quavazo.mynews360

enum class BlockType(val value: Int) {
    CATEGORY(1),
    PERKS(2),
    CUSTOM(3),
    LIST_HEADER(4),
    PUZZLE(5),
    SPORT(6),
}
