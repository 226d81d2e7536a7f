/*
 * Downloads standings for one portal, gender, level and sport, and merges two kinds of rows into
 * one sorted list. parse reads the "Standings" and "PortalStandings" arrays plus id-to-team and
 * id-to-league maps into a Standings holder, returning null if any part is missing. getStandings
 * keeps only rows with at least one game, takes portal rows first with their league names, adds
 * team rows only for teams not already covered, and sorts by league name, then wins, then losses.
 */
package com.quavazo.mynews360.mtsapi;

import androidx.collection.LongSparseArray;

import com.quavazo.mynews360.logic.Api;
import com.quavazo.mynews360.logic.ApiMts;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.mtslogic.CoherentStanding;
import com.quavazo.mynews360.mtslogic.FilterGender;
import com.quavazo.mynews360.mtslogic.TeamStanding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

public class Standings {
    private static final String TAG = "===Standings===";
    private ArrayList<TeamStanding> mTeamStandings= new ArrayList<>();
    private ArrayList<PortalStanding> mPortalStandings=new ArrayList<>();
    private LongSparseArray<TeamSearchItem> mTeamLookup=new LongSparseArray<>();
    private LongSparseArray<String> mLeagueNameLookup=new LongSparseArray<>();

    private static final String STANDING_PATH = "portal/standings/list/";

    public static Standings parse(JSONObject json)
    {
        // Results go into locals and are copied into a new instance only after every section
        // parses, so a caller never gets a partly filled object.
        ArrayList<TeamStanding> mTeamStandings= new ArrayList<>();
        ArrayList<PortalStanding> mPortalStandings= new ArrayList<>();
        LongSparseArray<TeamSearchItem> mTeamLookup=new LongSparseArray<>();
        LongSparseArray<String> mLeagueNameLookup=new LongSparseArray<>();

        if(json==null)
            return null;

        try
        {
            mTeamStandings=TeamStanding.parse(json.getJSONArray("Standings"));
            mPortalStandings=PortalStanding.parse((json.getJSONArray("PortalStandings")));

            JSONObject jTeamLookup=json.getJSONObject("IdToTeam");
            Iterator iterator = jTeamLookup.keys();
            String key = null;
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                // Keys are team ids written as strings; a non-numeric key makes Long.parseLong
                // throw, and the catch then discards the whole result.
                mTeamLookup.append(Long.parseLong(key), TeamSearchItem.fromJson(jTeamLookup.getJSONObject(key)));
            }

            JSONObject jLeagueLookup=json.getJSONObject("IdToLeague");
            iterator = jLeagueLookup.keys();
            while (iterator.hasNext()) {
                key = (String) iterator.next();
                mLeagueNameLookup.append(Long.parseLong(key), jLeagueLookup.getString(key));
            }
        }
        catch (Exception e)
        {
            return null;
        }

        Standings standings=new Standings();
        standings.mTeamStandings=mTeamStandings;
        standings.mPortalStandings=mPortalStandings;
        standings.mTeamLookup=mTeamLookup;
        standings.mLeagueNameLookup=mLeagueNameLookup;

        return standings;
    }

    public static ArrayList<CoherentStanding> getStandings(FilterGender gender, int level, long sport) {
        Api standingsBuilder = new ApiMts(STANDING_PATH, false);
        standingsBuilder.addParam("portal_id", AppMts.getPortalId());
        standingsBuilder.addParam("gender", gender.getIntValue());
        standingsBuilder.addParam("level", level);
        standingsBuilder.addParam("sport", sport);

        try {
            // If the download or parse fails, parse returns null and the loop below throws, which
            // lands in the catch and makes this method return null.
            Standings standings = Standings.parse(standingsBuilder.downloadAsJsonObject());
            ArrayList<CoherentStanding> lstStandings = new ArrayList<CoherentStanding>();
            ArrayList<Long> lstTeamIds=new ArrayList<>();

            for (PortalStanding pMesStanding : standings.mPortalStandings) {
                // A 0-0-0 overall record means no games were played, so the row is left out.
                if (pMesStanding.getAllWin() != 0 || pMesStanding.getAllLoss() != 0 || pMesStanding.getAllTie() != 0)
                {
                    // The league name is looked up by the row's league id in the IdToLeague map.
                    lstStandings.add(new CoherentStanding(pMesStanding, standings.mLeagueNameLookup.get(pMesStanding.getLeagueId())));
                    lstTeamIds.add(pMesStanding.getTeamId());
                }
            }
            for (TeamStanding mesStanding : standings.mTeamStandings) {
                if (mesStanding.getAllWin() != 0 || mesStanding.getAllLoss() != 0 || mesStanding.getAllTie() != 0) {
                    // Team ids taken from portal rows are recorded above, so a team already shown
                    // with a portal row does not get a second row here.
                    if(!lstTeamIds.contains(mesStanding.getTeamId()))
                        lstStandings.add(new CoherentStanding(mesStanding, standings.mTeamLookup.get(mesStanding.getTeamId())));
                }
            }

            Collections.sort(lstStandings, new Comparator<CoherentStanding>() {
                @Override
                public int compare(CoherentStanding lhs, CoherentStanding rhs) {
                    int i = lhs.getLeagueName().compareTo(rhs.getLeagueName());
                    if (i != 0) return i;

                    // Most wins first, then fewest losses ("W-L-T" compared as numbers, not as text)
                    String[] l = lhs.getOverAllScore().split("-"), r = rhs.getOverAllScore().split("-");
                    // Example within one league: "7-2-1" against "5-1-0" gives wins = 5 - 7 = -2,
                    // so the 7-win row sorts first; "7-2-1" against "7-3-0" ties on wins and gives
                    // 2 - 3 = -1, so fewer losses come first.
                    int wins = Integer.parseInt(r[0]) - Integer.parseInt(l[0]);
                    return wins != 0 ? wins : Integer.parseInt(l[1]) - Integer.parseInt(r[1]);
                }
            });

            return lstStandings;

        } catch (Exception e) {
            //log exception
            Utils.log_e(TAG, "" + e.getMessage(), false);
            // Null rather than an empty list tells the caller the request failed.
            return null;
        }
    }
}
