/*
 * Turns matchmaking server JSON into vCards, contact lists, profile image URLs and visiting-day
 * and sector lists, and also prepares square, upright profile photos and shows the matchmaking
 * dialogs and toasts. Most parsers follow "data" to "relationships" or "attributes", and resolve
 * references by matching type and id in the top-level "included" array. The profile fetch
 * registers the stored profile, merges the server reply into it and saves it before passing the
 * reply on. Parsers that catch JSONException log it and return null or a partly filled vCard,
 * while parseMatchPartners lets the exception reach its caller.
 */
package de.teldatix.android.eyeguidecf.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.media.ExifInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.vdrk.rokatech.R;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.StructuredName;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.content.ContentManager;
import de.teldatix.android.eyeguidecf.guide2015.contact.Contact;
import de.teldatix.android.eyeguidecf.guide2015.contact.MatchmakingApi;
import de.teldatix.android.eyeguidecf.guide2015.contact.ThemeValues;
import de.teldatix.android.eyeguidecf.guide2015.contact.VCardContact;

/**
 * Stateless static helpers; no method reads or writes a shared field.
 */
public class MatchmakingUtils {

	/**
	 * Accepts the user object bare, inside "data", inside "user", or inside "user" within "data",
	 * because each wrapper is stripped if present. optString yields "" for missing keys, so the
	 * name, organization and email are always set, possibly to empty text.
	 */
	public static VCard createVCard(JSONObject json) {
		JSONObject opt = json.optJSONObject("data");
		if (opt != null) {
			json = opt;
		}
		opt = json.optJSONObject("user");
		if (opt != null) {
			json = opt;
		}
		VCard vc = new VCard();

		StructuredName sn = new StructuredName();
		sn.setGiven(json.optString("prename"));
		sn.setFamily(json.optString("surname"));
		sn.getParameters().setCharset("UTF-8");

		vc.setStructuredName(sn);


		FormattedName formattedName = new FormattedName(sn.getGiven()+" "+sn.getFamily());
		formattedName.getParameters().setCharset("UTF-8");
		vc.setFormattedName(formattedName);

		vc.setOrganization(new String[]{json.optString("company", "")});

		vc.addEmail(json.optString("email", ""), new EmailType[0]);

		return vc;
	}

	/**
	 * Picks the language block whose key starts with the content language and returns at once.
	 * Otherwise "en" wins over "de", because a "de" value is only taken while nothing is chosen
	 * yet. Example: keys de and en with language fr gives the en value. Returns null when there is
	 * no "localized" object or no key matches. Each block must be a JSON object or getJSONObject
	 * throws.
	 */
	private static String getLocalizedString(JSONObject json, String key) throws org.json.JSONException {
		String contentLanguage = ContentManager.getContentLanguage();

		JSONObject localizedValues = json.optJSONObject("localized");
		if (localizedValues != null) {
			String result = null;
			for (Iterator<String> languages = localizedValues.keys(); languages.hasNext(); ) {
				String lang = languages.next();
				JSONObject localized = localizedValues.getJSONObject(lang);
				if (lang.startsWith(contentLanguage)) {
					return localized.optString(key);
				}
				if (lang.startsWith("en")) {
					result = localized.optString(key);
				} else if (lang.startsWith("de") && result == null) {
					result = localized.optString(key);
				}
			}
			return result;
		}

		return null;
	}

	/**
	 * Resolves a type and id reference by a linear scan of the root's "included" array. Returns
	 * the first object whose type and id both match, or null. getString throws if an entry lacks
	 * either key.
	 */
	private static JSONObject findIncludedObject(JSONObject json, String verifyType, String verifyId) throws JSONException {
		JSONArray includedArray = json.getJSONArray("included");
		for (int i = 0; i < includedArray.length(); i++) {
			json = includedArray.getJSONObject(i);
			String type = json.getString("type");
			if (type == null || !type.equals(verifyType)) {
				continue;
			}
			String id = json.getString("id");
			if (id == null || !id.equals(verifyId)) {
				continue;
			}
			return json;
		}
		return null;
	}

