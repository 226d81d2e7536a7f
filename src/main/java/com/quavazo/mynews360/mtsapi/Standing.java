/*
 * Base class for one team's win-loss-tie record, kept separately for league games and for all
 * games, with JSON parsing shared by subclasses. A subclass hands a fresh instance to parse, which
 * reads all eight values into locals first and writes them only after every read succeeds, so a
 * failure returns null without leaving the instance half-filled. getLeageScore and getOverAllScore
 * format the counts as "W-L-T" strings.
 */
package com.quavazo.mynews360.mtsapi;

import org.json.JSONObject;

public abstract class Standing {
    protected long mId = 0;
    protected long mTeamId = 0;
    /**
     * Counts are bytes, so a value above 127 wraps to a negative number when parse casts it.
     */
    protected byte mLeagueWin = 0;
    protected byte mLeagueLoss = 0;
    protected byte mLeagueTie = 0;
    protected byte mAllWin = 0;
    protected byte mAllLoss = 0;
    protected byte mAllTie = 0;

    protected static <T extends Standing> T parse(JSONObject json, T standing)
    {
        long id=0;
        long teamId=0;
        byte leagueWin=0;
        byte leagueLoss=0;
        byte leagueTie=0;
        byte allWin=0;
        byte allLoss=0;
        byte allTie=0;


        // Null input yields null, the same result as a missing or malformed field.
        if(json==null || standing==null)
            return null;

        try
        {
            // Every key is required: getLong and getInt throw when one is missing or not numeric,
            // and the catch turns that into null.
            id=json.getLong("Id");
            teamId=json.getLong("TeamId");
            leagueWin=(byte) json.getInt("LeagueWin");
            leagueLoss=(byte) json.getInt("LeagueLoss");
            leagueTie=(byte) json.getInt("LeagueTie");
            allWin=(byte) json.getInt("AllWin");
            allLoss=(byte) json.getInt("AllLoss");
            allTie=(byte) json.getInt("AllTie");
        }
        catch (Exception e){
            return null;
        }

        standing.mId=id;
        standing.mTeamId=teamId;
        standing.mLeagueWin=leagueWin;
        standing.mLeagueLoss=leagueLoss;
        standing.mLeagueTie=leagueTie;
        standing.mAllWin=allWin;
        standing.mAllLoss=allLoss;
        standing.mAllTie=allTie;

        return standing;
    }

    public String getLeageScore() {
        // For 7 wins, 2 losses and 1 tie this gives "7-2-1".
        return mLeagueWin+"-"+mLeagueLoss+"-"+mLeagueTie;
    }

    public String getOverAllScore(){
        return mAllWin+"-"+mAllLoss+"-"+mAllTie;
    }

    public long getId() {
        return mId;
    }

    public long getTeamId() {
        return mTeamId;
    }

    public byte getLeagueWin() {
        return mLeagueWin;
    }

    public byte getLeagueLoss() {
        return mLeagueLoss;
    }

    public byte getLeagueTie() {
        return mLeagueTie;
    }

    public byte getAllWin() {
        return mAllWin;
    }

    public byte getAllLoss() {
        return mAllLoss;
    }

    public byte getAllTie() {
        return mAllTie;
    }
}
