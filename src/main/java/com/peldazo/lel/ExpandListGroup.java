package com.peldazo.lel;

import java.util.ArrayList;

/**
 * One group of the fan menu: its label, its icon, the screen it opens if any, and its entries.
 */
public class ExpandListGroup {
	private String name;
	private int icon;
	private Class<?> target;
	private ArrayList<ExpandListChild> items;

	public ExpandListGroup(String name, int icon)
	{
		this.name = name;
		this.icon = icon;
		// Without a target, getTarget returns null and a tap only toggles the group.
		this.target = null;
		this.items = new ArrayList<ExpandListChild>();
	}

	public ExpandListGroup(String name, int icon, Class<?> target)
	{
		this.name = name;
		this.icon = icon;
		this.target = target;
		this.items = new ArrayList<ExpandListChild>();
	}

	public String getName() {
		return name;
	}

	public int getIcon() {
		return icon;
	}

	public Class<?> getTarget() {
		return this.target;
	}

	public ArrayList<ExpandListChild> getItems() {
		return items;
	}

	public void setItems(ArrayList<ExpandListChild> items) {
		this.items = items;
	}
}
