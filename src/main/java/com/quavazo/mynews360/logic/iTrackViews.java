/*
 * Contract for returning a GTracker from implementing classes.
 */
package com.quavazo.mynews360.logic;

public interface iTrackViews
{
    GTracker getTrackingName();
}
