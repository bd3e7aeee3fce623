/*
 * Turns a typed query or a tapped suggested word into a search URI and hands it to the callbacks.
 * onEditorAction and onItemClick both end in search, which first dismisses any open dialogs.
 * onResume and hideKeyboard show and hide the soft keyboard for the inherited filter field.
 */
package de.teldatix.android.eyeguidecf.guide2015.search.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.guide2015.adapter.SectionAdapter;
import de.teldatix.android.eyeguidecf.guide2015.data.model.search.SearchWord;
import de.teldatix.android.eyeguidecf.guide2015.entitylist.EntityListFragment;
import de.teldatix.android.eyeguidecf.guide2015.listing.GuideController;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;

public final class SearchFragment extends EntityListFragment {

    @Override
    public void onModeChanged(GuideController.FilterMode mode) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // The length check uses the trimmed text, but the untrimmed text is tracked and
            // searched. For example, "  ab " has 2 trimmed characters, so it only shows the hint
            // toast and returns false.
            if (v.getText().toString().trim().length() >= 3) {
                AnalyticsTracker.getInstance().trackAppSearch(v.getText().toString());
                search(v.getText().toString());
                return true;
            } else {
                Toast.makeText(getContext(), R.string.search_min_chars_hint, Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The focus and keyboard request runs 500 ms later, and by then the fragment may no longer
        // have an activity, so getActivity is checked before use.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getFilterEditText().requestFocus();
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(getFilterEditText(), 0);
                    }
                }
            }
        }, 500);
    }


    @Override
    public void hideKeyboard() {
        super.hideKeyboard();
        // getActivity is used here without a null check, so this call expects the fragment to be
        // attached.
        InputMethodManager imm = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getFilterEditText() != null) {
            imm.hideSoftInputFromWindow(getFilterEditText().getWindowToken(), 0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        final SectionAdapter sectionAdapter = (SectionAdapter) parent.getAdapter();
        // Every item in this list's adapter is cast to SearchWord. The tracked label is the text
        // currently typed in the filter field, not the tapped word.
        final SearchWord item = (SearchWord) sectionAdapter.getItem(position);

        AnalyticsTracker.getInstance().trackAppSearchWithLabel(item.getWord(), getFilterEditText().getText().toString());
        search(item.getWord());
    }

    void search(final String query) {
        dismissDialogs();
        final Uri uri = GuideUriBuilder.searchUri(query);
        callbacks.handleUri(uri);
    }
}
