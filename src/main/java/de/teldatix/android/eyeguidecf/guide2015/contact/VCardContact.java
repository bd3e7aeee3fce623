/*
 * A Contact that can hold member contacts and converts itself to and from JSON and vCard. readJson
 * fills the fields from a JSON object and turns literal "null" text into empty strings. toVCard
 * writes the fields as vCard text, with the Base64 image as a JPEG photo. fromVCard copies the
 * first value of each vCard property back and Base64-encodes the photo.
 */
package de.teldatix.android.eyeguidecf.guide2015.contact;

import android.util.Base64;

import ezvcard.VCard;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.ImageType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.FormattedName;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VCardContact extends Contact {

	/**
	 * Child contacts searched by findMember; starts empty.
	 */
	public List<Contact> members = new ArrayList<Contact>();

	public boolean marked;

	public boolean expanded;

	/**
	 * Set by readJson from the optional lastChanged key, which gives 0 when absent.
	 */
	public long lastChanged;
	
	public VCardContact() {
		super();
	}

	/**
	 * Linear scan comparing ids case-insensitively. It returns the first match, or null when none
	 * matches; for example, "AB12" finds a member whose id is "ab12".
	 */
	public Contact findMember(String id) {
		for (Contact member : this.members) {
			if (member.getId().equalsIgnoreCase(id)) {
				return member;
			}
		}
		return null;
	}

	public void readJson(JSONObject json) throws JSONException {

		// getString throws JSONException when id is missing. The other keys use optString and
		// default to empty text.
		id = json.getString("id");
		
		String title = json.optString("title");
		String firstName = json.optString("firstName");
		String lastName = json.optString("lastName");
		String fullName = json.optString("fullName");
		String position = json.optString("position");
		String company = json.optString("organization");
		String phone = json.optString("tel");
		String email = json.optString("email");
		String web = json.optString("web");

		long lastChanged = json.optLong("lastChanged");


		// Themes are replaced only when the key holds a JSON object; otherwise the existing map is
		// kept.
		JSONObject jsonThemes = json.optJSONObject("themes");
		if (jsonThemes != null) {
			themes = MatchmakingApi.parseThemes(jsonThemes);
		}

		// The title is stored as read, without cleanValue.
		setTitle(title);
		setFirstName(cleanValue(firstName));
		setLastName(cleanValue(lastName));
		setDisplayName(cleanValue(fullName));

		setPosition(cleanValue(position));
		setCompany(cleanValue(company));
		setPhone(cleanValue(phone));
		setEmail(cleanValue(email));
		setWeb(cleanValue(web));

		this.lastChanged = lastChanged;
	}

	private String cleanValue(String value) {
		// The comparison is trimmed, so " null " also becomes empty; all other values are returned
		// untrimmed.
		if (value != null && value.trim().equals("null")) {
			return "";
		}
		return value;
	}

	/**
	 * Convert the information of this Contact into a vCard.
	 * 
	 * @return The created vCard with all its properties.
	 */
	public String toVCard() {
		VCard vc = new VCard();
		
		StructuredName n = new StructuredName();
		n.setGiven(this.getFirstName());
		n.setFamily(this.getLastName());
		n.getParameters().setCharset("UTF-8");
		vc.setStructuredName(n);
		
		FormattedName fn = new FormattedName(this.getFirstName() + " " + this.getLastName());
		fn.getParameters().setCharset("UTF-8");
		vc.setFormattedName(fn);
		
		vc.setOrganization(new String[] { this.getCompany() });

		vc.addEmail(this.getEmail(), new EmailType[0]);
		vc.addTitle(this.getPosition());
		vc.addUrl(this.getWeb());
		vc.addTelephoneNumber(this.getPhone(), new TelephoneType[0]);
		
		// The image must be Base64 text of JPEG data for the decode and the JPEG type to fit.
		if(this.getImage() != null && !this.getImage().isEmpty()) {
			vc.addPhoto(new Photo(Base64.decode(this.getImage(), Base64.DEFAULT), ImageType.JPEG));
		}

		return vc.write();
	}

	/**
	 * Converts the information provided by the specified vCard into a Contact.
	 * 
	 * @param card The specified vCard
	 */
	public void fromVCard(VCard card) {
		setFirstName(card.getStructuredName().getGiven());
		setLastName(card.getStructuredName().getFamily());
		setDisplayName(card.getFormattedName().getValue());
		
		if(card.getOrganizations() != null && !card.getOrganizations().isEmpty()) {
			// Only the first value of the first organization is used.
			setCompany(card.getOrganizations().get(0).getValues().get(0));
		}
		
		if(card.getTitles() != null && !card.getTitles().isEmpty()) {
			setPosition(card.getTitles().get(0).getValue());
		}
		
		if(card.getTelephoneNumbers() != null && card.getTelephoneNumbers().size() > 0) {
			setPhone(card.getTelephoneNumbers().get(0).getText());
		}
		
		if(card.getEmails() != null && card.getEmails().size() > 0) {
			setEmail(card.getEmails().get(0).getValue());
		}
		
		if(card.getUrls() != null && card.getUrls().size() > 0) {
			setWeb(card.getUrls().get(0).getValue());
		}
		
		if(card.getPhotos() != null && card.getPhotos().size() > 0) {
			// Encoding with DEFAULT matches the decoding in toVCard, so a photo read here is
			// written back unchanged.
			setImage(Base64.encodeToString(card.getPhotos().get(0).getData(), Base64.DEFAULT));
		}
		
	}

}
