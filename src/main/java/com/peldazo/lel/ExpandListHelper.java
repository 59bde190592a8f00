/*
 * Builds the fixed side-menu model of eight groups and supplies the click listeners that act on
 * it. SetStandardGroups returns the groups in display order. An ExpandListAdapter built from that
 * list is passed to parentClickListener and childClickListener, which read groups and children
 * back through the adapter. Groups holding children only expand, while childless groups navigate,
 * log out or show a notice. The listeners choose some of these actions by group index, so they
 * rely on the order in which the groups are added.
 */
package com.peldazo.lel;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.Toast;

import java.util.ArrayList;

	public class ExpandListHelper
	{
		/**
		 * Needs an Activity both for string resources and for reading the stored username; each
		 * call builds new group and child objects, so two calls share no state.
		 */
		public static ArrayList<ExpandListGroup> SetStandardGroups(Activity activity)
		{
			ArrayList<ExpandListGroup> list = new ArrayList<ExpandListGroup>();
			
			/* username as group title */
			String pseudo = APIHelper.getData(activity, "username");
			// Falls back to the localized profile label when no username is stored, so the first
			// group always has a title.
			if (pseudo == null) pseudo = activity.getString(R.string.mon_profil);			
			ExpandListGroup profileGroup = new ExpandListGroup(pseudo, R.drawable.picto1, ProfileActivity.class);
			
			/* Accueil */
			ExpandListGroup homeGroup = new ExpandListGroup(activity.getString(R.string.menu_accueil), R.drawable.redesign_fan_accueil, HomePageActivity.class);
			
			/* Methode chocolat */
			ExpandListGroup chocolateMethodGroup = new ExpandListGroup(activity.getString(R.string.menu_methode_chocolat), R.drawable.redesign_fan_coaching);
	        // This group gets no target activity, so a tap on it only expands or collapses the
	        // list of children built here.
	        ArrayList<ExpandListChild> chocolateMethodChildren = new ArrayList<ExpandListChild>();
	        chocolateMethodChildren.add(new ExpandListChild(activity.getString(R.string.menu_courbes), CurvesActivity.class));
	        chocolateMethodChildren.add(new ExpandListChild(activity.getString(R.string.menu_carnet_alimentaire), FoodNotebookListActivity.class));
	        chocolateMethodChildren.add(new ExpandListChild(activity.getString(R.string.menu_menus), MenuListActivity.class, true));
	        chocolateMethodChildren.add(new ExpandListChild(activity.getString(R.string.menu_liste_courses), ShoplistListActivity.class, true));
	        chocolateMethodChildren.add(new ExpandListChild(activity.getString(R.string.menu_multimedias), MultimediasHomeActivity.class, true));
	        chocolateMethodChildren.add(new ExpandListChild(activity.getString(R.string.menu_sport), SportListActivity.class));
	        chocolateMethodChildren.add(new ExpandListChild("Mes recommandations", ReportListActivity.class, true));
	        chocolateMethodGroup.setItems(chocolateMethodChildren);
			
			/* Outils */
			ExpandListGroup toolsGroup = new ExpandListGroup(activity.getString(R.string.menu_outils), R.drawable.redesign_fan_outils);
	        ArrayList<ExpandListChild> toolsChildren = new ArrayList<ExpandListChild>();
	        toolsChildren.add(new ExpandListChild(activity.getString(R.string.menu_imc), IMCActivity.class));
	        toolsChildren.add(new ExpandListChild(activity.getString(R.string.menu_compteur_calories), CalOMeterActivity.class));
	        toolsGroup.setItems(toolsChildren);
	        
			/* Recettes */
			ExpandListGroup recipesGroup = new ExpandListGroup(activity.getString(R.string.menu_recettes), R.drawable.redesign_fan_recettes, RecipesHomeActivity.class);
			
			/* Articles */
			ExpandListGroup articlesGroup = new ExpandListGroup(activity.getString(R.string.menu_articles), R.drawable.redesign_fan_articles, ArticlesHomeActivity.class);
			
			/* Objets connectes */
			ExpandListGroup connectedObjectsGroup = new ExpandListGroup(activity.getString(R.string.menu_connected_objects), R.drawable.redesign_fan_objects, HomePageActivity.class);

			/* Deco */					
			ExpandListGroup logoutGroup = new ExpandListGroup(activity.getString(R.string.label_deconnexion), R.drawable.redesign_fan_deconnexion);

			// The add order fixes the positions the parent listener tests: the connected-objects
			// group lands at index 6 and logout at index 7, so inserting or reordering groups here
			// changes which tap logs the user out.
			list.add(profileGroup);
			list.add(homeGroup);
			list.add(chocolateMethodGroup);
			list.add(toolsGroup);
			list.add(recipesGroup);
			list.add(articlesGroup);
			list.add(connectedObjectsGroup);
			list.add(logoutGroup);
			
			return list;
		}
		
		public static OnGroupClickListener parentClickListener(final ExpandListAdapter adapter) {
			return new OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// Only childless groups act on a tap; for groups with children nothing happens
					// here and the list expands or collapses them.
					if ((adapter.getChildrenCount(groupPosition) == 0)) {
						// Index 7 is the logout group added last; it clears the stored session and
						// cached profile values, then the auth cookie, before leaving for
						// MainActivity.
						if (groupPosition == 7) {
					        APIHelper.deleteData((Activity) v.getContext(), "auth_token");
					        APIHelper.deleteData((Activity) v.getContext(), "premium");
					        APIHelper.deleteData((Activity) v.getContext(), "userid");
					        APIHelper.deleteData((Activity) v.getContext(), "calometer");
					        APIHelper.deleteData((Activity) v.getContext(), "calometer_total");
					        APIHelper.deleteData((Activity) v.getContext(), "last_known_first_name");
					        APIHelper.deleteData((Activity) v.getContext(), "last_known_last_name");
					        APIHelper.deleteData((Activity) v.getContext(), "last_known_weight");
					        APIHelper.deleteData((Activity) v.getContext(), "last_known_height");
					        APIHelper.deleteData((Activity) v.getContext(), "last_known_objective");
				            APIHelper.deleteCookie((Activity) v.getContext(), APIHelper.domain, APIHelper.domain.replace("http://", "").replace("https://", ""), "auth_token");
							ActivitiesHelper.redirect((Activity) v.getContext(), MainActivity.class, null, true, null);
						} else if (groupPosition == 6) {
							// Index 6, the connected-objects group, shows a centered notice
							// instead of opening the target it was built with.
							Toast toast = Toast.makeText(parent.getContext(), "Cette fonctionnalit\u00e9 sera disponible tr\u00e8s prochainement", Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.show();
						} else {
							// Other childless groups, such as profile, home, recipes and articles,
							// open their stored target; a group without one is ignored.
							ExpandListGroup group = (ExpandListGroup) adapter.getGroup(groupPosition);
							Class<?> target = group.getTarget();
							if (target != null)
								ActivitiesHelper.redirect((Activity) v.getContext(), target, "auth_token", false, null);
						}
					}
					return false; // Next level of expanded menu can be shown
				}
			};
		}
		
		public static OnChildClickListener childClickListener(final ExpandListAdapter adapter) {
			return new OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
					ExpandListChild child = (ExpandListChild) adapter.getChild(groupPosition, childPosition);
					Class<?> target = child.getTarget();
					if (target != null) {
						// A child whose mustBePremium is true opens
						// DiscoverChocolateMethodActivity instead when no premium value is stored;
						// only the value's presence is checked, not its content.
						if (child.mustBePremium() && (APIHelper.getData((Activity) v.getContext(), "premium") == null))
							ActivitiesHelper.redirect((Activity) v.getContext(), DiscoverChocolateMethodActivity.class, "auth_token", false, null);
						else
							ActivitiesHelper.redirect((Activity) v.getContext(), target, "auth_token", false, null);
					}
					return false;
				}
			};
		}
	}
