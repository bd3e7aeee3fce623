/*
 * Maps each kind of entity that can be favourited to its Java class and to the short text key
 * stored in the ENTITY_TYPE column of the favourites, notes and picture notes tables. Callers pass
 * a class to fromEntityClass, and the resulting constant's toString gives the stored key. fromName
 * turns a stored key back into a constant. Both lookups scan values() in declaration order and
 * throw a RuntimeException when nothing matches.
 */
package de.teldatix.android.eyeguidecf.guide2015.favourite;

import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.resources.ExternalResource;
import de.teldatix.android.eyeguidecf.guide2015.entries.Entry;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointment;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.PrivateTalk;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;

/**
 * Enumeration of known entity classes for use with favourites
 */
public enum EntityType {
    BRAND(Brand.class),
    PRODUCT(Product.class),
    VEHICLE(Vehicle.class),
    COMPANY(Exhibitor.class),
    HTML(Entry.class),
    PERSON(Person.class),
    PRESSINFO(PressInfo.class),
    TALK(Lecture.class),
    THEME(Theme.class),
    /**
     * Only PRIVATE_TALK and COMPANY_APPOINTMENT pass true for restricted; every other constant
     * uses the one-argument constructor, which sets it to false.
     */
    PRIVATE_TALK(PrivateTalk.class, true),
    DOWNLOAD(ExternalResource.class),
    COMPANY_APPOINTMENT(CompanyAppointment.class, true),
    JOB(de.teldatix.android.eyeguidecf.guide2015.jobs.Job.class),
    LICENSE(de.teldatix.android.eyeguidecf.guide2015.license.License.class),
    NETWORKER(de.teldatix.android.eyeguidecf.guide2015.contact.Contact.class);

    private final Class entityClass;
    private final boolean restricted;

    EntityType(Class c) {
        this(c, false);
    }
    EntityType(Class c, boolean restricted) {
        this.entityClass = c;
        this.restricted = restricted;
    }
    public Class getEntityClass() {
        return entityClass;
    }

    public boolean isRestricted() { return restricted; }

    /**
     * Matching uses Class.equals, so only the exact class registered on a constant is found; a
     * subclass of, say, Lecture is not mapped and ends in the exception.
     */
    public static EntityType fromEntityClass(Class clazz) {
        for (EntityType type : EntityType.values()) {
            if (type.entityClass.equals(clazz)) {
                return type;
            }
        }
        throw new RuntimeException("Undefined entity class " + clazz.toString());
    }

    /**
     * Compares against toString, not the constant name, so the argument must be a stored key:
     * fromName("lecture") returns TALK and fromName("ca") returns COMPANY_APPOINTMENT, while
     * fromName("TALK") throws.
     */
    public static EntityType fromName(String name) {
        for (EntityType type : EntityType.values()) {
            if (type.toString().equals(name)) {
                return type;
            }
        }
        throw new RuntimeException("Undefined entity class" + name);
    }

    /**
     * The returned strings are what the favourite tables store in ENTITY_TYPE and what fromName
     * reads back, so changing one stops existing rows of that type from matching any query.
     * Several keys differ from the constant names: HTML gives "bookmark", PRESSINFO gives "info"
     * and TALK gives "lecture".
     */
    @Override
    public String toString() {
        if (Exhibitor.class.equals(entityClass)) {
            return "company";
        } else if (Theme.class.equals(entityClass)) {
            return "theme";
        } else if (Lecture.class.equals(entityClass)) {
            return "lecture";
        } else if (Product.class.equals(entityClass)) {
            return "product";
        } else if (Vehicle.class.equals(entityClass)) {
            return "vehicle";
        } else if (de.teldatix.android.eyeguidecf.guide2015.jobs.Job.class.equals(entityClass)) {
            return "job";
        } else if (de.teldatix.android.eyeguidecf.guide2015.license.License.class.equals(entityClass)) {
            return "license";
        } else if (Brand.class.equals(entityClass)) {
            return "brand";
        } else if (Entry.class.equals(entityClass)) {
            return "bookmark";
        } else if (PressInfo.class.equals(entityClass)) {
            return "info";
        } else if (Person.class.equals(entityClass)) {
            return "person";
        } else if (de.teldatix.android.eyeguidecf.guide2015.contact.Contact.class.equals(entityClass)) {
            return "networker";
        } else if (PrivateTalk.class.equals(entityClass)) {
            return "privatetalk";
        } else if (CompanyAppointment.class.equals(entityClass)) {
            return "ca";
        } else if (ExternalResource.class.equals(entityClass)) {
            return "download";
        } else {
            // Each of the fifteen constants has its own branch above, so this is reached only if a
            // constant is added without one.
            throw new RuntimeException("Undefined entity class" + entityClass.toString());
        }
    }
}
