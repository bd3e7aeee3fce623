package de.teldatix.android.eyeguidecf.guide2015.entitylist;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppRun;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

import java.util.ArrayList;
import java.util.List;

/** Reads the main screen's left pane as a user sees it: its list rows, its texts; waits for background loads. */
public final class Screens {

	private Screens() {
	}

	public static Fragment left(EgcfFragmentActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.left_layout);
	}

	/** The URI the left pane was opened with. */
	public static String leftUri(EgcfFragmentActivity activity) {
		return left(activity).getArguments().getString("uri");
	}

	/** The left pane's list rows: section headers as "[title]", entries by name; waits until rows are there. */
	public static List<String> rows(EgcfFragmentActivity activity) throws InterruptedException {
		List<String> rows = new ArrayList<>();
		// Up to 300 polls of 50 ms, about 15 s; stops at the first poll with rows, else returns an
		// empty list.
		for (int i = 0; i < 300 && rows.isEmpty(); i++) {
			AppRun.settle(50);
			View view = left(activity).getView();
			// The pane may have no view yet while a new fragment replaces the old one.
			ListView list = view == null ? null : AppRun.find(view, ListView.class);
			ListAdapter adapter = list == null ? null : list.getAdapter();
			for (int j = 0; adapter != null && j < adapter.getCount(); j++) {
				Entity entity = (Entity) adapter.getItem(j);
				// SimpleEntity rows are the section headers, matched by class name, e.g. "[A]".
				rows.add(entity.getClass().getSimpleName().equals("SimpleEntity") ? "[" + entity.getName() + "]" : entity.getName());
			}
		}
		return rows;
	}

	/** Taps the list row with the given name. */
	public static void tapRow(EgcfFragmentActivity activity, String name) throws InterruptedException {
		ListView list = AppRun.find(left(activity).getView(), ListView.class);
		// No waiting here: the list and its adapter must already be there; a missing name throws.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Entity) list.getAdapter().getItem(i)).getName())) {
				// A fresh row view stands for the clicked view; position and id are both the
				// index.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				AppRun.settle(500);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The visible view in the left pane that shows the text, waiting for it to appear; null if it never does. */
	public static View withText(EgcfFragmentActivity activity, String text) throws InterruptedException {
		// The same wait as rows: 300 polls of 50 ms.
		for (int i = 0; i < 300; i++) {
			View found = left(activity).getView() == null ? null : find(left(activity).getView(), text);
			if (found != null) {
				return found;
			}
			AppRun.settle(50);
		}
		return null;
	}

	/** Taps the view that shows the text (or its nearest clickable parent). */
	public static void tap(EgcfFragmentActivity activity, String text) throws InterruptedException {
		View view = withText(activity, text);
		// Climbs to the nearest parent with a click listener; a text never found ends in a
		// NullPointerException here.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppRun.settle(500);
	}

	private static View find(View view, String text) {
		// A hidden view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Exact text match, depth first; the first match wins.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
