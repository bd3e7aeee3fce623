/*
 * Holds a menu mode plus a PageRequest history stack and flattens both into a Parcel;
 * writeToParcel and the Parcel constructor must keep the same order, mode ordinal first, then the
 * typed array.
 */
package de.teldatix.android.eyeguidecf.util;

import android.os.Parcel;
import android.os.Parcelable;

import de.teldatix.android.eyeguidecf.data.model.MenuItem2;

import java.util.Stack;

public final class NavigationState implements Parcelable
{
	final MenuItem2.MenuType mode;
	Stack<PageRequest> history;

	public NavigationState(MenuItem2.MenuType mode, Stack<PageRequest> history)
	{
		this.mode = mode;
		this.history = history;
	}

	protected NavigationState(Parcel in)
	{
		// The ordinal ties saved data to the enum's declaration order.
		mode = MenuItem2.MenuType.values()[in.readInt()];

		final PageRequest[] pageRequestArray = in.createTypedArray(PageRequest.CREATOR);
		history = new Stack<>();
		// The Stack is written bottom to top, so pushing in array order rebuilds the same top.
		for (PageRequest pr : pageRequestArray)
		{
			history.push(pr);
		}
	}

	public static final Creator<NavigationState> CREATOR = new Creator<NavigationState>()
	{
		@Override
		public NavigationState createFromParcel(Parcel in)
		{
			return new NavigationState(in);
		}

		@Override
		public NavigationState[] newArray(int size)
		{
			return new NavigationState[size];
		}
	};

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mode.ordinal());
		final PageRequest[] pageRequestArray = new PageRequest[history.size()];
		dest.writeTypedArray(history.toArray(pageRequestArray), flags);
	}

	public MenuItem2.MenuType getMode()
	{
		return mode;
	}

	public Stack<PageRequest> getHistory()
	{
		return history;
	}
}
