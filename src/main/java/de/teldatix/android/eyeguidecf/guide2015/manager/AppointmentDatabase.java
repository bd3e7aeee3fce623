/*
 * Keeps company appointments in an APPOINTMENTS table that lives in its own encrypted database
 * file, attached under the alias APPOINTMENT_DB to the shared SecureDatabase connection. open and
 * reset both attach the file, which has to happen before insert or reload, since they address the
 * table through getTableName's aliased name. insert writes one row per appointment and records its
 * state with SyncManager; reload empties the table and then runs the favourites query for
 * appointments.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointment;
import de.teldatix.android.eyeguidecf.guide2015.lecture.CompanyAppointment.AppointmentStatus;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.db.StatementBuilder;
import de.teldatix.android.eyeguidecf.guide2015.favourite.FavouriteDatabase;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.util.Date;

/**
 * Stores all company appointments.
 */
public final class AppointmentDatabase {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static AppointmentDatabase instance;
    private static String dbName = "appointments_db";

    public static AppointmentDatabase getInstance() {
        if (instance == null) {
            instance = new AppointmentDatabase();
        }
        return instance;
    }

    public void open() {
        attachDatabase();
    }

    /**
     * Called when the content is (re)loaded: the guide database connection is new then, so the
     * appointments file is attached to it again.
     */
    public void reset() {
        attachDatabase();
    }

    private static String createTableSql() {
        return new StatementBuilder()
            .create().table().ifKeyword().not().exists()
            .appendQuoted("APPOINTMENTS")
            .append("(")
            .appendQuoted("ID").append("TEXT PRIMARY KEY, ")
            .appendQuoted("FIRMEN_ID").append("TEXT, ")
            .appendQuoted("TITEL").append("TEXT, ")
            .appendQuoted("START").append("TEXT, ")
            .appendQuoted("END").append("TEXT, ")
            .appendQuoted("STATUS").append("INTEGER DEFAULT 0, ")
            .appendQuoted("INFO").append("TEXT")
            .append(");").toString();
    }

    /**
     * The file name is dbName, the app's version name and a language code joined by underscores,
     * with en used until the guide database is installed, so each version and language gets its
     * own file. The table is created through a short-lived connection on that file before the file
     * is attached to the shared connection, so the aliased table exists for later statements.
     */
    public void attachDatabase() {
        // create the table in a separate encrypted database file
        // and attach that file to the shared database connection.

        String appDbName = dbName + "_" + AppUtils.getAppVersionName();
        if (StorageManager.INSTANCE.isDatabaseInstalled()) {
            appDbName += "_" + StorageManager.INSTANCE.getLanguageCode();
        }
        else {
            appDbName += "_en"; // fallback EN db
        }
        SecureDatabase db = new SecureDatabase();
        db.open(appDbName);
        db.execute(createTableSql());
        db.close();

        EyeGuideCFApp app = EyeGuideCFApp.getInstance();
        String appointmentDbFilePath = app.getApplicationContext().getDatabasePath(appDbName).getAbsolutePath();
        SecureDatabase secDb = SecureDatabase.getInstance();
        String sql = "attach database ? as APPOINTMENT_DB KEY ?;";
        String[] args = new String[]{appointmentDbFilePath, "<DATABASE_KEY>"};
        secDb.executeWithArgs(sql, args);
        AppLog.log("Attached appointment DB: " + appointmentDbFilePath);
    }

    /**
     * A DELETE with no WHERE clause, so reload removes every appointment row.
     */
    private SqlQuery buildQuery() {
        return new StatementBuilder()
            .delete().fromTable(getTableName())
            .build();
    }

    public void reload() {
        // delete appointments
        SqlQuery del = buildQuery();
        SecureDatabase.getInstance().executeWithArgs(del.getSql(), del.getArgs());

        // delete appointment favourites
        SqlQuery delfav = FavouriteDatabase.FavouritesTable.selectByType(CompanyAppointment.class);
        SecureDatabase.getInstance().executeWithArgs(delfav.getSql(), delfav.getArgs());
    }

    /**
     * A missing end date is stored as the start time, so every row gets an END value. STATUS holds
     * the enum ordinal, so reordering the AppointmentStatus constants changes what stored rows
     * mean. OR IGNORE keeps an existing row when its ID is already present.
     */
    private SqlQuery buildInsert(String id, String firmenId, String name,
                                 Date start, Date end, AppointmentStatus status, String info) {
        return new StatementBuilder()
            .insert().or().ignore().intoTable(getTableName())
            .columnList(new String[]{"ID",
                "FIRMEN_ID",
                "TITEL",
                "START",
                "END",
                "STATUS",
                "INFO"})
            .valueList(new String[]{id, firmenId, name,
                AppUtils.formatMinute(start),
                (end != null) ? AppUtils.formatMinute(end) : AppUtils.formatMinute(start),
                Integer.toString(status.ordinal()), info})
            .build();
    }

    /**
     * The appointment's talk ID goes into the FIRMEN_ID column.
     */
    public void insert(CompanyAppointment appointment) {
        insert(appointment.getId(), appointment.getTalkId(), appointment.getName(),
            appointment.getStart(), appointment.getEnd(),
            appointment.getStatus(), appointment.getInfo());
    }

    public void insert(String id, String firmenId, String name,
                       Date start, Date end, AppointmentStatus status, String info) {
        SqlQuery sql = buildInsert(id, firmenId, name,
            start, end, status, info);
        SecureDatabase.getInstance().executeWithArgs(sql.getSql(), sql.getArgs());
        // Each insert saves the appointment's favourite state, including ones the IGNORE skipped.
        SyncManager.getInstance().saveState(id, CompanyAppointment.class, "-");
    }

    /**
     * The APPOINTMENT_DB prefix only resolves after attachDatabase has run on the shared
     * connection.
     */
    public static String getTableName() {
        return "APPOINTMENT_DB.APPOINTMENTS";
    }
}
