/*
 * Generic contract for building a T from a Jackson JsonParser.
 */
package com.quavazo.mynews360.logic;

import com.fasterxml.jackson.core.JsonParser;

public interface iJackson<T>
{
    T parseFromJackson(final JsonParser parser);
}
