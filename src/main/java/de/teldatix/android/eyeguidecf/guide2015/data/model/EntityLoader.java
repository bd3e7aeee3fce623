/*
 * Static shortcuts that load one record by uuid, or a list of records tied to a company, lecture
 * or person uuid. Each method builds a fresh query object, calls its find or findAll with a
 * LoadMode and casts the result to the concrete type the caller expects. Single lookups and most
 * lists use DETAIL, while the favourites list uses LIST. No state is shared between calls, so the
 * methods may be called in any order.
 */
package de.teldatix.android.eyeguidecf.guide2015.data.model;

import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.booth.Booth;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobQueries;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobsByCompanyQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointment;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointmentProvider;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.FavouriteListProvider;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.LectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.ParentLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.lecture.PersonLectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.data.person.PersonByRoleLoader;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.Theme;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeQuery;

import java.util.List;

public class EntityLoader {

    public static Booth getBooth(String uuid) {
        // The booth package's EntityLoader has the same simple name as this class, so it has to be
        // written fully qualified here.
        de.teldatix.android.eyeguidecf.guide2015.booth.EntityLoader query = new de.teldatix.android.eyeguidecf.guide2015.booth.EntityLoader();
        // When find returns null, the cast passes null through, so callers must check every
        // single-entity result.
        return (Booth) query.find(LoadMode.DETAIL, uuid);
    }

    public static Theme getTheme(String uuid) {
        ThemeQuery query = new ThemeQuery();
        return (Theme) query.find(LoadMode.DETAIL, uuid);
    }

    public static Exhibitor getExhibitor(String uuid) {
        ExhibitorBaseQuery query = new ExhibitorBaseQuery();
        return (Exhibitor) query.find(LoadMode.DETAIL, uuid);
    }

    public static Lecture getLecture(String uuid) {
        LectureQuery query = new LectureQuery();
        return (Lecture) query.find(LoadMode.DETAIL, uuid);
    }

    public static Job getJob(String uuid) {
        JobQueries query = new JobQueries();
        return (Job) query.find(LoadMode.DETAIL, uuid);
    }

    public static Person getPerson(String uuid) {
        PersonByRoleLoader query = new PersonByRoleLoader();
        return (Person) query.find(LoadMode.DETAIL, uuid);
    }

    public static CompanyAppointment getCompanyAppointment(String uuid) {
        CompanyAppointmentProvider query = new CompanyAppointmentProvider();
        return (CompanyAppointment) query.find(LoadMode.DETAIL, uuid);
    }

    /**
     * A talk id may also name a company appointment, which is looked up when no talk matches.
     */
    public static Lecture loadGuideEntity(String uuid) {
        Lecture talk = getLecture(uuid);
        // The conditional compiles only because CompanyAppointment is assignable to Lecture. A
        // miss on both lookups returns null, and the talk lookup always runs first.
        return talk != null ? talk : getCompanyAppointment(uuid);
    }

    public static List<Lecture> getFavouriteLectures() {
        // This is the one list here loaded with LIST rather than DETAIL, so the entities it
        // returns may be built differently from those of the other list methods.
        FavouriteListProvider query = new FavouriteListProvider();
        // The cast goes through the raw List because an ArrayList<Entity> cannot be cast straight
        // to List<Lecture>. No element is checked here, so an element of another type fails with
        // ClassCastException only when it is read.
        return (List<Lecture>) (List) query.findAll(LoadMode.LIST);
    }

    public static List<Lecture> getCompanyLectures(String companyUuid) {
        CompanyLectureQuery query = new CompanyLectureQuery(companyUuid);
        // The company uuid is fixed in the query's constructor, and findAll then takes only the
        // load mode.
        return (List<Lecture>) (List) query.findAll(LoadMode.DETAIL);
    }

    public static List<Lecture> getParentLectures(String lectureUuid) {
        ParentLectureQuery query = new ParentLectureQuery(lectureUuid);
        return (List<Lecture>) (List) query.findAll(LoadMode.DETAIL);
    }

    public static List<Lecture> getPersonLectures(String personUuid) {
        PersonLectureQuery query = new PersonLectureQuery(personUuid);
        return (List<Lecture>) (List) query.findAll(LoadMode.DETAIL);
    }

    public static List<Job> getCompanyJobs(String companyUuid) {
        JobsByCompanyQuery query = new JobsByCompanyQuery(companyUuid);
        return (List<Job>) (List) query.findAll(LoadMode.DETAIL);
    }

}
