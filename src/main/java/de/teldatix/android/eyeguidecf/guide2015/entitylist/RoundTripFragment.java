/*
 * Shows an entity list whose extras depend on the page URI's type query parameter: company lists
 * can get a round trip button, and lecture lists a button for adding a private talk. For a round
 * trip, the user may first choose between recalculating and showing the route saved in
 * NavigationManager. showRoundTripOptions lets the user pick a start node, a
 * RoundTripDialogFragment calculates and reports to onCalculationFinished, and showRoundTrip saves
 * the route and navigates to its first stop's map. A private talk needs calendar write permission
 * and continues in onPermissionGranted. A help view or a no-match text serves as the empty view.
 */
package de.teldatix.android.eyeguidecf.guide2015.entitylist;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.AppSettings;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.exhibitor.dialog.RoundTripDialogFragment;
import de.teldatix.android.eyeguidecf.guide2015.booth.BoothLoader;
import de.teldatix.android.eyeguidecf.guide2015.booth.MapElement;
import de.teldatix.android.eyeguidecf.guide2015.booth.NodeByTypeQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.routing.RoundTripPlanner;
import de.teldatix.android.eyeguidecf.guide2015.data.query.routing.RouteStop;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.lecture.PrivateTalk;
import de.teldatix.android.eyeguidecf.guide2015.listing.GuideController;
import de.teldatix.android.eyeguidecf.guide2015.listing.ViewControllerFactory;
import de.teldatix.android.eyeguidecf.guide2015.manager.NavigationManager;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.guide2015.view.HelpView;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.IntentFactory;
import de.teldatix.android.eyeguidecf.util.Permissions;

import java.util.ArrayList;

public class RoundTripFragment extends EntityListFragment implements RoundTripDialogFragment.ResultListener {
    /**
     * Shown as the empty view while an alpha filter is active.
     */
    TextView emptyText;
    /**
     * Set only for company lists with map round trips enabled; null otherwise, which onDataChanged
     * checks.
     */
    Button roundTripButton;
    /**
     * Shown as the empty view when no alpha filter is active; its text comes from the page URI.
     */
    HelpView helpView;

    @Override
    protected GuideController openListController(Uri uri) throws Exception {
        return ViewControllerFactory.getInstance().createViewController(uri, this);
    }

    private boolean isCompaniesType() {
        // Calling equals on the literal keeps a missing type parameter false instead of failing.
        return "companies".equals(uri.getQueryParameter("type"));
    }

    private boolean isLecturesType() {
        return "lectures".equals(uri.getQueryParameter("type"));
    }