	/**
	 * Walks data, then the first image reference, then its imageFiles, and for each file its
	 * category. It keeps one file by the category height rule and joins a base URL with that
	 * file's "url". Any unresolvable file or category reference returns null for the whole image,
	 * not just a skipped entry.
	 */
	public static String getImageUrl(JSONObject json) {
		try {
			JSONObject data = json.getJSONObject("data");
			JSONObject relationships = data.getJSONObject("relationships");
			JSONObject images = relationships.getJSONObject("images");
			JSONArray jsonArray = images.getJSONArray("data");
			// Only the first image in the relationship is used; an empty list means no image.
			if (jsonArray == null || jsonArray.length() <= 0) {
				return null;
			}
			JSONObject elem = jsonArray.getJSONObject(0);
			String imagesType = elem.getString("type");
			String imagesId = elem.getString("id");
			if (TextUtils.isEmpty(imagesType) || TextUtils.isEmpty(imagesId)) {
				return null;
			}

			JSONObject imagesObject = findIncludedObject(json, imagesType, imagesId);
			if (imagesObject == null) {
				return null;
			}
			JSONObject imagesRelationships = imagesObject.getJSONObject("relationships");
			JSONObject imageFiles = imagesRelationships.getJSONObject("imageFiles");

			JSONArray files = imageFiles.getJSONArray("data");
			if (files == null || files.length() <= 0) {
				return null;
			}

			JSONObject bestFile = null;
			int lastMinHeight = 0;
			int lastMaxHeight = 0;

			for (int i = 0; i < files.length(); i++) {
				JSONObject fileData = files.getJSONObject(i);
				String fileType = fileData.getString("type");
				String fileId = fileData.getString("id");
				// File references lacking a type or id are skipped, unlike unresolved ones further
				// down, which abort.
				if (TextUtils.isEmpty(fileType) || TextUtils.isEmpty(fileId)) {
					continue;
				}

				JSONObject file = findIncludedObject(json, fileType, fileId);
				if (file == null) {
					return null;
				}
				JSONObject fileRelationships = file.getJSONObject("relationships");
				JSONObject imageCategory = fileRelationships.getJSONObject("imageCategory");
				JSONArray imageCategoryDataArray = imageCategory.getJSONArray("data");
				// Only the first category listed for a file counts toward the height comparison.
				JSONObject imageCategoryData = imageCategoryDataArray.getJSONObject(0);
				String categoryType = imageCategoryData.getString("type");
				String categoryId = imageCategoryData.getString("id");

				JSONObject category = findIncludedObject(json, categoryType, categoryId);
				if (category == null) {
					return null;
				}
				JSONObject categoryAttributes = category.getJSONObject("attributes");
				int minHeight = categoryAttributes.getInt("minimumImageHeight");
				int maxHeight = categoryAttributes.getInt("maximumImageHeight");

				// prefer the largest category with a minimum height of at most 300, else a smaller one
				if (bestFile == null
						|| (minHeight > lastMinHeight && minHeight <= 300)
						|| (maxHeight < lastMaxHeight && lastMinHeight > 300)) {

					// Example with categories given as min/max: 0/150 is taken first, and 150/400
					// replaces it because 150 is above 0 and at most 300. 600/1200 then loses,
					// since 600 exceeds 300 and 1200 is not below 400. Starting instead from
					// 600/1200, a later 0/150 wins through the third clause.
					bestFile = file;
					lastMaxHeight = maxHeight;
					lastMinHeight = minHeight;
				}
			}
			if (bestFile == null) {
				return null;
			}

			JSONObject bestFileAttributes = bestFile.getJSONObject("attributes");
			String path;

			JSONObject meta = json.optJSONObject("meta");
			if (meta != null) {
				// A protocol-relative base such as //host/ gets https: prepended so the result is
				// an absolute URL.
				path = meta.getJSONObject("data").optString("imageUrl");
				if (!TextUtils.isEmpty(path) && path.startsWith("//")) {
					path = "https:" + path;
				}
			} else {
				path = null;
			}
			if (TextUtils.isEmpty(path)) {
				// Fallback base used when there is no "meta" block or its imageUrl is empty.
				path = "https://pictures.example/";
			}

			// optString returns "" rather than null when "url" is absent, so the result can be
			// just the base URL.
			String fileUrl = bestFileAttributes.optString("url");

			if (fileUrl != null) {
				return path + fileUrl;
			}

		} catch (JSONException e) {
			AppLog.logException(e);
		}

		return null;
	}

