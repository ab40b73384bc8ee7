/*
 * Pairs a title string with an int id, both set by the constructor.
 */
package com.priroza.data;

public class SpinnerData
{
	public String title;
	public int id;
	public SpinnerData(String title, int id)
	{
		super();
		this.title = title;
		this.id = id;
	}
}