    @Override
    protected void addEmptyView(LayoutInflater inflater, RelativeLayout viewRoot) {

        RelativeLayout.LayoutParams params;

        LinearLayout linearLayout = (LinearLayout) viewRoot.findViewById(R.id.linear_layout);

        // Lecture lists get a visible button that starts the calendar permission request.
        if (isLecturesType()) {
            Button privateTalkButton = (Button) inflater.inflate(R.layout.button_add_private_event, null);
            linearLayout.addView(privateTalkButton);
            privateTalkButton.setOnClickListener(calendarClickListener);
            privateTalkButton.setVisibility(View.VISIBLE);
        }

        if (isCompaniesType() && AppSettings.isMapRoundTripEnabled()) {
            Button calculateRoundTripButton = (Button) inflater.inflate(R.layout.button_calculate_round_trip, null);
            // Hidden until onDataChanged finds results and the favourites navigation mode
            // available.
            calculateRoundTripButton.setVisibility(View.GONE);
            linearLayout.addView(calculateRoundTripButton);

            calculateRoundTripButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a saved route, the user chooses between a new calculation and showing
                    // that route; without one, the start selection opens directly.
                    if (NavigationManager.getInstance().getSavedRoutes() != null) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(getString(R.string.round_trip));
                        alert.setPositiveButton(R.string.round_trip_calculate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                RoundTripFragment.showRoundTripOptions(getActivity(), RoundTripFragment.this);
                            }
                        });
                        alert.setNegativeButton(R.string.round_trip_show, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showRoundTrip(NavigationManager.getInstance().getSavedRoutes());
                            }
                        });
                        alert.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.create().show();
                    } else {
                        showRoundTripOptions(getActivity(), RoundTripFragment.this);
                    }
                }
            });
            roundTripButton = calculateRoundTripButton;
        }

        helpView = new HelpView(getActivity());
        helpView.setVisibility(View.GONE);

        helpView.setHelpText(uri);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The help view sits below the button row and the empty text is centred; both start
        // hidden, and getEmptyView reveals one of them.
        params.addRule(RelativeLayout.BELOW, linearLayout.getId());
        viewRoot.addView(helpView, params);

        emptyText = (TextView) inflater.inflate(R.layout.view_empty_list, null);
        emptyText.setVisibility(View.GONE);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        viewRoot.addView(emptyText, params);
    }

    @Override
    public void onDataChanged() {
        super.onDataChanged();
        // The filter field is hidden only when there are no results and no filter text, so a
        // filter that matches nothing can still be edited.
        if ((getListController().getCurrentResult() == null || getListController().getCurrentResult().isEmpty())
                && (getListController().getAlphaFilter() == null || getListController().getAlphaFilter().isEmpty())) {
            filterEditText.setVisibility(View.GONE);
        }
        if (roundTripButton != null) {
            // Visible only with a non-empty result and favourites navigation available.
            roundTripButton.setVisibility(getListController().getCurrentResult() != null
                    && !getListController().getCurrentResult().isEmpty()
                    && NavigationManager.getInstance().isAvailable(NavigationManager.Mode.FAVOURITES) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected View getEmptyView() {
        // An active filter means nothing matched, so the no-match text is shown; otherwise the
        // help view is shown.
        if (getListController().getAlphaFilter() != null && !getListController().getAlphaFilter().isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
            return emptyText;
        } else {
            helpView.setVisibility(View.VISIBLE);
            return helpView;
        }
    }

    @Override
    protected void setEmptyText(String query) {
        // query must not be null; an empty query hides both views, while any other text only
        // updates the no-match text and leaves visibility to getEmptyView.
        if (query.isEmpty()) {
            emptyText.setVisibility(View.GONE);
            helpView.setVisibility(View.GONE);
        } else {
            emptyText.setText(query);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (isLecturesType()) {
            Object obj = getListView().getAdapter().getItem(position);
            // Private talks are calendar events: the item's id is appended to the Events content
            // URI and that event is opened; all other items get the default handling.
            if (obj instanceof PrivateTalk) {
                PrivateTalk vo = (PrivateTalk) getListView().getAdapter().getItem(position);
                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.valueOf(vo.getId()));
                startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(eventUri), 155);
            } else {
                super.onItemClick(adapterView, view, position, l);
            }
        } else {
            super.onItemClick(adapterView, view, position, l);
        }
    }

    /**
     * Static, so any FragmentActivity can start the start-node selection with its own result
     * listener.
     */
    public static void showRoundTripOptions(final FragmentActivity activity, final RoundTripDialogFragment.ResultListener listener) {
        // Loads the map nodes selected by NodeByTypeQuery as the candidate start points.
        final ArrayList<MapElement> nodes = (ArrayList) new NodeByTypeQuery(96).findAll(LoadMode.LIST);
        ArrayList<String> names = new ArrayList<>();
        for (MapElement mapElement : nodes) {
            names.add(mapElement.getNodeName());
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
        // The item labels come from getNodeName in the same order as nodes, so "which" indexes nodes
        // directly.
        CharSequence cs[] = new CharSequence[names.size()];
        cs = names.toArray(cs);

        builder.setTitle(activity.getString(R.string.round_trip_select_start))
                .setItems(cs, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        BoothLoader booths = new BoothLoader();
                        // The planner gets the booths from BoothLoader's list-mode findAll and the
                        // chosen start node.
                        final RoundTripPlanner roundTrip = new RoundTripPlanner((ArrayList) booths.findAll(LoadMode.LIST), nodes.get(which));
                        final RoundTripDialogFragment fragment = new RoundTripDialogFragment();
                        fragment.setCalculator(roundTrip);
                        fragment.setResultListener(listener);
                        // When the planner needs an approximation, a notice comes first and the
                        // calculation dialog opens only from its OK button; leaving the notice
                        // another way shows no calculation.
                        if (roundTrip.needsApproximation()) {
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                            builder.setTitle(activity.getString(R.string.round_trip))
                                    .setMessage(activity.getString(R.string.round_trip_heuristic))
                                    .setNegativeButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            fragment.show(activity.getFragmentManager(), "show");
                                        }
                                    });
                            builder.create().show();
                        } else {
                            fragment.show(activity.getFragmentManager(), "show");
                        }
                    }
                })
                .setNegativeButton(activity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onCalculationFinished(RoundTripDialogFragment dialog, Object result) {
        // The calculation dialog is dismissed first; a null result shows a failure alert, a list
        // is displayed as the route, and an exception is only logged.
        dialog.dismiss();
        if (result == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(getString(R.string.round_trip))
                    .setMessage(getString(R.string.round_trip_calculation_failed))
                    .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else if (result instanceof ArrayList) {
            showRoundTrip((ArrayList<RouteStop>) result);
        } else if (result instanceof Exception) {
            AppLog.logError("Round-trip couldn't be calculated", (Exception) result);
        }
    }

    private void showRoundTrip(ArrayList<RouteStop> route) {
        // Saving the route makes the round trip button offer to show it later; route must hold at
        // least one stop, since the first stop's map id picks the page.
        NavigationManager.getInstance().setSavedRoutes(route);
        RouteStop stop = route.get(0);
        callbacks.handleUri(GuideUriBuilder.themeUri(stop.getNode().getMapId(), EyeGuideCFApp.getInstance().getString(R.string.round_trip)));
    }

    @Override
    public void onPermissionGranted(int result) {
        // The request codes map a grant back to its action: ADD_EVENT adds the private talk,
        // LOAD_CONTACTS reloads the list, and any other code goes to the superclass.
        if (result == PERMISSION_REQUEST_ADD_EVENT) {
            addPrivateTalkEvent();
        } else if (result == PERMISSION_REQUEST_LOAD_CONTACTS) {
            getListController().load();
        } else
            super.onPermissionGranted(result);
    }

    @Override
    public void showPermissionDenied(int permissionRequestId) {
        // The same message is shown for every denied request id.
        Toast.makeText(getContext(), R.string.no_permission_private_talk, Toast.LENGTH_LONG).show();
    }

    public void addPrivateTalkEvent() {
        long begin = System.currentTimeMillis();
        // The event spans one hour from now: 60 * 60 * 1000 = 3,600,000 ms.
        long end = begin + 60 * 60 * 1000;
        long calId = SyncManager.getInstance().probeCalendarInsert();
        // A calendar id of -1 leads to an unsupported-feature toast instead of the insert screen.
        if (calId != -1) {
            Intent intent = IntentFactory.createCalendarInsertIntent("", "", "", begin, end, calId);
            // The calendar id is saved as state under PrivateTalk before the insert screen opens.
            SyncManager.getInstance().saveState("" + calId, PrivateTalk.class, "");


            try {
                // A failing launch gives a toast and a log entry instead of an exception.
                launchIntent(intent);
            } catch (Exception e) {
                Toast.makeText(getContext(), R.string.calendar_access_failed, Toast.LENGTH_SHORT).show();
                AppLog.logError(e);
            }
        } else {
            Toast.makeText(getContext(), R.string.not_supported_feature_text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Request codes that onPermissionGranted matches to their actions.
     */
    private final static int PERMISSION_REQUEST_LOAD_CONTACTS = 1;
    private final static int PERMISSION_REQUEST_ADD_EVENT = 2;

    private final View.OnClickListener calendarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Uses PERMISSION_REQUEST_ADD_EVENT, the code that onPermissionGranted answers with
            // addPrivateTalkEvent.
            Permissions.requestWriteCalendarPermission(RoundTripFragment.this, PERMISSION_REQUEST_ADD_EVENT, R.string.permission_desc_calendar);
        }
    };

}
