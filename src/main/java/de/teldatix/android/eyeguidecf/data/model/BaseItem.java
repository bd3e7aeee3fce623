package de.teldatix.android.eyeguidecf.data.model;

/**
 * Holds the id and guide id shared by guide items; subclasses assign both directly.
 */
public abstract class BaseItem implements ItemInfo {

	protected String id = null;

	protected String guideId = null;

	protected String title;

	protected String persistentId;

	protected String sortValue;

	@Override
	public String getId() {
		return id;
	}

@Override
	public String getGuideId() {
		return guideId;
	}

}
