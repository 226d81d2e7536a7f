/*
 * Holds one player's identity and a map from stat id to value. Lookups fall back to defaults, two
 * helpers build name columns, and a filter keeps the players who have any nonzero stat in a
 * category.
 */
package com.quavazo.mynews360.mtsapi;

import com.quavazo.mynews360.mtslogic.RosterStat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class RosterStatMin implements Serializable { 

  public long                            Id;
  
  // MemberInfo
  public long                            ImageId;
  public String                          FirstName;
  public String                          LastName;
  public long                            TeamId;
  public String                          TeamName;
  public String                          Name;
  
  /**
   * The map keeps insertion order, so stats iterate in the order they were added, and calling
   * addStat with an existing id replaces its value.
   */
  public LinkedHashMap<Long,Float>       Stats;
  
  // PlayerInfo
  public LinkedHashMap<Long,RosterStat>  PlayerInfo;
  
  // PlayerInfoFields
  public ArrayList<Stat>                 PlayerInfoFields;
  
  public RosterStatMin() {
    Stats = new LinkedHashMap<Long,Float>();      
  }
  
  public RosterStatMin(long Id) {
	    this.Id = Id;
	    Stats = new LinkedHashMap<Long,Float>();      
	  }
  
  public RosterStatMin(long Id,long StatId,Float StatVal) {
	    this.Id = Id;
	    Stats = new LinkedHashMap<Long,Float>();
	    addStat(StatId, StatVal);
	  }
  
  public void addStat(long StatId, Float StatVal) {
	  Stats.put(StatId, StatVal);    
  }  
  
  public boolean hasStat(long Id) {
      return (Stats.containsKey(Id));    
  }  

  public Float getStat(long Id) {
      return Stats.get(Id);    
  }  
  
  public Float getStat(long Id, float Default) {
      Float value = Stats.get(Id);
      return value != null ? value : Default;
  }

  /**
   * An absent stat prints as "0", while a present one goes through Float.toString, so 12 prints as
   * "12.0".
   */
  public String getStatString(long Id) {
      Float value = Stats.get(Id);
      return value != null ? value.toString() : "0";
  }



  public String getFirstNameForStats() {     
    return (TeamName == null)  ?  "" : TeamName;      
  }  

  /**
   * Null parts are dropped: FirstName "Ana" with a null LastName gives "Ana", and both null give
   * an empty string.
   */
  public String getLastNameForStats() {     
    return (FirstName == null && LastName == null) 
        ?  "" 
        :  (FirstName == null)  ?  LastName
        :  (LastName  == null)  ?  FirstName 
        : FirstName + " " + LastName ;      
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) return false ;
    // Equality looks only at Id, and a Number such as 42L counts as equal when its long value
    // matches Id.
    if (o instanceof Number) {
      return (Id == ((Number)o).longValue()) ;
    }
    return ( o instanceof RosterStatMin && (Id == ((RosterStatMin)o).Id)) ;
  }    
  
  public static ArrayList<RosterStatMin> filterRoster(final ArrayList<RosterStatMin> roster, final StatCategoryMin statCat) {
    ArrayList<RosterStatMin> rosterPlus = new ArrayList<RosterStatMin>() ;

    for (RosterStatMin rs : roster) { 
      for (Stat stat : statCat.getStats()) {
        // Absent stats count as 0, so a player is kept only if some stat in the category is
        // nonzero, and the break adds each player at most once.
        if (rs.getStat(stat.Id,0.0f) != 0.0) {
          rosterPlus.add(rs) ;
          break ;
        }        
      }
    }

    return rosterPlus ;
  }


}
