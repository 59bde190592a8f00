/*
 * Holds one child row of an expandable list: its label, the activity class it opens, a premium
 * flag read through mustBePremium, and a free tag.
 */
package com.peldazo.lel;

public class ExpandListChild {
	private String name;
	private boolean premiumOnly;
	private Class<?> target;
	private String tag;

	public ExpandListChild(String name)
	{
		this.name = name;
		// Target and tag stay null and the premium flag false; no constructor sets the tag, which
		// stays null until setTag is called.
		this.target = null;
		this.tag = null;
		this.premiumOnly = false;
	}

	public ExpandListChild(String name, Class<?> target)
	{
		this.name = name;
		this.tag = null;
		this.target = target;
		this.premiumOnly = false;
	}

	public ExpandListChild(String name, Class<?> target, boolean mustBePremium)
	{
		this.name = name;
		this.tag = null;
		this.target = target;
		this.premiumOnly = mustBePremium;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public Class<?> getTarget() {
		return this.target;
	}

	public boolean mustBePremium() {
		return this.premiumOnly;
	}


}
