/*
 * Static helpers that check and request runtime permissions through the support library. The
 * fragment-based request methods share one flow: if the permission is already granted they call
 * onPermissionGranted with the request code at once; otherwise they either show a
 * MessageDialogFragment and request only after OK, or request straight away. Calendar writes take
 * the caller's request code, while camera, read storage and write storage use fixed codes 3, 6 and
 * 5. The activity-based methods skip the grant check and go to the rationale or request.
 */
package de.teldatix.android.eyeguidecf.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.fragment.PermissionFragment;
import de.teldatix.android.eyeguidecf.exhibitor.dialog.MessageDialogFragment;
import de.teldatix.android.eyeguidecf.exhibitor.dialog.MessageDialogFragment.OnOkListener;

public class Permissions
{
	/**
	 * True only for an explicit grant; denied and never-asked both give false.
	 */
	public static boolean hasReadCalendarPermission(final Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestWriteCalendarPermission(final PermissionFragment permissionFragment, final int requestCode, final int permissionDescResId)
	{
		// The check uses the fragment's context, so call this while the fragment is attached.
		if (!hasWriteCalendarPermission(permissionFragment.getContext()))
		{
			// The dialog appears only when the system reports a rationale should be shown and a
			// description resource was given; passing -1 requests directly without explanation.
			if (permissionFragment.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR) && permissionDescResId != -1)
			{
				final MessageDialogFragment dialog = new MessageDialogFragment();
				dialog.setMessageResId(permissionDescResId);
				dialog.setListener(new OnOkListener()
				{
					@Override
					public void onOk()
					{
						// The request is made from the OK listener, so it waits until the user
						// confirms the dialog.
						permissionFragment.requestPermissions(new String[] {Manifest.permission.WRITE_CALENDAR}, requestCode);
					}
				});
				dialog.show(permissionFragment.getFragmentManager(), "");
			}
			else
			{
				permissionFragment.requestPermissions(new String[] {Manifest.permission.WRITE_CALENDAR}, requestCode);
			}
		}
		else
		{
			// Already granted: the fragment hears about it directly, with the same request code
			// the request path uses.
			permissionFragment.onPermissionGranted(requestCode);
		}
	}

	public static boolean hasWriteCalendarPermission(final Context context)
	{
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestCameraPermission(final PermissionFragment permissionFragment, final int permissionDescResId)
	{
		// Same flow as requestWriteCalendarPermission, with fixed request code 3 on all three
		// paths.
		if (ActivityCompat.checkSelfPermission(permissionFragment.getContext(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			if (permissionFragment.shouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA) && permissionDescResId != -1)
			{
				final MessageDialogFragment dialog = new MessageDialogFragment();
				dialog.setMessageResId(permissionDescResId);
				dialog.setListener(new OnOkListener()
				{
					@Override
					public void onOk()
					{
						permissionFragment.requestPermissions(new String[] {android.Manifest.permission.CAMERA}, 3);
					}
				});
				dialog.show(permissionFragment.getFragmentManager(), "");
			}
			else
			{
				permissionFragment.requestPermissions(new String[] {android.Manifest.permission.CAMERA}, 3);
			}
		}
		else
		{
			permissionFragment.onPermissionGranted(3);
		}
	}

	public static void requestReadStoragePermission(final PermissionFragment permissionFragment, final int permissionDescResId)
	{
		// Request code 6 on all three paths.
		if (ContextCompat.checkSelfPermission(permissionFragment.getContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (permissionFragment.shouldShowRequestPermissionRationale(android.Manifest.permission.READ_EXTERNAL_STORAGE) && permissionDescResId != -1)
			{
				final MessageDialogFragment dialog = new MessageDialogFragment();
				dialog.setMessageResId(permissionDescResId);
				dialog.setListener(new OnOkListener()
				{
					@Override
					public void onOk()
					{
						permissionFragment.requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
					}
				});
				dialog.show(permissionFragment.getFragmentManager(), "");
			}
			else
			{
				permissionFragment.requestPermissions(new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE}, 6);
			}
		}
		else
		{
			permissionFragment.onPermissionGranted(6);
		}
	}

	public static void requestWriteStoragePermission(final PermissionFragment permissionFragment, final int permissionDescResId)
	{
		// Request code 5 on all three paths, the same code
		// requestWriteStoragePermissionWithRationale uses.
		if (ContextCompat.checkSelfPermission(permissionFragment.getContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (permissionFragment.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && permissionDescResId != -1)
			{
				final MessageDialogFragment dialog = new MessageDialogFragment();
				dialog.setMessageResId(permissionDescResId);
				dialog.setListener(new OnOkListener()
				{
					@Override
					public void onOk()
					{
						permissionFragment.requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
					}
				});
				dialog.show(permissionFragment.getFragmentManager(), "");
			}
			else
			{
				permissionFragment.requestPermissions(new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
			}
		}
		else
		{
			permissionFragment.onPermissionGranted(5);
		}
	}

	/**
	 * Does not check for an existing grant; it always either shows the storage rationale dialog or
	 * requests with code 5, and results go to the activity.
	 */
	public static void requestWriteStoragePermissionWithRationale(final AppCompatActivity activity)
	{
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			final MessageDialogFragment dialog = new MessageDialogFragment();
			dialog.setMessageResId(R.string.permission_desc_storage);
			dialog.setListener(new OnOkListener()
			{
				@Override
				public void onOk()
				{
					ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
				}
			});
			dialog.show(activity.getSupportFragmentManager(), "");
		}
		else
		{
			ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 5);
		}
	}
	
	/**
	 * Works for any permission and request code, but the rationale dialog text is always the
	 * location description string. The log lines tell whether the request came after the rationale
	 * or directly.
	 */
	public static void requestPermissionWithRationale(final AppCompatActivity activity, @NonNull final String permission, final int requestCode)
	{
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
		{
			final MessageDialogFragment dialog = new MessageDialogFragment();
			dialog.setMessageResId(R.string.permission_desc_location);
			dialog.setListener(new OnOkListener()
			{
				@Override
				public void onOk()
				{
					AppLog.log("requesting permission " + permission + " with code " + requestCode + " after rationale");
					ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
				}
			});
			dialog.show(activity.getSupportFragmentManager(), "");
		}
		else
		{
			AppLog.log("requesting permission " + permission + " with code " + requestCode);
			ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
		}
	}
}
