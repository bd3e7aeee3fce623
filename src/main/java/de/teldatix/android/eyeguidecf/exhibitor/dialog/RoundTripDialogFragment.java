/*
 * Shows progress while a RoundTripPlanner computes a round trip in a background CalculationTask.
 * setCalculator must be called before the view is created, because the message uses the planner's
 * start label; setResultListener must be called before the task finishes. onStart sizes the window
 * and starts the task once. The task forwards planner progress to the progress bar, status text
 * and OK button, then hands either the route list or the caught exception to the ResultListener.
 * Cancel dismisses, and onDestroy cancels the task with interruption.
 */
package de.teldatix.android.eyeguidecf.exhibitor.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.guide2015.data.query.routing.RouteStop;
import de.teldatix.android.eyeguidecf.guide2015.data.query.routing.RoundTripPlanner;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;

import java.util.ArrayList;

public class RoundTripDialogFragment extends DialogFragment {
    private RoundTripPlanner calculator;

    public void setCalculator(RoundTripPlanner calculator) {
        this.calculator = calculator;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    ResultListener resultListener;
    CalculationTask calculationTask;

    public RoundTripDialogFragment() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_round_trip_calculation, container, false);
        TextView textView = (TextView) view.findViewById(R.id.rt_text_calculation_msg);
        textView.setText(getString(R.string.round_trip_calculating, calculator.getStart().getLabel()));
        final Button okButton = (Button) view.findViewById(R.id.rt_btn_ok);
        // OK stays hidden until the task publishes a Boolean progress value.
        okButton.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK does not close the dialog. It sets a flag on the running task, which the
                // planner receives in calculate and can read through isCancelRequested.
                calculationTask.setCancelRequested(true);
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.rt_btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window uses the full width and wraps its height; its background is transparent so
        // only the layout's own background shows.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.rt_calculation_progress_bar);
        TextView status = (TextView) getView().findViewById(R.id.rt_text_calculation_progress);
        final Button okButton = (Button) getView().findViewById(R.id.rt_btn_ok);
        // A task starts on the first onStart only, and runs on the serial executor.
        if (calculationTask == null) {
            calculationTask = new CalculationTask(progressBar, status, okButton);
            AppLog.log("starting round-trip calculation");
            calculationTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getActivity());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) interrupts the background thread if it is still running. onCancelled then
        // replaces onPostExecute, so the listener gets no result.
        calculationTask.cancel(true);
        calculationTask = null;
    }

    public final class CalculationTask extends AsyncTask<Object, Object, Object> {

        private long durationMillis;

        public boolean isCancelRequested() {
            return cancelRequested;
        }

        public void setCancelRequested(boolean cancelRequested) {
            this.cancelRequested = cancelRequested;
        }

        private boolean cancelRequested;
        private final ProgressBar progressBar;
        private final TextView statusText;
        private final Button okButton;

        public CalculationTask(ProgressBar progressBar, TextView statusText, Button okButton) {
            this.progressBar = progressBar;
            this.statusText = statusText;
            this.okButton = okButton;
        }

        /**
         * publishProgress is protected, so this public wrapper lets the planner report progress.
         * The values reach onProgressUpdate on the main thread.
         */
        public void publishUpdate(Object... progress) {
            publishProgress(progress);
        }

        @Override
        protected Object doInBackground(Object... params) {
            try {
                long millis = System.currentTimeMillis();
                // params[0] is the activity passed to executeOnExecutor in onStart.
                ArrayList<RouteStop> bestList = calculator.calculate((Context) params[0], this);
                durationMillis = System.currentTimeMillis() - millis;
                return bestList;
            } catch (Exception e) {
                // Any exception becomes the result instead of being thrown, so the listener must
                // check the result's type.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            // Only a successful list is tracked, with the number of planned points, the first
            // stop's label and the calculation time.
            if (o instanceof ArrayList) {
                ArrayList<RouteStop> list = (ArrayList<RouteStop>) o;
                AnalyticsTracker.getInstance().trackMapRoundtrip(calculator.getPoints().size(), list.get(0).getNode().getLabel(), durationMillis);
            }
            resultListener.onCalculationFinished(RoundTripDialogFragment.this, o);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // Each value type is its own signal: an Integer sets the bar, a String sets the status
            // text, and any Boolean shows OK. For example, publishUpdate(40, "Step 2") sets the
            // bar to 40 and the text to "Step 2"; other types are ignored.
            for (Object data : values) {
                if (data instanceof Integer)
                    progressBar.setProgress((int) data);
                else if (data instanceof String)
                    statusText.setText((String) data);
                else if (data instanceof Boolean)
                    okButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives the dialog and either an ArrayList of RouteStop or the Exception caught during the
     * calculation.
     */
    public interface ResultListener {
        void onCalculationFinished(RoundTripDialogFragment dialog, Object result);
    }
}
