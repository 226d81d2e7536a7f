// Stand-in for the MTS portal's sports API (schools, teams, rosters, the schedule of events with scores, standings, stats, team news, score coverage by PIN): every answer is computed from the request out of stubs/server/data/sports-<portal>.json and the portal's own data.
package com.quavazo.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Sports
{
	private static final DateTimeFormatter QUERY_DATE = DateTimeFormatter.ofPattern("MM-dd-yy");
	private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("MM/dd");
	private static final DateTimeFormatter LONG_DATE = DateTimeFormatter.ofPattern("EEEE, MMMM d, h:mm a");

	private static final Map<Long, JSONObject> _data = new HashMap<>();
	// The schools whose events a device may cover, granted by a valid PIN
	private final Map<String, Set<Long>> _coverage = new ConcurrentHashMap<>();
	// Scores entered on the score-entry page: event id -> { home, away }
	private final Map<Long, int[]> _entered = new ConcurrentHashMap<>();

	void add(JSONObject data) throws JSONException
	{
		_data.put(data.getLong("SportsPortalId"), data);
	}

	/** A team: one of the data's team kinds at one school; id = school id * 10 + kind + 1. */
	private static final class Team
	{
		long _id;
		JSONObject _kind;
		JSONObject _school;
		JSONObject _league;
		String _mascot;

		int sportId() throws JSONException
		{
			return _kind.getInt("SportId");
		}

		int gender() throws JSONException
		{
			return _kind.getInt("Gender");
		}

		int level() throws JSONException
		{
			return _kind.getInt("Level");
		}

		String name() throws JSONException
		{
			return _school.getString("DisplayAs");
		}
	}

	/** A game between two teams of one kind; those that have begun are final. */
	private static final class Game
	{
		long _id;
		Team _home;
		Team _away;
		LocalDateTime _start;
		boolean _final;
		int _homeScore;
		int _awayScore;

		boolean has(Team team)
		{
			return _home._id == team._id || _away._id == team._id;
		}

		boolean isLeague()
		{
			return _home._league == _away._league;
		}
	}

	private static final class Player
	{
		long _id;
		Team _team;
		String[] _values;
	}

	// ---------------------------------------------------------------------------------------------
	// Routes

	/** The portal's sports api calls, with the users' followed teams kept by the accounts; null for any other call. */
	StubServer.Response route(StubServer.Request request, JSONObject portal, Accounts accounts) throws Exception
	{
		JSONObject data = _data.get(portal.getLong("PortalId"));
		if (data == null)
		{
			return null;
		}
		switch (request._api)
		{
			case "portal/schools/list":
				return StubServer.json(schools(portal));
			case "portal/teams/search":
				return StubServer.json(searchTeams(request, portal, data));
			case "portal/teams/list":
				return StubServer.json(teamList(request, portal, data));
			case "portal/teams/info":
				Team team = team(portal, data, request.longParam("team_id", -1));
				return team == null ? null : StubServer.json(teamInfo(portal, team));
			case "portal/teams/roster":
				return teamRoster(request, portal, data);
			case "portal/teams/schedule":
				return teamSchedule(request, portal, data);
			case "portal/teams/stats":
				return teamStats(request, portal, data);
			case "portal/teams/news":
				return teamNews(request, portal, data);
			case "portal/stats/list":
				return StubServer.json(sportStats(request, portal, data));
			case "player/stats/list":
				return playerStats(request, portal, data);
			case "portal/standings/list":
				return StubServer.json(standings(request, portal, data));
			case "portal/events/page":
				return StubServer.json(eventPage(request, portal, data));
			case "portal/events/device":
				return StubServer.json(deviceEvents(request, portal, data));
			case "portal/schools/code":
				return checkCode(request, portal, data);
			case "user/follow/team":
			case "user/unfollow/team":
				return follow(request, portal, data, accounts);
			case "user/teams/scores":
				return userEvents(request, portal, data, accounts);
			case "user/teams/news":
				return userNews(request, portal, data, accounts);
			default:
				return null;
		}
	}

	/** The portal's sports pages (no api version): the score-entry page schedule/update; null for any other page. */
	StubServer.Response page(StubServer.Request request, JSONObject portal) throws Exception
	{
		JSONObject data = _data.get(portal.getLong("PortalId"));
		if (data == null || !request._path.replaceAll("/+$", "").equals("schedule/update"))
		{
			return null;
		}
		return scoreEntry(request, portal, data);
	}

	// ---------------------------------------------------------------------------------------------
	// Schools and teams

	private static JSONArray schools(JSONObject portal) throws JSONException
	{
		List<JSONObject> schools = new ArrayList<>();
		JSONArray all = portal.getJSONArray("Schools");
		for (int i = 0; i < all.length(); i++)
		{
			schools.add(all.getJSONObject(i));
		}
		schools.sort(Comparator.comparing(s -> s.optString("DisplayAs")));
		JSONArray result = new JSONArray();
		for (int i = 0; i < schools.size(); i++)
		{
			JSONObject school = schools.get(i);
			result.put(new JSONObject()
				.put("Id", school.getLong("Id"))
				.put("Name", school.getString("Name"))
				.put("DisplayAs", school.getString("DisplayAs"))
				.put("RealName", school.getString("Name"))
				.put("UrlName", StubServer.slug(school.getString("DisplayAs")).toLowerCase())
				.put("DisplayOrder", i + 1)
				.put("Rank", i + 1)
				.put("ZipCode", ""));
		}
		return result;
	}

	private static List<Team> teams(JSONObject portal, JSONObject data) throws JSONException
	{
		List<Team> teams = new ArrayList<>();
		JSONArray schools = portal.getJSONArray("Schools");
		JSONArray kinds = data.getJSONArray("Teams");
		JSONArray leagues = data.getJSONArray("Leagues");
		for (int s = 0; s < schools.length(); s++)
		{
			JSONObject school = schools.getJSONObject(s);
			JSONObject league = null;
			for (int l = 0; l < leagues.length(); l++)
			{
				JSONArray members = leagues.getJSONObject(l).getJSONArray("Schools");
				for (int m = 0; m < members.length(); m++)
				{
					if (members.getLong(m) == school.getLong("Id"))
					{
						league = leagues.getJSONObject(l);
					}
				}
			}
			for (int k = 0; k < kinds.length(); k++)
			{
				Team team = new Team();
				team._id = school.getLong("Id") * 10 + k + 1;
				team._kind = kinds.getJSONObject(k);
				team._school = school;
				team._league = league;
				team._mascot = data.getJSONObject("Mascots").getString(String.valueOf(school.getLong("Id")));
				teams.add(team);
			}
		}
		return teams;
	}

	/** The link to the captain (first player) of the varsity team of a sports story's sport at its school, as a story's body gives it ("" when that sport fields no team here). */
	static String captainLink(JSONObject portal, StubServer.Story story) throws JSONException
	{
		JSONObject data = _data.get(portal.getLong("PortalId"));
		JSONObject sport = story._sportIndex < 0 ? null : portal.getJSONArray("Sports").getJSONObject(story._sportIndex);
		for (Team team : data == null || sport == null ? new ArrayList<Team>() : teams(portal, data))
		{
			if (team.name().equals(story._place) && team.sportId() == sport.getInt("Id") && team.gender() == sport.getInt("MobileGender") && team.level() == 1)
			{
				Player captain = players(data, team).get(0);
				return " Captain <a href=\"roster/" + sport.getString("InternalName") + "/varsity/" + StubServer.slug(story._place) + "/" + team._id + "/" + captain._id + "\">" + fullName(captain) + "</a> agreed.";
			}
		}
		return "";
	}

	private static Team team(JSONObject portal, JSONObject data, long id) throws JSONException
	{
		for (Team team : teams(portal, data))
		{
			if (team._id == id)
			{
				return team;
			}
		}
		return null;
	}

	/** The portal's sport entry (Id and MobileGender) of a team. */
	private static JSONObject sport(JSONObject portal, Team team) throws JSONException
	{
		JSONArray sports = portal.getJSONArray("Sports");
		for (int i = 0; i < sports.length(); i++)
		{
			JSONObject sport = sports.getJSONObject(i);
			if (sport.getInt("Id") == team.sportId() && sport.getInt("MobileGender") == team.gender())
			{
				return sport;
			}
		}
		return null;
	}

	private static String levelName(JSONObject portal, int level) throws JSONException
	{
		JSONArray levels = portal.getJSONArray("Levels");
		for (int i = 0; i < levels.length(); i++)
		{
			if (levels.getJSONObject(i).getInt("Id") == level)
			{
				return levels.getJSONObject(i).getString("DisplayName");
			}
		}
		return "";
	}

	private static JSONObject teamInfo(JSONObject portal, Team team) throws JSONException
	{
		return new JSONObject()
			.put("Id", team._id)
			.put("Name", team.name())
			.put("Alias", team._mascot)
			.put("Locale", "en-US")
			.put("TimezoneId", ZoneId.systemDefault().getId())
			.put("Abbrev", team.name().substring(0, 3).toUpperCase())
			.put("UrlName", StubServer.slug(team.name() + " " + team._mascot).toLowerCase())
			.put("Gender", team.gender())
			.put("Level", team.level())
			.put("LevelName", levelName(portal, team.level()))
			.put("SportId", team.sportId())
			.put("SchoolId", team._school.getLong("Id"))
			.put("LeagueId", team._league.getLong("Id"))
			.put("GroupId", 0)
			.put("HasLogo", true);
	}

	private static JSONObject searchItem(Team team) throws JSONException
	{
		return new JSONObject()
			.put("Id", team._id)
			.put("Name", team.name() + " " + team._mascot)
			.put("LeagueName", team._league.getString("Name"))
			.put("HasLogo", true)
			.put("SchoolId", team._school.getLong("Id"))
			.put("SportId", team.sportId())
			.put("Gender", team.gender())
			.put("Level", team.level());
	}

	/** portal/teams/list: school_id (all schools when absent). */
	private static JSONArray teamList(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		long schoolId = request.longParam("school_id", -1);
		JSONArray result = new JSONArray();
		for (Team team : teams(portal, data))
		{
			if (schoolId < 0 || team._school.getLong("Id") == schoolId)
			{
				result.put(teamInfo(portal, team));
			}
		}
		return result;
	}

	/** portal/teams/search: phrase (in the school's name or the team's), spt (sport id), gender, lvl; 0 = any. */
	private static JSONArray searchTeams(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		String phrase = request.param("phrase", "").trim().toLowerCase();
		long sport = request.longParam("spt", 0);
		long gender = request.longParam("gender", 0);
		long level = request.longParam("lvl", 0);
		JSONArray result = new JSONArray();
		for (Team team : teams(portal, data))
		{
			String names = (team._school.getString("Name") + " " + team.name() + " " + team._mascot).toLowerCase();
			if (phrase.length() >= 3 && names.contains(phrase) && (sport <= 0 || team.sportId() == sport)
				&& (gender <= 0 || team.gender() == gender) && (level <= 0 || team.level() == level))
			{
				result.put(searchItem(team));
			}
		}
		return result;
	}

	// ---------------------------------------------------------------------------------------------
	// Players and stats

	/** The roster of a team: Size players, id = team id * 100 + n, each field's value computed from the ids (no two share a number or a last name). */
	private static List<Player> players(JSONObject data, Team team) throws JSONException
	{
		JSONObject roster = data.getJSONObject("Roster");
		JSONArray positions = data.getJSONObject("Stats").getJSONObject(String.valueOf(team.sportId())).getJSONArray("Positions");
		List<Player> players = new ArrayList<>();
		for (int n = 1; n <= roster.getInt("Size"); n++)
		{
			Player player = new Player();
			player._id = team._id * 100 + n;
			player._team = team;
			player._values = new String[] {
				String.valueOf((7 * n + StubServer.mix(team._id) % 7) % 50 + 1),
				roster.getJSONArray("LastNames").getString((StubServer.mix(team._id, 2) + 5 * n) % roster.getJSONArray("LastNames").length()),
				pick(roster.getJSONArray("FirstNames"), player._id, 1),
				pick(positions, player._id, 3),
				pick(roster.getJSONArray("Years"), player._id, 4),
				pick(roster.getJSONArray("Heights"), player._id, 5) };
			players.add(player);
		}
		return players;
	}

	private static String pick(JSONArray values, long id, int salt) throws JSONException
	{
		return values.getString(StubServer.mix(id, salt) % values.length());
	}

	private static Player player(JSONObject portal, JSONObject data, long id) throws JSONException
	{
		Team team = team(portal, data, id / 100);
		if (team == null)
		{
			return null;
		}
		for (Player player : players(data, team))
		{
			if (player._id == id)
			{
				return player;
			}
		}
		return null;
	}

	private static String fullName(Player player)
	{
		return player._values[2] + " " + player._values[1];
	}

	/** The stat descriptions of a sport, each with its category: [category, stat]. */
	private static List<JSONObject[]> statList(JSONObject data, int sportId) throws JSONException
	{
		List<JSONObject[]> stats = new ArrayList<>();
		JSONArray categories = data.getJSONObject("Stats").getJSONObject(String.valueOf(sportId)).getJSONArray("Categories");
		for (int c = 0; c < categories.length(); c++)
		{
			JSONArray list = categories.getJSONObject(c).getJSONArray("Stats");
			for (int s = 0; s < list.length(); s++)
			{
				stats.add(new JSONObject[] { categories.getJSONObject(c), list.getJSONObject(s) });
			}
		}
		return stats;
	}

	/** What a player recorded for a stat in one final game. */
	private static int gameStat(Game game, Player player, JSONObject stat) throws JSONException
	{
		return StubServer.mix(game._id, player._id, stat.getLong("Id")) % (stat.getInt("Max") + 1);
	}

	/** A player's totals over the team's final games, by stat id. */
	private Map<Long, Integer> totals(JSONObject portal, JSONObject data, Player player) throws JSONException
	{
		Map<Long, Integer> totals = new HashMap<>();
		List<JSONObject[]> stats = statList(data, player._team.sportId());
		for (Game game : games(portal, data))
		{
			if (game._final && game.has(player._team))
			{
				for (JSONObject[] stat : stats)
				{
					totals.merge(stat[1].getLong("Id"), gameStat(game, player, stat[1]), Integer::sum);
				}
			}
		}
		return totals;
	}

	private static JSONArray categories(JSONObject data, int sportId, boolean upperCaseKeys) throws JSONException
	{
		JSONArray result = new JSONArray();
		JSONArray categories = data.getJSONObject("Stats").getJSONObject(String.valueOf(sportId)).getJSONArray("Categories");
		for (int c = 0; c < categories.length(); c++)
		{
			JSONObject category = categories.getJSONObject(c);
			result.put(upperCaseKeys
				? new JSONObject().put("Id", category.getLong("Id")).put("DisplayName", category.getString("Name")).put("DisplayOrder", c + 1)
				: new JSONObject().put("id", category.getLong("Id")).put("name", category.getString("Name")).put("order", c + 1).put("statList", new JSONArray()));
		}
		return result;
	}

	private static JSONObject statListItem(JSONObject stat, int order) throws JSONException
	{
		return new JSONObject().put("id", stat.getLong("Id")).put("name", stat.getString("Name")).put("abbrev", stat.getString("Abbrev")).put("order", order);
	}

	/** portal/teams/stats: team_id; the team's players' totals, leaders first, with the sport's stat descriptions and categories. */
	private StubServer.Response teamStats(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		Team team = team(portal, data, request.longParam("team_id", -1));
		if (team == null)
		{
			return null;
		}
		List<JSONObject[]> stats = statList(data, team.sportId());
		List<Player> players = players(data, team);
		List<Map<Long, Integer>> totals = new ArrayList<>();
		JSONObject names = new JSONObject();
		for (Player player : players)
		{
			totals.add(totals(portal, data, player));
			names.put(String.valueOf(player._id), fullName(player));
		}
		JSONArray rosterStats = new JSONArray();
		JSONArray descriptions = new JSONArray();
		for (int s = 0; s < stats.size(); s++)
		{
			final long statId = stats.get(s)[1].getLong("Id");
			List<Integer> order = new ArrayList<>();
			for (int p = 0; p < players.size(); p++)
			{
				if (totals.get(p).containsKey(statId))
				{
					order.add(p);
				}
			}
			order.sort(Comparator.comparing((Integer p) -> -totals.get(p).get(statId)));
			for (int p : order)
			{
				rosterStats.put(new JSONObject()
					.put("Id", players.get(p)._id * 1000 + statId)
					.put("RosterId", players.get(p)._id)
					.put("StatId", statId)
					.put("Value", totals.get(p).get(statId)));
			}
			descriptions.put(new JSONObject()
				.put("Id", statId)
				.put("DisplayName", stats.get(s)[1].getString("Name"))
				.put("AbbrevName", stats.get(s)[1].getString("Abbrev"))
				.put("IsTeam", stats.get(s)[1].getBoolean("IsTeam"))
				.put("DisplayOrder", s + 1)
				.put("CategoryId", stats.get(s)[0].getLong("Id")));
		}
		return StubServer.json(new JSONObject()
			.put("rosterStats", rosterStats)
			.put("statDescList", descriptions)
			.put("catList", categories(data, team.sportId(), true))
			.put("rosterIdToName", names));
	}

	/** portal/stats/list: sport, gender, level (0 = any); the totals of every player of the matching teams, by category. */
	private JSONObject sportStats(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		long sport = request.longParam("sport", 0);
		long gender = request.longParam("gender", 0);
		long level = request.longParam("level", 0);
		JSONArray categories = new JSONArray();
		JSONObject names = new JSONObject();
		JSONObject players = new JSONObject();
		if (data.getJSONObject("Stats").has(String.valueOf(sport)))
		{
			categories = categories(data, (int) sport, false);
			Map<Long, JSONArray> rosterStats = new HashMap<>();
			for (Team team : teams(portal, data))
			{
				if (team.sportId() != sport || (gender > 0 && team.gender() != gender) || (level > 0 && team.level() != level))
				{
					continue;
				}
				for (Player player : players(data, team))
				{
					for (Map.Entry<Long, Integer> total : totals(portal, data, player).entrySet())
					{
						rosterStats.computeIfAbsent(total.getKey(), id -> new JSONArray()).put(new JSONObject()
							.put("RosterId", player._id)
							.put("StatId", total.getKey())
							.put("Value", total.getValue()));
					}
					names.put(String.valueOf(player._id), fullName(player));
					players.put(String.valueOf(player._id), new JSONObject()
						.put("imageId", player._id)
						.put("teamId", team._id)
						.put("teamName", team.name()));
				}
			}
			List<JSONObject[]> stats = statList(data, (int) sport);
			for (int s = 0; s < stats.size(); s++)
			{
				for (int c = 0; c < categories.length(); c++)
				{
					if (categories.getJSONObject(c).getLong("id") == stats.get(s)[0].getLong("Id"))
					{
						JSONArray list = categories.getJSONObject(c).getJSONArray("statList");
						list.put(statListItem(stats.get(s)[1], list.length() + 1)
							.put("rosterStats", rosterStats.getOrDefault(stats.get(s)[1].getLong("Id"), new JSONArray())));
					}
				}
			}
		}
		return new JSONObject().put("allStats", categories).put("rosterIdToName", names).put("rosterIdToPlayer", players);
	}

	/** player/stats/list: player_id; the player's totals, the stats of each final game, and the roster data. */
	private StubServer.Response playerStats(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		Player player = player(portal, data, request.longParam("player_id", -1));
		if (player == null)
		{
			return null;
		}
		List<JSONObject[]> stats = statList(data, player._team.sportId());
		JSONArray categories = categories(data, player._team.sportId(), false);
		for (JSONObject[] stat : stats)
		{
			for (int c = 0; c < categories.length(); c++)
			{
				if (categories.getJSONObject(c).getLong("id") == stat[0].getLong("Id"))
				{
					JSONArray list = categories.getJSONObject(c).getJSONArray("statList");
					list.put(statListItem(stat[1], list.length() + 1));
				}
			}
		}
		JSONArray rosterStats = new JSONArray();
		for (Map.Entry<Long, Integer> total : totals(portal, data, player).entrySet())
		{
			rosterStats.put(new JSONObject().put("RosterId", player._id).put("StatId", total.getKey()).put("Value", total.getValue()));
		}
		JSONArray eventStats = new JSONArray();
		JSONObject idToEvent = new JSONObject();
		for (Game game : games(portal, data))
		{
			if (game._final && game.has(player._team))
			{
				for (JSONObject[] stat : stats)
				{
					eventStats.put(new JSONObject().put("EventId", game._id).put("StatId", stat[1].getLong("Id")).put("Value", gameStat(game, player, stat[1])));
				}
				boolean home = game._home._id == player._team._id;
				idToEvent.put(String.valueOf(game._id), game._start.format(SHORT_DATE) + (home ? " vs " + game._away.name() : " @ " + game._home.name()));
			}
		}
		return StubServer.json(new JSONObject()
			.put("categories", categories)
			.put("rosterStats", rosterStats)
			.put("eventStats", eventStats)
			.put("idToEvent", idToEvent)
			.put("rosterData", new JSONObject()
				.put("Fields", rosterFields(data))
				.put("Roster", new JSONArray().put(new JSONObject().put("ImageId", player._id).put("Values", rosterValues(player)))))
			.put("teamName", player._team.name() + " " + player._team._mascot));
	}

	private static JSONArray rosterFields(JSONObject data) throws JSONException
	{
		JSONArray labels = data.getJSONObject("Roster").getJSONArray("Fields");
		JSONArray fields = new JSONArray();
		for (int f = 0; f < labels.length(); f++)
		{
			fields.put(new JSONObject()
				.put("Id", 60 + f)
				.put("Label", labels.getString(f))
				.put("ValueNumber", f + 1)
				.put("DisplayOrder", f + 1)
				.put("ValueType", f == 0 ? 1 : 0)
				.put("DisplayType", 0));
		}
		return fields;
	}

	private static JSONArray rosterValues(Player player) throws JSONException
	{
		JSONArray values = new JSONArray();
		for (int f = 0; f < player._values.length; f++)
		{
			values.put(new JSONObject().put("Value", player._values[f]).put("ValueNumber", f + 1));
		}
		return values;
	}

	/** portal/teams/roster: team_id. */
	private static StubServer.Response teamRoster(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		Team team = team(portal, data, request.longParam("team_id", -1));
		if (team == null)
		{
			return null;
		}
		JSONArray roster = new JSONArray();
		for (Player player : players(data, team))
		{
			roster.put(new JSONObject()
				.put("Id", player._id)
				.put("EntityId", team._id)
				.put("Type", 1)
				.put("CreatorId", 0)
				.put("SeasonId", LocalDate.now().getYear())
				.put("Values", rosterValues(player)));
		}
		return StubServer.json(new JSONObject().put("Fields", rosterFields(data)).put("Roster", roster));
	}

	// ---------------------------------------------------------------------------------------------
	// Games: schedules, scores, standings

	/**
	 * The games of the days around today (Days before and after): each team kind plays a round every EveryDays days from
	 * Offset at Hour o'clock, a round robin over the schools (school i meets j when i + j = round, modulo the count).
	 */
	private List<Game> games(JSONObject portal, JSONObject data) throws JSONException
	{
		List<Team> teams = teams(portal, data);
		JSONArray kinds = data.getJSONArray("Teams");
		int schools = teams.size() / kinds.length();
		long today = LocalDate.now().toEpochDay();
		LocalDateTime now = LocalDateTime.now();
		List<Game> games = new ArrayList<>();
		for (long day = today - data.getInt("Days"); day <= today + data.getInt("Days"); day++)
		{
			for (int k = 0; k < kinds.length(); k++)
			{
				JSONObject kind = kinds.getJSONObject(k);
				int every = kind.getInt("EveryDays");
				if (Math.floorMod(day - kind.getInt("Offset"), every) != 0)
				{
					continue;
				}
				long round = day / every;
				for (int i = 0; i < schools; i++)
				{
					int j = (int) Math.floorMod(round - i, schools);
					if (j <= i)
					{
						continue;
					}
					boolean iHome = (round + i) % 2 == 0;
					Game game = new Game();
					game._id = day * 100 + k * 10 + i;
					game._home = teams.get((iHome ? i : j) * kinds.length() + k);
					game._away = teams.get((iHome ? j : i) * kinds.length() + k);
					game._start = LocalDate.ofEpochDay(day).atTime(kind.getInt("Hour"), 0);
					game._final = game._start.isBefore(now);
					if (game._final)
					{
						score(portal, game);
					}
					games.add(game);
				}
			}
		}
		games.sort(Comparator.comparing((Game g) -> g._start).thenComparingLong(g -> g._id));
		return games;
	}

	/** The final score: the one entered on the score-entry page, else one computed from the sport's score ranges. */
	private void score(JSONObject portal, Game game) throws JSONException
	{
		int[] entered = _entered.get(game._id);
		if (entered != null)
		{
			game._homeScore = entered[0];
			game._awayScore = entered[1];
			return;
		}
		JSONObject sport = sport(portal, game._home);
		JSONArray win = sport.getJSONArray("WinScores");
		JSONArray lose = sport.getJSONArray("LoseScores");
		int winScore = win.getInt(0) + StubServer.mix(game._id, 1) % (win.getInt(1) - win.getInt(0) + 1);
		int loseTop = Math.min(lose.getInt(1), winScore - 1);
		int loseScore = lose.getInt(0) + StubServer.mix(game._id, 2) % (loseTop - lose.getInt(0) + 1);
		boolean homeWins = StubServer.mix(game._id, 3) % 2 == 0;
		game._homeScore = homeWins ? winScore : loseScore;
		game._awayScore = homeWins ? loseScore : winScore;
	}

	private static long millis(LocalDateTime time)
	{
		return time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** The Event object of portal/events/*. */
	private static JSONObject event(JSONObject portal, Game game, int totalRows) throws JSONException
	{
		return new JSONObject()
			.put("Id", game._id)
			.put("SportId", game._home.sportId())
			.put("Period", game._final ? "Final" : "")
			.put("Time", "")
			.put("Started", game._final)
			.put("Halftime", false)
			.put("Finished", game._final)
			.put("ExcludeStanding", !game.isLeague())
			.put("HomeFinal", game._homeScore)
			.put("AwayFinal", game._awayScore)
			.put("HomeScores", new JSONArray())
			.put("AwayScores", new JSONArray())
			.put("StartDate", StubServer.mtsDateObject(millis(game._start)))
			.put("WinCondition", !game._final ? 0 : game._homeScore > game._awayScore ? 1 : 2)
			.put("Name", game._away.name() + " at " + game._home.name())
			.put("PortalId", portal.getLong("PortalId"))
			.put("HomeTeamId", game._home._id)
			.put("AwayTeamId", game._away._id)
			.put("HomeEventId", game._id * 10 + 1)
			.put("AwayEventId", game._id * 10 + 2)
			.put("HomeTeam", game._home.name())
			.put("AwayTeam", game._away.name())
			.put("LeagueId", game.isLeague() ? game._home._league.getLong("Id") : 0)
			.put("Level", game._home.level())
			.put("Gender", game._home.gender())
			.put("Recap", "")
			.put("TotalRows", totalRows)
			.put("IsMasterEvent", true)
			.put("HasLiveCoverage", false);
	}

	private static LocalDate queryDate(StubServer.Request request, String name, LocalDate fallback)
	{
		try
		{
			return LocalDate.parse(request.param(name, ""), QUERY_DATE);
		}
		catch (Exception e)
		{
			return fallback;
		}
	}

	/** portal/events/page: start_date..end_date, sport_id, gender, level_id (0 = any), from..to (1-based, inclusive), desc. */
	private JSONArray eventPage(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		LocalDate start = queryDate(request, "start_date", LocalDate.MIN);
		LocalDate end = queryDate(request, "end_date", LocalDate.MAX);
		long sport = request.longParam("sport_id", 0);
		long gender = request.longParam("gender", 0);
		long level = request.longParam("level_id", 0);
		List<Game> games = new ArrayList<>();
		for (Game game : games(portal, data))
		{
			LocalDate day = game._start.toLocalDate();
			if (!day.isBefore(start) && !day.isAfter(end) && (sport <= 0 || game._home.sportId() == sport)
				&& (gender <= 0 || game._home.gender() == gender) && (level <= 0 || game._home.level() == level))
			{
				games.add(game);
			}
		}
		if (request.param("desc", "False").equalsIgnoreCase("True"))
		{
			games.sort(Comparator.comparing((Game g) -> g._start).thenComparingLong(g -> g._id).reversed());
		}
		int from = (int) Math.max(1, request.longParam("from", 1));
		int to = (int) request.longParam("to", from + 49);
		JSONArray result = new JSONArray();
		for (int i = from - 1; i < games.size() && i < to; i++)
		{
			result.put(event(portal, games.get(i), games.size()));
		}
		return result;
	}

	/** portal/events/device: device, start..end; the events of the schools this device may cover. */
	private JSONArray deviceEvents(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		Set<Long> schools = _coverage.getOrDefault(request.param("device", ""), new HashSet<>());
		LocalDate start = queryDate(request, "start", LocalDate.MIN);
		LocalDate end = queryDate(request, "end", LocalDate.MAX);
		List<Game> games = new ArrayList<>();
		for (Game game : games(portal, data))
		{
			LocalDate day = game._start.toLocalDate();
			if (!day.isBefore(start) && !day.isAfter(end) && mayCover(schools, game))
			{
				games.add(game);
			}
		}
		JSONArray result = new JSONArray();
		for (Game game : games)
		{
			result.put(event(portal, game, games.size()));
		}
		return result;
	}

	private static boolean mayCover(Set<Long> schools, Game game) throws JSONException
	{
		return schools.contains(game._home._school.getLong("Id")) || schools.contains(game._away._school.getLong("Id"));
	}

	/** portal/teams/schedule: team_id; the team's games, with the score and the outcome of the final ones. */
	private StubServer.Response teamSchedule(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		Team team = team(portal, data, request.longParam("team_id", -1));
		if (team == null)
		{
			return null;
		}
		JSONArray entries = new JSONArray();
		for (Game game : games(portal, data))
		{
			if (!game.has(team))
			{
				continue;
			}
			boolean away = game._away._id == team._id;
			int own = away ? game._awayScore : game._homeScore;
			int other = away ? game._homeScore : game._awayScore;
			entries.put(new JSONObject()
				.put("Weeks", 0)
				.put("Opponent", (away ? game._home : game._away).name())
				.put("Venue", game._home._school.getString("Name"))
				.put("TeamScore", own)
				.put("OpponentScore", other)
				.put("HasScores", game._final)
				.put("AwayGame", away ? 1 : 0)
				.put("WinCondition", !game._final ? 0 : own > other ? 1 : 2)
				.put("PortalEventId", game._id)
				.put("StartDate", StubServer.mtsDateObject(millis(game._start))));
		}
		JSONObject sport = sport(portal, team);
		String title = team.name() + " " + team._mascot + " " + levelName(portal, team.level()) + " " + sport.getString("DisplayName");
		return StubServer.json(new JSONArray().put(new JSONObject().put("Title", title).put("Entries", entries)));
	}

	/** portal/standings/list: sport, gender, level; each team's league and overall W-L-T over the final games. */
	private JSONObject standings(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		long sport = request.longParam("sport", 0);
		long gender = request.longParam("gender", 0);
		long level = request.longParam("level", 0);
		List<Game> games = games(portal, data);
		JSONArray standings = new JSONArray();
		JSONObject leagues = new JSONObject();
		for (Team team : teams(portal, data))
		{
			if (team.sportId() != sport || (gender > 0 && team.gender() != gender) || (level > 0 && team.level() != level))
			{
				continue;
			}
			int[] record = new int[6];
			for (Game game : games)
			{
				if (game._final && game.has(team))
				{
					int own = game._home._id == team._id ? game._homeScore : game._awayScore;
					int other = game._home._id == team._id ? game._awayScore : game._homeScore;
					int result = own > other ? 0 : own < other ? 1 : 2;
					record[3 + result]++;
					if (game.isLeague())
					{
						record[result]++;
					}
				}
			}
			standings.put(new JSONObject()
				.put("Id", team._id)
				.put("TeamId", team._id)
				.put("LeagueWin", record[0])
				.put("LeagueLoss", record[1])
				.put("LeagueTie", record[2])
				.put("AllWin", record[3])
				.put("AllLoss", record[4])
				.put("AllTie", record[5])
				.put("ScheduleId", team._id)
				.put("Name", team.name())
				.put("LeagueId", team._league.getLong("Id"))
				.put("SportId", team.sportId())
				.put("LevelId", team.level())
				.put("Men", team.gender() != 2)
				.put("Women", team.gender() >= 2));
			leagues.put(String.valueOf(team._league.getLong("Id")), team._league.getString("Name"));
		}
		return new JSONObject()
			.put("Standings", new JSONArray())
			.put("PortalStandings", standings)
			.put("IdToTeam", new JSONObject())
			.put("IdToLeague", leagues);
	}

	// ---------------------------------------------------------------------------------------------
	// Team news

	/** Whether a sport story is about the team: its school and sport, at the default level (the stories' level). */
	private static boolean isAbout(JSONObject portal, StubServer.Story story, Team team) throws JSONException
	{
		JSONObject sport = portal.getJSONArray("Sports").getJSONObject(story._sportIndex);
		return levelName(portal, team.level()).equals(StubServer.defaultLevel(portal)) && sport.getInt("Id") == team.sportId()
			&& sport.getInt("MobileGender") == team.gender() && story._schoolIds.contains(team._school.getLong("Id"));
	}

	/** portal/teams/news: team_id, from..to (1-based, inclusive); the sport stories about the team. */
	private static StubServer.Response teamNews(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		Team team = team(portal, data, request.longParam("team_id", -1));
		if (team == null)
		{
			return null;
		}
		List<StubServer.Story> stories = new ArrayList<>();
		for (StubServer.Story story : StubServer.sportStories(portal, StubServer.baseHour()))
		{
			if (isAbout(portal, story, team))
			{
				stories.add(story);
			}
		}
		int from = (int) Math.max(1, request.longParam("from", 1));
		int to = (int) request.longParam("to", from + 24);
		JSONArray result = new JSONArray();
		for (int i = from - 1; i < stories.size() && i < to; i++)
		{
			result.put(StubServer.fullStory(portal, stories.get(i)));
		}
		return StubServer.json(result);
	}

	// ---------------------------------------------------------------------------------------------
	// A user's teams

	/** user/follow/team and user/unfollow/team (encrypted): u (user id), t (team id); the answer has "Fan" when done. */
	private static StubServer.Response follow(StubServer.Request request, JSONObject portal, JSONObject data, Accounts accounts) throws JSONException
	{
		long userId = request.longParam("u", -1);
		long teamId = request.longParam("t", -1);
		boolean follow = request._api.equals("user/follow/team");
		if (!request._encrypted || team(portal, data, teamId) == null || !accounts.follow(userId, teamId, follow))
		{
			return StubServer.error("InvalidFollow");
		}
		return StubServer.json(new JSONObject().put("Fan", new JSONObject().put("UserId", userId).put("TeamId", teamId).put("Following", follow)));
	}

	/** user/teams/scores: user_id, start..end; the events of the user's teams. */
	private StubServer.Response userEvents(StubServer.Request request, JSONObject portal, JSONObject data, Accounts accounts) throws JSONException
	{
		List<Long> teams = accounts.teams(request.longParam("user_id", -1));
		if (teams == null)
		{
			return StubServer.error("InvalidUser");
		}
		LocalDate start = queryDate(request, "start", LocalDate.MIN);
		LocalDate end = queryDate(request, "end", LocalDate.MAX);
		List<Game> games = new ArrayList<>();
		for (Game game : games(portal, data))
		{
			LocalDate day = game._start.toLocalDate();
			if (!day.isBefore(start) && !day.isAfter(end) && (teams.contains(game._home._id) || teams.contains(game._away._id)))
			{
				games.add(game);
			}
		}
		JSONArray result = new JSONArray();
		for (Game game : games)
		{
			result.put(event(portal, game, games.size()));
		}
		return StubServer.json(result);
	}

	/** user/teams/news: user_id, idx (the first story, from 1); a page of the news of the user's teams. */
	private static StubServer.Response userNews(StubServer.Request request, JSONObject portal, JSONObject data, Accounts accounts) throws JSONException
	{
		List<Long> teams = accounts.teams(request.longParam("user_id", -1));
		if (teams == null)
		{
			return StubServer.error("InvalidUser");
		}
		List<StubServer.Story> stories = new ArrayList<>();
		for (StubServer.Story story : StubServer.sportStories(portal, StubServer.baseHour()))
		{
			for (long teamId : teams)
			{
				Team team = team(portal, data, teamId);
				if (team != null && isAbout(portal, story, team) && !stories.contains(story))
				{
					stories.add(story);
				}
			}
		}
		int from = (int) Math.max(1, request.longParam("idx", 1));
		JSONArray result = new JSONArray();
		for (int i = from - 1; i < stories.size() && i < from + 24; i++)
		{
			result.put(StubServer.fullStory(portal, stories.get(i)));
		}
		return StubServer.json(result);
	}

	// ---------------------------------------------------------------------------------------------
	// Score coverage

	/** portal/schools/code (encrypted): device, code; a valid code lets the device cover its school's events. */
	private StubServer.Response checkCode(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		JSONObject codes = data.getJSONObject("Codes");
		String code = request.param("code", "");
		String device = request.param("device", "");
		if (!request._encrypted || !codes.has(code) || device.isEmpty())
		{
			return StubServer.error("InvalidCode");
		}
		long schoolId = codes.getLong(code);
		_coverage.computeIfAbsent(device, d -> ConcurrentHashMap.newKeySet()).add(schoolId);
		return StubServer.json(new JSONObject().put("SchoolId", schoolId).put("Device", device));
	}

	/**
	 * schedule/update (encrypted: entryId, device; then iFrame=true): the score-entry page of an event this device may
	 * cover. Its form sends entryId, device, home and away back, and the scores are kept as the event's final score.
	 */
	private StubServer.Response scoreEntry(StubServer.Request request, JSONObject portal, JSONObject data) throws JSONException
	{
		long entryId = request.longParam("entryId", -1);
		Game game = null;
		for (Game g : games(portal, data))
		{
			if (g._id == entryId)
			{
				game = g;
			}
		}
		String device = request.param("device", "");
		if (game == null || !mayCover(_coverage.getOrDefault(device, new HashSet<>()), game))
		{
			return htmlPage(403, "Enter Scores", "<p>This device may not enter scores for this event.</p>");
		}
		String saved = "";
		if (request._params.containsKey("home") && request._params.containsKey("away"))
		{
			_entered.put(game._id, new int[] { (int) request.longParam("home", 0), (int) request.longParam("away", 0) });
			score(portal, game);
			saved = "<p>Score saved.</p>";
		}
		JSONObject sport = sport(portal, game._home);
		return htmlPage(200, "Enter Scores", saved
			+ "<h2>" + game._away.name() + " at " + game._home.name() + "</h2>"
			+ "<p>" + levelName(portal, game._home.level()) + " " + sport.getString("DisplayName") + ", " + game._start.format(LONG_DATE) + "</p>"
			+ "<form method=\"get\" action=\"\">"
			+ "<input type=\"hidden\" name=\"entryId\" value=\"" + game._id + "\"><input type=\"hidden\" name=\"device\" value=\"" + device + "\">"
			+ "<p><label>" + game._away.name() + " <input type=\"number\" name=\"away\" value=\"" + game._awayScore + "\"></label></p>"
			+ "<p><label>" + game._home.name() + " <input type=\"number\" name=\"home\" value=\"" + game._homeScore + "\"></label></p>"
			+ "<p><button type=\"submit\">Save Score</button></p></form>");
	}

	private static StubServer.Response htmlPage(int status, String title, String body)
	{
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + title
			+ "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
		return new StubServer.Response(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}
}
