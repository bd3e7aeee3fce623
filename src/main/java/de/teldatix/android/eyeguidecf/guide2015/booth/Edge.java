/*
 * Represents a weighted link between two nodes, loaded from a row with the columns ID, LENGTH,
 * KNOTEN_1_ID and KNOTEN_2_ID. Its identity comes from its own edgeId field: getId, getCode and
 * getUuid all return it, and the name is always empty.
 */
package de.teldatix.android.eyeguidecf.guide2015.booth;

import android.database.Cursor;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.BaseEntity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

public class Edge extends BaseEntity {

	String edgeId;
	String fromNodeId;
	String toNodeId;
	/**
	 * Stored as a primitive, so it defaults to 0.0 and can be replaced later through setLength.
	 */
	double length;

	public Edge(String id, String from, String to, double length) {
		this.edgeId = id;
		this.length = length;
		this.fromNodeId = from;
		this.toNodeId = to;
	}

	public Edge() {
		this("", "", "", 0.0);
	}

	protected Edge(Edge other) {
		edgeId = other.edgeId;
		fromNodeId = other.fromNodeId;
		toNodeId = other.toNodeId;
		length = other.length;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		this.length = length;
	}

	public String getFromNodeId() {
		return fromNodeId;
	}

	public String getToNodeId() {
		return toNodeId;
	}


	@Override
	public Entity copy() {
		return new Edge(this);
	}

	@Override
	public String getId() {
		return edgeId;
	}

	@Override
	public String getCode() {
		return getId();
	}

	@Override
	public String getUuid() {
		return getId();
	}

	@Override
	public String getName() {
		return "";
	}

	public Edge loadFromCursor(Cursor cursor) {
		edgeId = SqlHelper.getString(cursor, "ID", "");
		length = SqlHelper.getDouble(cursor, "LENGTH", 0.0);
		// The first node column becomes the from side and the second becomes the to side.
		fromNodeId = SqlHelper.getString(cursor, "KNOTEN_1_ID", "");
		toNodeId = SqlHelper.getString(cursor, "KNOTEN_2_ID", "");
		return this;
	}


}