	/**
	 * Returns null rather than an empty list when the attribute is missing or empty, so callers
	 * must null-check. A parse error midway also gives null, not a partial list.
	 */
	public static List<String> getVisitingDays(JSONObject json) {
		try {
			JSONObject data = json.getJSONObject("data");
			JSONObject attributes = data.getJSONObject("attributes");
			JSONArray visitingDays = attributes.optJSONArray("visitingDays");
			if (visitingDays == null || visitingDays.length() <= 0) {
				return null;
			}
			List<String> result = new ArrayList<>();
			for (int i = 0; i < visitingDays.length(); i++) {
				result.add(visitingDays.getString(i));
			}
			return result;
		} catch (JSONException e) {
			AppLog.logException(e);
		}
		return null;
	}

	public static List<String> getSectorIds(JSONObject json) {
		try {
			JSONObject data = json.getJSONObject("data");
			JSONObject relationships = data.getJSONObject("relationships");
			// A missing "sector" relationship is treated as "no sectors" and returns null, while a
			// missing "data" or "relationships" throws and is logged.
			JSONObject sectors = relationships.optJSONObject("sector");
			if (sectors == null) {
				return null;
			}
			JSONArray sectorArr = sectors.getJSONArray("data");
			if (sectorArr == null || sectorArr.length() <= 0) {
				return null;
			}
			List<String> result = new ArrayList<>();
			for (int i = 0; i < sectorArr.length(); i++) {
				result.add(sectorArr.getJSONObject(i).getString("id"));
			}
			return result;
		} catch (JSONException e) {
			AppLog.logException(e);
		}
		return null;
	}

