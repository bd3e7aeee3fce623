/*
 * Holds one person row from the PERSONEN table as a favouritable entity that can give a title, a
 * name and a multi-line label. A loader creates an empty instance, in which every string field
 * starts as an empty string, and fills it with readBasic for lists or readDetail for a detail
 * view. readDetail runs readBasic first, so a detail object carries all fields. copy goes through
 * the protected copy constructor, and getLabel stores its joined text in cachedName the first time
 * it yields a non-empty result.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.person;

import android.database.Cursor;
import android.text.TextUtils;

import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.Labelled;
import de.teldatix.android.eyeguidecf.guide2015.model2.Titled;

public class Person extends Favouritable implements Labelled, Titled {

    /**
     * Filled by getLabel. The copy constructor does not copy it, so a copy builds its own label on
     * its first getLabel call.
     */
    protected String cachedName;

    private String company;
    private String displayName;
    private String email;
    private String fax;
    private String firstName;
    private String info;
    private String lastName;
    private String phone;
    private String mobile;
    private String image;
    private String position;
    private String title;
    private String web;

    /**
     * Starting every field as an empty string lets the getters, getTitle and the TextUtils.isEmpty
     * checks run before any cursor has been read.
     */
    public Person() {
        id = "";
        company = "";
        displayName = "";
        email = "";
        fax = "";
        firstName = "";
        info = "";
        lastName = "";
        phone = "";
        mobile = "";
        image = "";
        position = "";
        title = "";
        web = "";
    }

    /**
     * Field-by-field copy used by copy(), including the inherited id. The strings are shared
     * between both objects, which is harmless because String is immutable.
     */
    protected Person(Person person) {
        id = person.id;
        company = person.company;
        displayName = person.displayName;
        email = person.email;
        fax = person.fax;
        firstName = person.firstName;
        info = person.info;
        lastName = person.lastName;
        phone = person.phone;
        mobile = person.mobile;
        image = person.image;
        position = person.position;
        title = person.title;
        web = person.web;
    }

    @Override
    public Class getEntityClass() {
        return Person.class;
    }

    @Override
    public Entity copy() {
        return new Person(this);
    }

    @Override
    public String getTitle() {
        // Prefers the last name and falls back to the display name when the last name is null or
        // empty. For example, lastName "" with displayName "Guest" returns "Guest".
        return !TextUtils.isEmpty(getLastName()) ? getLastName() : getDisplayName();
    }

    public String getCompany() {
        return company;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getInfo() {
        return info;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhone() {
        return phone;
    }

    public String getMobile() {
        return mobile;
    }

    public String getImage() {
        return image;
    }

    public String getPosition() {
        return position;
    }

    /**
     * Returns the TITEL column, which only readDetail reads. It is kept apart from getTitle, which
     * serves Titled with the last-name-or-display-name rule.
     */
    public String getPersonTitle() {
        return title;
    }

    public String getWeb() {
        return web;
    }

    @Override
    public String getName() {
        return getDisplayName();
    }

    /**
     * Reads the current row's list-level columns by name, passing an empty string as each
     * fallback, and returns this so calls can chain as in new Person().readBasic(cursor). The
     * cursor is expected to contain the columns of PersonByRoleLoader.PERSON_LIST_COLUMNS.
     */
    public Person readBasic(Cursor cursor) {
        id = SqlHelper.getString(cursor, "ID", "");
        displayName = SqlHelper.getString(cursor, "ANZEIGENAME", "");
        firstName = SqlHelper.getString(cursor, "VORNAME", "");
        lastName = SqlHelper.getString(cursor, "NACHNAME", "");
        position = SqlHelper.getString(cursor, "POSITION", "");
        company = SqlHelper.getString(cursor, "FIRMA", "");
        image = SqlHelper.getString(cursor, "BILD", "");

        return this;
    }

    /**
     * Calls readBasic first so a detail object also holds the list fields. It then reads the seven
     * extra columns that PERSON_DETAIL_COLUMNS adds.
     */
    public Person readDetail(Cursor cursor) {
        readBasic(cursor);

        web = SqlHelper.getString(cursor, "WEB", "");
        email = SqlHelper.getString(cursor, "EMAIL", "");
        title = SqlHelper.getString(cursor, "TITEL", "");

        phone = SqlHelper.getString(cursor, "TELEFON", "");
        mobile = SqlHelper.getString(cursor, "MOBILTELEFON", "");
        fax = SqlHelper.getString(cursor, "FAX", "");

        info = SqlHelper.getString(cursor, "INFO", "");

        return this;
    }

    @Override
    public String getLabel() {
        // The label is rebuilt only while cachedName is empty, so once a non-empty label is
        // stored, later setter calls leave it unchanged. Display name and position are joined
        // through joinWithNewline first, and that result is then joined with the company.
        if (TextUtils.isEmpty(cachedName)) {
            cachedName = joinWithNewline(joinWithNewline(getDisplayName(), getPosition()), getCompany());
        }
        return cachedName;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public boolean isFavouritable() {
        return true;
    }

    // True when there is some name and at least one way to get in touch
    public boolean hasNameAndContact() {
        // Mobile is not among the contact fields tested, so a person with only a first name and a
        // mobile number returns false. A company alone counts as a name.
        return (!TextUtils.isEmpty(firstName) || !TextUtils.isEmpty(lastName) || !TextUtils.isEmpty(company)) &&
                (!TextUtils.isEmpty(phone) || !TextUtils.isEmpty(fax) || !TextUtils.isEmpty(email) || !TextUtils.isEmpty(web));
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWeb(String web) {
        this.web = web;
    }

}
