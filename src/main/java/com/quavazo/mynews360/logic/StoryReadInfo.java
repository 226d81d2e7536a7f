/*
 * Holds a story id together with the date it was read, kept as a string; both values are set once
 * in the constructor.
 */
package com.quavazo.mynews360.logic;

public class StoryReadInfo {
    private long _storyId;
    private String _readDate;

    public StoryReadInfo(long storyId, String readDate){
        _storyId = storyId;
        _readDate = readDate;
    }

    public long getStoryId(){
        return _storyId;
    }

    public String getDateRead(){
        return _readDate;
    }
}
