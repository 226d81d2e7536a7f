/*
 * Completion callback receiving a single success flag.
 */
package com.quavazo.mynews360.logic;

public interface iOnComplete
{
    void done(final boolean success);
}
