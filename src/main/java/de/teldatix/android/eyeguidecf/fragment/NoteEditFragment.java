/*
 * Edits the free-text note attached to one entity, identified by the id and the type query
 * parameter of the fragment's URI. The type decides whether the entity comes from the local
 * database (cfNote) or from the entity loader (guideNote), and all later code branches on whether
 * cfNote is non-null. Note text is read and written through the shared SyncManager, keyed by
 * entity key and entity class. The menu saves, cancels or opens confirmation dialog 25, which
 * clears the note by writing an empty string. Typed text survives recreation through the saved
 * instance state.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.activities.dialogs.AlertDialogs;
import de.teldatix.android.eyeguidecf.database.DatabaseManager;
import de.teldatix.android.eyeguidecf.data.model.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.data.model.EntityLoader;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.manager.SyncManager;
import de.teldatix.android.eyeguidecf.util.UriFragmentRouter;

public class NoteEditFragment extends BaseFragment {

    private EditText noteEdit;
    /**
     * Set for the database-backed types (companies, products, vehicles, info, brand); when it is
     * null, every later step uses guideNote instead.
     */
    private Exhibitor cfNote;
    /**
     * Set for talks, company appointments and jobs; it must be non-null whenever cfNote is null,
     * so the type must match one of the listed hosts.
     */
    private Favouritable guideNote;
    private String noteId;
    private String noteType;
    private TextView noteTitle;


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notes, container, false);
        noteId = UriFragmentRouter.getId(uri);
        noteType = uri.getQueryParameter("type");
        noteEdit = (EditText) view.findViewById(R.id.notes_text_note_edit);
        noteTitle = (TextView) view.findViewById(R.id.notes_title_tv);
        noteTitle.setVisibility(View.GONE);
        // Each branch compares a host string from the app singleton with the type parameter,
        // calling equals on the host so a missing type simply matches nothing.
        if (EyeGuideCFApp.getInstance().uriHostCompanies.equals(noteType)) {
            cfNote = DatabaseManager.INSTANCE.findFirm(noteId);
        } else if (EyeGuideCFApp.getInstance().uriHostTalks.equals(noteType)) {
            guideNote = EntityLoader.getLecture(noteId);
        } else if (EyeGuideCFApp.getInstance().uriHostCompanyAppointment.equals(noteType)) {
            guideNote = EntityLoader.getCompanyAppointment(noteId);
        } else if (EyeGuideCFApp.getInstance().uriHostProducts.equals(noteType)) {
            cfNote = DatabaseManager.INSTANCE.findProduct(noteId);
        } else if (EyeGuideCFApp.getInstance().uriHostVehicles.equals(noteType)) {
            cfNote = DatabaseManager.INSTANCE.findVehicle(noteId);
        } else if (EyeGuideCFApp.getInstance().uriHostJobs.equals(noteType)) {
            guideNote = EntityLoader.getJob(noteId);
        } else if (EyeGuideCFApp.getInstance().uriHostInfo.equals(noteType)) {
            cfNote = DatabaseManager.INSTANCE.findPressInfo(noteId);
        } else if (EyeGuideCFApp.getInstance().uriHostBrand.equals(noteType)) {
            cfNote = DatabaseManager.INSTANCE.findBrand(noteId);
        }
        // Text saved before recreation wins over the stored note, so unsaved edits survive a
        // rotation; only without it is the note read from SyncManager by key and entity class.
        String note = (savedInstanceState != null && savedInstanceState.containsKey("inputNoteText")) ? savedInstanceState
                .getString("inputNoteText") : ((cfNote != null) ? SyncManager
                .getInstance().getNoteText(cfNote.getKey(), cfNote.getCategory().getEntityClass()) :
                SyncManager.getInstance().getNoteText(guideNote.getId(),
                        guideNote.getEntityClass()));
        noteEdit.setText(note);
        if (cfNote != null) {
            // The title is kept in stateCache and also applied directly, prefixing the entity's
            // title or name with the localized edit label.
            stateCache = getString(R.string.notes_edit_title) + " " + cfNote.getTitle();
        } else {
            stateCache = getString(R.string.notes_edit_title) + " " + guideNote.getName();
        }
        setTitle(stateCache);
        return view;
    }

    @Override
    protected void doPreload() {
    }

    @Override
    protected void loadData() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The keyboard is requested on every resume so the user can type at once; focus must
        // succeed first, otherwise no keyboard is shown.
        showKeyboard(noteEdit);
    }

    private void showKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, 0);
        }
    }

    private void hideKeyboard(View view) {
        // Hiding uses the edit field's window token, so it only works while that view is attached.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected boolean shouldPreload() {
        // Nothing is preloaded: all data is fetched synchronously while the view is created.
        return false;
    }

    @Override
    protected boolean shouldShowProgress() {
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.menu_note_fragment;
    }

    @Override
    public void onCreateMenu(Menu menu) {

    }

    @Override
    public Dialog onCreateDialog(int id) {
        switch (id) {
            // Confirming deletion stores an empty note text rather than removing an entry, then
            // hides the keyboard and leaves the screen; declining only dismisses the dialog.
            case 25:
                return AlertDialogs.showResDialog(getActivity(), R.string.delete_note_confirm_text,
                        R.string.delete_note_text,
                        R.string.yes_text,
                        R.string.no_text, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestDismiss();
                                if (cfNote != null) {
                                    SyncManager.getInstance().updateNote(cfNote.getKey(),
                                            cfNote.getCategory().getEntityClass(), cfNote.getTitle(), "");
                                } else {
                                    SyncManager.getInstance().updateNote(guideNote.getKey(), guideNote
                                                    .getEntityClass(), guideNote.getName(),
                                            "");
                                }
                                hideKeyboard(noteEdit);
                                callbacks.handleBack();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestDismiss();
                            }
                        });

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current text under the same key that createContentView checks first, so it
        // takes precedence over the stored note on restore.
        outState.putString("inputNoteText", noteEdit.getText().toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.default_menu_delete_note) {
            // Delete does not act directly; it opens the confirmation dialog 25 built in
            // onCreateDialog.
            showScreen(25);
        } else if (item.getItemId() == R.id.default_menu_save_note) {
            String note = noteEdit.getText().toString();
            if (cfNote != null) {
                // updateNote returns a bit set that is tested below.
                Integer result = SyncManager.getInstance().updateNote(cfNote.getKey(), cfNote
                        .getCategory().getEntityClass(), cfNote.getTitle(), note);
                // The entity's saved state is only written when it may be shown in the guide, the
                // note is not empty, and neither bit 4 nor bit 8 of the result is set. For
                // example, a result of 0 or 1 leads to saveState, while 4 or 12 skips it.
                if (cfNote.isVisibleInGuide() && !TextUtils.isEmpty(note) &&
                        (((result & 4) == 0) && ((result & 8) == 0))) {
                    SyncManager.getInstance().saveState(cfNote.getKey(), cfNote.getCategory()
                            .getEntityClass(), cfNote.getTitle());
                }
            } else {
                Integer result = SyncManager.getInstance().updateNote(guideNote.getKey(), guideNote
                        .getEntityClass(), guideNote.getName(), note);
                // Same rule as above, with favouritability in place of guide visibility.
                if (guideNote.isFavouritable() && !TextUtils.isEmpty(note) &&
                        (((result & 4) == 0) && ((result & 8) == 0))) {
                    SyncManager.getInstance().saveState(guideNote.getKey(), guideNote
                            .getEntityClass(), guideNote.getName());
                }
            }
            callbacks.handleBack();
            hideKeyboard(noteEdit);
        } else if (item.getItemId() == R.id.default_menu_cancel_note) {
            // Cancel discards the typed text without writing anything.
            hideKeyboard(noteEdit);
            callbacks.handleBack();
        } else {
            // Unhandled items return false so other handlers can process them.
            return false;
        }
        return true;
    }
}
