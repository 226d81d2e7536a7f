/*
 * Builds and shows the app's navigation menu as a model of menus, categories and sub items kept in
 * a static map, then turns that model into stacked vertical layouts. rebuild clears the views and
 * the model. It then fills the model with either the main menu (App360 and AppMts sections,
 * subscribed editions and user actions) or a header submenu of child nav items, and creates the
 * views. buildSportsFilterMenu swaps in a one-menu sport picker the same way. updateView adjusts
 * labels and visibility for sign-in state, followed teams and offers without a full rebuild. Item
 * clicks launch activities through ActivityLauncher or rebuild the menu in place.
 */
package com.quavazo.mynews360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.quavazo.mynews360.api.NavItem;
import com.quavazo.mynews360.api.Publication;
import com.quavazo.mynews360.api.Subscription;
import com.quavazo.mynews360.logic.ActivityLauncher;
import com.quavazo.mynews360.logic.App360;
import com.quavazo.mynews360.logic.AppConfig;
import com.quavazo.mynews360.logic.AppMts;
import com.quavazo.mynews360.logic.GTracker;
import com.quavazo.mynews360.logic.MenuCategory;
import com.quavazo.mynews360.logic.MenuSubItem;
import com.quavazo.mynews360.logic.MenuSubItemEedition;
import com.quavazo.mynews360.logic.PianoSignInUtils;
import com.quavazo.mynews360.logic.PopUps.YesNoPopUpDialog;
import com.quavazo.mynews360.logic.PortalSettings;
import com.quavazo.mynews360.logic.Tracking;
import com.quavazo.mynews360.logic.User;
import com.quavazo.mynews360.logic.Utils;
import com.quavazo.mynews360.logic.offers.Offer;
import com.quavazo.mynews360.mtsapi.Sport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MainMenuFragment extends MyNewsFragment
{
	/**
	 * Key of the contact item in the main menu's "user" category.
	 */
	public static final String CONTACT_INFO_KEY = "contactInfo";
	/**
	 * Returns a tracker built with GTracker.doNotUseThis rather than a named screen tracker.
	 */
	public GTracker getTrackingName() { return GTracker.doNotUseThis("NoTracky!"); }
	
	/**
	 * Menu key to Menu, in insertion order, which is also the order createButtons lays the menus
	 * out. Being static, it is shared by every instance and by the static lookup helpers, so
	 * clearing it in one instance empties it for all.
	 */
	private static LinkedHashMap<String,Menu> _menus = new LinkedHashMap<>();
	/**
	 * Read only when signing out, to decide whether stored Piano tokens must be erased.
	 */
	private AppConfig appConfig = AppConfig.Companion.getInstance(MyNewsApp.getReference());

	private static boolean menuBuilt = false;

	/**
	 * Container the menu layouts are added to; set in onCreateView and nulled by kill. While it is
	 * null, rebuild and buildSportsFilterMenu do nothing.
	 */
	private ViewGroup _menu;
	/**
	 * Layout per menu key, filled by createButtons only for menus that have at least one category.
	 */
	private LinkedHashMap<String, View> _menuLayouts = new LinkedHashMap<>();
	/**
	 * View holders keyed by category key alone, not by menu, so equal category keys in two menus
	 * would share one entry; updateView looks them up by the same key.
	 */
	private LinkedHashMap<String, MenuCategory.ViewHolder> _menuViewHolders = new LinkedHashMap<>();

	/**
	 * Top-level nav item types that build360Main turns into menu entries; items of any other type
	 * are skipped there.
	 */
	private List<NavItem.NavItemType> allowedNavItemTypes = new ArrayList<NavItem.NavItemType>()
	{
		{
			add(NavItem.NavItemType.VIDEOS);
			add(NavItem.NavItemType.PHOTOS);
			add(NavItem.NavItemType.CUSTOM_PAGE);
			add(NavItem.NavItemType.CUSTOM_LINK);
			add(NavItem.NavItemType.LIST_HEADER);
			add(NavItem.NavItemType.CATEGORY);
			add(NavItem.NavItemType.WEATHER);
		}
	};

	public MainMenuFragment() { }

	public static MainMenuFragment newInstance()
	{ return new MainMenuFragment(); }

	/**
	 * A menu is an ordered map from category key to MenuCategory. Visible decides whether
	 * createButtons shows or hides its whole layout.
	 */
	private class Menu extends LinkedHashMap<String, MenuCategory>
	{
		public String Key;
		public boolean Visible;
		public void setLayout(View view)
		{
		}

		/** @param isVisible true if will be visible in main menu */
		public Menu(String key, boolean isVisible)
		{
			super();
			Key = key;
			Visible = isVisible;
		}
	}

	/**
	 * Looks up a sub item in the "main" menu, so getSubItem("mts", "sports") means menu "main",
	 * category "mts", key "sports".
	 */
	public static MenuSubItem getSubItem(String category, String key)
	{ return getSubItem("main", category, key); }
	public static MenuSubItem getSubItem(String menu, String category, String key)
	{
		// Returns null rather than throwing when any level of the menu, category or key path is
		// absent, so callers can probe for items a portal may not have built.
		if (menu == null || !_menus.containsKey(menu) || _menus.get(menu) == null ||
				category == null || !_menus.get(menu).containsKey(category) ||
				_menus.get(menu).get(category) == null || key == null)
			return null;
		return _menus.get(menu).get(category).getSubItem(key);
	}

	/**
	 * Searches the categories of the "main" menu in insertion order and returns the item from the
	 * first category holding the key. It expects "main" to exist.
	 */
	public static MenuSubItem getFirstSubItem(String key)
	{
		for (String cat : _menus.get("main").keySet())
			if (_menus.get("main").get(cat).getSubItems().containsKey(key))
				return _menus.get("main").get(cat).getSubItem(key);
		return null;
	}

	/**
	 * Unlike getSubItem, this has no null checks; the menu must exist, and a missing category
	 * yields null.
	 */
	public static MenuCategory getCategory(String menu, String categoryKey)
	{ return _menus.get(menu).get(categoryKey); }

	/**
	 * Opens whatever a nav item points to, chosen by its type. Types not handled below leave toGo
	 * null, so the click does nothing.
	 */
	private void navItemGo(NavItem item)
	{
		Bundle bundle = new Bundle();

		Class<?> toGo = null;
		switch (NavItem.NavItemType.valueOf(item.getType()))
		{
			case VIDEOS:
				toGo = VideoActivity.class;
				break;
			case PHOTOS:
				toGo = PhotosBlockActivity.class;
				break;
			case CUSTOM_PAGE:
			{
				// Joins the item's link to the base URL of AppMts when it is enabled, otherwise to
				// that of App360, and opens the result outside the app.
				String url = AppMts.isEnabled() ?
						Utils.combinePaths(false, AppMts.getUrlFormatted(), item.getLink())
						: Utils.combinePaths(false, App360.getUrlFormatted(), item.getLink());
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				getActivity().startActivity(intent);
				return;
			}
			case CUSTOM_LINK:
			{
				// By default, with the setting absent or false, links open externally through
				// ACTION_VIEW; only when OPEN_LINKS_IN_APP is true is the link loaded in
				// WebViewActivity.
				if (!PortalSettings.getUnsortedBool(
						PortalSettings.UnsortedPortalSetting.OPEN_LINKS_IN_APP.value, false))
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink()));
					getActivity().startActivity(intent);
					return;
				}
				else
				{
					toGo = WebViewActivity.class;
					bundle.putString("com.quavazo.mynews360.WebViewUrl", item.getLink());
				}
				break;
			}
			case LIST_HEADER:
				// A list header does not launch anything; it replaces the menu with a header
				// submenu of that item's children via buildHeaderMenu.
				rebuild((MyNewsActivity) getActivity(), item.getId());
				return;
			case CATEGORY:
				toGo = CategoryBlockActivity.class;
				// Passes the item id so the category screen can show this category's content,
				// along with a 360 category tracker.
				bundle.putLong("com.quavazo.mynews360.ParentItemId", item.getId());
				GTracker.for360(Tracking.Name360.CATEGORY, item.getTitle()).addTo(bundle);
				break;
			case WEATHER:
				toGo = ForcastActivity.class;
				break;
		}

		if (toGo != null)
			ActivityLauncher.launchMenuActivity(getActivity(), toGo, bundle);
	}

	/**
	 * Fills the "main" menu for App360. Categories are added in display order: a home section, the
	 * top-level nav items with optional puzzles, and the subscribed editions.
	 */
	private void build360Main()
	{
		// Always puts a fresh, empty Menu under "main", so the size check that follows finds no
		// categories.
		_menus.put("main", new Menu("main", true));
		if (_menus.get("main").size() > 0)
			return;

		_menus.get("main").put("main",
			MenuCategory.createCategory(App360.getDisplayName())
				// Home
				.createSubItem("home", "Home", null, new MenuSubItem.OnClickListener()
				{
					@Override
					public void onClick(View view, Activity activity)
					{
						// Home reopens whatever PortalSettings names as the start screen.
						ActivityLauncher.launchMenuActivity(((MyNewsActivity) getActivity()), PortalSettings.getStartScreen());
					}
				})
		);
		
		// Computed before the branches because both the nav item branch and the legacy branch need
		// it.
		boolean puzzlesEnabled = getActivity() != null && AppConfig.Companion.getInstance(getActivity()).getShowPuzzles();
		if (MyNewsApp.NavItems != null && MyNewsApp.NavItems.size() > 0)
		{
			// The "categories" category must exist before addPuzzleMenuItem is called, since that
			// method adds to it without checking.
			_menus.get("main").put("categories", MenuCategory.createCategory(""));
			for (final NavItem item : MyNewsApp.NavItems)
			{
				// Only items without a parent become top-level entries; children are reached
				// through their LIST_HEADER parent. Each sub item is keyed by the item id as a
				// string.
				if (item.hasParentId() || !allowedNavItemTypes.contains(NavItem.NavItemType.valueOf(item.getType())))
					continue;
				_menus.get("main").get("categories")
						.createSubItem(Long.toString(item.getId()),
							item.getTitle(),
							null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									navItemGo(item);
								}
							});
			}
			if (puzzlesEnabled)
				addPuzzleMenuItem();
		}
		else if (MyNewsApp.inLegacyMode() && puzzlesEnabled)
		{
			// Legacy mode with no nav items still gets a "categories" category so the puzzles
			// entry has somewhere to go.
			_menus.get("main").put("categories", MenuCategory.createCategory(""));
			addPuzzleMenuItem();
		}

		// The editions category is created even when empty; addSubscriptions hides it if the user
		// holds no matching subscription.
		_menus.get("main").put("subscriptions", MenuCategory.createCategory("Editions"));
		addSubscriptions();
	}

	/**
	 * Fills the "main" menu for AppMts under one "mts" category. It replaces any "main" menu
	 * already built, so when both portals are enabled the App360 content built just before is
	 * discarded.
	 */
	private void buildMTSMain()
	{
		_menus.put("main", new Menu("main", true));
		if (_menus.get("main").size() > 0)
			return;

		/***** Using Sports ****/
		_menus.get("main")
			.put("mts", MenuCategory.createCategory(AppMts.getDisplayName()));

		// In coverage-only mode the news, scores, team and filter items are skipped, leaving only
		// Enter Scores and any matching nav items.
		if (!AppMts.isCoverageOnly())
		{
			_menus.get("main").get("mts")
					// News
					.createSubItem("news", "News", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									ActivityLauncher.launchMenuActivity(
											((MyNewsActivity) getActivity()), MtsNewsActivity.class);
								}
							})

					// Scores
					.createSubItem("scores", "Scores", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									ActivityLauncher.launchMenuActivity(
											((MyNewsActivity) getActivity()), ScoresActivity.class);
								}
							})

					// Schedule
					.createSubItem("schedule", "Schedule", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									ActivityLauncher.launchMenuActivity(
											((MyNewsActivity) getActivity()), SchedulesActivity.class);
								}
							})

					// Photos
					.createSubItem("photos", "Photos", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									Bundle bundle  = new Bundle();
									bundle.putBoolean("com.quavazo.mynews360.ForMts", true);
									ActivityLauncher.launchMenuActivity(getActivity(),
											PhotosBlockActivity.class, bundle );
								}
							})

					// Video
					.createSubItem("video", "Videos", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									Bundle bundle  = new Bundle();
									bundle.putBoolean("com.quavazo.mynews360.ForMts", true);
									ActivityLauncher.launchMenuActivity(
											getActivity(), VideoActivity.class, bundle );
								}
							})

					// Stats
					.createSubItem("stats", "Stats", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									// With no sport chosen, the user is first sent to pick a
									// sport, and the ParentItemId value tells that screen which
									// section was requested (1 here, 2 for standings). Once a
									// sport is chosen, stats open directly.
									if (MyNewsApp.getSportFilter().isDefault())
									{
										Bundle bundle = new Bundle();
										bundle.putInt("com.quavazo.mynews360.ParentItemId", 1);
										ActivityLauncher.launchMenuActivity(getActivity(),
												SportsSelectViewActivity.class, bundle);
									}
									else
										ActivityLauncher.launchMenuActivity(
												((MyNewsActivity) getActivity()), Stats3Activity.class);
								}
							})

					// Standings
					.createSubItem("standings", "Standings", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									if (MyNewsApp.getSportFilter().isDefault())
									{
										Bundle bundle = new Bundle();
										bundle.putInt("com.quavazo.mynews360.ParentItemId", 2);
										ActivityLauncher.launchMenuActivity(getActivity(),
												SportsSelectViewActivity.class, bundle);
									}
									else
										ActivityLauncher.launchMenuActivity(
												((MyNewsActivity) getActivity()), StandingsActivity.class);
								}
							});

			// Sports Filter
			String sportsName = !MyNewsApp.getSportFilter().isDefault()
					? "Filter: " + MyNewsApp.getSportFilter().getName() + "   >" : "Filter: All Sports   >";
			// The filter entry is added only when there are at least two sports to choose between.
			// Its label shows the current filter, for example "Filter: All Sports   >" when the
			// filter is the default.
			if (Sport.getSportsList() != null && Sport.getSportsList().size() > 1)
				_menus.get("main").get("mts").createSubItem("sports", sportsName, null,
					new MenuSubItem.OnClickListener()
					{
						@Override
						public void onClick(View view, Activity activity)
						{
							// The entry is disabled while only-my-teams is on, so clicks are
							// ignored then. When enabled, the click swaps the whole menu for the
							// sport picker.
							if (getSubItem("mts", "sports").isEnabled())
								((MyNewsActivity) activity)._menuFrag.buildSportsFilterMenu();
						}
					});
			_menus.get("main").get("mts")
					// Show my teams
					.createSubItem("showMyTeams", "Show Only My Teams", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									// Flips the only-my-teams flag and reapplies filtering. The
									// item's label and the sports entry state are set from the
									// flag when the menu is built, below.
									MyNewsApp.setUseOnlyMyTeams(!MyNewsApp.useOnlyMyTeams());
									((MyNewsActivity) activity).applyFilter();
								}
							})
					// Follow Button
					.createSubItem("findTeams", "Find a Team", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									ActivityLauncher.launchMenuActivity(
											((MyNewsActivity) getActivity()), FindTeamsActivity.class);
								}
							});

			// My teams
			_menus.get("main").get("mts").createSubItem("myTeams", "My Teams", null,
			new MenuSubItem.OnClickListener()
			{
				@Override
				public void onClick(View view, Activity activity)
				{
					ActivityLauncher.launchMenuActivity(
							((MyNewsActivity) getActivity()), MyTeamsActivity.class);
				}
			});

			// Keeps the sports filter and the only-my-teams toggle consistent: with only-my-teams
			// on, the sport filter is disabled and the toggle reads "Showing Your Teams". The null
			// check is needed because the sports entry exists only with two or more sports.
			if (MyNewsApp.useOnlyMyTeams())
			{
				if (getSubItem("main", "mts", "sports") != null)
					getSubItem("main", "mts", "sports").disable();
				getSubItem("mts", "showMyTeams").changeDisplayText("Showing Your Teams");
			}
			else
			{
				if (getSubItem("main", "mts", "sports") != null)
					getSubItem("main", "mts", "sports").enable();
				getSubItem("mts", "showMyTeams").changeDisplayText("Show Only My Teams");
			}

			// The items stay in the model but are hidden when the portal excludes videos or
			// photos.
			if (AppMts.VideosExcluded())
				getSubItem("main", "mts", "video").visible(false);

			if (AppMts.PhotosExcluded())
				getSubItem("main", "mts", "photos").visible(false);
		}

		// Enter Scores is offered either when the portal setting enables coverage or when the app
		// is coverage-only.
		if (PortalSettings.getUnsortedBool(PortalSettings.UnsortedPortalSetting.USE_COVERAGE_OPTION.value,
				false) || AppMts.isCoverageOnly())
		{
			_menus.get("main").get("mts")
					// Enter Scores
					.createSubItem("enterscores", "Enter Scores", null,
							new MenuSubItem.OnClickListener()
							{
								@Override
								public void onClick(View view, Activity activity)
								{
									ActivityLauncher.launchMenuActivity(
											((MyNewsActivity) getActivity()), CoverageActivity.class);
								}
							});
		}

		if (MyNewsApp.NavItems != null)
			for (final NavItem item : MyNewsApp.NavItems)
			{
				// Nav items are matched here on the raw type codes 12 and 14 rather than on
				// NavItemType. They are appended after the built-in "mts" items and are keyed by
				// item id.
				switch (item.getType())
				{
					case 12:
					case 14:
					{
						_menus.get("main").get("mts")
								.createSubItem(Long.toString(item.getId()),
										item.getTitle(), null,
										new MenuSubItem.OnClickListener()
										{
											@Override
											public void onClick(View view, Activity activity)
											{
												navItemGo(item);
											}
										});
					}
				}
			}
	}

	/** Send -1 parentId to generate the Main menu */
	private void buildCurrentMenu(long menuId)
	{
		// At least one of App360 or AppMts must be enabled so that a "main" menu exists before the
		// "user" category is added to it.
		if (menuId == -1)
		{
			if (App360.isEnabled())
				build360Main();
			if (AppMts.isEnabled())
				buildMTSMain();

			_menus.get("main").put("user", MenuCategory.createCategory("")

					// Sign In/Out
					.createSubItem("sign", "Sign In", null, new MenuSubItem.OnClickListener()
					{
						@Override
						public void onClick(View view, Activity activity)
						{
							// The signed-in case asks for confirmation before signing out; the
							// signed-out case closes the menu and then prompts for sign-in.
							final MyNewsActivity a = (MyNewsActivity) activity;
							if (User.isSignedIn())
							{
								final YesNoPopUpDialog yesNoPopUpDialog = YesNoPopUpDialog.create(activity);
								yesNoPopUpDialog.build(activity.getResources().getString(R.string.SignOutMessage));
								yesNoPopUpDialog.setCallback(new YesNoPopUpDialog.YesNoPopUpDialogCallback()
								{
									@Override
									public void onYesClick()
									{
										//Facebook
										if (FacebookSdk.isInitialized())
										{
											AccessToken.setCurrentAccessToken(null);
											if (LoginManager.getInstance() != null)
												LoginManager.getInstance().logOut();
										}

										// Piano tokens are erased only when both the Piano
										// application id and the secret are configured, as judged
										// by Utils.isNEW.
										if (!Utils.isNEW(appConfig.getPianoApplicationId())
												&& !Utils.isNEW(appConfig.getPianoSecret()))
										{
											// Erase the stored Piano tokens
											PianoSignInUtils.saveTokens(null, null);
										}

										// Both branches below run after signOut, so the menu sees
										// the signed-out state. This looks up menu "main",
										// category "main", key "home", the App360 home entry;
										// clicking it navigates home. Without it, the dialog is
										// hidden and the menu labels are refreshed in place.
										User.signOut();

										/* If we have a home page take them to home */
										if (getSubItem("main", "home") != null)
											getSubItem("main", "home").click(a);
										/* Otherwise just refresh the menu */
										else
										{
											yesNoPopUpDialog.hide();
											updateView();
										}
									}

									@Override
									public void onNoClick()
									{

									}

									@Override
									public void onOffClick()
									{

									}

									@Override
									public boolean onComplete(YesNoPopUpDialog.ClickedItem item)
									{
										// Returns false for every clicked item; the yes, no and
										// off callbacks are where this dialog acts.
										return false;
									}

								});
								yesNoPopUpDialog.show();
							}
							else
							{
								MyNewsActivity menuActivity = (MyNewsActivity) getActivity();
								if (menuActivity != null)
									menuActivity.toggleMainMenu();
								Utils.promptToSignIn(a);
							}
						}
					}));


			// Both offer entries are added outside coverage-only mode; updateView later decides
			// whether each is visible.
			if (!AppMts.isCoverageOnly())
				_menus.get("main").get("user")
						// My Perks
						.createSubItem("offers", "Subscriber Perks", null, new MenuSubItem.OnClickListener()
						{
							@Override
							public void onClick(View view, Activity activity)
							{
								ActivityLauncher.launchMenuActivity(((MyNewsActivity) getActivity()), OffersActivity.class);
							}
						}).createSubItem("geoOffers", "Limited Offers", null, new MenuSubItem.OnClickListener()
						{
							@Override
							public void onClick(View view, Activity activity)
							{
								ActivityLauncher.launchMenuActivity(getActivity(), OffersActivity.class, null);
							}
						});

			// Search is added only for App360, and updateView shows it only when search is active
			// and the publisher has stories.
			if (App360.isEnabled())
				_menus.get("main").get("user")
						// Search
						.createSubItem("search", "Search", null, new MenuSubItem.OnClickListener()
						{
							@Override
							public void onClick(View view, Activity activity)
							{
								ActivityLauncher.launchMenuActivity((MyNewsActivity) getActivity(), SearchStoriesActivity.class);
							}
						});

			if (!AppMts.isCoverageOnly())
			{
				MenuCategory c = _menus.get("main").get("user");
				c.createSubItem("settings", "Settings", null, new MenuSubItem.OnClickListener()
				{
					@Override
					public void onClick(View view, Activity activity)
					{
						ActivityLauncher.launchMenuActivity((MyNewsActivity) getActivity(), SettingsActivity.class);
					}
				});

				// The privacy entry is added only when a formatted privacy URL exists, and it
				// opens that URL in WebViewActivity.
				if (!MyNewsApp.getPrivacyUrlFormatted().isEmpty())
					c.createSubItem("privacy", "Privacy Policy", null, new MenuSubItem.OnClickListener()
					{
						@Override
						public void onClick(View view, Activity activity)
						{
							Bundle bundle = new Bundle();
							bundle.putString("com.quavazo.mynews360.WebViewUrl", MyNewsApp.getPrivacyUrlFormatted());
							ActivityLauncher.launchMenuActivity(getActivity(), WebViewActivity.class, bundle);
						}
					});

				c.createSubItem(CONTACT_INFO_KEY, getString(R.string.contact_info_menu_text), null,
						(view, activity) -> ActivityLauncher.launchMenuActivity((MyNewsActivity) getActivity(), ContactInfoActivity.class)
				);
			}

			// Applies sign-in and team-dependent labels and visibility to the freshly built model
			// before rebuild creates the views.
			updateView();
		}
		else
			buildHeaderMenu(menuId);
	}

	/**
	 * Builds the "header" menu: a back entry that rebuilds the main menu, then a category titled
	 * with the parent item's title listing every nav item whose parent id matches.
	 */
	private void buildHeaderMenu(final long parentId)
	{
		// As in the main builders, a fresh Menu is put first, so the early return below does not
		// trigger.
		_menus.put("header", new Menu("header", true));
		if (_menus.get("header").size() > 0)
			return;

		_menus.get("header").put("header",
				MenuCategory.createCategory("Back")
					// Back
					.createSubItem("back", "Back to Main", null, new MenuSubItem.OnClickListener()
					{
						@Override
						public void onClick(View view, Activity activity)
						{
							rebuild((MyNewsActivity) activity, -1);
						}
					})
		);

		// Without nav items, only the back entry is shown.
		if (MyNewsApp.NavItems == null || MyNewsApp.NavItems.size() <= 0)
			return;

		// Stays empty if no nav item has the parent id, which leaves the child category untitled.
		String categoryName = "";
		for (NavItem item : MyNewsApp.NavItems)
			if (item.getId() == parentId)
			{
				categoryName = item.getTitle();
				break;
			}

		_menus.get("header").put("headercategories",
				MenuCategory.createCategory(categoryName));
		for (final NavItem item : MyNewsApp.NavItems)
			if (item.getParentId() == parentId)
				_menus.get("header").get("headercategories")
						.createSubItem(Long.toString(item.getId()),
								item.getTitle(),
								null,
								new MenuSubItem.OnClickListener()
								{
									@Override
									public void onClick(View view, Activity activity)
									{
										navItemGo(item);
									}
								});
	}

	/**
	 * Replaces every menu with a single "filters" menu and draws it at once. It does nothing
	 * before onCreateView has set the container.
	 */
	public void buildSportsFilterMenu()
	{
		if (_menu == null)
			return;

		_menu.removeAllViews();
		// Clears the shared static model, so the main menu must be rebuilt afterwards; each filter
		// choice below does this with rebuild(…, -1).
		_menus.clear();
		_menus.put("filters", new Menu("filters", true));

		if (AppMts.isEnabled() && Sport.getSportsList() != null)
		{
			_menus.get("filters").put("filters", MenuCategory.createCategory("Sports Filter")

							// All Sports
							.createSubItem(String.valueOf(-1), "All Sports", null,
									new MenuSubItem.OnClickListener()
									{
										@Override
										public void onClick(View view, Activity activity)
										{
											MyNewsApp.setSportFilter(null);
											MyNewsActivity myNewsActivity = ((MyNewsActivity) activity);
											myNewsActivity.applyFilter();
											rebuild(myNewsActivity, -1);
										}
									}));

			for (int i = 0; i < Sport.getSportsList().size(); i++)
			{
				final Sport s = Sport.getSportsList().get(i);

				// Keys combine sport id and gender, so the same sport id with two genders gives
				// two entries; for example, id 3 with gender G gives "3_G".
				String sportKey = Long.toString(s.getSportId()) + "_" + s.getGender();
				_menus.get("filters").get("filters")
						.createSubItem(sportKey, s.getName(), "", new MenuSubItem.OnClickListener()
						{
							@Override
							public void onClick(View view, Activity activity)
							{
								MyNewsApp.setSportFilter(s);
								MyNewsActivity myNewsActivity = ((MyNewsActivity) activity);
								myNewsActivity.applyFilter();
								rebuild(myNewsActivity, -1);
							}
						});
			}
		}
		// Views are created directly here; updateView is not run for the filter menu.
		createButtons();
	}

	/**
	 * Adds the edition entries for each publication the signed-in user is subscribed to. It needs
	 * the "main" menu's "subscriptions" category to exist already.
	 */
	private void addSubscriptions()
	{
		final ArrayList<Subscription> subscriptions = new ArrayList<>();

		// A placeholder Subscription is made for every publication of the publisher; only those
		// the user actually holds pass the check below.
		for (Publication publication : MyNewsApp.getPublisher(true).getPublications())
			subscriptions.add(Subscription.createFake(publication));

		boolean hasSubscriptions = false;
		for (final Subscription subscription : subscriptions)
			if (User.hasSubscription(subscription.getPublicationId()))
			{
				// The edition entry is keyed by publication id; its Gallery and Stories children
				// use the same id with "_gallery" and "_stories" added.
				MenuSubItemEedition eedition = MenuSubItemEedition.create(subscription, null);
				eedition.setOnClickListener(new MenuSubItem.OnClickListener()
						{
							@Override
							public void onClick(View view, Activity activity)
							{
								// Fetches the latest run date, makes it active and opens the
								// reader on it. The run date is read after the download so the
								// bundle carries the updated value.
								Publication p = MyNewsApp.getPublisher(true).getPublicationById(subscription.getPublicationId());
								p.downloadLatestRundate();
								p.setActiveRundate(p.getLatestRundate());

								Bundle bundle = new Bundle();
								bundle.putString("com.quavazo.mynews360.PublicationId", subscription.getPublicationId());
								bundle.putString("com.quavazo.mynews360.Rundate", p.getLatestRundate());
								ActivityLauncher.launchMenuActivity(activity, EEditionReaderActivity.class, bundle);
							}
						});

				eedition.setOnActiveDateClick(new MenuSubItemEedition.DateClick()
				{
					@Override
					public void onActiveDateClick(String rundate)
					{
						Bundle bundle = new Bundle();
						bundle.putString("com.quavazo.mynews360.PublicationId", subscription.getPublicationId());
						bundle.putString("com.quavazo.mynews360.Rundate", rundate);
						// Choosing a specific date makes it the publication's active run date
						// before the reader opens on it.
						Publication.setActiveRundate(subscription.getPublicationId(), rundate);
						ActivityLauncher.launchMenuActivity(getActivity(), EEditionReaderActivity.class, bundle);
					}
				});

				// Stays false if no publication matches the id, in which case the Stories entry is
				// omitted.
				boolean hasStories = false;
				for (Publication p : MyNewsApp.getPublisher(true).getPublications())
					if (p.getId().compareTo(subscription.getPublicationId()) == 0)
					{
						hasStories = p.hasStories();
						break;
					}

				_menus.get("main").get("subscriptions").addSubItem(subscription.getPublicationId(), eedition);
				_menus.get("main").get("subscriptions")
						// Gallery
						.createSubItem(subscription.getPublicationId() + "_gallery", "     Gallery",
								null, new MenuSubItem.OnClickListener()
								{
									@Override
									public void onClick(View view, Activity activity)
									{
										Bundle bundle = new Bundle();
										bundle.putString("com.quavazo.mynews360.PublicationId", subscription.getPublicationId());
										ActivityLauncher.launchMenuActivity(getActivity(), GalleryActivity.class, bundle);
									}
								});

				if (hasStories)
					_menus.get("main").get("subscriptions")
							// Stories
							.createSubItem(subscription.getPublicationId() + "_stories", "     Stories",
									null, new MenuSubItem.OnClickListener()
									{
										@Override
										public void onClick(View view, Activity activity)
										{
											Bundle bundle = new Bundle();
											bundle.putString("com.quavazo.mynews360.PublicationId", subscription.getPublicationId());
											GTracker.forMyNews(Tracking.NameMyNews.STORIES, subscription.getPublication()).addTo(bundle);
											ActivityLauncher.launchMenuActivity(getActivity(), MyNewsLegacyActivity.class, bundle);
										}
									});
				hasSubscriptions = true;
			}
		// The category is shown only if at least one subscription matched; otherwise it stays in
		// the model but is hidden.
		_menus.get("main").get("subscriptions").visible(hasSubscriptions);
	}

	/**
	 * Requires the "main" menu's "categories" category, which build360Main creates before calling
	 * this.
	 */
	private void addPuzzleMenuItem()
	{
		_menus.get("main").get("categories").createSubItem(
				"puzzles", "Puzzles", null,
				(view, activity) -> ActivityLauncher.launchMenuActivity(
								((MyNewsActivity) getActivity()), PuzzleActivity.class));
	}

	/**
	 * Call this to update any portions of the main menu
	 * that are easily change like the Select buttons.
	 * This will not require a full new build which
	 * means it should be a little faster.
	 */
	public void updateView()
	{
		// Model updates run only when a main menu exists, so the filter or header menus skip
		// straight to the view refresh below.
		if (_menus.get("main") != null)
		{
			Resources r = getActivity().getResources();
			if (User.isSignedIn())
			{
				getCategory("main", "user").changeDisplayText(User.getUserName());
				// Once signed in, the sign entry shows the sign-out text and the user's name
				// titles the category; its selectable flag is turned off here and back on when
				// signed out.
				getSubItem("main", "user", "sign").changeDisplayText(r.getString(R.string.MainMenuSignOutButton)).selectable(false);

				if (getSubItem("main", "mts", "showMyTeams") != null)
				{
					// With no followed teams, only-my-teams cannot apply, so the toggle is hidden,
					// the flag is reset and the sports filter is re-enabled.
					getSubItem("main", "mts", "showMyTeams").visible(User.getTeamLinks().size() > 0);
					if (User.getTeamLinks().size() == 0)
					{
						if (getSubItem("mts", "sports") != null)
							getSubItem("mts", "sports").enable();
						MyNewsApp.setUseOnlyMyTeams(false);
					}
				}

				if (getSubItem("main", "mts", "myTeams") != null)
				{
					if (User.getTeamLinks().size() > 0)
						getSubItem("main", "mts", "myTeams").visible(true);
					else
						getSubItem("main", "mts", "myTeams").visible(false);
				}

				if (getSubItem("main", "user", "offers") != null)
					getSubItem("main", "user", "offers").visible(Offer.HasSubscriberPerks);
			}
			else
			{
				// Signed out: the category title is cleared, team entries are hidden, the sports
				// filter is re-enabled and subscriber perks are hidden.
				getCategory("main", "user").changeDisplayText("");
				getSubItem("main", "user", "sign").changeDisplayText(r.getString(R.string.MainMenuSignInButton)).selectable(true);

				if (getSubItem("main", "mts", "showMyTeams") != null)
					getSubItem("main", "mts", "showMyTeams").hide();

				if (getSubItem("main", "mts", "myTeams") != null)
					getSubItem("main", "mts", "myTeams").visible(false);

				if (getSubItem("main", "mts", "showMyTeams") != null)
					getSubItem("main", "mts", "myTeams").hide();

				if (getSubItem("main", "mts", "sports") != null)
					getSubItem("main", "mts", "sports").enable();

				if (getSubItem("main", "user", "offers") != null)
					getSubItem("main", "user", "offers").hide();
			}
			// Limited offers depend only on whether visible offers exist, not on sign-in state.
			if (getSubItem("main", "user", "geoOffers") != null)
				getSubItem("main", "user", "geoOffers").visible(Offer.hasVisibleOffers());

			// Fills the editions category if it is still empty, for example when subscriptions
			// became known after the menu was built.
			if (getCategory("main", "subscriptions") != null &&
					getCategory("main", "subscriptions").getSubItems().size() == 0)
				addSubscriptions();
			MenuSubItem search = getSubItem("user", "search");
			if (search != null)
			{
				// In legacy mode, search availability follows whether the user has any
				// subscriptions.
				if (MyNewsApp.inLegacyMode())
					MyNewsApp.SearchActive = User.hasSubscriptions();
				search.visible(MyNewsApp.SearchActive && MyNewsApp.getPublisher(true).hasStories());
			}
		}

		// Views are refreshed through the activity's menu fragment holders. With none created yet,
		// only the model changes, and createButtons later builds views from it.
		if (((MyNewsActivity) getActivity())._menuFrag._menuViewHolders.size() == 0)
			return;

		for (String menu : _menus.keySet())
		{
			for (String key : _menus.get(menu).keySet())
			{
				// Matches categories to holders by category key and redraws each one that has a
				// view.
				if (((MyNewsActivity) getActivity())._menuFrag._menuViewHolders.containsKey(key))
					getCategory(menu, key).updateView(getActivity(), ((MyNewsActivity) getActivity())._menuFrag._menuViewHolders.get(key));
			}
		}
	}

	/**
	 * Get all the categories and items
	 * and create the view elements for them
	 */
	public void createButtons()
	{
		_menuViewHolders.clear();
		_menuLayouts.clear();

		for (String menu : _menus.keySet())
		{
			LinearLayout layout = new LinearLayout(getContext());
			layout.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			layout.setOrientation(LinearLayout.VERTICAL);
			// The menu's Visible flag hides the whole layout without removing it.
			layout.setVisibility(_menus.get(menu).Visible ? View.VISIBLE : View.GONE);

			boolean show = false;
			for (String key : _menus.get(menu).keySet())
			{
				_menuViewHolders.put(key, _menus.get(menu).get(key).getView((MyNewsActivity) getActivity()));
				layout.addView(_menuViewHolders.get(key)._layoutView);
				show = true;
			}

			// Menus without categories get no layout and are not added to the container.
			if (show)
			{
				_menuLayouts.put(menu, layout);
				_menu.addView(layout);
			}
		}
	}

	/**
	 * Order matters: old views and the shared model are cleared, the model is rebuilt for menuId
	 * (-1 for main, otherwise a parent nav item id), and only then are views created from it. It
	 * does nothing until onCreateView has run.
	 */
	public void rebuild(MyNewsActivity a, long menuId)
	{
		if (_menu == null)
			return;

		_menu.removeAllViews();
		_menus.clear();
		buildCurrentMenu(menuId);
		createButtons();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.main_menu_fragment, container, false);

		// Sets the container that rebuild and buildSportsFilterMenu need before they will draw
		// anything.
		_menu = (LinearLayout) view.findViewById(R.id.menu);

		return view;
	}

	/**
	 * These lifecycle overrides only call the superclass; the menu is built only when rebuild or
	 * buildSportsFilterMenu is called.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}



	// Releases the menu views and clears the click listeners of all sub items.
	public void kill()
	{
		// With the container nulled, later rebuild and buildSportsFilterMenu calls return early.
		_menu = null;
		if (_menus != null)
		{
			for (String menu : _menus.keySet())
			{
				for (String key : _menus.get(menu).keySet())
				{
					// Dropping every sub item's listener also drops the references these listeners
					// hold to this fragment and the activity.
					for (Object subKey : _menus.get(menu).get(key).getSubItems().keySet())
					{
						_menus.get(menu).get(key).getSubItems().get(subKey).setOnClickListener(null);
					}
				}
			}
			// Clears the static model shared by all instances, not just this one.
			_menus.clear();
			menuBuilt = false;
		}

		if (_menuLayouts != null)
		{
			// These maps become null, so createButtons and updateView must not run on this
			// instance afterwards.
			_menuLayouts.clear();
			_menuLayouts = null;
		}

		if (_menuViewHolders != null)
		{
			_menuViewHolders.clear();
			_menuViewHolders = null;
		}
	}
}
