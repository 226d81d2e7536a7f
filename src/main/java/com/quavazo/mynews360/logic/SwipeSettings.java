/*
 * Holds the fling limits a swipe must meet: minimum speed, maximum vertical travel and the allowed
 * horizontal travel range.
 */
package com.quavazo.mynews360.logic;

public class SwipeSettings {
    public int MinVelocity = 0;
    public int MaxYDistance = 0;
    public int MaxXDistance = 0;
    public int MinXDistance = 0;

    public SwipeSettings(int minVel, int maxYDis, int maxXDis, int minXDis){
        MinVelocity = minVel;
        MaxYDistance = maxYDis;
        MaxXDistance = maxXDis;
        MinXDistance = minXDis;
    }
}