	/**
	 * Android's optString turns an explicit JSON null into the text "null". Checking has and
	 * isNull first gives callers a real null for both absent and null values.
	 */
	public static String getStringOrNull(JSONObject json, String key) {
		if (!json.has(key) || json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	/**
	 * Builds the vCard from data.attributes. Each optional field is added only when it is
	 * non-empty, so blank server values leave no empty vCard properties. On a JSONException the
	 * vCard built so far is returned, not null.
	 */
	public static VCard createVCardFromAttributes(JSONObject json) {
		VCard vc = new VCard();
		try {
			JSONObject data = json.getJSONObject("data");
			JSONObject attributes = data.getJSONObject("attributes");

			StructuredName sn = new StructuredName();
			String title = getStringOrNull(attributes, "title");
			if (!TextUtils.isEmpty(title)) {
				// The academic or honorific title goes into the name prefixes, not the vCard
				// TITLE, which holds the job title below.
				sn.getPrefixes().add(title);
			}
			sn.setGiven(getStringOrNull(attributes, "firstName"));
			sn.setFamily(getStringOrNull(attributes, "lastName"));
			sn.getParameters().setCharset("UTF-8");
			vc.setStructuredName(sn);

			FormattedName formattedName = new FormattedName(sn.getGiven() + " " + sn.getFamily());
			formattedName.getParameters().setCharset("UTF-8");
			vc.setFormattedName(formattedName);

			// jobTitle is looked up under the language-keyed "localized" block of the attributes,
			// not as a plain attribute.
			String jobTitle = getLocalizedString(attributes, "jobTitle");
			if (!TextUtils.isEmpty(jobTitle)) {
				vc.addTitle(jobTitle);
			}

			String company = getStringOrNull(attributes, "company");
			if (!TextUtils.isEmpty(company)) {
				vc.setOrganization(new String[]{company});
			}

			// At most one phone number is stored: the mobile number as CELL if present, else the
			// landline as WORK.
			String value = getStringOrNull(attributes, "mobileNumber");
			if (!TextUtils.isEmpty(value)) {
				vc.addTelephoneNumber(value, TelephoneType.CELL);
			} else {
				value = getStringOrNull(attributes, "phoneNumber");
				if (!TextUtils.isEmpty(value)) {
					vc.addTelephoneNumber(value, TelephoneType.WORK);
				}
			}

			value = getStringOrNull(attributes, "website");
			if (!TextUtils.isEmpty(value)) {
				vc.addUrl(value);
			}

			value = getStringOrNull(attributes, "email");
			if (!TextUtils.isEmpty(value)) {
				vc.addEmail(value, new EmailType[0]);
			}

		}catch (JSONException e) {
			AppLog.logException(e);
		}

		return vc;
	}

	/**
	 * Reads a flat profile object with firstName, lastName, emailAddress and publicProfileUrl.
	 * Email, URL and organization are set even when empty.
	 */
	public static VCard createLinkedInVCard(JSONObject json) {
		VCard vc = new VCard();

		StructuredName sn = new StructuredName();
		sn.setGiven(json.optString("firstName"));
		sn.setFamily(json.optString("lastName"));
		sn.getParameters().setCharset("UTF-8");
		vc.setStructuredName(sn);

		FormattedName formattedName = new FormattedName(sn.getGiven()+" "+sn.getFamily());
		formattedName.getParameters().setCharset("UTF-8");
		vc.setFormattedName(formattedName);

		vc.setOrganization(new String[]{json.optString("company", "")});

		vc.addEmail(json.optString("emailAddress", ""), new EmailType[0]);

		vc.addUrl(json.optString("publicProfileUrl"));

		JSONObject positions = json.optJSONObject("positions");
		if (positions != null) {
			JSONArray values = positions.optJSONArray("values");
			if (values != null && values.length() > 0) {
				try {
					// Only the first entry of positions.values is used. Its company name overrides
					// the plain "company" set above, with an empty second organization unit.
					JSONObject firstPosition = values.getJSONObject(0);

					String title = firstPosition.optString("title");
					if (!TextUtils.isEmpty(title)) {
						vc.addTitle(title);
					}

					JSONObject company = firstPosition.optJSONObject("company");
					if (company != null) {
						vc.setOrganization(company.optString("name"), "");
					}
				} catch (JSONException e) {
					AppLog.logException(e);
				}
			}
		}
		return vc;
	}


	/**
	 * The stored profile is sent to registration. On success the stored profile is loaded again,
	 * or created if absent, and the reply is merged with readJson and saved before the caller's
	 * onSuccess sees the raw response. A reply with an "error" object is reported as an HTTP
	 * error: its code, or 0 if missing, and its message. A JSON parse failure goes to onFailure.
	 * Transport errors and HTTP errors are forwarded unchanged.
	 */
	public static void fetchMatchmakingProfile(final Context context, final String accessToken, final MatchmakingApi.ResponseCallback callback) {
		final VCardContact contact = MatchmakingApi.loadProfile(context);
		MatchmakingApi.registerUser(context, contact, new MatchmakingApi.ResponseCallback() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.has("error")) {
						JSONObject errorJson = json.getJSONObject("error");
						int code = errorJson.optInt("code");
						String message = errorJson.optString("message");
						callback.onHttpError(code, message);
					} else {
						VCardContact contact = MatchmakingApi.loadProfile(context);
						if (contact == null) {
							contact = new VCardContact();
						}
						contact.readJson(json);
						MatchmakingApi.saveProfile(contact);
						callback.onSuccess(response);
					}
				} catch (JSONException e) {
					AppLog.logException(e);
					callback.onFailure(e);
				}
			}

			@Override
			public void onHttpError(int code, String message) {
				callback.onHttpError(code, message);
			}

			@Override
			public void onFailure(Exception e) {
				callback.onFailure(e);
			}
		}, accessToken);
	}
	
	/**
	 * Three separate streams are opened from the URI: one for the bounds pass, one for EXIF and
	 * one for the real decode, since each read consumes its stream. The decoded bitmap is
	 * center-cropped to a square on its shorter side, and that square is rotated in a single
	 * createBitmap call. Returns null if decoding fails.
	 */
	public static Bitmap loadRotatedBitmap(Context context, Uri imageUri) throws FileNotFoundException {
		final int sampleSize = calculateSampleSize(context, imageUri);

		final Matrix rotationMatrix = getExifRotationMatrix(context, imageUri);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(imageUri), null, options);
		if (bitmap != null ) {
			final Bitmap cropped;
			if (bitmap.getWidth() == bitmap.getHeight()) {
				//square
				cropped = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
			} else if (bitmap.getWidth() < bitmap.getHeight()) {
				//portrait
				final int cropY = (bitmap.getHeight() - bitmap.getWidth()) / 2;
				// Example: 400x600 gives cropY = 100, so the 400x400 square spans rows 100 to 499.
				cropped = Bitmap.createBitmap(bitmap, 0, cropY, bitmap.getWidth(), bitmap.getWidth(), rotationMatrix, true);
			} else {
				//landscape
				final int cropX = (bitmap.getWidth() - bitmap.getHeight()) / 2;
				cropped = Bitmap.createBitmap(bitmap, cropX, 0, bitmap.getHeight(), bitmap.getHeight(), rotationMatrix, true);
			}
			return cropped;
		}
		return null;

	}
	
	/**
	 * Reads only the image bounds, then picks a power-of-two sample size. The decoded image is
	 * then the smallest halving whose next halving would put both sides below 130. Example:
	 * 1000x800 halves to 500x400 and then 250x200; halving again gives 125x100, both below 130, so
	 * the result is 4. If the bounds cannot be read, outWidth and outHeight stay negative and the
	 * result is 1.
	 */
	private static int calculateSampleSize(Context context, Uri imageUri) throws FileNotFoundException {
		InputStream input = context.getContentResolver().openInputStream(imageUri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeStream(input, null, options);
		int width = options.outWidth;
		int height = options.outHeight;

		int size = 130;

		// halve until both halved sides would fall below the target size
		int sampleSize = 1;
		while (width / 2 >= size || height / 2 >= size) {
			width /= 2;
			height /= 2;
			sampleSize *= 2;
		}
		return sampleSize;
	}

	@NonNull
	private static Matrix getExifRotationMatrix(Context context, Uri imageUri) throws FileNotFoundException {
		ExifInterface exif = null;
		 final InputStream exifInput = context.getContentResolver().openInputStream(imageUri);
		try {
			exif = new ExifInterface(exifInput);
		} catch (IOException e) {
			AppLog.logException(e);
		}
		int orientation = exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) : 0;
		final Matrix rotationMatrix = new Matrix();
		switch (orientation) {
			case 8: 
				rotationMatrix.setRotate(270);
				break;
			case 3:
				rotationMatrix.setRotate(180);
				break;
			case 6: 
				rotationMatrix.setRotate(90);
				break;
		}
		return rotationMatrix;
	}

	/**
	 * Same title and button as the reconfirm dialog; only the message differs. Any follow-up
	 * action is left to okListener.
	 */
	public static void showEmailConfirmedDialog(Context context, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.mm_matchmaking);
		dialog.setMessage(R.string.mm_email_confirmation);
		dialog.setPositiveButton(R.string.mm_email_confirmation_finished, okListener);
		dialog.create().show();
	}

	public static void showEmailReconfirmDialog(Context context, DialogInterface.OnClickListener okListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(R.string.mm_matchmaking);
		dialog.setMessage(R.string.mm_email_reconfirmation);
		dialog.setPositiveButton(R.string.mm_email_confirmation_finished, okListener);
		dialog.create().show();
	}

	public static void showNetworkErrorDialog(Context context) {
		showErrorDialogFromResource(context, R.string.mm_network_error_occurred);
	}
	
	/**
	 * Resolves the string resource with the given context, then shows it through showErrorDialog.
	 */
	public static void showErrorDialogFromResource(Context context, int resId) {
		showErrorDialog(context, context.getString(resId));
	}

	/**
	 * A null context is logged instead of building a dialog. The OK listener does nothing because
	 * AlertDialog buttons dismiss the dialog themselves.
	 */
	public static void showErrorDialog(Context context, String message) {
		if (context != null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(R.string.mm_matchmaking);
			dialog.setMessage(message);
			dialog.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog.create().show();
		} else {
			AppLog.logWarning("trying to show matchmaking error dialog without context");
		}
	}

	/**
	 * Expects a top-level JSON array of partner objects. Each object needs an "id" and a "themes"
	 * object, or a JSONException reaches the caller and no list is returned. Absent or null fields
	 * become null via AppUtils.optStringOrNull. The match_requested and match_confirmed flags are
	 * copied into favorite and hidden, defaulting to false.
	 */
	public static List<Contact> parseMatchPartners(String response) throws JSONException {
		JSONArray jsonArray = new JSONArray(response);

		List<Contact> result = new ArrayList<>();

		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);

			final Contact contact = new Contact();
			contact.setId(jsonObject.getString("id"));

			contact.setDisplayName(AppUtils.optStringOrNull(jsonObject, "fullName"));
			contact.setTitle(AppUtils.optStringOrNull(jsonObject, "title"));
			contact.setFirstName(AppUtils.optStringOrNull(jsonObject, "firstName"));
			contact.setLastName(AppUtils.optStringOrNull(jsonObject, "lastName"));
			contact.setPosition(AppUtils.optStringOrNull(jsonObject, "position"));

			contact.setCompany(AppUtils.optStringOrNull(jsonObject, "organization"));

			contact.setEmail(AppUtils.optStringOrNull(jsonObject, "email"));

			contact.setPhone(AppUtils.optStringOrNull(jsonObject, "tel"));
			contact.setWeb(AppUtils.optStringOrNull(jsonObject, "web"));
			contact.setImage(AppUtils.optStringOrNull(jsonObject, "photo"));

			contact.favorite = jsonObject.optBoolean("match_requested");
			contact.hidden = jsonObject.optBoolean("match_confirmed");

			JSONObject themes = jsonObject.getJSONObject("themes");
			if (themes != null) {
				Iterator<String> themeKeys = themes.keys();
				while (themeKeys.hasNext()) {
					String key = themeKeys.next();
					// A theme value is either an object with optional "offer" and "search" arrays,
					// or a plain array stored as default values. Any other value type still adds
					// an empty ThemeValues under its key.
					Object value = themes.get(key);

					ThemeValues theme = new ThemeValues();
					if (value instanceof JSONObject) {
						JSONObject section = (JSONObject) value;
						if (section.has("offer")) {
							JSONArray array = section.getJSONArray("offer");
							List<String> values = new ArrayList<>();
							for (int j = 0; j < array.length(); j++) {
								values.add(array.getString(j));
							}
							theme.setValues("offer", values);
						}
						if (section.has("search")) {
							JSONArray array = section.getJSONArray("search");
							List<String> values = new ArrayList<>();
							for (int j = 0; j < array.length(); j++) {
								values.add(array.getString(j));
							}
							theme.setValues("search", values);
						}
					} else if (value instanceof JSONArray) {
						JSONArray array = (JSONArray) value;
						List<String> values = new ArrayList<>();
						for (int j = 0; j < array.length(); j++) {
							values.add(array.getString(j));
						}
						theme.setDefaultValues(values);
					}
					contact.themes.put(key, theme);
				}
			}
			result.add(contact);
		}
		return result;
	}

	/**
	 * Short toast; the context must be non-null for Toast.makeText.
	 */
	public static void showConfirmationLostToast(Context context) {
		Toast.makeText(context, R.string.mm_confirmation_lost, Toast.LENGTH_SHORT).show();
}
}
