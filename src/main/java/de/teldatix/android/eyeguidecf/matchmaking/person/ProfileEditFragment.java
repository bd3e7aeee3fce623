/*
 * Edits the user's own matchmaking profile inside the shared handshake layout. The form is
 * prefilled from the stored profile, and a delete option appears only when the stored contact is
 * marked. On save, the email is validated and a vCard is built from the fields and any picked
 * image. The stored contact is then updated and the vCard text is sent through
 * fetchMatchmakingProfile, whose callback merges the server's JSON and picks the next dialog.
 * pickedImageUri is shared by the picker result, the permission retry and the vCard builder, and
 * isNewProfile is set in onClick and read in the success callback.
 */
package de.teldatix.android.eyeguidecf.matchmaking.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.fragment.HandshakeFragment;
import de.teldatix.android.eyeguidecf.guide2015.contact.MatchmakingApi;
import de.teldatix.android.eyeguidecf.guide2015.contact.VCardContact;
import de.teldatix.android.eyeguidecf.util.MatchmakingUtils;
import de.teldatix.android.eyeguidecf.util.Permissions;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEditFragment extends HandshakeFragment {

    /**
     * Set to true during save when there is no stored profile, or when it has no id; it only
     * affects which dialog follows a successful save.
     */
    private boolean isNewProfile;
    /**
     * Read from the url query parameter when the view is created; shouldPreload returns true only
     * when it is non-null.
     */
    private String deepLinkUrl;

    ImageView profileImage;
    /**
     * Set from the picker result and reset to null when no bitmap can be decoded from it.
     * hasProfileData decodes it again at save time, instead of reading the ImageView.
     */
    private Uri pickedImageUri;

    @Override
    protected View createContentView(LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState) {
        // Reuses the handshake layout: the field table is shown and the QR code views are hidden.
        rootView = inflater.inflate(R.layout.fragment_handshake, container, false);
        bindViews();
        title = getString(R.string.mm_edit_profile);
        rootView.findViewById(R.id.qr_code_table).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.qr_code_info).setVisibility(View.GONE);
        rootView.findViewById(R.id.qr_code).setVisibility(View.GONE);
        profileImage = (ImageView) rootView.findViewById(R.id.profile_picture);
        profileImage.setVisibility(View.VISIBLE);
        // Tapping the picture opens the image picker through fillFields.
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fillFields();
            }
        });
        final VCardContact contact = MatchmakingApi.loadProfile(getContext());
        if (contact != null) {
            firstNameField.setText(contact.getFirstName());
            lastNameField.setText(contact.getLastName());
            positionField.setText(contact.getPosition());
            companyField.setText(contact.getCompany());
            phoneField.setText(contact.getPhone());
            emailField.setText(contact.getEmail());
            urlField.setText(contact.getWeb());
            // The stored image is a Base64 string; its decoded bytes are handed to Glide, with the
            // default person drawable as a placeholder. Without an image, that drawable is loaded
            // directly.
            if (contact.getImage() != null && !contact.getImage().isEmpty()) {
                Glide.with(getContext()).load(Base64.decode(contact.getImage(), Base64.DEFAULT))
                        .apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.person_big)).into(profileImage);
            } else {
                Glide.with(getContext()).load(ContextCompat.getDrawable(getContext(), R.drawable.person_big)).into(profileImage);
            }
            // The delete option is only wired up for a marked contact; otherwise the view keeps
            // its layout visibility.
            if (contact.marked) {
                View delete = rootView.findViewById(R.id.delete_user);
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        confirmDelete(contact);
                    }
                });
            }
        }
        deepLinkUrl = uri.getQueryParameter("url");
        return rootView;
    }

    private void confirmDelete(final VCardContact contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.delete_matchmaking_profile_message);
        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The callback receives a count of bound devices, which showDeleteResult turns
                // into a message.
                MatchmakingApi.deleteUser(getContext(), contact.getId(), new MatchmakingApi.DeleteCallback() {
                    @Override
                    public void onDeleted(int boundDeletedMac) {
                        showDeleteResult(boundDeletedMac);
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showDeleteResult(int deleteCountBoundDevices) {
        AlertDialog.Builder result = new AlertDialog.Builder(getContext());
        // For example, a count of 3 shows the plural bound-devices text formatted with 3, while 0
        // shows the plain success message.
        if (deleteCountBoundDevices > 0) {
            result.setMessage(getResources().getQuantityString(R.plurals.profile_bound_devices,
                    deleteCountBoundDevices, deleteCountBoundDevices));
        } else {
            result.setMessage(R.string.profil_delete_succesful);
        }
        result.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callbacks.handleBack();
            }
        });
        Dialog resultDialog = result.create();
        // The dialog cannot be cancelled or closed by tapping outside, so pressing OK is the only
        // way out, and that always leads to handleBack.
        resultDialog.setCancelable(false);
        resultDialog.setCanceledOnTouchOutside(false);
        resultDialog.show();
    }

    private void fillFields() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // request code 2: image picked for the profile
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)),
                2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                // The URI is kept before loading, so a permission retry in onPermissionGranted can
                // decode the same image again.
                pickedImageUri = data.getData();
                try {
                    final Bitmap bitmap = MatchmakingUtils.loadRotatedBitmap(getContext(), pickedImageUri);
                    if (bitmap != null) {
                        profileImage.setImageBitmap(bitmap);
                    } else {
                        AppLog.error("Error loading image with URI: " + pickedImageUri);
                        pickedImageUri = null;
                        Toast.makeText(getContext(), R.string.error_loading_profile_image, Toast.LENGTH_SHORT).show();
                    }
                } catch (FileNotFoundException e) {
                    // A FileNotFoundException whose message contains "Permission denied" triggers
                    // a read-storage permission request. pickedImageUri stays set, so the image
                    // can be reloaded once permission is granted.
                    if(e.getMessage() != null && e.getMessage().contains("Permission denied")) {
                        // Read-storage permission is denied, ask for permission
                        Permissions.requestReadStoragePermission(this,
                                R.string.permission_desc_read_image);
                    } else {
                        AppLog.error(e);
                    }
                } catch (IOException e) {
                    AppLog.error(e);
                }
            }
        }
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Only reacts to request code 6, and only while a picked URI is still pending; it repeats
        // the same load, display and reset-on-null steps as onActivityResult.
        if(requestCode == 6 && pickedImageUri != null) {
            // Expected to get read-storage permission, so reload the previously picked image
            try {
                final Bitmap bitmap = MatchmakingUtils.loadRotatedBitmap(getContext(), pickedImageUri);
                if (bitmap != null) {
                    profileImage.setImageBitmap(bitmap);
                } else {
                    AppLog.error("Error loading image with URI: " + pickedImageUri);
                    pickedImageUri = null;
                    Toast.makeText(getContext(), R.string.error_loading_profile_image, Toast.LENGTH_SHORT).show();
                }
                AppLog.debug("image read - delete this log after confirmation that work-around is working");
            } catch (IOException e) {
                AppLog.error(e);
            }
        }
    }

    @Override
    protected boolean shouldPreload() {
        return deepLinkUrl != null;
    }

    @Override
    public void onClick(View v) {
        // The email is rejected when it is empty, lacks "@", or fails Patterns.EMAIL_ADDRESS (that
        // check is skipped if the pattern is null). For example, "name.example" fails the "@"
        // check and the save stops after showing the dialog.
        if (v.getId() == R.id.qr_code_save) {
            // verify email field
            if (TextUtils.isEmpty(emailField.getText())
                    || !emailField.getText().toString().contains("@")
                    || (Patterns.EMAIL_ADDRESS != null && !Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.mm_email_invalid);
                builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.create().show();
                return;
            }

            // Builds a fresh vCard from the current field values and any picked image.
            VCard vcard = hasProfileData();
            VCardContact contact = MatchmakingApi.loadProfile(getContext());
            // There are three cases: no stored profile creates a new contact, and a stored profile
            // with an empty id counts as new; in both, isNewProfile becomes true. A stored profile
            // with an id adds its person title as a name prefix to the vCard.
            if (contact == null) {
                isNewProfile = true;
                contact = new VCardContact();
            } else if (TextUtils.isEmpty(contact.getId())) {
                isNewProfile = true;
            } else {
                if (!TextUtils.isEmpty(contact.getPersonTitle())) {
                    vcard.getStructuredName().getPrefixes().add(contact.getPersonTitle());
                }
            }
            // Only when a picked image was decoded does the contact's stored image get replaced,
            // with the JPEG bytes encoded as Base64; otherwise the existing image is kept.
            if (vcard.getPhotos() != null && vcard.getPhotos().size() > 0) {
                contact.setImage(Base64.encodeToString(vcard.getPhotos().get(0).getData(), Base64.DEFAULT));
            }
            MatchmakingApi.saveProfile(contact);
            // The serialized vCard text is what gets sent to the server; the contact saved just
            // above only carries the image and the existing data.
            saveAndShow(vcard.write());
        } else if (v.getId() == R.id.qr_code_cancel) {
            callbacks.handleBack();
        }
    }

    private void saveAndShow(String source) {
        MatchmakingUtils.fetchMatchmakingProfile(getContext(), source, new MatchmakingApi.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                // saving and displaying result
                final VCardContact contact = MatchmakingApi.loadProfile(getContext());
                try {
                    JSONObject json = new JSONObject(result);
                    contact.readJson(json);
                    MatchmakingApi.saveProfile(contact);
                    // server asks for a reconfirmation, show dialog with explanation
                    if (json.optBoolean("reconfirm")) {
                        MatchmakingUtils.showEmailReconfirmDialog(getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                callbacks.handleBack();
                            }
                        });
                    } else if (isNewProfile) {
                        MatchmakingUtils.showEmailConfirmedDialog(getContext(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                callbacks.handleBack();
                            }
                        });
                    } else {
                        callbacks.handleBack();
                    }
                } catch (JSONException e) {
                    // If the response is not valid JSON, the raw result is logged and the fragment
                    // stays open.
                    AppLog.error(result, e);
                }
            }

            @Override
            public void onHttpError(int responseCode, String response) {
                // A 403 clears the marked flag on the stored profile, so the delete option no
                // longer appears on the next edit. It then shows a toast and leaves the fragment,
                // using the application context for both.
                if (responseCode == 403) {
                    // mark as unconfirmed
                    final VCardContact errorContact = MatchmakingApi.loadProfile(EyeGuideCFApp.getInstance().getApplicationContext());
                    errorContact.marked = false;
                    MatchmakingApi.saveProfile(errorContact);

                    MatchmakingUtils.showConfirmationLostToast(EyeGuideCFApp.getInstance().getApplicationContext());
                    callbacks.handleBack();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                // A network failure shows an error dialog and leaves the fragment in the same
                // call.
                MatchmakingUtils.showNetworkErrorDialog(getContext());
                callbacks.handleBack();
            }
        });

    }

    /**
     * Each call builds a new vCard from the form fields, so empty fields are added as empty
     * strings. Both name properties get a UTF-8 charset parameter. The formatted name is the first
     * name, a space and the last name; for example, "Ada" and "Lovelace" give "Ada Lovelace".
     */
    private VCard hasProfileData() {
        VCard vcard = new VCard();
        StructuredName name = new StructuredName();
        name.getParameters().setCharset("UTF-8");
        name.setGiven(firstNameField.getText().toString());
        name.setFamily(lastNameField.getText().toString());
        vcard.setStructuredName(name);
        FormattedName fullName = new FormattedName(firstNameField.getText().toString() + " " + lastNameField.getText().toString());
        fullName.getParameters().setCharset("UTF-8");
        vcard.setFormattedName(fullName);
        vcard.setOrganization(new String[]{companyField.getText().toString()});
        vcard.addEmail(emailField.getText().toString(), new EmailType[0]);
        vcard.addTitle(positionField.getText().toString());
        vcard.addUrl(urlField.getText().toString());
        vcard.addTelephoneNumber(phoneField.getText().toString(), new TelephoneType[0]);
        // The picked URI is decoded again here. A null bitmap or an IOException simply leaves the
        // vCard without a photo.
        if (pickedImageUri != null) {
            try {
                final Bitmap bitmap = MatchmakingUtils.loadRotatedBitmap(getContext(), pickedImageUri);
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The image is compressed as JPEG at quality 100 and stored as the vCard's
                    // first photo, which onClick then reads back.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    vcard.addPhoto(new Photo(byteArray, ImageType.JPEG));
                }
            } catch (IOException e) {
                AppLog.error(e);
            }
        }
        return vcard;
    }

}
