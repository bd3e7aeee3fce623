/*
 * Builds the common settings page from a layout when constructed and binds each control to a
 * stored preference. The push-notification, analytics and beacon switches are each shown only when
 * their condition holds, and each switch writes its new state back as soon as it changes. The
 * beacon switch also starts or stops the BLE service and may ask the hosting activity for
 * Bluetooth and location access. The update-interval spinner maps list positions to RefreshPolicy
 * constants and stores the chosen policy name under "listUpdateInterval".
 */
package de.teldatix.android.eyeguidecf.guide2015.settings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.BaseActivity;
import de.teldatix.android.eyeguidecf.database.CacheUtils;
import de.teldatix.android.eyeguidecf.database.RefreshPolicy;
import de.teldatix.android.eyeguidecf.util.Permissions;

final class CommonSettingsView extends TableLayout implements SettingsPage {

    PageActionListener listener;

    public CommonSettingsView(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        inflate(getContext(), R.layout.page_settings_common, this);
        TableRow row;
        CompoundButton toggle;

        row = (TableRow) findViewById(R.id.page_settings_common_push_row);
        toggle = (CompoundButton) row.findViewById(R.id.page_settings_common_push_switch);
        toggle.setChecked(AppSettings.isPushNotificationsEnabled());
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                AppSettings.setPushNotificationsEnabled(checked);
            }
        });
        // The push row is shown only while a session exists, but its switch is bound either way.
        row.setVisibility(AppSettings.hasSession() ? VISIBLE : GONE);

        row = (TableRow) findViewById(R.id.page_settings_common_ga_row);
        // The analytics row is hidden when the URL config has no "kgoogleanalytics_id" entry or
        // maps it to an empty string. Otherwise its switch mirrors the "googleAnalyticsEnabled"
        // pref, which defaults to false.
        if (!TextUtils.isEmpty((String) EyeGuideCFApp.getInstance().getUrlConfig().getOrDefault("kgoogleanalytics_id", ""))) {
            toggle = (CompoundButton) row.findViewById(R.id.page_settings_common_ga_switch);
            toggle.setChecked(EyeGuideCFApp.getInstance().getBooleanPref("googleAnalyticsEnabled", false));
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    EyeGuideCFApp.getInstance().putBooleanPref("googleAnalyticsEnabled", checked);
                    CacheUtils.setEnabled(checked);
                }
            });
        } else {
            row.setVisibility(GONE);
        }

        row = (TableRow) findViewById(R.id.page_settings_common_beacon_row);
        if (EyeGuideCFApp.getInstance().isBleServiceAvailable()) {
            toggle = (CompoundButton) row.findViewById(R.id.page_settings_common_beacon_switch);
            toggle.setChecked(EyeGuideCFApp.getInstance().getBooleanPref("bleServiceEnabled", false));
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    // The pref is saved before any service work, so the choice is kept even if
                    // Bluetooth is off or the location permission is refused.
                    EyeGuideCFApp.getInstance().putBooleanPref("bleServiceEnabled", checked);
                    if (checked) {
                        // With Bluetooth off the service is not started here; instead the hosting
                        // activity is asked to enable Bluetooth. getContext() must be a
                        // BaseActivity for this cast to succeed.
                        if (EyeGuideCFApp.getInstance().isBluetoothEnabled()) {
                            EyeGuideCFApp.getInstance().startBleService();
                        } else {
                            ((BaseActivity) getContext()).requestBluetoothEnable();
                        }

                        // The location permission is checked separately from the Bluetooth branch,
                        // so a single toggle can lead to both requests.
                        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            Permissions.requestPermissionWithRationale((BaseActivity) getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION, 4);
                        }
                    } else {
                        // Unchecking stops the service without looking at Bluetooth state or
                        // permissions.
                        EyeGuideCFApp.getInstance().stopBleService();
                    }
                }
            });
        } else {
            row.setVisibility(GONE);
        }

        final Spinner updateSpinner = (Spinner) findViewById(R.id.page_settings_common_update_spinner);
        ArrayAdapter<CharSequence> updateSpinnerAdapter = ArrayAdapter.createFromResource(
                getContext(),
                R.array.updateIntervalLables,
                android.R.layout.simple_spinner_item);
        updateSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        updateSpinner.setAdapter(updateSpinnerAdapter);
        // The stored value is a RefreshPolicy constant name and defaults to ON_START. valueOf
        // throws IllegalArgumentException if the stored name matches no constant.
        String policyName = EyeGuideCFApp.getInstance().getStringPref("listUpdateInterval", RefreshPolicy.ON_START.name());
        // The labels must be handed to RefreshPolicy before getLabel is called on the next line.
        // They come from the same array the adapter uses, so getPosition can find the label's
        // index.
        RefreshPolicy.setLabels(getResources().getStringArray(R.array.updateIntervalLables));
        updateSpinner.setSelection(updateSpinnerAdapter.getPosition(RefreshPolicy.valueOf(policyName).getLabel()));
        updateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The position is used as the enum ordinal, so the updateIntervalLables entries
                // must follow RefreshPolicy declaration order. For example, position 0 selects the
                // first declared constant.
                RefreshPolicy policy = RefreshPolicy.values()[pos];
                EyeGuideCFApp.getInstance().putStringPref("listUpdateInterval", policy.name());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void setListener(PageActionListener listener) {
        this.listener = listener;
    }
}
