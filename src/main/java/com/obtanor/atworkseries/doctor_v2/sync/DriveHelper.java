/*
 * Mirrors local database records to Google Drive as JSON files and applies remote changes back to
 * the database. create stores the Drive client, looks up or creates the root app folder and makes
 * a scratch directory. getOrCreateFolder caches the root and each per-type subfolder in
 * folderCache, so repeated lookups reuse them. uploadEntity writes one record's JSON into its type
 * folder, matched by the additionalId app property, and may also upload, replace or delete a
 * companion key file in a "files" folder. syncAll lists JSON files modified after the stored trial
 * start time through fetchChanges, orders them by type, and applies each through
 * applyRemoteChange. checkRemoteState compares the remote app folder and company files with local
 * state and reports through SyncCallback.
 */
package com.obtanor.atworkseries.doctor_v2.sync;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.GeneratedIds;
import com.google.api.services.sheets.v4.Sheets;
import com.obtanor.atworkseries.doctor_v2.data.Attachment;
import com.obtanor.atworkseries.doctor_v2.data.Company;
import com.obtanor.atworkseries.doctor_v2.data.Customer;
import com.obtanor.atworkseries.doctor_v2.data.DataRecord;
import com.obtanor.atworkseries.doctor_v2.data.Item;
import com.obtanor.atworkseries.doctor_v2.data.LocationData;
import com.obtanor.atworkseries.doctor_v2.data.PaymentData;
import com.obtanor.atworkseries.doctor_v2.data.ProjectData;
import com.obtanor.atworkseries.doctor_v2.data.SyncItem;
import com.obtanor.atworkseries.doctor_v2.data.TemplateNoteData;
import com.obtanor.atworkseries.doctor_v2.data.TemplatePrintData;
import com.obtanor.atworkseries.doctor_v2.data.TransactionData;
import com.obtanor.atworkseries.doctor_v2.db.AppDatabase;
import com.obtanor.atworkseries.doctor_v2.utils.AppPrefs;
import com.obtanor.atworkseries.doctor_v2.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;

class DriveHelper {

    private Context context;
    private Drive drive;
    /**
     * Holds the root folder under the key "appfolder" and each subfolder under the doc type string
     * it was requested with. Nothing in this class removes entries, so a folder is resolved at
     * most once per helper.
     */
    private Map<String, File> folderCache = new HashMap<>();
    private SyncController.SyncCallback listener;
    /**
     * Scratch directory for the JSON bodies that buildFileContent writes; uploadEntity empties it
     * after each successful upload.
     */
    private java.io.File syncDir;

    /**
     * initialize runs before the helper is returned, so any IOException from the Drive lookup or
     * from creating the directory propagates and no helper is handed out.
     */
    public static DriveHelper create(Context context, Drive drive, Sheets sheets, SyncController.SyncCallback l) throws IOException {
        DriveHelper driveHelper = new DriveHelper();
        driveHelper.drive = drive;
        driveHelper.context = context;
        driveHelper.listener = l;
        driveHelper.initialize();

        return driveHelper;
    }

    private void initialize() throws IOException {

        // Passing true makes a missing root folder get created now. The returned folder is not
        // kept; getOrCreateFolder later fetches the root again by the stored account id.
        findAppFolder(true);
        //create temp dir
        syncDir = new java.io.File(AppUtils.getTempDir(context), "device_sync");
        // forceMkdir creates any missing parents and throws if the path exists as a plain file or
        // cannot be created.
        FileUtils.forceMkdir(syncDir);
    }

    /**
     * Maps a record type to the name applyRemoteChange passes to the database as the table, and
     * returns null for any other type so that caller can skip the file. Only two types are
     * renamed: "customer" to "entity" and "tpl_note" to "tpl_notes". Drive folders themselves are
     * requested by the raw type names, not by these results.
     */
    private String typeToFolderName(String type) {
        switch (type) {
            case "company":
                return "company";
            case "customer":
                return "entity";
            case "project":
                return "project";
            case "prefs":
                return "prefs";
            case "item":
                return "item";
            case "transactions":
                return "transactions";
            case "payment":
                return "payment";
            case "attachment":
                return "attachment";
            case "tpl_note":
                return "tpl_notes";
            case "tpl_print":
                return "tpl_print";
            case "location":
                return "location";
        }

        return null;
    }

    /**
     * The folder name comes from getTypeName, while the eligibility check uses getKind. The result
     * is null when SyncTables rejects the kind or when getOrCreateFolder cannot find the root
     * folder.
     */
    private File getFolderFor(DataRecord entity) throws IOException {
        File folder = null;
        String type = entity.getKind();
        if (SyncTables.isSyncTable(type)) {
            folder = getOrCreateFolder(entity.getTypeName());
        }

        return folder;
    }

