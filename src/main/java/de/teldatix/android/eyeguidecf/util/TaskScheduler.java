/*
 * Keeps a Handler, bound to the Looper of the thread that constructs the scheduler, and a list of
 * PendingTask runnables; cancelAll walks that list, removing tasks from the handler queue and from
 * the list.
 */
package de.teldatix.android.eyeguidecf.util;

import android.os.Handler;

import java.util.ArrayList;

public class TaskScheduler
{
	private Handler handler;
	private ArrayList<PendingTask> pendingTasks;
	
	public TaskScheduler()
	{
		this.handler = new Handler();
	}

	public void cancelAll()
	{
		if (pendingTasks != null && pendingTasks.size() > 0)
		{
			for (PendingTask task : pendingTasks)
			{
				handler.removeCallbacks(task);
				pendingTasks.remove(task);
			}
		}
	}

	private class PendingTask implements Runnable
	{
		@Override
		public void run()
		{
			// ignore
		}

	}
}
