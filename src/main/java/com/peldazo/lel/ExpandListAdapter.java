/*
 * Gives an expandable list its rows from a list of menu groups, each holding child entries. Counts
 * and items are read straight from the groups list on every call, and ids are the positions
 * themselves. Group rows show the group name with its icon; child rows show only the name.
 */
package com.peldazo.lel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Binds the fan menu groups and their entries to the expandable list rows.
 */
public class ExpandListAdapter extends BaseExpandableListAdapter {
	private Context context;
	/**
	 * Kept as passed in and not copied, so changes made to the list later are what the adapter
	 * reads.
	 */
	private ArrayList<ExpandListGroup> groups;

	public ExpandListAdapter(Context context, ArrayList<ExpandListGroup> groups) {
		this.context = context;
		this.groups = groups;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getItems().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItems().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The position inside its group, so two children of different groups share the same id.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ExpandListGroup group = (ExpandListGroup) getGroup(groupPosition);
		// Only a new row is inflated; a recycled one keeps its layout and gets new text and icon.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.expandlist_group_item, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tvGroup);
		tv.setText(group.getName());
		// The icon is drawn at the fan icon size, left of the label.
		int size = context.getResources().getDimensionPixelSize(R.dimen.fly_in_app_icon);
		// setCompoundDrawables draws using the bounds set on the drawable, so the icon must get a
		// size here or it will not show properly.
		Drawable icon = context.getResources().getDrawable(group.getIcon());
		icon.setBounds(0, 0, size, size);
		tv.setCompoundDrawables(icon, null, null, null);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ExpandListChild child = (ExpandListChild) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.expandlist_child_item, null);
		}
		((TextView) convertView.findViewById(R.id.tvChild)).setText(child.getName());
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Entries must be selectable for the child click listener to be called.
		return true;
	}
}
