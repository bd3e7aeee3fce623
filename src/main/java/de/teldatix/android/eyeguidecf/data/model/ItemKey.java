/*
 * Value object pairing an id and a UUID with a name, a tag and enabled and visible flags; equality
 * and hashing use only the id and UUID.
 */
package de.teldatix.android.eyeguidecf.data.model;

import java.util.UUID;

public class ItemKey {

	private String id;

	private String name;

private UUID uuid;

	private String tag;

	private boolean enabled;

	private boolean visible;

	/**
	 * Defaults to disabled and visible.
	 */
	public ItemKey(final String id, final String name, final UUID uuid, final String tag) {
		this(id, name, uuid, tag, false, true);
	}

	public ItemKey(final String id, final String name, final UUID uuid, final String tag,
			final boolean enabled, final boolean visible) {
		this.id = id;
		this.name = name;
		this.uuid = uuid;
		this.tag = tag;
		this.enabled = enabled;
		this.visible = visible;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}


public UUID getUuid() {
		return uuid;
	}

	public String getTag() {
		return tag;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Name, tag and the two flags are ignored. Any object that is not an ItemKey falls through to
	 * Object identity and so is never equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o instanceof ItemKey) {
			final ItemKey item = (ItemKey) o;
			// UUIDs and ids are compared by value; a null only matches a null.
			return (uuid == null ? item.getUuid() == null : uuid.equals(item.getUuid()))
					&& (id == null ? item.id == null : id.equals(item.id));
		}
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		// Hashes only id and uuid to stay consistent with equals. With both null the hash is 371 *
		// 53 = 19663.
		return (371 + (id != null ? id.hashCode() : 0)) * 53 + (uuid != null ? uuid.hashCode() : 0);
	}

}
