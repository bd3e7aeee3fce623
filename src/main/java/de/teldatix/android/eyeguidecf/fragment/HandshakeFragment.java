/*
 * Builds a shareable contact QR code from a small profile (name, company, position, phone, email,
 * URL) that the user can type in or fill from a Google, Xing or LinkedIn sign-in. The profile
 * lives in seven String fields. fillFields copies them into the editor's EditTexts. encodeQrCode
 * renders a zxing contact code from the strings and then persists the EditText contents to app
 * preferences, so fields and strings must agree before encoding. Sign-in results arrive through
 * onActivityResult (Google and Xing) or through doPreload and loadData (LinkedIn redirect), and
 * each successful one ends in fillFields and then saveAndShow.
 */
package de.teldatix.android.eyeguidecf.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.linkedin.platform.utils.Scope;
import com.vdrk.rokatech.R;
import com.xing.api.Callback;
import com.xing.api.HttpError;
import com.xing.api.Response;
import com.xing.api.XingApi;
import com.xing.api.data.profile.Address;
import com.xing.api.data.profile.Company;
import com.xing.api.data.profile.Phone;
import com.xing.api.data.profile.ProfessionalExperience;
import com.xing.api.data.profile.XingUser;
import com.xing.api.oauth.XingOAuthActivity;
import com.xing.api.resources.UserProfilesResource;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.util.AnalyticsTracker;
import de.teldatix.android.eyeguidecf.util.DetailViewItem;
import de.teldatix.android.eyeguidecf.util.GuideUriBuilder;
import de.teldatix.android.eyeguidecf.util.Permissions;
import de.teldatix.android.eyeguidecf.util.fbwrapper.ActivityResultHandler;
import de.teldatix.android.eyeguidecf.util.fbwrapper.FBWrapperLoginButton;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lib.common.text.Strings;

public class HandshakeFragment extends BaseFragment implements View.OnClickListener {

	Button xingLoginButton;
	/**
	 * Shown together with the QR view and hidden while the editor is open; every access checks for
	 * null first.
	 */
	FBWrapperLoginButton facebookLoginButton;
	/**
	 * Receives the activity results whose request code is neither 100 (Google) nor 600 (Xing),
	 * when one is set.
	 */
	ActivityResultHandler activityResultListener;
    SignInButton googleSignInButton;
    /**
     * Disconnected after each Google sign-in result has been read in onActivityResult.
     */
    GoogleApiClient googleApiClient;

	/**
	 * Editor inputs. saveAllFields persists their text rather than the String fields below, which
	 * is why fillFields runs before encoding after every sign-in.
	 */
	protected EditText firstNameField;
	protected EditText lastNameField;
	protected EditText companyField;
	protected EditText positionField;
	protected EditText urlField;
	protected EditText phoneField;
	protected EditText emailField;

    private RelativeLayout qrCodeTable;
	private Button qrCodeButton;
	private TextView qrContentsView;
	private TextView qrCodeInfoView;

	protected View rootView;

    /**
     * Raw LinkedIn profile fetched by doPreload; loadData applies it only when it is non-null.
     */
    JSONObject linkedInProfile;
	/**
	 * Taken from the url query parameter of this fragment's uri; doPreload looks for a code or
	 * error parameter in it.
	 */
	String redirectUrl;
	
	/**
	 * Working copy of the profile. Sign-in handlers and the save button write here, and
	 * encodeQrCode reads from here. The preferences prefQrFirstName to prefQrUrl hold the saved
	 * copy.
	 */
	String firstName;
	String lastName;
	String jobTitle;
	String companyName;
	String emailAddress;
	String phoneNumber;
	String profileUrl;

    @Override
    protected boolean shouldPreload() {
        // Preloading is requested only when a redirect URL was passed in, since doPreload has
        // nothing to do without one.
        return redirectUrl != null;
    }

