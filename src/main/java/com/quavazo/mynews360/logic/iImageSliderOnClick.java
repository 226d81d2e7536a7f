/*
 * Click callback receiving an int position and a MyNewsMedia object.
 */
package com.quavazo.mynews360.logic;

import com.quavazo.mynews360.api.MyNewsMedia;

public interface iImageSliderOnClick
{
    void onClick(final int position, final MyNewsMedia mediaObj);
}
