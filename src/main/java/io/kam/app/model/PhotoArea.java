/*
 * Plain holder for one rectangle's size, offset and area id.
 */
package io.kam.app.model;

public class PhotoArea {
	
	public float width;
	public float height;
	public float offsetX;
	public float offsetY;
	public int areaID;
}