    @Override
	protected View createContentView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) throws WriterException {

        rootView = inflater.inflate(R.layout.fragment_handshake, container, false);
        addScanButton(inflater);

        bindViews();

        qrCodeButton = (Button) rootView.findViewById(R.id.qr_code);
        qrCodeButton.setOnClickListener(this);
        
        // Starts from the last saved profile; a missing preference reads as an empty string.
        firstName = EyeGuideCFApp.getInstance().getStringPref("prefQrFirstName","");
        lastName = EyeGuideCFApp.getInstance().getStringPref("prefQrLastName","");
        jobTitle = EyeGuideCFApp.getInstance().getStringPref("prefQrPosition","");
        companyName = EyeGuideCFApp.getInstance().getStringPref("prefQrCompany","");
        emailAddress = EyeGuideCFApp.getInstance().getStringPref("prefQrEmail","");
        phoneNumber = EyeGuideCFApp.getInstance().getStringPref("prefQrPhone","");
        profileUrl = EyeGuideCFApp.getInstance().getStringPref("prefQrUrl","");
        
        fillFields();
        // Drawn with tracking off, so opening the screen records no share event. Encoding also
        // writes the just-loaded values back to the preferences unchanged.
        if(!isProfileEmpty())
        	encodeQrCode(false, null);

        if(!Strings.isBlank(""))
        {
            // The button is made visible and wired only inside this branch. Its OAuth result
            // returns to onActivityResult under request code 600.
            xingLoginButton = (Button) rootView.findViewById(R.id.xing_login_button);
            xingLoginButton.setVisibility(View.VISIBLE);
            xingLoginButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    //perform xing oauth
                    Intent intent = new Intent(EyeGuideCFApp.getInstance().getApplicationContext(), XingOAuthActivity.class);
                    intent.putExtra("consumerKey", "");
                    intent.putExtra("consumerSecret", "");
                    intent.putExtra("callbackUrl", "xingapp://" + EyeGuideCFApp.getInstance().uriHostHandshake);
                    startActivityForResult(intent, 600);
                }
            });
        }
        // This is read after the views are set up, so shouldPreload sees the redirect only
        // once the view exists.
        redirectUrl = uri.getQueryParameter("url");
        return rootView;
    }

    private void addScanButton(LayoutInflater inflater)
    {
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.qr_scan_button_holder);
        DetailViewItem item = new DetailViewItem(inflater, container, getResources(), false);
        item.setTexts(new String[]{getString(com.vdrk.rokatech.R.string.qr_code_scan)});
        // The item's view gets the same id as its holder so that onClick can recognise taps on it
        // by id; the holder itself gets no click listener here.
        item.getView().setId(R.id.qr_scan_button_holder);
        item.getView().setOnClickListener(this);

        container.addView(item.getView());
    }

    /**
     * Looks up the editor and info views. Save and cancel share this fragment's onClick, which
     * dispatches by view id.
     */
    protected void bindViews()
    {
        qrCodeTable = (RelativeLayout) rootView.findViewById(R.id.qr_code_table);
        firstNameField = (EditText) rootView.findViewById(R.id.qr_code_first_name);
        lastNameField = (EditText) rootView.findViewById(R.id.qr_code_last_name);
        companyField = (EditText) rootView.findViewById(R.id.qr_code_company);
        positionField = (EditText) rootView.findViewById(R.id.qr_code_position);
        urlField = (EditText) rootView.findViewById(R.id.qr_code_url);
        phoneField = (EditText) rootView.findViewById(R.id.qr_code_phone);
        emailField = (EditText) rootView.findViewById(R.id.qr_code_email);

        qrContentsView = (TextView) rootView.findViewById(R.id.qr_contents);
        qrCodeInfoView = (TextView) rootView.findViewById(R.id.qr_code_info);

        Button qrCodeSaveButton = (Button) rootView.findViewById(R.id.qr_code_save);
        Button qrCodeCancelButton = (Button) rootView.findViewById(R.id.qr_code_cancel);
        
        qrCodeSaveButton.setOnClickListener(this);
        qrCodeCancelButton.setOnClickListener(this);
    }
    
	@Override
	public int getLayoutId() {
		return -1;
	}

    @Override
	public void onCreateMenu(Menu menu) {
    }

    @Override
	protected boolean shouldShowProgress() {
    	return true;
    }
    
    /**
     * Reads JSON shaped by linkedInPeopleApiUrl. getString throws JSONException when firstName,
     * lastName, emailAddress or publicProfileUrl is absent, so a missing key stops the method
     * before fillFields runs. Only the first entry of positions.values supplies the title and
     * company. With no positions, jobTitle and companyName keep their current values. LinkedIn
     * supplies no phone, so phoneNumber is cleared.
     */
    void applyLinkedInProfile(Context context, JSONObject data) throws JSONException {
        firstName = data.getString("firstName");
        lastName = data.getString("lastName");

        JSONObject positions = data.optJSONObject("positions");
        if(positions != null) {
            JSONArray values = positions.optJSONArray("values");
            if(values != null && values.length() > 0) {
                JSONObject position = values.optJSONObject(0);
                jobTitle = position.getString("title");

                JSONObject company = position.optJSONObject("company");
                if(company != null) {
                    companyName = company.getString("name");
                }
            }
        }
        emailAddress = data.getString("emailAddress");
        phoneNumber = "";
        profileUrl = data.getString("publicProfileUrl");

        fillFields();
        saveAndShow("LinkedIn");
        Toast.makeText(context, com.vdrk.rokatech.R.string.qr_code_sign_in_succeeded, Toast.LENGTH_LONG).show();
    }

    /**
     * Dispatches by request code: 100 is read as a Google sign-in result, and 600 is the Xing
     * OAuth activity started from the Xing button. Any other code goes to activityResultListener
     * when one is set. The super call runs first for every code.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignIn(result);
            // Disconnects once the result has been handled, whether sign-in succeeded or not.
            googleApiClient.disconnect();
		} else if(requestCode == 600) {
            if (resultCode == Activity.RESULT_OK) {
                // The token pair from the OAuth activity authorises a one-off XingApi client that
                // makes a single own-profile request.
                String token = data.getStringExtra("token");
                String tokenSecret = data.getStringExtra("tokenSecret");

                // create new XingApi instance and pass access token and secret to it
                XingApi xingApi = new XingApi.Builder()
                        .consumerKey("")
                        .consumerSecret("")
                        .accessToken(token)
                        .accessSecret(tokenSecret)
                        .build();

                // The request runs asynchronously. Both callbacks write this fragment's fields and
                // views, and each ends in a toast.
                xingApi.resource(UserProfilesResource.class).getOwnProfile().enqueue(new Callback<XingUser, HttpError>() {
                    @Override
                    public void onResponse(Response<XingUser, HttpError> response) {
                        XingUser user = response.body();

                        firstName = user.firstName();
                        lastName = user.lastName();
                        emailAddress = user.activeEmail();

                        phoneNumber = "";
                        // Phone lookup order is business phone, business mobile, private phone,
                        // private mobile. businessAddress is replaced by the private address only
                        // when the business address gave no number. Otherwise the second block
                        // re-reads the same business address and finds the same phone.
                        Address businessAddress = user.businessAddress();
                        Phone phone = null;
                        if (businessAddress != null) {
                            phone = businessAddress.phone();
                            if (phone == null) {
                                phone = businessAddress.mobilePhone();
                            }
                        }
                        if (phone == null) {
                            businessAddress = user.privateAddress();
                        }
                        if (businessAddress != null) {
                            phone = businessAddress.phone();
                            if (phone == null) {
                                phone = businessAddress.mobilePhone();
                            }
                        }
                        if (phone != null) {
                            // The phone's string form gets a leading plus, and every '|' in it
                            // becomes a space.
                            phoneNumber = "+" + phone.toString().replace('|', ' ');
                        }

                        // Reset first so that values from an earlier sign-in don't survive when
                        // the Xing profile has no primary company.
                        jobTitle = "";
                        companyName = "";
                        ProfessionalExperience experience = user.professionalExperience();
                        if (experience != null) {
                            Company primaryCompany = experience.primaryCompany();
                            if (primaryCompany != null) {
                                jobTitle = primaryCompany.title();
                                companyName = primaryCompany.name();
                            }
                        }
                        profileUrl = user.permalink();
                        fillFields();
                        saveAndShow("Xing");
                        Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_succeeded, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
            }
		} else if(activityResultListener != null) {
            activityResultListener.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * A Google account supplies only names and email. Title, company, phone and URL are cleared,
	 * so nothing from a previous profile ends up in the QR code. A failed result changes no field.
	 */
	private void handleGoogleSignIn(GoogleSignInResult result) {
        AppLog.log("Google handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            firstName = acct.getGivenName();
            lastName = acct.getFamilyName();
			jobTitle = "";
			companyName = "";
			emailAddress = acct.getEmail();
			phoneNumber = "";
			profileUrl = "";

            fillFields();
            saveAndShow("Google");
            Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_succeeded, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
        }
	}

    /**
     * Field selector for the LinkedIn people request; applyLinkedInProfile reads the JSON keys
     * these fields produce.
     */
    protected final String linkedInPeopleApiUrl = "https://api.linkedin.com/v1/people/~:(id,first-name,last-name,headline,email-address,public-profile-url,positions:(title,company:(name)))";

    /**
     * Builds the LinkedIn OAuth 2 service with the basic-profile and email-address scope names
     * joined by a space. doPreload creates a fresh one for each redirect.
     */
    com.github.scribejava.core.oauth.OAuth20Service createOAuthService() {
        return
                new com.github.scribejava.core.builder.ServiceBuilder()
                        .apiKey("")
                        .apiSecret("")
                        .callback("")
                        .scope(TextUtils.join(" ", new String[]{Scope.R_BASICPROFILE.getName(), Scope.R_EMAILADDRESS.getName()}))
                        .build(com.github.scribejava.apis.LinkedInApi20.instance());
    }

    /**
     * With a code parameter, this exchanges the code for an access token and signs a GET for the
     * profile with a JSON format header and a German language header. It then stores the parsed
     * body in linkedInProfile. Without a code, the error parameter decides:
     * user_cancelled_authorize and user_cancelled_login end quietly with linkedInProfile still
     * null, and any other or missing error throws with the redirect URL in the message.
     */
    @Override
    protected void doPreload()
            throws IOException, JSONException, InterruptedException, ExecutionException {
        if(redirectUrl != null && redirectUrl.startsWith("")) {
            String code = Uri.parse(redirectUrl).getQueryParameter("code");
            if(code != null) {
                com.github.scribejava.core.oauth.OAuth20Service oauthService = createOAuthService();

                com.github.scribejava.core.model.OAuth2AccessToken accessToken = oauthService.getAccessToken(code);
                com.github.scribejava.core.model.OAuthRequest request = new com.github.scribejava.core.model.OAuthRequest(com.github.scribejava.core.model.Verb.GET, linkedInPeopleApiUrl);
                request.addHeader("x-li-format", "json");
                request.addHeader("Accept-Language", "de-DE");
                oauthService.signRequest(accessToken, request);

                String body = oauthService.execute(request).getBody();

                linkedInProfile = new JSONObject(body);
            } else {
                String error = Uri.parse(redirectUrl).getQueryParameter("error");
                if(error == null || !(error.equals("user_cancelled_authorize") || error.equals("user_cancelled_login"))) {
                    // anything but a user cancel is an error
                    throw new RuntimeException("No code given: " + redirectUrl);
                }
            }
        }
    }

    /**
     * Applies a profile fetched by doPreload. When none was fetched (no redirect, or the user
     * cancelled), nothing changes.
     */
    @Override
    protected void loadData() throws JSONException {
        if(linkedInProfile != null) {
            applyLinkedInProfile(getContext(), linkedInProfile);
        }
    }

    @Override
	protected void onError(Exception caught) {
		Toast.makeText(getContext(), R.string.qr_code_sign_in_failed, Toast.LENGTH_LONG).show();
	}
	
    /**
     * Copies the working strings into the editor; a null string shows as empty text.
     */
    private void fillFields() {
    	firstNameField.setText(firstName);
    	lastNameField.setText(lastName);
    	companyField.setText(companyName);
    	phoneField.setText(phoneNumber);
    	emailField.setText(emailAddress);
    	positionField.setText(jobTitle);
    	urlField.setText(profileUrl);
    }
    
	/**
	 * Counts as empty only when both names are blank. For example, a first name of Anna with a
	 * blank last name is enough to draw a code.
	 */
	private boolean isProfileEmpty() {
		return Strings.isBlank(firstName) && Strings.isBlank(lastName);
	}

    /**
     * Stores the field's current text under the given preference key, including an empty string.
     */
    private void saveField(EditText field, String id) {
    	String value = field.getText().toString();
    	EyeGuideCFApp.getInstance().putStringPref(id, value);
    }
    
    /**
     * Packs each non-blank profile value into a contact-type ENCODE intent for zxing's
     * QRCodeEncoder. The encoder yields both the encoded text, shown in qrContentsView, and a
     * bitmap that becomes the QR button's background. Encoding is skipped while the fragment has
     * no activity, but the fields are still saved to preferences.
     */
    private void encodeQrCode(boolean track, String authProvider) throws WriterException {
        // Build the contact intent for the QR code encoder.
        Intent intent = new Intent();

        Bundle bundle = new Bundle();
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setAction("com.google.zxing.client.android.ENCODE");

        if(!Strings.isBlank(firstName)) {
        	bundle.putString("FIRST_NAME_KEY", firstName);
        }
        if(!Strings.isBlank(lastName)) {
        	bundle.putString("LAST_NAME_KEY", lastName);
        }
        if(!Strings.isBlank(companyName)) {
        	bundle.putString("company", companyName);
        }
        if(!Strings.isBlank(phoneNumber)) {
        	bundle.putString("phone", phoneNumber);
        }
        if(!Strings.isBlank(emailAddress)) {
        	bundle.putString("email", emailAddress);
        }
        if(!Strings.isBlank(jobTitle)) {
        	bundle.putString("job_title", jobTitle);
        }
        if(!Strings.isBlank(profileUrl)) {
        	bundle.putString("URL_KEY", profileUrl);
        }

        intent.putExtra("ENCODE_TYPE", "CONTACT_TYPE");
        intent.putExtra("ENCODE_DATA", bundle);

        if(getActivity() != null) {
	        // 350 is the requested dimension of the generated bitmap.
	        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(getActivity(), intent, 350, true);
	
	        String contents = qrCodeEncoder.getContents();
	        qrContentsView.setText(contents);
	        Bitmap qrImage = qrCodeEncoder.encodeAsBitmap();
	        qrCodeButton.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources(), qrImage));
	        // Clears the button text so that only the code image shows on the button.
	        qrCodeButton.setText("");
        }

        // The stored first name is read before saveAllFields overwrites it. An empty stored name
        // counts as a first share and anything else as an edit. Both events carry the sign-in
        // provider, which is null for a manual save.
        if(track) {
			if(EyeGuideCFApp.getInstance().getStringPref("prefQrFirstName","").equals(""))
			{
				AnalyticsTracker.getInstance().trackQrShare(0L, authProvider);
			} else
			{
				AnalyticsTracker.getInstance().trackQrShareEdit(0L, authProvider);
			}
		}

        saveAllFields();
    }
    
    private void saveAllFields() {
    	saveField(firstNameField, "prefQrFirstName");
    	saveField(lastNameField, "prefQrLastName");
    	saveField(positionField, "prefQrPosition");
    	saveField(companyField, "prefQrCompany");
    	saveField(phoneField, "prefQrPhone");
    	saveField(urlField, "prefQrUrl");
    	saveField(emailField, "prefQrEmail");
    }
    
    /**
     * Used by cancel: it behaves the same as saving but with tracking off, so no analytics event
     * is recorded.
     */
    private void hideEditor() {
    	showQrView(false, null);
    }
    
    /**
     * Used after a sign-in or a manual save; tracking is on, and authProvider names the source.
     */
    private void saveAndShow(String authProvider) {
    	showQrView(true, authProvider);
    }
    
    /**
     * Redraws the code when a name is present and turns encoder failures into a toast instead of
     * propagating them. It then swaps the editor for the QR view; the views switch even when the
     * profile is empty or encoding failed.
     */
    private void showQrView(boolean track, String authProvider) {
    	if(!isProfileEmpty()) {
			try {
				encodeQrCode(track, authProvider);
			} catch(Exception exception) {
				Toast.makeText(EyeGuideCFApp.getInstance().getApplicationContext(), R.string.qr_code_exception, Toast.LENGTH_LONG).show();
			}
		}
		qrCodeTable.setVisibility(View.GONE);
    	qrCodeInfoView.setVisibility(View.VISIBLE);
    	qrCodeButton.setVisibility(View.VISIBLE);
        if(facebookLoginButton != null) facebookLoginButton.setVisibility(View.VISIBLE);
        if(googleSignInButton != null) googleSignInButton.setVisibility(View.VISIBLE);
    }

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.qr_code) {
            // Opening the editor reverses the visibility changes made in showQrView.
            qrCodeTable.setVisibility(View.VISIBLE);
            qrCodeButton.setVisibility(View.GONE);
            qrCodeInfoView.setVisibility(View.GONE);
            if(facebookLoginButton != null) facebookLoginButton.setVisibility(View.GONE);
            if(googleSignInButton != null) googleSignInButton.setVisibility(View.GONE);
		} else if(view.getId() == R.id.qr_code_save) {
			// Save takes the typed values as the new profile, which saveAndShow then tracks with
			// no provider.
			firstName = firstNameField.getText().toString();
			lastName = lastNameField.getText().toString();
			jobTitle = positionField.getText().toString();
			companyName = companyField.getText().toString();
			emailAddress = emailField.getText().toString();
			phoneNumber = phoneField.getText().toString();
			profileUrl = urlField.getText().toString();
			saveAndShow((String)null);
		} else if(view.getId() == R.id.qr_code_cancel) {
			// Cancel discards the edits by reloading the stored values and writing them back into
			// the fields.
			firstName = EyeGuideCFApp.getInstance().getStringPref("prefQrFirstName","");
	        lastName = EyeGuideCFApp.getInstance().getStringPref("prefQrLastName","");
	        jobTitle = EyeGuideCFApp.getInstance().getStringPref("prefQrPosition","");
	        companyName = EyeGuideCFApp.getInstance().getStringPref("prefQrCompany","");
	        emailAddress = EyeGuideCFApp.getInstance().getStringPref("prefQrEmail","");
	        phoneNumber = EyeGuideCFApp.getInstance().getStringPref("prefQrPhone","");
	        profileUrl = EyeGuideCFApp.getInstance().getStringPref("prefQrUrl","");
			fillFields();
			// Re-encodes and re-saves the restored values, so the preferences end up unchanged.
			// When the stored names are blank, nothing is re-encoded.
			hideEditor();
        } else if(view.getId() == R.id.qr_scan_button_holder) {
            // After the permission result, onPermissionGranted opens the guide home URI.
            Permissions.requestCameraPermission(this, -1);
        }
	}

    @Override
    public void onPermissionGranted(int permissionRequestCode) {
        callbacks.handleUri(GuideUriBuilder.guideHomeUri());
    }

}
