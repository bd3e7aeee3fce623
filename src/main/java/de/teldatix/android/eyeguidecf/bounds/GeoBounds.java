/*
 * Holds five doubles for north, east, south, west and rotation in one array, indexed by each Edge
 * constant's value. The default constructor sets all five to 100000 and leaves loaded false. The
 * array constructor copies the first five entries and sets loaded true only when the array is
 * non-null and has at least five entries; otherwise the defaults stay.
 */
package de.teldatix.android.eyeguidecf.bounds;

public final class GeoBounds
{
	public static enum Edge
	{
		NORTH(0),
		EAST(1),
		SOUTH(2),
		WEST(3),
		ROTATION(4);

		private int value;

		private Edge(final int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	private static GeoBounds INSTANCE;
	private double[] values;
	private boolean loaded;

	public GeoBounds()
	{
		values = new double[5];
		values[Edge.NORTH.getValue()] = 100000;
		values[Edge.EAST.getValue()] = 100000;
		values[Edge.SOUTH.getValue()] = 100000;
		values[Edge.WEST.getValue()] = 100000;
		values[Edge.ROTATION.getValue()] = 100000;
		loaded = false;
	}

	public GeoBounds(final double[] data)
	{
		this();
		if (data != null && data.length >= 5)
		{
			this.values[Edge.NORTH.getValue()] = data[Edge.NORTH.getValue()];
			this.values[Edge.EAST.getValue()] = data[Edge.EAST.getValue()];
			this.values[Edge.SOUTH.getValue()] = data[Edge.SOUTH.getValue()];
			this.values[Edge.WEST.getValue()] = data[Edge.WEST.getValue()];
			this.values[Edge.ROTATION.getValue()] = data[Edge.ROTATION.getValue()];
			loaded = true;
		}
	}

	public double getEdge(final Edge edge){ return values[edge.getValue()];}

	public double getNorth(){ return getEdge(Edge.NORTH);}

	public double getEast(){ return getEdge(Edge.EAST);}

	public double getSouth(){ return getEdge(Edge.SOUTH);}

	public double getWest(){ return getEdge(Edge.WEST);}

	public double getRotation(){ return getEdge(Edge.ROTATION);}


	/**
	 * Midpoint is south plus half the span; for example, south 10 and north 20 give 10 + 10 / 2 =
	 * 15.
	 */
	public double getCenterY(){ return getSouth() + (getNorth() - getSouth()) / 2;}

	public double getCenterX(){ return getWest() + (getEast() - getWest()) / 2;}
}
