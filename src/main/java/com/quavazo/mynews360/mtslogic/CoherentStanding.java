/*
 * Flattens a team standing from either of two sources into one display model. It holds the team
 * and league names, the sport, and win/loss/tie counts for league games and for all games. The
 * counts are formatted as "W-L-T" strings.
 */
package com.quavazo.mynews360.mtslogic;

import com.quavazo.mynews360.mtsapi.Sport;
import com.quavazo.mynews360.mtsapi.TeamSearchItem;

public class CoherentStanding {

	private Sport mSport = null;
	private String mLeagueName = "";
	private String mTeamName = "";
	private byte mLeagueWin = 0;
	private byte mLeagueLoss = 0;
	private byte mLeagueTie = 0;
	private byte mAllWin = 0;
	private byte mAllLoss = 0;
	private byte mAllTie = 0;
	
	/**
	 * Takes the mtsapi PortalStanding, which is a different class from the mtslogic PortalStanding
	 * in this package. The league name comes from the caller instead of the standing.
	 */
	public CoherentStanding(com.quavazo.mynews360.mtsapi.PortalStanding portalStanding, String leagueName) {
		mSport = portalStanding.getSport();
		
		mLeagueName = leagueName;
		mTeamName = portalStanding.getTeamName();

		mLeagueWin = portalStanding.getLeagueWin();
		mLeagueLoss = portalStanding.getLeagueLoss();
		mLeagueTie = portalStanding.getLeagueTie();
		
		mAllWin = portalStanding.getAllWin();
		mAllLoss = portalStanding.getAllLoss();
		mAllTie = portalStanding.getAllTie();
	}
	
	/**
	 * Takes the sport and the names from the search item and the counts from the standing. The
	 * sport can therefore be null if the search item has none.
	 */
	public CoherentStanding(TeamStanding standing, TeamSearchItem searchItem) {
		mSport = searchItem.getSport();
		
		mLeagueName = searchItem.getLeagueName();
		mTeamName = searchItem.getTeamName();
		
		mLeagueWin = standing.getLeagueWin();
		mLeagueLoss = standing.getLeagueLoss();
		mLeagueTie = standing.getLeagueTie();
		
		mAllWin = standing.getAllWin();
		mAllLoss = standing.getAllLoss();
		mAllTie = standing.getAllTie();
	}
	
	
	public String getLeagueName() {
		return mLeagueName;
	}

	public String getTeamName() {
		return mTeamName;
	}
	
	/**
	 * Builds the sport's gender text, a space, then the sport name.
	 */
	public String getFilterDesc() {
		return mSport.getGender().toString() + " " + mSport.getName();
	}
	
	/**
	 * Formats the counts as wins-losses-ties. For example, 5 wins, 2 losses and 1 tie gives
	 * "5-2-1".
	 */
	public String getLeageScore() {
		return String.valueOf(mLeagueWin) + "-" 
				+ String.valueOf(mLeagueLoss) + "-" 
				+ String.valueOf(mLeagueTie);
				
	}
	
	/**
	 * Same "W-L-T" format as getLeageScore, but uses the counts over all games.
	 */
	public String getOverAllScore() {
		return String.valueOf(mAllWin) + "-" 
				+ String.valueOf(mAllLoss) + "-" 
				+ String.valueOf(mAllTie);
				
	}


}
