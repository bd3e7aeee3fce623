/*
 * Turns the user's guide data into two exports: a CRLF text summary of each category that has
 * items, and a zip of per-entity folders holding note texts, pictures and downloaded resources.
 * buildGuideText walks a fixed category order, loads each category through a list repository and
 * appends names, favourite marks, detail lines and note text. exportToZip runs one exportType pass
 * per entity class; each pass reads note and picture-note rows from the secure database, resolves
 * each entity through a detail repository, and uses getEntityDir and ensureTypeDir to pick a
 * folder that nests company-owned items under their company. Files are written into the caller's
 * export directory, which is then zipped into the temp directory and cleared, so the caller must
 * pass a scratch directory.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppLog;
import de.teldatix.android.eyeguidecf.EyeGuideCFApp;
import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlHelper;
import de.teldatix.android.eyeguidecf.guide2015.db.SecureDatabase;
import de.teldatix.android.eyeguidecf.guide2015.db.SqlQuery;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;
import de.teldatix.android.eyeguidecf.guide2015.model2.Favouritable;
import de.teldatix.android.eyeguidecf.guide2015.model2.LoadMode;
import de.teldatix.android.eyeguidecf.guide2015.model2.Repository;
import de.teldatix.android.eyeguidecf.guide2015.brand.Brand;
import de.teldatix.android.eyeguidecf.guide2015.brand.BrandLoader;
import de.teldatix.android.eyeguidecf.guide2015.brand.BrandQueryLoader;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.Exhibitor;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorBaseQuery;
import de.teldatix.android.eyeguidecf.guide2015.exhibitor.ExhibitorCursorQuery;
import de.teldatix.android.eyeguidecf.guide2015.jobs.Job;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobDao;
import de.teldatix.android.eyeguidecf.guide2015.jobs.JobQueries;
import de.teldatix.android.eyeguidecf.guide2015.license.LicenseLoader;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfo;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfoBaseLoader;
import de.teldatix.android.eyeguidecf.guide2015.data.pressinfo.PressInfoLoader;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.Product;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ProductListQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.product.ProductQueryBase;
import de.teldatix.android.eyeguidecf.guide2015.resources.ExternalResource;
import de.teldatix.android.eyeguidecf.guide2015.resources.ExternalResourceDao;
import de.teldatix.android.eyeguidecf.guide2015.lecture.FavouriteListProvider;
import de.teldatix.android.eyeguidecf.guide2015.lecture.Lecture;
import de.teldatix.android.eyeguidecf.guide2015.lecture.LectureQuery;
import de.teldatix.android.eyeguidecf.guide2015.data.query.theme.ThemeRootQuery;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.Vehicle;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.VehicleQuery;
import de.teldatix.android.eyeguidecf.guide2015.vehicle.query.VehicleTableQuery;
import de.teldatix.android.eyeguidecf.guide2015.favourite.EntityType;
import de.teldatix.android.eyeguidecf.guide2015.favourite.FavouriteDatabase.NotesTable;
import de.teldatix.android.eyeguidecf.guide2015.favourite.FavouriteDatabase.PicNotesTable;
import de.teldatix.android.eyeguidecf.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

class GuideExporter
{
    /**
     * Shared formats for folder-name prefixes. Timed lectures get the day and the time, while
     * all-day lectures and press infos get only the day. The trailing underscore separates the
     * prefix from the name that follows.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmm_");
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_");

    public GuideExporter()
    {
    }

    /**
     * Maps an entity class to its localized category label, which serves both as a section header
     * in the text and as a folder name in the export. TALK and PRIVATE_TALK share one label, and a
     * type without a case yields null.
     */
    private String getCategoryName(Class<? extends Entity> entityClass)
    {
        EntityType type = EntityType.fromEntityClass(entityClass);

        switch (type)
        {
            case TALK:
            case PRIVATE_TALK:
                return EyeGuideCFApp.getInstance().getString(R.string.talks_text);
            case COMPANY:
                return EyeGuideCFApp.getInstance().getString(R.string.companies_text);
            case PRODUCT:
                return EyeGuideCFApp.getInstance().getString(R.string.products_text);
            case BRAND:
                return EyeGuideCFApp.getInstance().getString(R.string.brands_text);
            case VEHICLE:
                return EyeGuideCFApp.getInstance().getString(R.string.vehicles_text);
            case THEME:
                return EyeGuideCFApp.getInstance().getString(R.string.themes_text);
            case PRESSINFO:
                return EyeGuideCFApp.getInstance().getString(R.string.infos_text);
            case JOB:
                return EyeGuideCFApp.getInstance().getString(R.string.jobs_text);
            case LICENSE:
                return EyeGuideCFApp.getInstance().getString(R.string.licenses_text);
        }

        return null;
    }

    /**
     * Picks the repository that lists a whole category for the text summary, whereas
     * createEditItem below supplies the detail repositories used for lookups by id during the zip
     * export. A type without a case, such as PRIVATE_TALK, gets null, and buildGuideText then
     * skips it.
     */
    @SuppressWarnings("unchecked")
    private Repository createItem(Class<? extends Entity> entityClass)
    {
        EntityType type = EntityType.fromEntityClass(entityClass);

        switch (type)
        {
            case TALK:
                return new FavouriteListProvider();
            case COMPANY:
                return new ExhibitorCursorQuery();
            case PRODUCT:
                return new ProductListQuery();
            case BRAND:
                return new BrandLoader();
            case VEHICLE:
                return new VehicleQuery();
            case PRESSINFO:
                return new PressInfoLoader();
            case JOB:
                return new JobDao();
            case THEME:
                return new ThemeRootQuery(null);
            case LICENSE:
                return new LicenseLoader();
        }

        return null;
    }

    /**
     * Supplies the repository that exportType uses to turn an entity id from a note row into a
     * full entity. THEME, LICENSE and any other type without a case get null.
     */
    @SuppressWarnings("unchecked")
    private Repository createEditItem(Class<? extends Entity> entityClass)
    {
        EntityType type = EntityType.fromEntityClass(entityClass);

        switch (type)
        {
            case TALK:
                return new LectureQuery();
            case COMPANY:
                return new ExhibitorBaseQuery();
            case PRODUCT:
                return new ProductQueryBase();
            case BRAND:
                return new BrandQueryLoader();
            case VEHICLE:
                return new VehicleTableQuery();
            case PRESSINFO:
                return new PressInfoBaseLoader();
            case JOB:
                return new JobQueries();
        }

        return null;
    }

    /**
     * Builds the text summary. Each non-empty category gets a header line, one bulleted line per
     * item, indented detail lines and two trailing blank lines. A category whose repository is
     * null or finds no items leaves no trace, so a guide with nothing in it yields an empty
     * string.
     */
    public String buildGuideText()
    {
        StringBuilder sb = new StringBuilder();

        // Fixed output order of the sections; a type left out of this array never appears in the
        // text.
        EntityType[] types = new EntityType[]
        { EntityType.COMPANY, EntityType.TALK, EntityType.PRODUCT, EntityType.VEHICLE, EntityType.BRAND, EntityType.THEME, EntityType.PRESSINFO, EntityType.JOB,
                EntityType.LICENSE, };

        for (EntityType type : types)
        {
            Repository repository = createItem(type.getEntityClass());
            if (repository != null)
            {
                ArrayList<? extends Entity> items = repository.findAll(LoadMode.DETAIL);
                if (items != null && !items.isEmpty())
                {
                    sb.append(getCategoryName(type.getEntityClass()));
                    sb.append(":\r\n");

                    for (Entity item : items)
                    {
                        // Default bullet for the item line. Talks and press infos instead put the
                        // bullet on a date line and indent their name one level deeper: a talk
                        // prints a bullet and its date range, then on the next line three tabs and
                        // its name.
                        String prefix = "\t\t\u2022 ";

                        if (type == EntityType.TALK)
                        {
                            sb.append(prefix);

                            Lecture lecture = (Lecture) item;
                            sb.append(AppUtils.formatDateRangeOptional(lecture.getStart(), lecture.getEnd(), true));
                            sb.append(":\r\n");

                            prefix = "\t\t\t";
                        }
                        else if (type == EntityType.PRESSINFO)
                        {
                            sb.append(prefix);

                            PressInfo info = (PressInfo) item;
                            sb.append(AppUtils.formatDateAndTime(info.getDate()));
                            sb.append(":\r\n");

                            prefix = "\t\t\t";
                        }

                        sb.append(prefix);
                        sb.append(item.getName());

                        if ((type == EntityType.TALK) || (type == EntityType.PRIVATE_TALK))
                        {
                            // keine Favoriten-Markierung bei Talks
                        }
                        else
                        {
                            // Every non-talk item is cast to Favouritable, so each listed class
                            // must implement it or the cast throws. With flags 24 (8 plus 16) the
                            // line gets the check mark here and the note lines further down; with
                            // flags 16 alone it gets only the notes.
                            Favouritable f = (Favouritable) item;
                            // flag 8 marks a favourite
                            if ((f.getFlags() & 8) != 0)
                            {
                                sb.append(" \u2713");
                            }
                        }
                        sb.append("\r\n");

                        // Per-type detail lines, each indented three tabs: the company labels
                        // joined with a space, the talk location (or the display name when the
                        // location is empty), and the job's company names and URL.
                        if (type == EntityType.COMPANY)
                        {
                            Exhibitor exhibitor = (Exhibitor) item;
                            List<String> labels = exhibitor.buildLabels(" ");

                            for (String label : labels)
                            {
                                sb.append("\t\t\t");
                                sb.append(label);
                                sb.append("\r\n");
                            }
                        }
                        else if ((type == EntityType.TALK) || (type == EntityType.PRIVATE_TALK))
                        {
                            Lecture lecture = (Lecture) item;

                            String location = null;
                            if (!TextUtils.isEmpty(lecture.getLocation()))
                            {
                                location = lecture.getLocation();
                            }
                            else
                            {
                                location = lecture.getDisplayName();
                            }

                            if (!TextUtils.isEmpty(location))
                            {
                                sb.append("\t\t\t");
                                sb.append(location);
                                sb.append("\r\n");
                            }
                        }
                        else if (type == EntityType.JOB)
                        {
                            Job job = (Job) item;
                            // Both company lines are written only when the job carries a company
                            // object; the URL line does not depend on it.
                            if (job.getCompany() != null)
                            {
                                sb.append("\t\t\t");
                                sb.append(job.getCompany().getName4());
                                sb.append("\r\n");

                                sb.append("\t\t\t");
                                sb.append(job.getCompany().getDisplayName());
                                sb.append("\r\n");
                            }

                            if (!TextUtils.isEmpty(job.getUrl()))
                            {
                                sb.append("\t\t\t");
                                sb.append(job.getUrl());
                                sb.append("\r\n");
                            }
                        }

                        // Unlike the check mark, the notes check also runs for talks, so every
                        // item reaching this point is cast to Favouritable.
                        Favouritable f = (Favouritable) item;
                        // flag 0x10 marks an item with notes
                        if ((f.getFlags() & 0x10) != 0)
                        {
                            String note = SyncManager.getInstance().getNoteText(item.getId(), type.getEntityClass());
                            if (!TextUtils.isEmpty(note))
                            {
                                // The note is split on CRLF so that each line gets the same
                                // indent. A note that uses bare LF stays a single entry and keeps
                                // its embedded breaks.
                                String[] lines = note.split("\r\n");
                                for (String line : lines)
                                {
                                    sb.append("\t\t\t");
                                    sb.append(line);
                                    sb.append("\r\n");
                                }
                            }
                        }
                    }

                    // Two blank lines separate this category from the next.
                    sb.append("\r\n\r\n");
                }
            }
        }

        return sb.toString();
    }

    /**
     * Makes a name usable as a file or folder component: it deletes every character listed below,
     * one character at a time, then caps the length at 64. For example, 'A/B: C' becomes 'AB C'. A
     * 70-character name becomes its first 61 characters plus '...', 64 in all; a name of exactly
     * 64 is cut as well, since the test is >= 64.
     */
    private String sanitizeFileName(String value)
    {
        String tmpName = value;
        final String invalidChars = "|\\?*<\":>+[]/'";

        for (int i = 0; i < invalidChars.length(); ++i)
        {
            tmpName = tmpName.replace(String.valueOf(invalidChars.charAt(i)), "");
        }

        if (tmpName.length() >= 64)
        {
            tmpName = tmpName.substring(0, 61) + "...";
        }

        return tmpName;
    }

    /**
     * Writes each existing picture into dir as <entityName>_NNNN.jpeg, numbered from 0001 in path
     * order, and returns how many existed. A missing file uses up no number and reports no
     * progress. For example, three paths with the second one missing produce _0001 and _0002 and
     * return 2.
     */
    private int copyImages(String[] picturePath, File dir, String entityName, int exportType, UiCallback callback)
    {
        int pictureIndex = 0;
        for (String path : picturePath)
        {
            File sourcePicture = new File(path);
            if (sourcePicture.exists())
            {
                ++pictureIndex;
                File destPicture = new File(dir, String.format("%s_%04d", entityName, pictureIndex) + ".jpeg");

                // 0 copies the original picture, 2 and 4 scale it down by that factor
                switch (exportType)
                {
                    case 0:
                        StorageManager.INSTANCE.copyFile(sourcePicture, destPicture);
                        break;
                    case 2:
                    case 4:
                    {
                        BitmapFactory.Options bo = new BitmapFactory.Options();
                        // inSampleSize makes the decoder keep every second or fourth pixel in each
                        // direction, so the output has about a quarter or a sixteenth of the
                        // source pixels.
                        bo.inSampleSize = exportType == 4 ? 4 : 2;

                        FileOutputStream out = null;

                        try
                        {
                            Bitmap bm = BitmapFactory.decodeFile(sourcePicture.getAbsolutePath(), bo);

                            out = new FileOutputStream(destPicture);
                            // The picture is re-encoded as JPEG at quality 90 whatever its source
                            // format, matching the .jpeg file name.
                            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            // Recycling the bitmap right after writing releases its pixels before
                            // the next picture is decoded; System.gc then also requests a
                            // collection.
                            bm.recycle();

                            System.gc();
                        }
                        catch (Exception e)
                        {
                            AppLog.logError(GuideExporter.class, e);
                        }

                        break;
                    }
                    // For any other exportType value no file is written, yet the picture is still
                    // numbered, counted and reported.
                    default:
                        break;
                }

                // One progress step for each existing picture.
                callback.onProgress(1);
            }
        }

        return pictureIndex;
    }

    /**
     * Returns <exportDir>/<companies label>/<company name>/<category label> for an entity owned by
     * companyId, creating the folder when it is missing. This places a company's brands, products,
     * press infos and jobs beneath that company's own folder. The company is looked up by id
     * through ExhibitorBaseQuery.
     */
    private File ensureTypeDir(File exportDir, String companyId, Class<? extends Entity> entityClass)
    {
        ExhibitorBaseQuery query = new ExhibitorBaseQuery();
        // A company that cannot be found puts the entity under the top-level folder of its
        // category.
        Exhibitor company = (Exhibitor) query.find(LoadMode.DETAIL, companyId);
        if (company == null)
        {
            return new File(exportDir, getCategoryName(entityClass));
        }

        File typeFolder = new File(exportDir, getCategoryName(Exhibitor.class));
        File compFolder = new File(typeFolder, sanitizeFileName(company.getName4()));
        typeFolder = new File(compFolder, getCategoryName(entityClass));
        if (!typeFolder.exists())
        {
            typeFolder.mkdirs();
        }

        return typeFolder;
    }

    /**
     * Chooses and creates the folder for one entity. By default the folder is
     * <exportDir>/<category label>/<name>, with the category taken from the runtime class. Brands,
     * products, press infos and jobs that have a non-empty company id are moved under their
     * company through ensureTypeDir. The name is sanitized and, for lectures and press infos,
     * prefixed with a date. Notes, pictures and resources of one entity end up together because
     * each call derives the path from the same data.
     */
    private File getEntityDir(File exportDir, Entity entity)
    {
        String dirName = null;

        File typeFolder = new File(exportDir, getCategoryName(entity.getClass()));

        if (entity instanceof Lecture)
        {
            Lecture lecture = (Lecture) entity;
            // All-day lectures get an eight-digit day prefix; other lectures also get the
            // four-digit hour and minute. Each part ends in an underscore, so the folders sort by
            // start time.
            dirName = (lecture.isAllDay() ? dateFormat : dateTimeFormat).format(lecture.getStart()) + sanitizeFileName(lecture.getTitle());
        }
        else if (entity instanceof Exhibitor)
        {
            Exhibitor exhibitor = (Exhibitor) entity;
            dirName = sanitizeFileName(exhibitor.getName4());
        }
        else if (entity instanceof Brand)
        {
            Brand brand = (Brand) entity;
            String companyId = brand.getFirmaId();
            if (!TextUtils.isEmpty(companyId))
            {
                typeFolder = ensureTypeDir(exportDir, companyId, Brand.class);
            }
            dirName = sanitizeFileName(brand.getName3());
        }
        else if (entity instanceof Product)
        {
            Product product = (Product) entity;
            String companyId = product.getCompanyId();
            if (!TextUtils.isEmpty(companyId))
            {
                typeFolder = ensureTypeDir(exportDir, companyId, product.getClass());
            }
            dirName = sanitizeFileName(product.getName());
        }
        else if (entity instanceof PressInfo)
        {
            PressInfo pressInfo = (PressInfo) entity;
            String companyId = pressInfo.getFirmId();
            if (!TextUtils.isEmpty(companyId))
            {
                typeFolder = ensureTypeDir(exportDir, companyId, PressInfo.class);
            }
            dirName = dateFormat.format(pressInfo.getDate()) + sanitizeFileName(pressInfo.getName());
        }
        else if (entity instanceof Job)
        {
            Job job = (Job) entity;
            String companyId = job.getCompanyId();
            if (!TextUtils.isEmpty(companyId))
            {
                typeFolder = ensureTypeDir(exportDir, companyId, Job.class);
            }
            dirName = sanitizeFileName(job.getName());
        }

        // mkdirs also creates missing parents, including a category folder that ensureTypeDir
        // returned without creating it.
        File entityFolder = new File(typeFolder, dirName);
        if (!entityFolder.exists())
        {
            entityFolder.mkdirs();
        }

        return entityFolder;
    }

    /**
     * One export pass for an entity class, returning how many files it wrote or attempted. Text
     * notes become <name>.txt in the entity folder, picture notes are copied through copyImages,
     * and external resources linked to this class are copied from their local download file under
     * that file's own name. Rows whose entity cannot be found are skipped. The summed counts
     * decide in exportToZip whether a zip is built at all.
     */
    private int exportType(File exportDir, int exportType, Class<? extends Entity> entityClass, UiCallback callback, ArrayList<ExternalResource> resources)
    {
        int count = 0;
        Repository repository = createEditItem(entityClass);

        SqlQuery query = NotesTable.selectNotesByType(entityClass);
        Cursor cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());

        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    String text = SqlHelper.getString(cursor, "TEXT", "");
                    String entityId = SqlHelper.getString(cursor, "ENTITY_ID", "");

                    Entity entity = repository.find(LoadMode.DETAIL, entityId);
                    if (entity != null)
                    {
                        File entityFolder = getEntityDir(exportDir, entity);

                        // An empty note text has already resolved the entity and created its
                        // folder, but it writes no .txt file and adds nothing to the count.
                        if (!TextUtils.isEmpty(text))
                        {
                            ++count;
                            File destFile = new File(entityFolder, sanitizeFileName(entity.getName()) + ".txt");
                            StorageManager.INSTANCE.writeString(destFile, text, false);
                        }
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }

        // Second pass, over picture-note rows. Each row only tells which entity has pictures; the
        // picture paths themselves come from SyncManager by entity id.
        query = PicNotesTable.selectPicNotes(-1, entityClass);
        cursor = SecureDatabase.getInstance().query(query.getSql(), query.getArgs());

        if (cursor != null)
        {
            try
            {
                while (cursor.moveToNext())
                {
                    String entityId = SqlHelper.getString(cursor, "ENTITY_ID", "");

                    Entity entity = repository.find(LoadMode.DETAIL, entityId);
                    if (entity != null)
                    {
                        File entityFolder = getEntityDir(exportDir, entity);

                        String[] picturePath = SyncManager.getInstance().getPicFiles(entityId, entityClass);
                        if (picturePath != null && picturePath.length > 0)
                        {
                            // The pictures are named after the sanitized entity name, the same
                            // base that the note's .txt file uses.
                            int pictureCount = copyImages(picturePath, entityFolder, sanitizeFileName(entity.getName()), exportType, callback);
                            count += pictureCount;
                        }
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }

        // Resources are matched by exact class identity with ==, so a resource linked to a
        // subclass of entityClass is not picked up in this pass.
        for (ExternalResource resource : resources)
        {
            if (resource.getLinkedEntityClass() == entityClass)
            {
                Entity entity = repository.find(LoadMode.DETAIL, resource.getEntityId());
                if (entity != null)
                {
                    File entityFolder = getEntityDir(exportDir, entity);

                    File sourceFile = DownloadDatabase.getInstance().getLocalFile(resource.getUrl());
                    // The copy keeps the local file's name and sits beside the notes and pictures
                    // of its entity.
                    File resourceFile = new File(entityFolder, sourceFile.getName());
                    StorageManager.INSTANCE.copyFile(sourceFile, resourceFile);
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Thin wrappers that each fix the entity class for one pass; exportToZip calls them in a fixed
     * order.
     */
    private int exportTalks(File exportDir, int exportType, UiCallback callback, ArrayList<ExternalResource> resources)
    {
        return exportType(exportDir, exportType, Lecture.class, callback, resources);

    }

    private int exportCompanies(File exportDir, int exportType, UiCallback callback, ArrayList<ExternalResource> resources)
    {
        return exportType(exportDir, exportType, Exhibitor.class, callback, resources);
    }

    private int exportBrands(File exportDir, int exportType, UiCallback callback, ArrayList<ExternalResource> resources)
    {
        return exportType(exportDir, exportType, Brand.class, callback, resources);
    }

    private int exportProducts(File exportDir, int exportType, UiCallback callback, ArrayList<ExternalResource> resources)
    {
        return exportType(exportDir, exportType, Product.class, callback, resources);
    }

    private int exportVehicles(File exportDir, int exportType, UiCallback callback, ArrayList<ExternalResource> resources)
    {
        return exportType(exportDir, exportType, Vehicle.class, callback, resources);
    }

    private int exportPressInfos(File exportDir, int exportType, UiCallback callback, ArrayList<ExternalResource> resources)
    {
        return exportType(exportDir, exportType, PressInfo.class, callback, resources);
    }

    private int exportJobs(File exportDir, int exportType, UiCallback callback, ArrayList<ExternalResource> resources)
    {
        return exportType(exportDir, exportType, Job.class, callback, resources);
    }

    /**
     * Fills exportDir with one pass per entity class, zips it into <temp dir>/<sanitized app
     * name>.zip and returns that file, or returns null when no pass counted anything. Exceptions
     * are not caught here and reach the caller, but the finally block still runs clearDirectory on
     * exportDir.
     */
    public File exportToZip(File exportDir, int exportType, UiCallback callback)
    {
        File exportFile = new File(StorageManager.INSTANCE.getTempDir(), sanitizeFileName(EyeGuideCFApp.getInstance().getString(R.string.app_name)) + ".zip");

        try
        {
            ExternalResourceDao dao = new ExternalResourceDao();
            // Loaded once and shared by all passes; each pass uses only the resources linked to
            // its own class.
            ArrayList<ExternalResource> resources = (ArrayList) dao.findAll(LoadMode.DETAIL);

            int count = 0;

            count += exportTalks(exportDir, exportType, callback, resources);
            count += exportCompanies(exportDir, exportType, callback, resources);
            count += exportBrands(exportDir, exportType, callback, resources);
            count += exportProducts(exportDir, exportType, callback, resources);
            count += exportVehicles(exportDir, exportType, callback, resources);
            count += exportPressInfos(exportDir, exportType, callback, resources);
            count += exportJobs(exportDir, exportType, callback, resources);

            if (count > 0)
            {
                try
                {
                    // A failure in cleanDirectory is swallowed so that the zip is still built.
                    AppLog.cleanDirectory(exportDir, true, true, true);
                }
                catch (Exception e)
                {
                    // ignore
                }

                // Zipping happens only after all seven passes, so the archive holds every file
                // they wrote; the same callback is handed on to zip.
                StorageManager.INSTANCE.zip(exportFile, exportDir, callback);
                StorageManager.INSTANCE.clearDirectory(exportDir, true);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            // Runs after success, after the null return for an empty export, and when a pass
            // throws.
            StorageManager.INSTANCE.clearDirectory(exportDir, true);
        }

        return exportFile;
    }
}
