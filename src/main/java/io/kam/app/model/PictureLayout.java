/*
 * Groups a layout id, two resource ids and its photo areas.
 */
package io.kam.app.model;

import java.util.List;

public class PictureLayout {

	public int id;
	public int backgroundResource;
	public int thumbnailResource;
	public List<PhotoArea> photoAreas;
}