    /**
     * Returns null for an empty id and also when Drive answers 404, so a key file that is already
     * gone on the remote side is not an error. Any other HTTP status is rethrown.
     */
    private File updateRemoteFile(String fileId, File file,
                                  com.google.api.client.http.FileContent fileContent) throws IOException {
        if (TextUtils.isEmpty(fileId)) {
            return null;
        }

        File resultFile = null;

        try {
            resultFile = drive.files().update(fileId, file, fileContent)
                    .execute();
        } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            if (e.getStatusCode() == 404){
                resultFile = null;
            }else {
                throw e;
            }
        }

        return resultFile;
    }

    /**
     * Returns null without contacting Drive for content when the entity has no folder or no parent
     * id. getParentId is the id stored as additionalId and used to find the remote file,
     * getUpdatedBy is treated as the Drive id of a remote key file, and getCreatedBy is a key path
     * relative to the app root.
     */
    public File uploadEntity(AppDatabase db, DataRecord entity, String androidId) throws IOException {

        File folder = getFolderFor(entity);
        if (folder == null) {
            return null;
        }

        com.google.api.client.http.FileContent fileContent;

        String fileId = entity.getParentId();
        if (fileId == null) {
            return null;
        }

        Map<String, String> entityProperties = buildEntityProperties(entity);

        String googleId = entity.getUpdatedBy();
        String key = entity.getCreatedBy();

        java.io.File keyFile = null;
        boolean keyFileExists = false;


        // The key path is resolved against the app root and kept only when its canonical path
        // stays inside that root. A path such as "../x" therefore leaves keyFile null and
        // keyFileExists false.
        if (key != null) {
            java.io.File candidate = new java.io.File(AppUtils.getAppRootDir(context), key);
            if (isInsideAppRoot(candidate)) {
                keyFile = candidate;
                keyFileExists = keyFile.exists();
            }
        }

        // recreateKey holds when a remote key id exists and either the record is deleted or the
        // record has no local key path. createKey is the second of those cases alone.
        boolean recreateKey = (entity.isDeleted() && googleId != null) ||
                (googleId != null && TextUtils.isEmpty(key));

        boolean createKey = (googleId != null && TextUtils.isEmpty(key));

        boolean uploadKey = false;
        // Both times are truncated to whole minutes before they are compared. For example, a key
        // modified at 600000 ms and an entity stamped 659999 ms are both minute 10, so uploadKey
        // becomes true. An entity stamped 660000 ms is minute 11, so it stays false.
        if (!recreateKey && keyFile != null) {
            //Check time
            long existingKeyLastModified = keyFile.lastModified();
            existingKeyLastModified /= 1000;
            existingKeyLastModified /= 60; //mins

            long entityUpdatedTime = entity.getTimestamp();
            entityUpdatedTime /= 1000;
            entityUpdatedTime /= 60; //mins

            if (existingKeyLastModified >= entityUpdatedTime) {
                uploadKey = true;
            }
        }


        // This is the first upload of a key: a local key file exists, but no remote key id is
        // recorded yet.
        boolean updateSyncDate = keyFileExists && googleId == null;

        // Check if the remote file exists
        File file = findFileByAdditionalId(fileId);
        File result;
        // No remote file carries this additionalId, so a new JSON file is created under the type
        // folder with the full app properties.
        if (file == null) {
            //create new
            entityProperties.put("additionalId", fileId);
            file = new File()
                    .setAppProperties(entityProperties)
                    .setMimeType("application/json")
                    .setName(entity.getFileName())
                    .setParents(Collections.singletonList(folder.getId()));


            // The key is set before buildFileContent so that the serialized JSON already carries
            // the chosen value.
            if (updateSyncDate) {
                entity.setKey(androidId);
            } else if (createKey) {
                entity.setKey(null);
            }

            fileContent = buildFileContent(entity, fileId);
            result = drive.files().create(file, fileContent)
                    .execute();
            // The id from the create response is copied onto file, so the listener and the caller
            // get an object with a Drive id in both branches.
            file.setId(result.getId());
        } else {
            //update
            File metadata = new File()
                    .setName((entity.isDeleted() ? "__" : "") + entity.getFileName());
            file.setAppProperties(entityProperties);

            if (createKey) {
                entity.setKey(null);
            } else if (TextUtils.isEmpty(googleId)) {
                entity.setKey(androidId);
            }

            fileContent = buildFileContent(entity, fileId);
            result = drive.files().update(file.getId(), metadata, fileContent)
                    .execute();
        }

        // At most one branch runs, in priority order updateSyncDate, uploadKey, recreateKey. The
        // key file is named by the entity's parent id, and its fileParentId property points at the
        // JSON file's Drive id.
        if (updateSyncDate || uploadKey || recreateKey) {

            try {
                File keyFolder = getOrCreateFolder("files");

                File fileVal = new File();
                fileVal.setName(entity.getParentId());
                fileVal.setAppProperties(buildAttachmentProperties(file.getId()));


                if (updateSyncDate) {
                    // The new key file is created with androidId as its requested id. The id Drive
                    // returns is then written back through db.updateColumn.
                    fileVal.setId(androidId);
                    if (keyFile != null) {
                        fileContent = new com.google.api.client.http.FileContent("application/x-binary", keyFile);
                        fileVal.setParents(Collections.singletonList(keyFolder.getId()));
                        File keyResult = drive.files().create(fileVal, fileContent).execute();

                        //Store the remote key id
                        key = keyResult.getId();
                        db.updateColumn(entity, key);
                    }
                } else if (uploadKey) {
                    if (keyFile != null) {
                        fileContent = new com.google.api.client.http.FileContent("application/x-binary", keyFile);
                        updateRemoteFile(googleId, fileVal, fileContent);
                    }
                } else if (recreateKey) {
                    deleteRemoteFile(googleId);
                    key = null;
                    db.updateColumn(entity, key);
                }
            }catch (com.google.api.client.googleapis.json.GoogleJsonResponseException ge) {
                ge.printStackTrace();
                if (ge.getStatusCode() != 400){
                    throw ge;
                }
            }
        }

        // Records the Drive id of the uploaded JSON file on the in-memory entity.
        entity.setData(result.getId());

        listener.onFileSynced(file);

        // This runs only when nothing above threw. After a failure the temporary JSON file stays
        // until a later upload succeeds.
        FileUtils.cleanDirectory(syncDir);

        return file;
    }

    /**
     * Returns false for an empty id or a 404, true after a successful delete, and rethrows other
     * HTTP errors.
     */
    private boolean deleteRemoteFile(String id1) throws IOException {

        if (TextUtils.isEmpty(id1)){
            return false;
        }

        try {
            drive.files().delete(id1).execute();
        }catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            if (e.getStatusCode() == 404) {
                return false;
            }else{
                throw e;
            }
        }
        return true;
    }

    /**
     * id must name a Drive folder called the app folder name. A failed lookup is logged and
     * handled the same as a missing folder.
     */
    public void checkRemoteState(AppDatabase db, final String id, final SyncCallback callback) throws IOException {

        File appRootFolder = null;
        if (id != null) {
            try {
                File folder = drive.files().get(id).execute();
                if (folder != null && "doctor_at_work".equals(folder.getName())) {
                    appRootFolder = folder;
                }
            } catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
                e.printStackTrace();
            }
        }

        // Without a usable root, the trial state is cleared and the caller gets every folder that
        // matches the app folder query, so it can pick one.
        if (appRootFolder == null) {
            // Folder does not exists
            AppPrefs.clearTrialState(context);
            callback.onAppFoldersListed(listAppFolderFiles());
            return;
        }

        // Check companies match
        SyncItem current = db.getCurrentCompany();
        ArrayList<File> companies = listFilesByDocType("company");
        if (!companies.isEmpty()) {
            for (File result1 : companies) {
                Map<String, String> titleMap = result1.getAppProperties();
                if (titleMap != null) {
                    String key = titleMap.get("additionalId");
                    if (key != null && key.equals(current.getParentId())) {
                        // nothing to change
                        callback.onNoChange(false);
                        return;
                    }
                }
            }
            //The current company does not exist remotely
            callback.onCloudStateChanged(true);
            return;
        }
        callback.onNoChange(true);
    }

    /**
     * The folder stored under the account id wins when Drive returns it. An HTTP error there is
     * logged, and the method falls back to a name search in which a shared folder is taken at
     * once; otherwise the first plain match is used. A folder is created only when createFolder is
     * true and nothing was found.
     */
    private File findAppFolder(boolean createFolder) throws IOException {
        File appFolder = null;
        String accountId = null;
        try{
            accountId = AppPrefs.getAccountId(context);
            if (accountId != null) {
                appFolder = drive.files().get(accountId).execute();
                if (appFolder != null){
                    return appFolder;
                }
            }
        }catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
            e.printStackTrace();
        }

        String query = buildAppFolderQuery();
        FileList result = drive.files().list()
                .setQ(query)
                .setFields("nextPageToken, files(id, name, shared, sharingUser)")
                .execute();
        for (File file : result.getFiles()) {

            if (file.getShared()){
                //This is the folder to use.
                appFolder = file;
                break;
            }
            if (file.getName().equals("doctor_at_work") &&
                    appFolder == null) {
                appFolder = file;
            }
        }

        if (appFolder == null && createFolder) {
            // Create app folder
            appFolder = createAppFolder();
        }
        return appFolder;
    }

    /**
     * Produces "mimeType = 'application/vnd.google-apps.folder' and name = 'doctor_at_work' and
     * trashed = false ", matching non-trashed folders with the app folder name.
     */
    @NonNull
    private String buildAppFolderQuery() {
        StringBuffer buf = new StringBuffer();
        buf
                .append("mimeType") .append(" = ").append("'application/vnd.google-apps.folder'").append(" and ")
                .append("name").append(" = ").append("'doctor_at_work'").append(" and ")
                .append("trashed").append(" = ").append("false ");
        return buf.toString();
    }

    /**
     * Uses the same query as findAppFolder but returns every result unfiltered, without preferring
     * a shared folder.
     */
    private List<File> listAppFolderFiles() throws IOException {
        List<File> result = new ArrayList<>();
        String query = buildAppFolderQuery();
        FileList files = drive.files().list()
                .setQ(query)
                .setFields("nextPageToken, files(id, name, shared, sharingUser)")
                .execute();
        for (File file : files.getFiles()) {
            result.add(file);
        }
        return result;
    }

    /**
     * No parent is set, so the folder is created at the top level of the user's Drive. The
     * response is limited to id and appProperties.
     */
    private File createAppFolder() throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName("doctor_at_work");
        fileMetadata.setMimeType("application/vnd.google-apps.folder");

        return drive.files().create(fileMetadata)
                .setFields("id, appProperties")
                .execute();
    }


    /**
     * Blank instances serve as parsers through toContentValues. The switch covers the same eleven
     * types as typeToFolderName, so a type that passes that check never gets null here.
     */
    private DataRecord createEntity(String type) {
        switch (type) {
            case "customer":
                return new Customer();
            case "project":
                return new ProjectData();
            case "item":
                return new Item();
            case "company":
                return new Company();
            case "prefs":
                return new PrefsRecord();
            case "transactions":
                return new TransactionData();
            case "payment":
                return new PaymentData();
            case "attachment":
                return new Attachment();
            case "tpl_note":
                return new TemplateNoteData();
            case "tpl_print":
                return new TemplatePrintData();
            case "location":
                return new LocationData();
        }
        return null;
    }

    /**
     * The column names are taken from entity.getKey and entity.getTableName. A download happens
     * only when the values carry both a local path and a remote file id, and the path resolves
     * inside the app root; the remote bytes then overwrite the local file.
     */
    private void downloadAttachment(ContentValues cv, DataRecord entity) throws IOException {

        String keyFileCol = entity.getKey();
        String docIdCol = entity.getTableName();
        String localDocUri = cv.containsKey(keyFileCol) ? cv.getAsString(keyFileCol) : null;


        //If has a google file id then download new key
        String remoteFileId = cv.containsKey(docIdCol) ? cv.getAsString(docIdCol) : null;

        boolean uriBlank = AppUtils.isBlank(localDocUri);
        boolean fileIdBlank = AppUtils.isBlank(remoteFileId);

        //both not blank then update
        if (!uriBlank && !fileIdBlank) {
            java.io.File downloadTo = new java.io.File(AppUtils.getAppRootDir(context), localDocUri);
            if (!isInsideAppRoot(downloadTo)) {
                return;
            }
            if (!downloadTo.exists()) {
                // Missing parent directories are created first because FileOutputStream does not
                // create them.
                downloadTo.getParentFile().mkdirs();
                downloadTo.createNewFile();
            }
            try (FileOutputStream outputStream = new FileOutputStream(downloadTo)) {
                drive.files().get(remoteFileId)
                        .executeMediaAndDownloadTo(outputStream);
            }

        } else if (TextUtils.isEmpty(remoteFileId) && TextUtils.isEmpty(localDocUri)) {

        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the check. The separator is appended
     * so that a root of "/data/app" does not accept "/data/app2/x", and the root directory itself
     * fails the check.
     */
    private boolean isInsideAppRoot(java.io.File file) throws IOException {
        String rootPath = new java.io.File(AppUtils.getAppRootDir(context), ".").getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = rootPath.endsWith(java.io.File.separator) ? rootPath : rootPath + java.io.File.separator;
        return filePath.startsWith(prefix);
    }

    /**
     * additionalId links the Drive file to the record, docType is what applyRemoteChange and
     * listFilesByDocType filter on, and appName is what fetchChanges requires.
     */
    private Map<String, String> buildEntityProperties(DataRecord entity) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("dbVersion", Integer.toString(7));
        properties.put("additionalId", entity.getParentId());
        properties.put("docType", entity.getTypeName());
        properties.put("appName", "doctor_at_work");
        return properties;
    }

    /**
     * fileParentId stores the Drive id of the entity's JSON file, linking the key file back to it.
     */
    private Map<String, String> buildAttachmentProperties(String entityId) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("fileParentId", entityId);
        properties.put("docType", "file_attachment");
        properties.put("appName", "doctor_at_work");
        return properties;
    }

    /**
     * The temporary file is named after fileId inside syncDir and stays there until uploadEntity
     * cleans the directory.
     */
    @NonNull
    private com.google.api.client.http.FileContent buildFileContent(DataRecord entity, String fileId) {
        java.io.File tmpFile = AppUtils.writeTextFile(syncDir, fileId, entity.toJson());
        return new com.google.api.client.http.FileContent("application/json", tmpFile);
    }

    /**
     * Only the id is requested, so the returned File has no name. getOrCreateFolder caches it as
     * it is.
     */
    private File createSubfolder(String name, File app) throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(name);
        fileMetadata.setParents(Collections.singletonList(app.getId()));
        fileMetadata.setMimeType("application/vnd.google-apps.folder");

        File file = drive.files().create(fileMetadata)
                .setFields("id")
                .execute();

        return file;
    }

    /**
     * The cutoff is the stored trial start time formatted in UTC to the second. A stored time of 0
     * gives "1970-01-01T00:00:00", which matches every file.
     */
    public ArrayList<File> fetchChanges() throws IOException {

        long trialStartTime = AppPrefs.getTrialStartTime(context);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTime = sdf.format(new Date(trialStartTime));

        // Each call may create a missing subfolder. After the first call per type, the answer
        // comes from folderCache.
        File companyFolder = getOrCreateFolder("company");
        File customerFolder = getOrCreateFolder("customer");
        File projectFolder = getOrCreateFolder("project");
        File prefsFolder = getOrCreateFolder("prefs");
        File tplNoteFolder = getOrCreateFolder("tpl_note");
        File tplPrintFolder = getOrCreateFolder("tpl_print");
        File itemFolders = getOrCreateFolder("item");
        File transactionFolder = getOrCreateFolder("transactions");
        File paymentFolder = getOrCreateFolder("payment");
        File attachmentFolder = getOrCreateFolder("attachment");
        File locationFolder = getOrCreateFolder("location");


        // The parent clauses are joined with "or" inside parentheses so that the trashed,
        // mimeType, appName and modifiedTime conditions added below apply to every folder.
        StringBuffer foldersCheck = new StringBuffer();
        foldersCheck
                .append("(")
                .append(" '").append(companyFolder.getId()).append("' in parents ")
                .append(" or '").append(customerFolder.getId()).append("' in parents ")
                .append(" or '").append(projectFolder.getId()).append("' in parents ")
                .append(" or '").append(prefsFolder.getId()).append("' in parents ")
                .append(" or '").append(tplNoteFolder.getId()).append("' in parents ")
                .append(" or '").append(tplPrintFolder.getId()).append("' in parents ")
                .append(" or '").append(itemFolders.getId()).append("' in parents ")
                .append(" or '").append(transactionFolder.getId()).append("' in parents ")
                .append(" or '").append(paymentFolder.getId()).append("' in parents ")
                .append(" or '").append(attachmentFolder.getId()).append("' in parents ")
                .append(" or '").append(locationFolder.getId()).append("' in parents ")
                .append(")");

        StringBuffer fileQuery = new StringBuffer();
        fileQuery
                .append(foldersCheck).append(" and ")
                .append(" trashed = false and ")
                .append("mimeType = ").append("'").append("application/json").append("'")
                .append(" and ")
                .append("appProperties has")
                .append(" { ")
                .append(" key='").append("appName").append("' and ")
                .append(" value='").append("doctor_at_work").append("' }")
                .append(" and ")
                .append(" modifiedTime > '").append(currentTime).append("' ");

        ArrayList<File> allFiles = new ArrayList<>();

        String pageToken = null;
        // Reads pages until Drive returns no nextPageToken. Results are ordered oldest
        // modification first.
        do {
            FileList result = drive.files().list()
                    .setQ(fileQuery.toString())
                    .setOrderBy("modifiedTime asc")
                    .setFields("nextPageToken, files(id, name, appProperties, parents)")
                    .setPageToken(pageToken)
                    .execute();

            for (File file1 : result.getFiles()) {
                allFiles.add(file1);
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);

        // Every one of the eleven folders must be registered before groupByFolder, because that
        // method reads the id of each one. The regrouping then fixes the apply order by type while
        // keeping modification order within each type.
        DriveChanges changes = DriveChanges.getInstance()
                .addFolder("company", companyFolder)
                .addFolder("customer", customerFolder)
                .addFolder("project", projectFolder)
                .addFolder("prefs", prefsFolder)
                .addFolder("tpl_note", tplNoteFolder)
                .addFolder("tpl_print", tplPrintFolder)
                .addFolder("item", itemFolders)
                .addFolder("transactions", transactionFolder)
                .addFolder("payment", paymentFolder)
                .addFolder("attachment", attachmentFolder)
                .addFolder("location", locationFolder)
                .groupByFolder(allFiles);


        ArrayList<File> returnFiles = changes.getAllChanges();
        for (File returnFile : returnFiles) {
        }

        return returnFiles;
    }

    /**
     * A count of zero or less returns an empty list without a Drive call.
     */
    public List<String> generateRemoteIds(int numberOfIds) throws IOException {
        List<String> ids = new ArrayList<>();
        if (numberOfIds > 0) {
            GeneratedIds gids = drive.files().generateIds().setCount(numberOfIds)
                    .execute();
            if (gids != null) {
                ids = gids.getIds();
            }
        }

        return ids;
    }

    /**
     * The search is not restricted to the app folders. Only the first result of the first page is
     * returned, and null means no file carries that additionalId.
     */
    public File findFileByAdditionalId(String entityId) throws IOException {
        StringBuffer query = new StringBuffer();
        query.append("mimeType='application/json' and ");
        query.append("trashed = false and ");
        query.append("appProperties has { key='additionalId' and value='" + entityId + "' } ");
        FileList result = drive.files().list()
                .setQ(query.toString())
                .setFields("nextPageToken, files(id, name, appProperties)")
                .execute();
        for (File file : result.getFiles()) {
            return file;
        }

        return null;
    }

    public File getOrCreateFolder(String docType) throws IOException {


        // The root is fetched by the stored account id once and then served from the cache. An
        // HTTP error from that fetch is not caught here and propagates to the caller.
        File appFolder = folderCache.get("appfolder");
        if (appFolder == null) {
            String accountId = AppPrefs.getAccountId(context);
            appFolder = drive.files().get(accountId).execute();

            if (appFolder != null) {
                folderCache.put("appfolder", appFolder);
            }
        }

        if (appFolder != null) {
            if (folderCache.containsKey(docType)) {
                return folderCache.get(docType);
            }

            File folder = null;

            // Query for a single folder with this name.
            StringBuffer query = new StringBuffer();
            query
                    .append(" mimeType").append(" = ").append("'application/vnd.google-apps.folder'").append(" and ")
                    .append(" name").append(" = ").append("'" + docType + "'").append(" and ")
                    .append(" trashed").append(" = ").append("false").append(" and ")
                    .append("'" + appFolder.getId() + "' in parents ");

            FileList result = drive.files().list()
                    .setQ(query.toString())
                    .setFields("nextPageToken, files(id, name)")
                    .execute();
            for (File file : result.getFiles()) {
                if (file.getName().equals(docType)) {
                    folder = file;
                    break;
                }
            }
            if (folder == null) {
                folder = createSubfolder(docType, appFolder);
            }
            if (folder != null) {
                folderCache.put(docType, folder);
            }
            return folder;

        } else {
            // Reached only when the root lookup gave no folder. The failure goes to the listener,
            // and callers receive null.
            listener.onSyncFailed(new Exception("doctor_at_work is missing in Drive."));
            return null;
        }
    }

    /**
     * The whole body is buffered in memory and decoded with the platform default charset, which is
     * UTF-8 on Android.
     */
    public String downloadFileContent(String fileId) throws IOException {

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        drive.files().get(fileId)
                .executeMediaAndDownloadTo(outputStream);

        return new String(outputStream.toByteArray());
    }

    /**
     * A file must sit in the type's folder and also carry a matching docType property to be
     * listed. The folder lookup inside the loop is served from the cache after the first page.
     */
    public ArrayList<File> listFilesByDocType(String docType) throws IOException {

        ArrayList<File> files = new ArrayList<>();

        StringBuffer query;
        String pageToken = null;
        do {
            File docTypeFolder = getOrCreateFolder(docType);

            query = new StringBuffer();
            query.append(" mimeType = 'application/json' and ");
            query.append(" trashed = false and ");
            query.append(" '" + docTypeFolder.getId() + "' in parents and ");
            query.append(" appProperties has { key='docType' and value='" + docType + "'} ");

            FileList result = drive.files().list()
                    .setQ(query.toString())
                    .setFields("nextPageToken, files(id, name, appProperties)")
                    .setPageToken(pageToken)
                    .execute();

            for (File file : result.getFiles()) {
                files.add(file);
            }
            pageToken = result.getNextPageToken();
        } while (pageToken != null);

        return files;
    }

    /**
     * The total is reported once before any change is applied. currentTime is taken once, so every
     * record written in one pass gets the same timestamp. first marks a fresh restore and changes
     * how applyRemoteChange treats deletions and existing rows.
     */
    public void syncAll(AppDatabase db, boolean first) throws IOException {

        this.listener.onSyncBegin();

        ArrayList<File> changedFiles = fetchChanges();
        int totalChanges = changedFiles.size();

        this.listener.onProgress(totalChanges);

        long currentTime = System.currentTimeMillis();
        int index = 0;
        while (index < changedFiles.size()) {
            File file = changedFiles.get(index);
            applyRemoteChange(db, file, first, currentTime);

            index++;
        }

        this.listener.onSyncFinished();
    }

    private void applyRemoteChange(AppDatabase db, File file, boolean first, long timestamp) throws IOException {


        // Files without app properties or with an unknown docType are skipped before any content
        // is downloaded.
        Map<String, String> prop = file.getAppProperties();
        if (prop == null) {
            return;
        }

        String recordId = prop.get("additionalId");
        String docType = prop.get("docType");
        if (docType == null || typeToFolderName(docType) == null) {
            return;
        }

        String jsonString = downloadFileContent(file.getId());
        // The remote JSON is parsed once here to read utime and isdel. The update and insert paths
        // parse it again into the values they write.
        ContentValues cv = createEntity(docType).toContentValues(docType, jsonString);

        String creatorId = null;
        boolean isDeleted = false;

        creatorId = cv.containsKey("utime") ?
                cv.getAsString("utime") : null;

        DataRecord localEntity;

        isDeleted = "true".equals(cv.getAsString("isdel")) ? true : false;

        String table = typeToFolderName(docType);
        if (table == null) {
            return;
        }

        boolean changed = false;

        // Incremental sync looks up the local row by type and additionalId. A remote deletion
        // removes that row and its key file, but only when the key path stays inside the app root.
        if (!first) {
            localEntity = db.getByType(docType, recordId);

            if (isDeleted) {
                if (localEntity != null) {
                    db.deleteById2(localEntity.getKind(), localEntity.getId());
                    String key = localEntity.getCreatedBy();
                    if (!TextUtils.isEmpty(key)) {
                        java.io.File keyFile = new java.io.File(AppUtils.getAppRootDir(context), key);
                        if (isInsideAppRoot(keyFile) && keyFile.exists()) {
                            keyFile.delete();
                        }
                    }
                }

            } else {
                if (localEntity != null) {
                    if (!TextUtils.isEmpty(creatorId)) {
                        //Remotely updated record
                        long creatorDate = new Long(creatorId);
                        long tsCreatorDate = localEntity.getTimestamp();
                        // The remote utime must be strictly newer than the local timestamp. For
                        // example, remote 5000 against local 4000 applies the update, while equal
                        // values leave the row unchanged.
                        if (creatorDate > tsCreatorDate) {
                            ContentValues values = localEntity.toContentValuesWithId(jsonString);
                            if (values != null) {
                                // isdel, uby, cby and ctime come from the remote values. sti and
                                // utime are set to the sync pass time, so the local utime becomes
                                // the pass time rather than the remote one.
                                values.put("isdel", cv.getAsBoolean("isdel") ? 1 : 0);
                                values.put("uby", cv.getAsString("uby"));
                                values.put("cby", cv.getAsString("cby"));
                                values.put("ctime", cv.getAsString("ctime"));
                                values.put("sti", timestamp);
                                values.put("utime", timestamp);
                                db.updateRecord(localEntity, table, values, timestamp);

                                changed = true;
                                downloadAttachment(cv, localEntity);
                            }
                        }
                    }
                } else {
                    //New synced
                    localEntity = createEntity(docType);
                    ContentValues values = createEntity(docType).toContentValues(docType, jsonString);
                    values.put("idext", recordId);
                    if (values != null) {
                        values.put("sti", timestamp);
                        values.put("ctime", timestamp);
                        values.put("utime", timestamp);

                        db.insertRecord(table, values, file.getId(), timestamp);
                        downloadAttachment(cv, localEntity);
                    }
                }
                // changed is true only when an existing row was updated; inserts report false.
                // Returning here means this path skips the final onSyncBusy call.
                listener.onSyncBusy(changed);
                return;
            }
        } else {
            //After a fresh restore from drive deleted records are skipped
            if (isDeleted) {
                return;
            }
            localEntity = createEntity(docType);
            ContentValues values = localEntity.toContentValues(docType, jsonString);
            values.put("idext", recordId);
            if (values != null) {
                db.insertRecord(table, values, file.getId(), timestamp);
                downloadAttachment(cv, localEntity);
            }
        }


        listener.onSyncBusy(false);
    }

    /**
     * Buckets changed files by the folder of their first parent so getAllChanges can return them
     * grouped by type. The payment folder's files go into acctTrans.
     */
    private static class DriveChanges extends HashMap<String, String> {
        ArrayList<File> updatedFiles;
        ArrayList<String> deletedSyncIds;

        HashMap<String, File> folders = new HashMap<>();

        ArrayList<File> company = new ArrayList<>();
        ArrayList<File> customer = new ArrayList<>();
        ArrayList<File> project = new ArrayList<>();

        ArrayList<File> prefs = new ArrayList<>();
        ArrayList<File> tplNotes = new ArrayList<>();
        ArrayList<File> tplPrints = new ArrayList<>();

        ArrayList<File> item = new ArrayList<>();
        ArrayList<File> transaction = new ArrayList<>();
        ArrayList<File> acctTrans = new ArrayList<>();
        ArrayList<File> attachment = new ArrayList<>();
        ArrayList<File> location = new ArrayList<>();


        public DriveChanges(ArrayList<File> uf, ArrayList<String> df) {
            updatedFiles = uf;
            deletedSyncIds = df;
        }

        DriveChanges() {

        }

        public static DriveChanges getInstance() {
            return new DriveChanges();
        }

        /**
         * Returns this, so registrations can be chained. The names must be the exact keys that
         * groupByFolder reads.
         */
        public DriveChanges addFolder(String name, File folder) {
            this.folders.put(name, folder);

            return this;
        }

        /**
         * Builds a new list on each call in this order: company, location, prefs, tpl notes, tpl
         * prints, customer, project, item, transactions, payment, attachment.
         */
        public ArrayList<File> getAllChanges() {
            ArrayList<File> all = new ArrayList<>();
            all.addAll(company);
            all.addAll(location);
            all.addAll(prefs);
            all.addAll(tplNotes);
            all.addAll(tplPrints);

            all.addAll(customer);
            all.addAll(project);
            all.addAll(item);
            all.addAll(transaction);
            all.addAll(acctTrans);
            all.addAll(attachment);

            return all;
        }

        public int getTotalChanges() {
            int total = updatedFiles.size() + deletedSyncIds.size();

            return total;
        }

        /**
         * Only the first parent id is compared, and it relies on parents being among the fields
         * fetchChanges requests. A file whose first parent matches no registered folder is left
         * out of every bucket.
         */
        public DriveChanges groupByFolder(ArrayList<File> files) {

            for (File file : files) {
                String id = file.getParents().get(0);
                if (folders.get("company").getId().equals(id)) {
                    company.add(file);
                }
                if (folders.get("customer").getId().equals(id)) {
                    customer.add(file);
                }
                if (folders.get("project").getId().equals(id)) {
                    project.add(file);
                }
                if (folders.get("prefs").getId().equals(id)) {
                    prefs.add(file);
                }
                if (folders.get("tpl_note").getId().equals(id)) {
                    tplNotes.add(file);
                }
                if (folders.get("tpl_print").getId().equals(id)) {
                    tplPrints.add(file);
                }
                if (folders.get("item").getId().equals(id)) {
                    item.add(file);
                }
                if (folders.get("transactions").getId().equals(id)) {
                    transaction.add(file);
                }
                if (folders.get("payment").getId().equals(id)) {
                    acctTrans.add(file);
                }
                if (folders.get("attachment").getId().equals(id)) {
                    attachment.add(file);
                }
                if (folders.get("location").getId().equals(id)) {
                    location.add(file);
                }
            }

            return this;
        }
    }


    /**
     * Reports the outcome of checkRemoteState. This interface is separate from the SyncController
     * callback that the rest of the class uses as listener.
     */
    public interface SyncCallback {
        void onCloudStateChanged(boolean newCompanyFound);

        void onNoChange(boolean remoteEmpty);

        void onAppFoldersListed(List<File> fileList);
    }
}
