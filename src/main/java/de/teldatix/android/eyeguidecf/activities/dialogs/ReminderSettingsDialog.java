/*
 * Lets the user pick a reminder unit and an amount on two wheels, starting from the values
 * SyncManager holds and writing them back through SyncManager.setReminder on save. The first wheel
 * shows the unit labels and is indexed by ReminderType ordinal; the second is numeric, and its
 * range follows the chosen unit. A change of unit rebuilds the amount range, and moving the amount
 * switches the unit labels between singular and plural.
 */
package de.teldatix.android.eyeguidecf.activities.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.favourite.ReminderType;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public final class ReminderSettingsDialog extends Dialog {

	WheelView reminderTypeWheel;
	WheelView delayWheel;
	ReminderDelayAdapter delayAdapter;

	public ReminderSettingsDialog(final Context context) {
		super(context);

		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * Maps a unit to the largest amount offered: 7 days, 24 hours or 60 minutes; any other type
	 * yields 0, which hides the amount wheel.
	 */
	int unitToCount(final ReminderType type) {
		switch (type) {
		case DAYS_BEFORE:
			return 7;
		case HOURS_BEFORE:
			return 24;
		case MINUTES_BEFORE:
			return 60;
		default:
			return 0;
		}
	}

	/**
	 * A count of zero or less gives a single-item 0..0 wheel so the wheel still has an adapter;
	 * otherwise the range is 1 to count, so index i stands for amount i+1.
	 */
	NumericWheelAdapter createDelayAdapter(final int count) {
		if (count <= 0) {
			return new NumericWheelAdapter(getContext(), 0, 0);
		} else {
			return new NumericWheelAdapter(getContext(), 1, count);
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		stopWheels();
	}

	void stopWheels() {
		delayWheel.stopScrolling();
		reminderTypeWheel.stopScrolling();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.notification_settings_remind_in);

		setContentView(R.layout.dialog_reminder_settings);

		setCancelable(true);

		ReminderType type = SyncManager.getInstance().getReminderType();
		int unitCount = unitToCount(type);
		int delay = SyncManager.getInstance().getReminderAmount();

		reminderTypeWheel = (WheelView) findViewById(R.id.dialog_reminder_settings_reminders_type_wheel);
		delayAdapter = new ReminderDelayAdapter(getContext());
		reminderTypeWheel.setViewAdapter(delayAdapter);
		reminderTypeWheel.setCurrentItem(type.getValue());

		delayWheel = (WheelView) findViewById(R.id.dialog_reminder_settings_reminders_delay_wheel);
		delayWheel.setViewAdapter(createDelayAdapter(unitCount));
		// hide the wheel while the remind type has no delay units
		if (unitCount <= 0) {
			delayWheel.setVisibility(View.INVISIBLE);
		} else if (delay <= delayWheel.getViewAdapter().getItemsCount()) {
			// The stored amount is one-based and the index zero-based, e.g. 5 hours selects index
			// 4; an amount above the range leaves the wheel at its default item. Labels turn
			// singular only for an amount of 1.
			delayWheel.setCurrentItem(delay - 1);
			delayAdapter.setUseSingular(delay == 1 ? true : false);
		}

		reminderTypeWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {
				ReminderType type = ReminderType.fromOrdinal(newValue);
				int unitCount = unitToCount(type);
				// hide the wheel while the remind type has no delay units
				if (unitCount <= 0) {
					delayWheel.setVisibility(View.INVISIBLE);
					delayWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 0, 0));
				} else {
					delayWheel.setVisibility(View.VISIBLE);
					// keep the selected delay within the range of the new unit
					int realDelay = delayWheel.getCurrentItem();
					delayWheel.setViewAdapter(new NumericWheelAdapter(getContext(), 1, unitCount));
					// Clamps the old index into the new range, e.g. index 45 (46 minutes) becomes
					// index 23 (24 hours) on switching to hours.
					delayWheel.setCurrentItem(realDelay <= unitCount - 1 ? realDelay : unitCount - 1);
				}
			}
		});

		delayWheel.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(final WheelView wheel, final int oldValue, final int newValue) {
				// Only crossings of index 0 (amount 1) change the label form, so moving between 2
				// and 5 causes no relabelling.
				if (oldValue == 0 && newValue > 0) {
					delayAdapter.setUseSingular(false);
				} else if (oldValue > 0 && newValue == 0) {
					delayAdapter.setUseSingular(true);
				}
			}
		});

		findViewById(R.id.dialog_reminder_settings_reminders_cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				stopWheels();
				cancel();
			}
		});

		findViewById(R.id.dialog_reminder_settings_reminders_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				stopWheels();

				// For a unit without amounts the hidden 0..0 wheel sits at index 0, so an amount
				// of 1 is saved.
				SyncManager.getInstance().setReminder(ReminderType.fromOrdinal(reminderTypeWheel.getCurrentItem()), delayWheel.getCurrentItem() + 1);
				dismiss();
			}
		});

	}

	/**
	 * Unit labels, one per ReminderType ordinal; the constructor requires the singular and plural
	 * arrays to have equal length so both forms line up by index.
	 */
	private final class ReminderDelayAdapter extends AbstractWheelTextAdapter {
		String[] singularLabels;
		String[] pluralLabels;

		boolean useSingular;

		public ReminderDelayAdapter(final Context context) {
			super(context);

			singularLabels = context.getResources().getStringArray(R.array.reminder_delays_singular);
			pluralLabels = context.getResources().getStringArray(R.array.reminder_delays_plural);
			if (singularLabels.length != pluralLabels.length) {
				throw new RuntimeException("Invalid resource definition - arrays must be same length.");
			}

			useSingular = true;
		}

		public void setUseSingular(final boolean singular) {
			// Notifies the wheel only on an actual change, so repeated calls with the same form
			// cause no redraw.
			if (singular != useSingular) {
				useSingular = singular;
				notifyDataChangedEvent();
			}
		}

		@Override
		protected CharSequence getItemText(final int index) {
			return useSingular ? singularLabels[index] : pluralLabels[index];
		}

		@Override
		public int getItemsCount() {
			return singularLabels.length;
		}
	}

}
