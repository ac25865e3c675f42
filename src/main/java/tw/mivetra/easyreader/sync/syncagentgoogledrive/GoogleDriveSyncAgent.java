/*
 * Mirrors sites, favorite categories, favorites, bookmarks and read logs between a local content
 * provider and text files in a Drive folder tree, and sets the next run with AlarmManager.
 * handleSyncRequest is the entry point: it gets the last signed-in account, builds the Drive
 * service, checks for dirty rows, and finds or creates the root folder. It then runs one routine
 * or, for the scheduled command 1008, syncItems for every enabled item. Each routine pushes dirty
 * local rows to the cloud, then pulls files changed since its own stored last-sync time (widened
 * by 36 hours), and keeps whichever side has the newer item timestamp. Each text file written here
 * holds its JSON as content, and a description made of the URL-encoded upload time, the separator
 * and the JSON. One SyncError per run is set by the first failure, checked through hasError before
 * later steps, and cleared by onSyncFinished together with the cached provider client.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.provider.SyncProviderContract;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

import tw.mivetra.easyreader.sync.syncagentgoogledrive.model.Bookmark;
import tw.mivetra.easyreader.sync.syncagentgoogledrive.model.Fav;
import tw.mivetra.easyreader.sync.syncagentgoogledrive.model.FavCat;
import tw.mivetra.easyreader.sync.syncagentgoogledrive.model.ReadLog;
import tw.mivetra.easyreader.sync.syncagentgoogledrive.model.Site;

/**
 * Syncs sites, favorites, bookmarks and read logs with Google Drive.
 * <p>
 * Sync option: 0 both ways, 1 local to cloud only, 2 cloud to local only.
 */
public class GoogleDriveSyncAgent {
    /**
     * Guards creation of the singleton in getInstance and the write of the last sync time in
     * setLastSyncTime. getLock hands out the same object, so code outside this class can serialize
     * on it too.
     */
    private static final Object lock = new Object();
    /**
     * Joins the upload time and the JSON in each text file's description, as in 5000 + separator +
     * {...}. split reads it as a regular expression, but it has no metacharacters, so it matches
     * literally. A body that itself contains the separator splits into more than two parts, and
     * every reader treats that as unreadable.
     */
    private static final String separator = "~!@#";
    /**
     * Used only by formatDate for log lines. No time zone is set, so times print in the device's
     * default zone.
     */
    private static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
    /**
     * Indexed directly by the sync option in getOptionLabel: 0 gives "<->", 1 gives "->" and 2
     * gives "<-". Options must stay in the range 0 to 2.
     */
    private static final String[] arrowSymbols = new String[]{"<->", "->", "<-"};
    /**
     * Labels for commands 1001 through 1010, indexed by command minus 1001 in getCommandLabel. For
     * example 1003 maps to index 2, "Bookmarks", and 1008 maps to index 7, "Schedule".
     */
    private static final String[] commandNames = new String[]{"Sites", "Favcats and favs", "Bookmarks", "Readlogs", "Favs and readlogs",
            "Reset", "Query timestamp", "Schedule", "Stop", "Options"};
    /**
     * Renders the bounds of the modifiedTime filters in Drive queries. formatUtcDate sets UTC
     * before each use, so formatUtcDate(0) gives "1970-01-01T00:00:00".
     */
    private static final SimpleDateFormat utcDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Created lazily by getInstance. Per-run state (error, provider client, Drive service) lives
     * in this single object and carries over between requests until onSyncFinished resets it.
     */
    private static GoogleDriveSyncAgent instance = null;
    /**
     * Set at the start of each request that gets past the -1 check, true only for the scheduled
     * command 1008. isSyncing reports it.
     */
    private static boolean syncing = false;
    /**
     * Taken from the first getInstance call. Later calls that pass another logger still get the
     * first instance and keep logging through the first logger.
     */
    private final Logger logger;
    /**
     * Built once in initDriveService and used by signOut. It is null until the first request has
     * passed the account check.
     */
    private GoogleSignInClient signInClient;
    /**
     * Rebuilt by initDriveService on every request for the signed-in account. Every Drive call
     * goes through drive(), so initDriveService must run before any of them.
     */
    private Drive drive;
    /**
     * Holds the first error of a run. recordError ignores later errors, hasError reads this field
     * to stop further steps, and onSyncFinished sets it back to null.
     */
    private SyncError syncError = null;
    /**
     * Cached by acquireProviderClient and shared by all routines of a run. onSyncFinished closes
     * it and sets it to null, so the next run acquires a new one.
     */
    private ContentProviderClient providerClient = null;

    /**
     * Private, so getInstance is the only way to create the agent.
     */
    private GoogleDriveSyncAgent(Logger logger) {
        this.logger = logger;
        logger.debug("create sync service");
    }

    /**
     * Resolves the favcats and favs folders under the root, creating each one when absent and
     * deleting same-named extra copies, then passes both folders to syncFavCats. A null lookup
     * result ends the method without syncing. Any exception, including Drive and provider failures
     * thrown by syncFavCats, becomes the run's error through handleError.
     */
    private void syncFavCatsAndFavs(Context context, File rootFolder, final boolean fullsync) {
        if (isOffline(context)) {
            return;
        }

        try {
            List<File> catFolders = findFolders(rootFolder, "favcats");
            if (catFolders == null) return;
            File catFolder = findOrCreateFolder(rootFolder, "favcats", true, catFolders).file;
            List<File> favFolders = findFolders(rootFolder, "favs");
            if (favFolders == null) return;
            File favFolder = findOrCreateFolder(rootFolder, "favs", true, favFolders).file;
            syncFavCats(context, catFolder, favFolder, fullsync);
        } catch (Exception e) {
            handleError(context, e);
        }
    }

    /**
     * Handles command 1005. It runs the favorites sync and then the read-log sync, each only when
     * its code ("11" or "13") appears in the stored comma-separated item list. For example, the
     * items "11,14" run only the favorites part here; the sites code is not looked at by this
     * method.
     */
    private void syncFavsAndReadLogs(Context context, File rootFolder, final boolean fullsync) {
        String items = SyncUtils.getSyncItems(context);

        if (TextUtils.isEmpty(items)) {
            return;
        }

        String[] parts = items.split(",");

        // A list made only of commas, such as ",", splits to an empty array because trailing empty
        // strings are dropped, so this check ends the method.
        if (parts.length == 0) {
            return;
        }

        // The map is used only as a set of item codes, so repeated codes collapse into one entry.
        HashMap<String, Boolean> map = new HashMap<>(parts.length);
        for (String s : parts) {
            map.put(s, true);
        }

        if (map.containsKey("11")) {
            syncFavCatsAndFavs(context, rootFolder, fullsync);
        }

        if (map.containsKey("13")) {
            syncReadLogsIfEnabled(context, rootFolder, fullsync);
        }
    }

    /**
     * Runs four passes in order: dirty local categories to the cloud, changed cloud categories to
     * local, then the same two passes for favorites. Because categories come first, the favorites
     * push sees the categories just pulled when it checks a cloud category with FavCat.getFavCat.
     * Categories and favorites each have their own last-sync time. Each time is saved only when no
     * provider batch in that pull failed. Drive and provider exceptions propagate to
     * syncFavCatsAndFavs.
     */
    private void syncFavCats(Context context, File catFolder, File favFolder, boolean fullsync) throws RemoteException, IOException {
        int option = SyncUtils.getSyncOption(context);
        long now = System.currentTimeMillis();
        long lastSyncTime = SyncUtils.getFavCatsLastSync(context);

        // A negative stored time or a full sync resets the window to 0. With 0, the pull queries
        // below drop their lower time bound and list every file up to now. The fullsync flag is
        // also passed to FavCat.getFavCats.
        if (lastSyncTime < 0 || fullsync) lastSyncTime = 0;

        logger.debug("Favcats sync - lastsync: {} <===", formatDate(lastSyncTime));

        if (isOffline(context)) {
            return;
        }

        // The client stays cached for the later routines of this run. A null result means error
        // 8002 has already been recorded.
        ContentProviderClient client = acquireProviderClient(context);

        if (client == null) {
            return;
        }

        try {
            // favcats: local to cloud
            if (option != 2) {
                // Push pass, skipped for option 2 (cloud to local only). With option 2 the else
                // branch calls FavCat.cleanDeletedAndDirty instead.
                List<FavCat> favcats = FavCat.getFavCats(client, fullsync);

                if (!favcats.isEmpty()) {
                    int countNew = 0, countUpdate = 0, countDeleteTrash = 0, countUnTrash = 0, countDeleteDel = 0,
                            countDBUpdate = 0, countDBDelete = 0;
                    for (FavCat fav : favcats) {
                        // Looks up the cloud file named by the category id. The query includes
                        // trashed files and returns at most five matches, newest modifiedByMeTime
                        // first.
                        List<File> files = findTextFiles(catFolder, fav.cat_id);

                        // A null list (no files field in the response) skips this category without
                        // calling notDirty, so its dirty flag stays set.
                        if (files == null) {
                            continue;
                        } else if (files.isEmpty()) {  // not found
                            // A category that was deleted locally and never reached the cloud has
                            // no file to trash, so only the local row is removed.
                            if (fav.deleted) {
                                FavCat.delete(client, fav.cat_id);
                                continue;
                            }
                            uploadTextFile(catFolder, fav.cat_id, fav.toJson());
                            countNew++;
                        } else {
                            // duplicate files
                            DedupResult res = deduplicateFiles(files, false);
                            // deduplicateFiles keeps the file with the largest description
                            // timestamp and deletes the others. res.count is the number of
                            // deletions that succeeded.
                            File favcat = res.file;

                            countDeleteDel += res.count;

                            FavCat dest = null;
                            if (favcat != null) {
                                // The decoded description must split into exactly the upload time
                                // and the JSON. Anything else is deleted, and dest stays null, so
                                // the category is treated as absent from the cloud.
                                String[] contents = splitDescription(favcat.getDescription(), true);
                                if (contents.length == 2) {
                                    dest = SyncUtils.fromJson(contents[1], FavCat.class);
                                } else {
                                    deleteFile(favcat);
                                    countDeleteDel++;
                                }
                            }

                            // Covers a cloud file that was unreadable after dedup. It is handled
                            // like the not-found case: a deleted row is dropped, and a live row is
                            // uploaded as a new file.
                            if (dest == null) {
                                if (fav.deleted) {
                                    FavCat.delete(client, fav.cat_id);
                                    continue;
                                }
                                uploadTextFile(catFolder, fav.cat_id, fav.toJson());
                                countNew++;
                            } else if (fav.timestamp < dest.timestamp) {
                                if (option == 0) {
                                    if (isTrashed(favcat)) {
                                        FavCat.delete(client, fav.cat_id);
                                        countDBDelete++;
                                    } else {
                                        FavCat.update(client, fav.cat_id, dest.toCv(true));
                                        countDBUpdate++;
                                    }
                                    continue;
                                }
                            } else if (fav.timestamp > dest.timestamp) {
                                // When the local copy is newer, the file is rewritten and trashed
                                // or restored to match the local deleted flag. A deleted row is
                                // then removed, because the trashed file now carries the deletion
                                // to other devices.
                                updateFile(favcat, fav.toJson(), fav.deleted);
                                if (fav.deleted) {
                                    // isTrashed reads metadata fetched before updateFile, so it
                                    // reports the file's state before this push. For example, a
                                    // local deletion of a live file counts one new trash. A file
                                    // that was already trashed adds nothing.
                                    if (!isTrashed(favcat)) {
                                        countDeleteTrash++;
                                    }
                                    FavCat.delete(client, fav.cat_id);
                                    continue;
                                } else if (isTrashed(favcat)) {
                                    countUnTrash++;
                                } else {
                                    countUpdate++;
                                }
                            }
                        }

                        // Reached when the timestamps are equal, after an upload or push, or when
                        // option 1 leaves a newer cloud copy untouched.
                        FavCat.notDirty(client, fav.cat_id);
                    }

                    if (countNew + countUpdate + countDeleteTrash + countUnTrash + countDeleteDel > 0) {
                        logger.info("To cloud: new({}), update({}), trashed({}), untrashed({}), deleted({}))",
                                countNew, countUpdate, countDeleteTrash, countUnTrash, countDeleteDel);
                    }

                    if (countDBUpdate + countDBDelete > 0) {
                        logger.info("To DB: update({}), deleted({})", countDBUpdate, countDBDelete);
                    }
                }
            } else {
                FavCat.cleanDeletedAndDirty(client);
            }

            // favcats: cloud to local
            boolean saveLastSync = true;
            // Starts at now and then follows the modifiedByMeTime of each file handled. Files come
            // oldest first, so it ends at the latest one seen, and that value becomes the next
            // lower bound.
            long curTimestamp = now;
            if (option != 1) {
                HashMap<String, File> nmap = new HashMap<>();
                ArrayList<String> deletes = new ArrayList<>();
                ArrayList<File> cats = new ArrayList<>();
                String nextPageToken = null;
                int countDeleteDel = 0, countDeleteTrash = 0, countUpdate = 0,
                        countDBNew = 0, countDBUpdate = 0, countDBDelete = 0;

                do {
                    // Clears the grouping map on each page, so same-named files are matched only
                    // within one page.
                    nmap.clear();

                    // An error recorded by an earlier page, or a lost connection, stops paging.
                    // The stored time is still saved below unless a provider batch failed.
                    if (hasError() || isOffline(context)) {
                        break;
                    }

                    // Lists text files in the category folder, trashed ones included. The window
                    // runs from 36 hours before lastSyncTime up to, but not including, now, and
                    // the oldest modifiedByMeTime comes first. With lastSyncTime 0, only the upper
                    // bound applies.
                    FileList res = listChangedFiles(catFolder, lastSyncTime, now, nextPageToken);

                    nextPageToken = res.getNextPageToken();
                    List<File> files = res.getFiles();

                    // An empty page ends the loop even when a page token came back.
                    if (files == null || files.isEmpty()) {
                        break;
                    }

                    logger.debug("Found changes: {}", files.size());

                    // group by file name, keep only the latest one
                    try {
                        for (File file : files) {
                            // A file without a description cannot be dated or read, so it is
                            // deleted. The timestamp still moves past it, so it does not hold back
                            // the next window.
                            if (file.getDescription() == null) {
                                deleteFile(file);
                                countDeleteDel++;
                                curTimestamp = file.getModifiedByMeTime().getValue();
                                continue;
                            }

                            // Decoded here once. The other file's description below is decoded
                            // inside splitDescription instead, which yields the same parts.
                            String[] parts = splitDescription(decodeUtf8(file.getDescription()), false);
                            if (parts.length != 2) {
                                deleteFile(file);
                                countDeleteDel++;
                                curTimestamp = file.getModifiedByMeTime().getValue();
                                continue;
                            }

                            long localTimestamp = parseTimestamp(parts[0]);

                            // For same-named files on one page, the file with the larger
                            // description timestamp stays and the other is deleted; a tie keeps
                            // the file already in the map. Example: A at 100 is seen first and B
                            // at 90 follows, so B is deleted and A stays.
                            File other = nmap.get(file.getName());
                            if (other == null) {
                                nmap.put(file.getName(), file);
                            } else {
                                parts = splitDescription(other.getDescription(), true);
                                long otherTimestamp = parseTimestamp(parts[0]);
                                if (localTimestamp > otherTimestamp) {
                                    deleteFile(other);
                                    nmap.put(file.getName(), file);
                                } else {
                                    deleteFile(file);
                                }

                                countDeleteDel++;
                            }

                            curTimestamp = file.getModifiedByMeTime().getValue();
                        }
                    } catch (IOException e) {
                        // A Drive failure here records the run error and leaves the loop early.
                        // Whatever was grouped so far is still applied to the DB below, and the
                        // hasError check at the top of the next page ends paging.
                        handleError(context, e);
                    }

                    // If every file on the page was deleted as unreadable or duplicate, paging
                    // stops here even when more pages remain.
                    if (nmap.isEmpty()) {
                        break;
                    }

                    // do DB sync
                    for (String k : nmap.keySet()) {
                        // A trashed file means the category was deleted elsewhere. Its file name
                        // is the category id, which is the key passed to deleteAll.
                        File file = nmap.get(k);
                        if (isTrashed(file)) {
                            deletes.add(k);
                        } else {
                            cats.add(file);
                        }
                    }

                    if (!deletes.isEmpty()) {
                        try {
                            // On OperationApplicationException the count is skipped and
                            // saveLastSync turns false. The stored time then stays put, so this
                            // window is pulled again next run.
                            FavCat.deleteAll(client, deletes.toArray(new String[0]));
                            countDBDelete += deletes.size();
                        } catch (OperationApplicationException e) {
                            saveLastSync = false;
                        }
                    }

                    if (!cats.isEmpty()) {
                        try {
                            for (File f : cats) {
                                // The local row is found by the file name, which is the category
                                // id, and parts[1] is the JSON after the upload time. A row with
                                // an older item timestamp is overwritten. A newer row is written
                                // back to the file, trashed if the row is deleted, but only in
                                // two-way mode.
                                FavCat cat = FavCat.getFavCat(client, f.getName(), true);
                                String[] parts = splitDescription(decodeUtf8(f.getDescription()), false);
                                FavCat favCat = SyncUtils.fromJson(parts[1], FavCat.class);
                                if (cat == null) {
                                    FavCat.insert(client, favCat.toCv(false));
                                    countDBNew++;
                                } else if (cat.timestamp < favCat.timestamp) {
                                    FavCat.update(client, cat.cat_id, favCat.toCv(true));
                                    countDBUpdate++;
                                } else if (cat.timestamp > favCat.timestamp && option == 0) {
                                    // DB data is newer than cloud data
                                    if (cat.deleted) {
                                        countDeleteTrash++;
                                    } else {
                                        countUpdate++;
                                    }
                                    updateFile(f, cat.toJson(), cat.deleted);
                                }
                            }
                        } catch (RemoteException e) {
                            saveLastSync = false;
                        }
                    }
                } while (nextPageToken != null);

                if (countDBNew + countDBUpdate + countDBDelete > 0) {
                    logger.info("To DB: new({}), update({}), deleted({})", countDBNew, countDBUpdate, countDBDelete);
                }

                if (countUpdate + countDeleteDel + countDeleteTrash > 0) {
                    logger.info("To Cloud: update({}), trashed({}), deleted({})", countUpdate, countDeleteTrash, countDeleteDel);
                }
            }

            if (saveLastSync) {
                // Stores the last file's modifiedByMeTime when it is later than the old time,
                // otherwise now. Example: lastSyncTime 1000 and a last file modified at 5000 store
                // 5000. A last file modified at 800, which the 36-hour look-back can return,
                // stores now. With no files, curTimestamp is still now, and now is stored.
                SyncUtils.setFavCatsLastSync(context, curTimestamp > lastSyncTime ? curTimestamp : now);
            }

            // Stops before the favorite passes when the category passes recorded an error.
            if (hasError()) {
                return;
            }

            // favs
            long favsLastSync = SyncUtils.getFavsLastSync(context);
            // Favorites keep their own last-sync time, independent of the category time just
            // saved.
            if (favsLastSync < 0 || fullsync) favsLastSync = 0;

            logger.debug("Favs sync - lastsync: {} <===", formatDate(favsLastSync));

            if (isOffline(context)) {
                return;
            }

            // favs: local to cloud
            if (option == 2) {
                // With option 2 (cloud to local only), nothing is pushed, and the provider's
                // deleted and dirty favorites are passed to cleanDeletedAndDirty instead.
                Fav.cleanDeletedAndDirty(client);
            } else {
                List<Fav> favs = Fav.getFavs(client, fullsync);
                if (!favs.isEmpty()) {
                    int countNew = 0, countUpdate = 0, countDeleteTrash = 0, countUnTrash = 0, countDeleteDel = 0,
                            countDBUpdate = 0, countDBDelete = 0;
                    for (Fav fav : favs) {
                        // Favorite files are named by the URL with its scheme removed and
                        // URL-encoded, so the http and https forms of one address share a file
                        // name. A null encoding skips the favorite and leaves it dirty.
                        String encodedUrl = encodeUrl(fav.url);
                        if (encodedUrl == null) {
                            continue;
                        }

                        // Looks up the favorite's file in the favs folder by that encoded name. At
                        // most five matches come back, newest first, trashed ones included.
                        List<File> files = findTextFiles(favFolder, encodedUrl);

                        if (files == null) {
                            continue;
                        } else if (files.isEmpty()) {  // not found
                            if (fav.deleted) {
                                Fav.delete(client, fav.url);
                                continue;
                            }
                            uploadTextFile(favFolder, encodedUrl, fav.toJson());
                            countNew++;
                        } else {
                            // duplicate files
                            DedupResult res = deduplicateFiles(files, false);
                            // Keeps the newest copy of the favorite file and deletes the rest,
                            // adding the successful deletions to the count.
                            File favFile = res.file;
                            countDeleteDel += res.count;

                            Fav dest = null;
                            if (favFile != null) {
                                // A description that does not split into the upload time and the
                                // JSON is deleted, and the favorite is treated as having no cloud
                                // copy.
                                String[] parts = splitDescription(favFile.getDescription(), true);
                                if (parts.length == 2) {
                                    dest = SyncUtils.fromJson(parts[1], Fav.class);
                                } else {
                                    deleteFile(favFile);
                                    countDeleteDel++;
                                }
                            }

                            if (dest == null) {
                                if (fav.deleted) {
                                    Fav.delete(client, fav.url);
                                    continue;
                                }
                                uploadTextFile(favFolder, encodedUrl, fav.toJson());
                                countNew++;
                            } else if (fav.timestamp < dest.timestamp) {
                                // When the cloud copy is newer in two-way mode, a trashed file
                                // deletes the row. Otherwise the row is updated only when the
                                // category id differs, as isFavChanged decides. A difference in
                                // any other field leaves the row as it is, and it is marked clean
                                // below.
                                if (option == 0) {
                                    if (isTrashed(favFile)) {
                                        Fav.delete(client, fav.url);
                                        countDBDelete++;
                                        continue;
                                    }
                                    if (isFavChanged(fav, dest)) {
                                        if (dest.cat_id != null) {
                                            // the category is gone locally, drop it from the cloud copy too
                                            if (FavCat.getFavCat(client, dest.cat_id, false) == null) {
                                                dest.cat_id = null;
                                                updateFile(favFile, dest.toJson(), false);
                                                countUpdate++;
                                            }
                                        }
                                        // The update carries the cloud copy's fields, including a
                                        // category id cleared just above when that category has no
                                        // local row.
                                        Fav.update(client, fav.url, dest.toCv(true));
                                        countDBUpdate++;
                                        continue;
                                    }
                                }
                            } else if (fav.timestamp > dest.timestamp) {
                                // Same rule as for categories: the local state is pushed, and the
                                // file is trashed or restored to match the deleted flag. The
                                // isTrashed checks below still see the state before this update.
                                updateFile(favFile, fav.toJson(), fav.deleted);
                                if (fav.deleted) {
                                    if (!isTrashed(favFile)) {
                                        countDeleteTrash++;
                                    }
                                    Fav.delete(client, fav.url);
                                    continue;
                                } else if (isTrashed(favFile)) {
                                    countUnTrash++;
                                } else {
                                    countUpdate++;
                                }
                            }
                        }

                        // Clears the dirty flag once the favorite matches the cloud, or when
                        // option 1 keeps a newer cloud copy out of the DB.
                        Fav.notDirty(client, fav.url);
                    }

                    if (countNew + countUpdate + countDeleteTrash + countUnTrash + countDeleteDel > 0) {
                        logger.info("To cloud: new({}), update({}), trashed({}), untrashed({}), deleted({}))",
                                countNew, countUpdate, countDeleteTrash, countUnTrash, countDeleteDel);
                    }

                    if (countDBUpdate + countDBDelete > 0) {
                        logger.info("To DB: update({}), deleted({})", countDBUpdate, countDBDelete);
                    }
                }
            }

            // favs: cloud to local
            boolean saveFavsLastSync = true;
            // Pull for favorites. It uses the same paging, grouping, deletion of unreadable files
            // and window rules as the category pull, with the favorites' own last-sync time as the
            // lower bound.
            long favsTimestamp = now;
            if (option != 1) {
                HashMap<String, File> nmap = new HashMap<>();
                ArrayList<String> deletes = new ArrayList<>();
                ArrayList<File> favs = new ArrayList<>();
                String nextPageToken = null;

                int countDeleteTrash = 0, countUpdate = 0, countDeleteDel = 0,
                        countDBNew = 0, countDBUpdate = 0, countDBDelete = 0;

                do {
                    nmap.clear();

                    if (hasError() || isOffline(context)) {
                        break;
                    }

                    // Lists text files in the favs folder, trashed ones included, modified between
                    // 36 hours before favsLastSync and now, oldest first.
                    FileList res = listChangedFiles(favFolder, favsLastSync, now, nextPageToken);

                    nextPageToken = res.getNextPageToken();
                    List<File> files = res.getFiles();

                    if (files == null || files.isEmpty()) {
                        break;
                    }

                    logger.debug("Found changes: {}", files.size());

                    // group by file name, keep only the latest one
                    try {
                        for (File file : files) {
                            // A favorite file with no description cannot be dated or read, so it
                            // is deleted, and the saved time moves past it.
                            if (file.getDescription() == null) {
                                deleteFile(file);
                                countDeleteDel++;
                                favsTimestamp = file.getModifiedByMeTime().getValue();
                                continue;
                            }

                            String[] parts = splitDescription(decodeUtf8(file.getDescription()), false);
                            if (parts.length != 2) {
                                deleteFile(file);
                                countDeleteDel++;
                                favsTimestamp = file.getModifiedByMeTime().getValue();
                                continue;
                            }
                            long localTimestamp = parseTimestamp(parts[0]);
                            // Same-named favorite files on one page keep only the copy with the
                            // larger upload time, and the other copy is deleted. On a tie the copy
                            // seen first stays.
                            File other = nmap.get(file.getName());
                            if (other == null) {
                                nmap.put(file.getName(), file);
                            } else {
                                parts = splitDescription(other.getDescription(), true);
                                long otherTimestamp = parseTimestamp(parts[0]);
                                if (localTimestamp > otherTimestamp) {
                                    deleteFile(other);
                                    nmap.put(file.getName(), file);
                                } else {
                                    deleteFile(file);
                                }

                                countDeleteDel++;
                            }

                            favsTimestamp = file.getModifiedByMeTime().getValue();
                        }
                    } catch (IOException e) {
                        handleError(context, e);
                    }

                    if (nmap.isEmpty()) {
                        break;
                    }

                    // do DB sync
                    for (String k : nmap.keySet()) {
                        // For a trashed favorite, the URL to delete comes from the JSON in its
                        // description, because the file name holds only the encoded URL without
                        // its scheme.
                        File file = nmap.get(k);
                        if (isTrashed(file)) {
                            Fav dest = SyncUtils.fromJson(splitDescription(file.getDescription(), true)[1], Fav.class);
                            deletes.add(dest.url);
                        } else {
                            favs.add(file);
                        }
                    }

                    if (!deletes.isEmpty()) {
                        try {
                            Fav.deleteAll(client, deletes.toArray(new String[0]));
                            countDBDelete += deletes.size();
                        } catch (OperationApplicationException e) {
                            saveFavsLastSync = false;
                        }
                    }

                    if (!favs.isEmpty()) {
                        try {
                            for (File file : favs) {
                                // A body that parses to null, or that has no URL, is skipped. The
                                // local row is found by the URL in the JSON, not by the file name.
                                Fav fav = SyncUtils.fromJson(splitDescription(decodeUtf8(file.getDescription()), false)[1], Fav.class);
                                if (fav == null || fav.url == null) continue;
                                Fav dbFav = Fav.getFav(client, fav.url);
                                if (dbFav == null) {
                                    Fav.insert(client, fav.toCv(false));
                                    countDBNew++;
                                } else if (dbFav.timestamp < fav.timestamp) {
                                    Fav.update(client, dbFav.url, fav.toCv(true));
                                    countDBUpdate++;
                                } else if (dbFav.timestamp > fav.timestamp && option == 0) {
                                    // DB data is newer than cloud data
                                    if (dbFav.deleted) {
                                        countDeleteTrash++;
                                    } else {
                                        countUpdate++;
                                    }
                                    updateFile(file, dbFav.toJson(), dbFav.deleted);
                                }
                            }
                        } catch (RemoteException e) {
                            saveFavsLastSync = false;
                        }
                    }
                } while (nextPageToken != null);

                if (countDBNew + countDBUpdate + countDBDelete > 0) {
                    logger.info("To DB: new({}), update({}), deleted({})", countDBNew, countDBUpdate, countDBDelete);
                }

                if (countUpdate + countDeleteDel + countDeleteTrash > 0) {
                    logger.info("To Cloud: update({}), trashed({}), deleted({})", countUpdate, countDeleteTrash, countDeleteDel);
                }
            }

            if (saveFavsLastSync) {
                // Saved the same way as the category time: the last file's modifiedByMeTime when
                // it is later than favsLastSync, otherwise now.
                SyncUtils.setFavsLastSync(context, favsTimestamp > favsLastSync ? favsTimestamp : now);
            }
        } finally {
            logger.debug("Favcats and Favs sync: ===> ({}ms)", System.currentTimeMillis() - now);
        }
    }

    /**
     * Records an error that has only a code. Like recordError, it has no effect when this run
     * already has an error.
     */
    private void reportError(int code) {
        recordError(code, null);
    }

    /**
     * Syncs read logs kept as a folder per favorite URL holding a text file per chapter URL, both
     * encoded without their scheme. The push calls ReadLog.clearNonFavs and then sends the rows
     * from ReadLog.getFavLast. The pull looks only at the file of each local favorite's last
     * chapter, so other chapters are never pulled. A cleanup, skipped on full sync, removes stale
     * folders and chapter files, counting a limited number of deletions.
     */
    private void syncReadLogs(Context context, File rootFolder, final boolean fullsync) throws RemoteException, IOException {
        int option = SyncUtils.getSyncOption(context);
        long now = System.currentTimeMillis();
        long lastsync = SyncUtils.getReadLogsLastSync(context);

        if (lastsync < 0 || fullsync) lastsync = 0;

        logger.debug("ReadLogs sync - lastsync: {} <===", formatDate(lastsync));

        if (isOffline(context)) {
            return;
        }

        ContentProviderClient c = acquireProviderClient(context);

        if (c == null) {
            return;
        }
        // These collections span every favorite of the pull: nmap groups chapter files from all
        // the novel folders, and deletes and logs are flushed in batches of 100.
        ArrayList<String> deletes = new ArrayList<>();
        ArrayList<File> logs = new ArrayList<>();
        HashMap<String, File> nmap = new HashMap<>();

        try {
            // local to cloud
            if (option != 2) {
                // With option 2 (cloud to local only) the else branch calls cleanDeletedAndDirty
                // and nothing is pushed. Otherwise clearNonFavs runs first, and getFavLast is
                // called after it.
                ReadLog.clearNonFavs(c);

                List<ReadLog> readlogs = ReadLog.getFavLast(c, fullsync);

                int countNew = 0, countUpdate = 0, countDeleteTrash = 0, countUnTrash = 0, countDeleteDel = 0,
                        countDBUpdate = 0, countDBDelete = 0;
                for (ReadLog log : readlogs) {
                    logger.debug("process: {}", log.chapterurl);

                    // The novel folder is found by the favorite URL encoded without its scheme. An
                    // empty result means this is the novel's first synced chapter, so the folder
                    // and the file are created together.
                    List<File> folders = findFolders(rootFolder, encodeUrl(log.url));
                    if (folders == null) {
                        continue;
                    } else if (folders.isEmpty()) {  // first read log of this novel
                        if (log.deleted) {
                            ReadLog.delete(c, log.chapterurl);
                            continue;
                        }
                        File folder = createFolder(rootFolder, encodeUrl(log.url));
                        uploadTextFile(folder, encodeUrl(log.chapterurl), log.toJson());
                        countNew++;
                    } else {
                        // When one novel has several folders, the newest survives and its chapter
                        // files are searched. The others are deleted.
                        DedupResult res = deduplicateFiles(folders, false);
                        File folder = res.file;
                        countDeleteDel += res.count;

                        List<File> files = findTextFiles(folder, encodeUrl(log.chapterurl));
                        if (files == null) {
                            continue;
                        } else if (files.isEmpty()) {
                            if (log.deleted) {
                                ReadLog.delete(c, log.chapterurl);
                                continue;
                            }
                            // Refreshes the folder's description to the current time, which the
                            // cleanup compares against its age limits before deleting the folder.
                            touchFolder(folder);
                            uploadTextFile(folder, encodeUrl(log.chapterurl), log.toJson());
                            countNew++;
                        } else {
                            DedupResult res2 = deduplicateFiles(files, false);
                            File logFile = res2.file;
                            countDeleteDel += res2.count;
                            ReadLog cloudLog = null;
                            if (logFile != null) {
                                String[] parts = splitDescription(logFile.getDescription(), true);
                                if (parts.length == 2) {
                                    cloudLog = SyncUtils.fromJson(parts[1], ReadLog.class);
                                } else {
                                    deleteFile(logFile);
                                    countDeleteDel++;
                                }
                            }
                            if (cloudLog == null) {
                                if (log.deleted) {
                                    ReadLog.delete(c, log.chapterurl);
                                    continue;
                                }
                                touchFolder(folder);
                                uploadTextFile(folder, encodeUrl(log.chapterurl), log.toJson());
                                countNew++;
                            } else if (log.timestamp < cloudLog.timestamp) {
                                if (option == 0) {
                                    if (isTrashed(logFile)) {
                                        ReadLog.delete(c, log.chapterurl);
                                        countDBDelete++;
                                    } else {
                                        ReadLog.update(c, log.chapterurl, cloudLog.toCv(true));
                                        countDBUpdate++;
                                    }
                                    continue;
                                }
                            } else if (log.timestamp > cloudLog.timestamp) {
                                // Local newer: the folder time is refreshed and the chapter file
                                // is rewritten, trashed if the row is deleted, before the row
                                // itself is dropped.
                                touchFolder(folder);
                                updateFile(logFile, log.toJson(), log.deleted);

                                if (log.deleted) {
                                    if (!isTrashed(logFile)) {
                                        countDeleteTrash++;
                                    }
                                    ReadLog.delete(c, log.chapterurl);
                                    continue;
                                } else if (isTrashed(logFile)) {
                                    countUnTrash++;
                                } else {
                                    countUpdate++;
                                }
                            }
                        }
                    }

                    // Reached for equal timestamps, after an upload or push, or when option 1
                    // leaves a newer cloud copy alone.
                    ReadLog.notDirty(c, log.chapterurl);
                }

                if (countNew + countUpdate + countDeleteTrash + countUnTrash + countDeleteDel > 0) {
                    logger.info("To cloud: new({}), update({}), trashed({}), untrashed({}), deleted({}))",
                            countNew, countUpdate, countDeleteTrash, countUnTrash, countDeleteDel);
                }

                if (countDBUpdate + countDBDelete > 0) {
                    logger.info("To DB: update({}), deleted({})", countDBUpdate, countDBDelete);
                }
            } else {
                ReadLog.cleanDeletedAndDirty(c);
            }

            // cloud to local, looking at the last read chapter of each fav
            boolean saveLastSync;
            // Follows the modifiedByMeTime of the chapter files handled, like curTimestamp in the
            // other pulls.
            long timestamp = now;
            List<Fav> favs;
            // No pull happens for option 1 or when there are no local favorites; the stored time
            // then becomes now. favs is assigned only when the option is not 1.
            if (option == 1 || (favs = Fav.getFavs(c)).isEmpty()) {
                saveLastSync = true;
            } else {
                int countDeleteDel = 0;
                for (Fav fav : favs) {
                    // A Drive error recorded for an earlier favorite stops the loop.
                    if (hasError()) {
                        break;
                    }

                    try {
                        // The folder query keeps only folders modified from 36 hours before
                        // lastsync onward, so novels with no recent changes are skipped. With
                        // lastsync 0 there is no time limit.
                        List<File> files = queryFolders(rootFolder, encodeUrl(fav.url), lastsync);

                        if (files == null || files.isEmpty()) {
                            continue;
                        }

                        // duplicated folders
                        DedupResult res2 = deduplicateFiles(files, true);
                        // The decode flag is true here because folder descriptions hold only a
                        // timestamp.
                        File folder = res2.file;
                        countDeleteDel += res2.count;

                        // Only the file named after the favorite's last chapter URL is fetched,
                        // with the same widened lower bound and at most five matches.
                        files = queryTextFiles(folder, encodeUrl(fav.lastchapterurl), lastsync);
                        if (files == null || files.isEmpty()) {
                            continue;
                        }

                        logger.debug("'{}' Found changes: {}", decodeSafely(folder.getName()), files.size());

                        // group by file name, keep only the latest one
                        for (File file : files) {
                            // Chapter files from every favorite share nmap. The keys are chapter
                            // URLs encoded without their scheme, so files from different novels do
                            // not collide unless their chapter URLs do.
                            if (file.getDescription() == null) {
                                deleteFile(file);
                                countDeleteDel++;
                                timestamp = file.getModifiedByMeTime().getValue();
                                continue;
                            }

                            String[] parts = splitDescription(decodeUtf8(file.getDescription()), false);
                            if (parts.length != 2) {
                                deleteFile(file);
                                countDeleteDel++;
                                timestamp = file.getModifiedByMeTime().getValue();
                                continue;
                            }
                            long localTimestamp = parseTimestamp(parts[0]);
                            // The chapter file with the larger upload time stays, and the other is
                            // deleted, the same rule used by the other pulls.
                            File other = nmap.get(file.getName());
                            if (other == null) {
                                nmap.put(file.getName(), file);
                            } else {
                                parts = splitDescription(other.getDescription(), true);
                                long otherTimestamp = parseTimestamp(parts[0]);
                                if (localTimestamp > otherTimestamp) {
                                    deleteFile(other);
                                    nmap.put(file.getName(), file);
                                } else {
                                    deleteFile(file);
                                }

                                countDeleteDel++;
                            }

                            timestamp = file.getModifiedByMeTime().getValue();
                        }
                    } catch (IOException e) {
                        // An IOException abandons this favorite and records the error. The
                        // hasError check for the next favorite then ends the loop, but the files
                        // grouped so far are still applied below.
                        handleError(context, e);
                    }
                }

                // Errors during grouping do not clear this flag. Only a failed provider batch
                // below does.
                saveLastSync = true;
                int countDBNew = 0, countDBUpdate = 0, countTrash = 0, countUpdate = 0, countDBDelete = 0;

                for (String k : nmap.keySet()) {
                    File file = nmap.get(k);
                    if (isTrashed(file)) {
                        // deleted by the chapter URL in the JSON: the file name has the scheme removed
                        ReadLog dest = SyncUtils.fromJson(splitDescription(file.getDescription(), true)[1], ReadLog.class);
                        deletes.add(dest.chapterurl);
                    } else {
                        logs.add(file);
                    }

                    // flush in batches
                    if (deletes.size() >= 100) {
                        // At 100 pending deletions the batch is sent and cleared. A failed batch
                        // is not cleared, so it is sent again together with the next key.
                        try {
                            ReadLog.deleteAll(c, deletes.toArray(new String[0]));
                            countDBDelete += deletes.size();
                            deletes.clear();
                        } catch (OperationApplicationException e) {
                            saveLastSync = false;
                        }
                    }

                    if (logs.size() >= 100) {
                        try {
                            // Applies up to 100 grouped chapter files: a missing row is inserted,
                            // an older row is updated, and a newer row overwrites the cloud file
                            // in two-way mode. On success the list is cleared; on RemoteException
                            // it is kept and saveLastSync turns false.
                            for (File logFile : logs) {
                                String json = splitDescription(decodeUtf8(logFile.getDescription()), false)[1];
                                ReadLog log = SyncUtils.fromJson(json, ReadLog.class);
                                ReadLog dbLog = ReadLog.getReadLog(c, log.chapterurl);
                                if (dbLog == null) {
                                    ReadLog.insert(c, log.toCv(false));
                                    countDBNew++;
                                } else if (dbLog.timestamp < log.timestamp) {
                                    ReadLog.update(c, dbLog.chapterurl, log.toCv(true));
                                    countDBUpdate++;
                                } else if (dbLog.timestamp > log.timestamp && option == 0) {
                                    // DB data is newer than cloud data
                                    List<String> parents = logFile.getParents();
                                    // The first parent folder gets a fresh description time before
                                    // the file is rewritten from the row, trashed when the row is
                                    // marked deleted. Without parent ids the file is left as it is
                                    // and an error line is logged.
                                    if (parents != null && !parents.isEmpty()) {
                                        touchFileDescription(parents.get(0));
                                        updateFile(logFile, dbLog.toJson(), dbLog.deleted);
                                        if (dbLog.deleted) {
                                            countTrash++;
                                        } else {
                                            countUpdate++;
                                        }
                                    } else {
                                        logger.error("To DB: unexpected no parents");
                                    }
                                }
                            }
                            logs.clear();
                        } catch (RemoteException e) {
                            saveLastSync = false;
                        }
                    }
                }
                // Clears the grouping once every entry has been sorted into deletes or logs.
                nmap.clear();

                // Sends the deletions left below the batch size.
                if (!deletes.isEmpty()) {
                    try {
                        ReadLog.deleteAll(c, deletes.toArray(new String[0]));
                        countDBDelete += deletes.size();
                    } catch (OperationApplicationException e) {
                        saveLastSync = false;
                    }
                }

                // Applies the chapter files left below the batch size, with the same rules as the
                // batched pass above.
                if (!logs.isEmpty()) {
                    try {
                        for (File logFile : logs) {
                            String json = splitDescription(decodeUtf8(logFile.getDescription()), false)[1];
                            ReadLog log = SyncUtils.fromJson(json, ReadLog.class);
                            ReadLog dbLog = ReadLog.getReadLog(c, log.chapterurl);
                            if (dbLog == null) {
                                ReadLog.insert(c, log.toCv(false));
                                countDBNew++;
                            } else if (dbLog.timestamp < log.timestamp) {
                                ReadLog.update(c, dbLog.chapterurl, log.toCv(true));
                                countDBUpdate++;
                            } else if (dbLog.timestamp > log.timestamp && option == 0) {
                                // DB data is newer than cloud data
                                List<String> parents = logFile.getParents();
                                if (parents != null && !parents.isEmpty()) {
                                    touchFileDescription(parents.get(0));
                                    updateFile(logFile, dbLog.toJson(), dbLog.deleted);
                                    if (dbLog.deleted) {
                                        countTrash++;
                                    } else {
                                        countUpdate++;
                                    }
                                } else {
                                    logger.error("To DB: unexpected no parents");
                                }
                            }
                        }
                    } catch (RemoteException e) {
                        saveLastSync = false;
                    }
                }

                if (countDBNew + countDBUpdate + countDBDelete > 0) {
                    logger.info("To DB: new({}), update({}), deleted({})", countDBNew, countDBUpdate, countDBDelete);
                }
                if (countUpdate + countDeleteDel + countTrash > 0) {
                    logger.info("To Cloud: update({}), trashed({}), deleted({})", countUpdate, countTrash, countDeleteDel);
                }
            }

            if (saveLastSync) {
                // The saved time is the last chapter file's modifiedByMeTime when it is later than
                // lastsync, otherwise now.
                SyncUtils.setReadLogsLastSync(context, (timestamp > lastsync) ? timestamp : now);
            }

            // Skips the cleanup when the sync recorded an error.
            if (hasError()) {
                return;
            }

            // clean up old folders
            if (!fullsync) {
                // When the favorites item "11" is enabled, folders are judged against the local
                // favorites. Otherwise only empty old folders are removed.
                boolean enabled = isFavCatsEnabled(context);

                String nextPageToken = null;
                // del starts at 1, and the checks stop at 25, so at most 24 deletions happen
                // before a folder check ends the pass. One folder's chapter pruning can still push
                // the count past that.
                int del = 1;
                try {
                    while (!isOffline(context)) {
                        // Lists untrashed novel folders last modified before lastsync. With
                        // lastsync 0 the query has no time bound and lists them all.
                        FileList result = listFoldersBefore(rootFolder, lastsync, nextPageToken);
                        nextPageToken = result.getNextPageToken();
                        List<File> folders = result.getFiles();

                        if (folders == null) break;
                        if (folders.isEmpty()) break;

                        for (File folder : folders) {
                            if (del >= 25) break;

                            if (enabled) {
                                // Folder names hold the URL without its scheme, so both the http
                                // and https forms are tried.
                                Fav fav = Fav.getSimpleFav(c, "http://" + decodeSafely(folder.getName()),
                                        "https://" + decodeSafely(folder.getName()));
                                if (fav == null) {
                                    // A folder with no matching favorite is kept while its
                                    // description time is at most 36 hours (129600000 ms) old. A
                                    // description that cannot be parsed reads as 0, which makes
                                    // the folder old enough to delete.
                                    if ((now - parseTimestamp(folder.getDescription())) <= 129600000L) {
                                        continue;
                                    }
                                    logger.debug("'{}' is not in the favorites. delete it", decodeSafely(folder.getName()));
                                } else if (fav.lastchapterurl == null) {
                                    logger.debug("delete: {}", decodeSafely(folder.getName()));
                                } else {
                                    // keep only the last read chapter
                                    List<File> logFiles = listChangedFiles(folder, 0, 0, null).getFiles();
                                    // Lists every text file in the folder, trashed ones included,
                                    // with no time bound. Only with ten or more files are all but
                                    // the last chapter's file deleted; for example, 12 files leave
                                    // 1 and add 11 to del. Fewer files are left alone.
                                    if (logFiles != null && logFiles.size() >= 10) {
                                        for (File logFile : logFiles) {
                                            if (logFile.getName().equalsIgnoreCase(encodeUrl(fav.lastchapterurl))) {
                                                continue;
                                            }
                                            logger.debug("delete: {}", decodeSafely(logFile.getName()));
                                            del++;
                                            deleteFile(logFile);
                                        }
                                    }
                                    continue;
                                }

                                del++;
                                deleteFile(folder);
                            } else {
                                // Without the favorites item, a folder is deleted only when it has
                                // no untrashed text file and its description time is more than 14
                                // days (1209600000 ms) old.
                                List<File> children = listOneChild(folder);
                                if (children != null && children.isEmpty()
                                        && (now - parseTimestamp(folder.getDescription())) > 1209600000L) {
                                    logger.debug("'{}' is empty. delete it", decodeSafely(folder.getName()));
                                    del++;
                                    deleteFile(folder);
                                }
                            }
                        }

                        // Stops when the pages run out or the deletion limit is reached.
                        if (nextPageToken == null || del >= 25) break;
                    }
                } catch (IOException ignored) {
                }
            }
        } finally {
            logger.debug("ReadLogs sync: ===> ({}ms)", System.currentTimeMillis() - now);
        }
    }

    /**
     * Asks for one untrashed text file with no time bound. An empty list means the folder holds no
     * live file, and null means the response had no files field.
     */
    private List<File> listOneChild(File folder) throws IOException {
        return queryChangedFiles(folder, false, 0, 0, null, 1).getFiles();
    }

    /**
     * Lists untrashed subfolders modified strictly before lastsync, with no lower bound. A
     * lastsync of 0 removes the time bound entirely.
     */
    private FileList listFoldersBefore(File parent, long lastsync, String nextPageToken) throws IOException {
        return queryChangedFolders(parent, 0, lastsync, nextPageToken);
    }

    /**
     * Sites are keyed by host, used as the file name without encoding. Unlike the other kinds, no
     * item timestamps are compared. The push mirrors only local deletion (trash) and presence
     * (upload or restore). The pull only fills in hosts that are missing locally or marked deleted
     * locally, so a live local site is not overwritten from the cloud.
     */
    private void syncSites(Context context, File folder, final boolean fullsync) throws RemoteException, IOException {
        int option = SyncUtils.getSyncOption(context);
        long now = System.currentTimeMillis();
        long lastSyncTime = SyncUtils.getSitesLastSync(context);

        // A negative stored time or a full sync resets the window to 0, so the pull lists every
        // site file.
        if (lastSyncTime < 0 || fullsync) lastSyncTime = 0;

        logger.debug("Sites sync - lastsync: {} <===", formatDate(lastSyncTime));

        if (isOffline(context)) {
            return;
        }

        ContentProviderClient c = acquireProviderClient(context);

        if (c == null) {
            return;
        }

        try {
            // local to cloud
            if (option == 2) {
                // With option 2, nothing is pushed, and the deleted and dirty rows are passed to
                // Site.cleanDeletedAndDirty.
                Site.cleanDeletedAndDirty(c);
            } else {
                int countNew = 0, countUpdate = 0, countDeleteTrash = 0, countUnTrash = 0, countDeleteDel = 0;
                for (Site site : Site.getSites(c, fullsync)) {
                    // Looks up the host's file, trashed copies included, at most five matches,
                    // newest first.
                    List<File> files = findTextFiles(folder, site.host);

                    if (files == null) {
                        continue;
                    } else if (files.isEmpty()) {  // not found
                        // A site deleted locally that has no cloud file is just removed from the
                        // DB.
                        if (site.deleted) {
                            Site.delete(c, site.host);
                            continue;
                        }
                        uploadTextFile(folder, site.host, site.toJson());
                        countNew++;
                    } else {
                        // duplicate files
                        DedupResult res = deduplicateFiles(files, false);
                        // Keeps the newest copy of the host's file and deletes the rest.
                        File dest = res.file;
                        countDeleteDel += res.count;

                        // A deleted site trashes its cloud file (unless it is already trashed)
                        // before the row is removed. A live site with a live cloud file needs no
                        // write.
                        if (site.deleted) {
                            if (dest != null && !isTrashed(dest)) {
                                updateFile(dest, site.toJson(), true);
                                countDeleteTrash++;
                            }
                            Site.delete(c, site.host);
                            continue;
                        } else if (dest == null) {
                            uploadTextFile(folder, site.host, site.toJson());
                            countNew++;
                        } else if (isTrashed(dest)) {
                            updateFile(dest, site.toJson(), false);
                            countUnTrash++;
                        }
                    }

                    Site.notDirty(c, site.host);
                }

                if (countNew + countUpdate + countDeleteTrash + countUnTrash + countDeleteDel > 0) {
                    logger.info("To cloud: new({}), update({}), trashed({}), untrashed({}), deleted({}))",
                            countNew, countUpdate, countDeleteTrash, countUnTrash, countDeleteDel);
                }
            }

            // cloud to local
            boolean saveLastSync = true;
            long curTimestamp = now;
            if (option != 1) {
                String nextPageToken = null;
                HashMap<String, File> nmap = new HashMap<>();
                int countDBNew = 0, countDBUpdate = 0, countDBDelete = 0, countDeleteDel = 0;

                do {
                    nmap.clear();

                    // An error from an earlier page or from another routine in this run stops
                    // paging.
                    if (hasError()) {
                        break;
                    }

                    if (isOffline(context)) {
                        break;
                    }

                    // Lists site files, trashed ones included, from 36 hours before lastSyncTime
                    // up to now, oldest first.
                    FileList res = listChangedFiles(folder, lastSyncTime, now, nextPageToken);

                    nextPageToken = res.getNextPageToken();
                    List<File> files = res.getFiles();

                    if (files == null || files.isEmpty()) {
                        break;
                    }

                    logger.debug("Found changes: {}", files.size());

                    // group by file name, keep only the latest one
                    try {
                        for (File file : files) {
                            // A site file without a description is deleted, and the saved time
                            // moves past it.
                            if (file.getDescription() == null) {
                                deleteFile(file);
                                countDeleteDel++;
                                curTimestamp = file.getModifiedByMeTime().getValue();
                                continue;
                            }

                            String[] parts = splitDescription(decodeUtf8(file.getDescription()), false);
                            if (parts.length != 2) {
                                deleteFile(file);
                                countDeleteDel++;
                                curTimestamp = file.getModifiedByMeTime().getValue();
                                continue;
                            }

                            // the first part is the local timestamp
                            long localTimestamp = parseTimestamp(parts[0]);

                            // Same-named site files on one page keep only the copy with the larger
                            // upload time.
                            File other = nmap.get(file.getName());
                            if (other == null) {
                                nmap.put(file.getName(), file);
                            } else {
                                parts = splitDescription(other.getDescription(), true);
                                long otherTimestamp = parseTimestamp(parts[0]);
                                if (localTimestamp > otherTimestamp) {
                                    deleteFile(other);
                                    nmap.put(file.getName(), file);
                                } else {
                                    deleteFile(file);
                                }

                                countDeleteDel++;
                            }

                            curTimestamp = file.getModifiedByMeTime().getValue();
                        }
                    } catch (IOException e) {
                        handleError(context, e);
                    }

                    if (nmap.isEmpty()) {
                        break;
                    }

                    // do DB sync
                    ArrayList<String> deletes = new ArrayList<>();
                    ArrayList<File> sites = new ArrayList<>();

                    for (String k : nmap.keySet()) {
                        File file = nmap.get(k);
                        // A null map value skips the key. Keys here always come from files put
                        // into nmap above.
                        if (file == null) continue;
                        if (isTrashed(file)) {
                            // Trashed files delete local rows by host, which is the file name.
                            deletes.add(file.getName());
                        } else {
                            sites.add(file);
                        }
                    }

                    if (!deletes.isEmpty()) {
                        try {
                            Site.deleteAll(c, deletes.toArray(new String[0]));
                            countDBDelete += deletes.size();
                        } catch (OperationApplicationException e) {
                            saveLastSync = false;
                        }
                    }

                    if (!sites.isEmpty()) {
                        try {
                            for (File file : sites) {
                                // Skips hosts that exist locally and are not marked deleted. A
                                // locally deleted host is revived from the cloud copy through
                                // update, and a missing one is inserted.
                                Site site = Site.getSite(c, file.getName());
                                if (site != null && !site.deleted) {
                                    continue;
                                }

                                Site cloudSite = SyncUtils.fromJson(splitDescription(decodeUtf8(file.getDescription()), false)[1],
                                        Site.class);
                                if (cloudSite == null) continue;

                                if (site == null) {
                                    Site.insert(c, cloudSite.toCv(false));
                                    countDBNew++;
                                } else {
                                    Site.update(c, cloudSite.host, cloudSite.toCv(true));
                                    countDBUpdate++;
                                }
                            }
                        } catch (RemoteException e) {
                            saveLastSync = false;
                        }
                    }
                } while (nextPageToken != null);

                if (countDBNew + countDBUpdate + countDBDelete > 0) {
                    logger.info("To DB: new({}), updated({}), deleted({})", countDBNew, countDBUpdate, countDBDelete);
                }
                if (countDeleteDel > 0) {
                    // This direction counts only file deletions, so trashed and untrashed are
                    // always logged as 0.
                    logger.info("To Cloud: trashed({}), untrashed({}), deleted({})", 0, 0, countDeleteDel);
                }
            }

            if (saveLastSync) {
                // Saved as the last site file's modifiedByMeTime when it is later than
                // lastSyncTime, otherwise now, unless a provider batch failed.
                SyncUtils.setSitesLastSync(context, curTimestamp > lastSyncTime ? curTimestamp : now);
            }
        } finally {
            logger.debug("Sites sync: ===> ({}ms)", System.currentTimeMillis() - now);
        }
    }

    /**
     * Bookmarks sit three levels down: a host folder, an encoded-URL folder, then a text file
     * named by the bookmark id. The push walks that path for each dirty bookmark, creating missing
     * folders and refreshing the folder times before it writes a file. The pull walks host folders
     * changed since the last sync, then their changed URL folders, then their changed files, with
     * a page token at each level. A cleanup then removes empty folders, skipped on full sync.
     */
    private void syncBookmarks(Context context, File folder, boolean fullsync) throws RemoteException, IOException {
        int option = SyncUtils.getSyncOption(context);
        long now = System.currentTimeMillis();

        long lastSyncTime = SyncUtils.getBookmarksLastSync(context);

        if (lastSyncTime < 0 || fullsync) lastSyncTime = 0;

        logger.debug("syncBookmarks - lastsync: {} <===", formatDate(lastSyncTime));

        if (isOffline(context)) {
            return;
        }

        ContentProviderClient c = acquireProviderClient(context);
        if (c == null) {
            return;
        }

        try {
            // local to cloud: <bookmarks>/<host>/<url>/<markId>
            if (option != 2) {
                // With option 2 the else branch calls Bookmark.cleanDeletedAndDirty and nothing is
                // pushed.
                List<Bookmark> bookmarks = Bookmark.getBookmarks(c, fullsync);

                if (!bookmarks.isEmpty()) {
                    int countNew = 0, countUpdate = 0, countDeleteTrash = 0, countUnTrash = 0, countDeleteDel = 0,
                            countDBUpdate = 0, countDBDelete = 0;
                    for (Bookmark bm : bookmarks) {
                        // Looks up untrashed host folders named by the bookmark's host, with no
                        // time filter.
                        List<File> folders = findFolders(folder, bm.host);
                        if (folders == null) {
                            continue;
                        } else if (folders.isEmpty()) {  // first bookmark of this host
                            if (bm.deleted) {
                                Bookmark.delete(c, bm.markId);
                                continue;
                            }
                            // Creates the host folder and its URL folder in a row, then the
                            // bookmark file. Both createFolder results carry only id and name,
                            // which is enough to serve as parents.
                            File parent = createFolder(createFolder(folder, bm.host), encodeUrl(bm.url));

                            uploadTextFile(parent, Long.toString(bm.markId), bm.toJson());
                            countNew++;
                        } else {
                            DedupResult res = deduplicateFiles(folders, false);
                            // Several host folders: the newest stays and the rest are deleted
                            // before the URL folder is looked up.
                            File parent = res.file;
                            countDeleteDel += res.count;

                            // Reuses folders for the url folder lookup in the chosen host folder.
                            folders = findFolders(parent, encodeUrl(bm.url));
                            if (folders == null) {
                                continue;
                            } else if (folders.isEmpty()) {  // not found
                                if (bm.deleted) {
                                    Bookmark.delete(c, bm.markId);
                                    continue;
                                }
                                // Refreshes the host folder's description time before a new URL
                                // folder and file are created under it.
                                touchFolder(parent);
                                uploadTextFile(createFolder(parent, encodeUrl(bm.url)), Long.toString(bm.markId), bm.toJson());
                                countNew++;
                            } else {
                                DedupResult res2 = deduplicateFiles(folders, false);
                                // Several URL folders for one page: the newest stays and the rest
                                // are deleted.
                                File urlFolder = res2.file;
                                countDeleteDel += res2.count;

                                // The bookmark file is named by the decimal bookmark id, for
                                // example "42".
                                List<File> files = findTextFiles(urlFolder, Long.toString(bm.markId));
                                if (files == null) {
                                    continue;
                                } else if (files.isEmpty()) {  // not found
                                    if (bm.deleted) {
                                        Bookmark.delete(c, bm.markId);
                                        continue;
                                    }

                                    // Both folder times are refreshed whenever a file is added or
                                    // rewritten, so the cleanup does not treat these folders as
                                    // old.
                                    touchFolder(parent);
                                    touchFolder(urlFolder);

                                    uploadTextFile(urlFolder, Long.toString(bm.markId), bm.toJson());
                                    countNew++;
                                } else {
                                    DedupResult res3 = deduplicateFiles(files, false);
                                    File bookmarkFile = res3.file;
                                    countDeleteDel += res3.count;

                                    Bookmark cloudBookmark = null;
                                    if (bookmarkFile != null) {
                                        String[] parts = splitDescription(bookmarkFile.getDescription(), true);
                                        if (parts.length == 2) {
                                            cloudBookmark = SyncUtils.fromJson(parts[1], Bookmark.class);
                                        } else {
                                            // An unreadable bookmark file is deleted, and the
                                            // bookmark is treated as having no cloud copy.
                                            deleteFile(bookmarkFile);
                                            countDeleteDel++;
                                        }
                                    }

                                    if (cloudBookmark == null) {
                                        if (bm.deleted) {
                                            Bookmark.delete(c, bm.markId);
                                            continue;
                                        }
                                        touchFolder(parent);
                                        touchFolder(urlFolder);

                                        uploadTextFile(urlFolder, Long.toString(bm.markId), bm.toJson());
                                        countNew++;
                                    } else if (bm.timestamp < cloudBookmark.timestamp) {
                                        if (option == 0) {
                                            if (isTrashed(bookmarkFile)) {
                                                Bookmark.delete(c, bm.markId);
                                                countDBDelete++;
                                            } else {
                                                Bookmark.update(c, bm.markId, cloudBookmark.toCv(true));
                                                countDBUpdate++;
                                            }
                                            continue;
                                        }
                                    } else if (bm.timestamp > cloudBookmark.timestamp) {
                                        touchFolder(parent);
                                        touchFolder(urlFolder);
                                        // When the local copy is newer, it is pushed with the
                                        // trash flag matching its deleted state. The isTrashed
                                        // checks below still see the state before the update.
                                        updateFile(bookmarkFile, bm.toJson(), bm.deleted);

                                        if (bm.deleted) {
                                            if (!isTrashed(bookmarkFile)) {
                                                countDeleteTrash++;
                                            }
                                            Bookmark.delete(c, bm.markId);
                                            continue;
                                        } else if (isTrashed(bookmarkFile)) {
                                            countUnTrash++;
                                        } else {
                                            countUpdate++;
                                        }
                                    }
                                }
                            }
                        }

                        // Clears the dirty flag once the bookmark matches the cloud, or when
                        // option 1 keeps a newer cloud copy out of the DB.
                        Bookmark.notDirty(c, bm.markId);
                    }

                    if (countNew + countUpdate + countDeleteTrash + countUnTrash + countDeleteDel > 0) {
                        logger.info("To cloud: new({}), update({}), trashed({}), untrashed({}), deleted({}))",
                                countNew, countUpdate, countDeleteTrash, countUnTrash, countDeleteDel);
                    }

                    if (countDBUpdate + countDBDelete > 0) {
                        logger.info("To DB: update({}), deleted({})", countDBUpdate, countDBDelete);
                    }
                }
            } else {
                Bookmark.cleanDeletedAndDirty(c);
            }

            // cloud to local
            boolean saveLastSync = true;
            // Follows the modifiedByMeTime of the bookmark files handled and becomes the next
            // stored lower bound.
            long timestamp = now;
            // Deletion counter for the cleanup below. It starts at 1, and that pass stops once it
            // reaches 25.
            int del = 1;
            if (option != 1) {
                int countDBNew = 0, countDeleteDel = 0, countTrash = 0, countUpdate = 0,
                        countDBUpdate = 0, countDBDelete = 0;

                String nextPageToken = null;
                do {
                    if (hasError() || isOffline(context)) {
                        break;
                    }

                    // Host folders modified from 36 hours before lastSyncTime onward, with no
                    // upper bound, because an end of 0 leaves it out.
                    FileList res = queryChangedFolders(folder, lastSyncTime, 0, nextPageToken);
                    nextPageToken = res.getNextPageToken();
                    List<File> hosts = res.getFiles();
                    if (hosts == null || hosts.isEmpty()) {
                        break;
                    }

                    ArrayList<String> deletes = new ArrayList<>();
                    ArrayList<File> changed = new ArrayList<>();
                    HashMap<String, File> nmap = new HashMap<>();
                    try {
                        for (File hostFolder : hosts) {
                            if (hasError() || isOffline(context)) {
                                break;
                            }

                            String urlPageToken = null;
                            do {
                                // URL folders under the host modified from 36 hours before
                                // lastSyncTime up to now. A folder whose time was refreshed during
                                // this run's push falls outside this window.
                                FileList urlRes = queryChangedFolders(hostFolder, lastSyncTime, now, urlPageToken);
                                urlPageToken = urlRes.getNextPageToken();
                                List<File> urls = urlRes.getFiles();
                                if (urls == null || urls.isEmpty()) {
                                    break;
                                }

                                for (File urlFolder : urls) {
                                    if (hasError() || isOffline(context)) {
                                        break;
                                    }

                                    // Lists and the grouping map are reset for each URL folder, so
                                    // grouping and DB updates stay within one folder's files.
                                    deletes.clear();
                                    changed.clear();
                                    nmap.clear();

                                    String filePageToken = null;
                                    do {
                                        if (hasError() || isOffline(context)) {
                                            break;
                                        }

                                        // Bookmark files in the URL folder, trashed ones included,
                                        // in the same window, oldest first.
                                        FileList fileRes = listChangedFiles(urlFolder, lastSyncTime, now, filePageToken);
                                        filePageToken = fileRes.getNextPageToken();
                                        List<File> files = fileRes.getFiles();
                                        if (files == null || files.isEmpty()) {
                                            break;
                                        }
                                        logger.debug("'{}' found changes: {}", decodeSafely(urlFolder.getName()), files.size());

                                        // group by file name, keep only the latest one
                                        try {
                                            nmap.clear();
                                            for (File file : files) {
                                                // A bookmark file without a description is deleted,
                                                // and the saved time moves past it.
                                                if (file.getDescription() == null) {
                                                    deleteFile(file);
                                                    countDeleteDel++;
                                                    timestamp = file.getModifiedByMeTime().getValue();
                                                    continue;
                                                }

                                                String[] parts = splitDescription(decodeUtf8(file.getDescription()), false);
                                                if (parts.length != 2) {
                                                    deleteFile(file);
                                                    countDeleteDel++;
                                                    timestamp = file.getModifiedByMeTime().getValue();
                                                    continue;
                                                }
                                                // the first part is the local timestamp
                                                long localTimestamp = parseTimestamp(parts[0]);

                                                // Same-named bookmark files on one page keep only
                                                // the copy with the larger upload time.
                                                File other = nmap.get(file.getName());
                                                if (other == null) {
                                                    nmap.put(file.getName(), file);
                                                } else {
                                                    parts = splitDescription(other.getDescription(), true);
                                                    long otherTimestamp = parseTimestamp(parts[0]);
                                                    if (localTimestamp > otherTimestamp) {
                                                        deleteFile(other);
                                                        nmap.put(file.getName(), file);
                                                    } else {
                                                        deleteFile(file);
                                                    }

                                                    countDeleteDel++;
                                                }

                                                timestamp = file.getModifiedByMeTime().getValue();
                                            }
                                        } catch (IOException e) {
                                            handleError(context, e);
                                        }

                                        if (nmap.isEmpty()) {
                                            break;
                                        }

                                        // do DB sync
                                        for (String k : nmap.keySet()) {
                                            // The file name is the bookmark id, used directly for
                                            // deleteAll and getBookmark.
                                            File file = nmap.get(k);
                                            if (isTrashed(file)) {
                                                deletes.add(file.getName());
                                            } else {
                                                changed.add(file);
                                            }
                                        }

                                        if (!deletes.isEmpty()) {
                                            try {
                                                Bookmark.deleteAll(c, deletes.toArray(new String[0]));
                                                countDBDelete += deletes.size();
                                            } catch (OperationApplicationException e) {
                                                saveLastSync = false;
                                            }
                                        }

                                        if (!changed.isEmpty()) {
                                            try {
                                                for (File file : changed) {
                                                    Bookmark dest = Bookmark.getBookmark(c, file.getName());
                                                    Bookmark bm = SyncUtils.fromJson(
                                                            splitDescription(decodeUtf8(file.getDescription()), false)[1],
                                                            Bookmark.class);
                                                    // A missing row is inserted and an older row is
                                                    // updated. A newer row in two-way mode refreshes
                                                    // both folder times and writes the row back to the
                                                    // file, trashed when it is marked deleted.
                                                    if (dest == null) {
                                                        Bookmark.insert(c, bm.toCv(false));
                                                        countDBNew++;
                                                    } else if (dest.timestamp < bm.timestamp) {
                                                        Bookmark.update(c, dest.markId, bm.toCv(true));
                                                        countDBUpdate++;
                                                    } else if (dest.timestamp > bm.timestamp && option == 0) {
                                                        // DB data is newer than cloud data
                                                        touchFolder(hostFolder);
                                                        touchFolder(urlFolder);
                                                        updateFile(file, dest.toJson(), dest.deleted);
                                                        if (dest.deleted) {
                                                            countTrash++;
                                                        } else {
                                                            countUpdate++;
                                                        }
                                                    }
                                                }
                                            } catch (RemoteException e) {
                                                saveLastSync = false;
                                            }
                                        }
                                    } while (filePageToken != null);
                                }
                            } while (urlPageToken != null);
                        }
                    } catch (IOException e) {
                        // An IOException anywhere in the host walk records the error and abandons
                        // the rest of this page of hosts. The outer loop then stops on hasError.
                        handleError(context, e);
                    }
                } while (nextPageToken != null);

                if (countDBNew + countDBUpdate + countDBDelete > 0) {
                    logger.info("To DB: new({}), update({}), deleted({})", countDBNew, countDBUpdate, countDBDelete);
                }

                if (countUpdate + countDeleteDel + countTrash > 0) {
                    logger.info("To Cloud: update({}), trashed({}), deleted({})", countUpdate, countTrash, countDeleteDel);
                }
            }

            if (saveLastSync) {
                // Saved as the last bookmark file's modifiedByMeTime when it is later than
                // lastSyncTime, otherwise now.
                SyncUtils.setBookmarksLastSync(context, timestamp > lastSyncTime ? timestamp : now);
            }

            // Skips the cleanup when the sync recorded an error.
            if (hasError()) {
                return;
            }

            // clean up empty folders
            if (!fullsync) {
                // The cleanup looks at host folders last modified before lastSyncTime. It deletes
                // a host with no subfolders, and each URL folder with no live file whose
                // description time is more than 14 days old, until del reaches 25.
                String nextPageToken = null;
                // page token of the url folders, shared by all host folders
                String childPageToken = null;
                try {
                    do {
                        if (isOffline(context)) {
                            break;
                        }

                        FileList result = listFoldersBefore(folder, lastSyncTime, nextPageToken);
                        nextPageToken = result.getNextPageToken();
                        List<File> hostFolders = result.getFiles();

                        if (hostFolders == null || hostFolders.isEmpty()) break;

                        for (File host : hostFolders) {
                            if (del >= 25) break;

                            do {
                                // Lists the host's untrashed URL folders. With a start of 0 there
                                // is no lower bound, and with an end of 0 there is no upper bound.
                                FileList childResult = listFoldersBefore(host, 0, childPageToken);
                                childPageToken = childResult.getNextPageToken();
                                List<File> urlFolders = childResult.getFiles();

                                if (urlFolders == null) break;

                                // A host folder with no URL folder left is deleted.
                                if (urlFolders.isEmpty()) {
                                    logger.debug("'{}' folder is empty. delete it", host.getName());
                                    deleteFile(host);
                                    del++;
                                } else {
                                    for (File urlFolder : urlFolders) {
                                        List<File> children = listOneChild(urlFolder);
                                        // A URL folder is kept when the child lookup failed, when
                                        // it still holds a live file, or when its description time
                                        // is at most 14 days (1209600000 ms) old.
                                        if (children == null || !children.isEmpty()
                                                || (now - parseTimestamp(urlFolder.getDescription())) <= 1209600000L) {
                                            continue;
                                        }
                                        logger.debug("'{}' is empty. delete it", decodeSafely(urlFolder.getName()));
                                        del++;
                                        deleteFile(urlFolder);
                                    }
                                }
                            } while (childPageToken != null && del < 25);
                        }
                    } while (nextPageToken != null && del < 25);
                } catch (IOException ignored) {
                }
            }
        } finally {
            logger.debug("Bookmarks sync: ===> ({}ms)", System.currentTimeMillis() - now);
        }
    }

    /**
     * Checks no item list itself; syncItems does that. It resolves the sites folder under the
     * root, creating it if absent and deleting extra copies, and any exception becomes the run
     * error through handleError.
     */
    private void syncSitesIfEnabled(Context context, File folder, final boolean fullsync) {
        if (isOffline(context)) {
            return;
        }

        try {
            List<File> folders = findFolders(folder, "sites");
            if (folders == null) return;

            File sitesFolder = findOrCreateFolder(folder, "sites", true, folders).file;
            syncSites(context, sitesFolder, fullsync);
        } catch (Exception e) {
            handleError(context, e);
        }
    }

    /**
     * Resolves the bookmarks folder under the root, creating it if absent, then runs
     * syncBookmarks. Any exception becomes the run error through handleError.
     */
    private void syncBookmarksIfEnabled(Context context, File folder, final boolean fullsync) {
        if (isOffline(context)) {
            return;
        }

        try {
            List<File> folders = findFolders(folder, "bookmarks");
            if (folders == null) return;
            File bookmarksFolder = findOrCreateFolder(folder, "bookmarks", true, folders).file;
            syncBookmarks(context, bookmarksFolder, fullsync);
        } catch (Exception e) {
            handleError(context, e);
        }
    }

    /**
     * Resolves the readlogs folder under the root, creating it if absent, then runs syncReadLogs.
     * Any exception becomes the run error through handleError.
     */
    private void syncReadLogsIfEnabled(Context context, File folder, final boolean fullsync) {
        if (isOffline(context)) {
            return;
        }

        try {
            List<File> folders = findFolders(folder, "readlogs");
            if (folders == null) return;
            File readLogsFolder = findOrCreateFolder(folder, "readlogs", true, folders).file;
            syncReadLogs(context, readLogsFolder, fullsync);
        } catch (Exception e) {
            handleError(context, e);
        }
    }

    /**
     * Deletes every folder named EasyReaderV2 in the first page of results, trashed ones included,
     * since the query has no trashed filter. files().delete removes a folder permanently together
     * with everything under it. Failures are only logged and do not set the run error.
     */
    private void resetCloudData() {
        try {
            FileList result = drive().files().list()
                    .setQ("mimeType='application/vnd.google-apps.folder' and name='EasyReaderV2'")
                    .setSpaces("drive").execute();

            List<File> folders = result.getFiles();
            if (folders != null && !folders.isEmpty()) {
                for (File folder : folders) {
                    drive().files().delete(folder.getId()).execute();
                }
            }

            logger.debug("Reset done");
        } catch (Exception e) {
            logger.error("Failed to reset", e);
        }
    }

    /**
     * Runs the routine for each enabled code in a fixed order: "14" sites, "11" categories and
     * favorites, "12" bookmarks, "13" read logs. The items argument is used only when updated is
     * true; otherwise the stored list is read. The finally block always reschedules: an hour later
     * after success, or 15 minutes later after an error, and in that case the next run is flagged
     * as a full sync. An empty item list clears the stored time and sets no alarm.
     */
    private void syncItems(Context context, File rootFolder, String items, boolean updated, boolean fullsync) {
        logger.info("update: {}, items: {}", updated, items);
        try {
            if (!updated) {
                items = SyncUtils.getSyncItems(context);
            }

            if (TextUtils.isEmpty(items)) {
                return;
            }

            String[] parts = items.split(",");

            if (parts.length == 0) {
                return;
            }

            HashMap<String, Boolean> map = new HashMap<>(parts.length);
            for (String s : parts) {
                map.put(s, true);
            }

            if (map.containsKey("14")) {
                syncSitesIfEnabled(context, rootFolder, fullsync);
            }

            if (map.containsKey("11")) {
                syncFavCatsAndFavs(context, rootFolder, fullsync);
            }

            if (map.containsKey("12")) {
                syncBookmarksIfEnabled(context, rootFolder, fullsync);
            }

            if (map.containsKey("13")) {
                syncReadLogsIfEnabled(context, rootFolder, fullsync);
            }
        } finally {
            long nextSyncTime = 0;
            boolean failed = false;
            if (hasError()) {
                // retry in 15 minutes
                nextSyncTime = (System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES);
                // This failed flag is passed as updateSchedule's fullSync argument, so the retry
                // alarm carries the full-sync extra.
                failed = true;
            }
            // doNewSchedule is true, so updateSchedule never keeps the old time here. It uses
            // nextSyncTime when it is set, otherwise now plus one hour.
            updateSchedule(context, nextSyncTime, true, failed, items, updated, false);
        }
    }

    /**
     * Reads the field once into a local, then checks both that an error exists and that its
     * hasError flag is set.
     */
    private boolean hasError() {
        SyncError error = this.syncError;
        return error != null && error.hasError;
    }

    /**
     * True only when "11" appears in the stored item list. An empty list, or one made only of
     * commas, gives false.
     */
    private boolean isFavCatsEnabled(Context context) {
        String items = SyncUtils.getSyncItems(context);

        if (TextUtils.isEmpty(items)) {
            return false;
        }

        String[] parts = items.split(",");

        if (parts.length == 0) {
            return false;
        }

        HashMap<String, Boolean> map = new HashMap<>(parts.length);
        for (String s : parts) {
            map.put(s, true);
        }

        return map.containsKey("11");
    }

    /**
     * Returns the stored alarm time, or now plus five minutes when that time has passed. Example:
     * stored 1000 and now 2000 give 302000. A stored 0 is always in the past, so it also gives now
     * plus five minutes.
     */
    private long getNextScheduleTime(Context context) {
        long nextSyncTime = SyncUtils.getScheduledTime(context);

        long now = System.currentTimeMillis();

        if (now > nextSyncTime) {
            nextSyncTime = now + 300000L;
        }

        return nextSyncTime;
    }

    /**
     * Acquires the client once per run and reuses it. A null result records error 8002;
     * handleSyncRequest's finally treats that code as fatal and stops scheduled syncing.
     */
    private ContentProviderClient acquireProviderClient(Context context) {
        if (providerClient == null) {
            providerClient = context.getContentResolver().acquireContentProviderClient(SyncProviderContract.contentUri);

            if (providerClient == null) {
                reportError(8002);
            }
        }

        return providerClient;
    }

    /**
     * Exact-name lookup with no time filter: at most five matches, newest first, trashed copies
     * included.
     */
    private List<File> findTextFiles(File parent, String name) throws IOException {
        return queryTextFiles(parent, name, 0);
    }

    private List<File> queryTextFiles(File parent, String name, long since) throws IOException {
        String query;
        if (parent == null) {
            query = String.format("mimeType='text/plain' and " +
                    "name='%s'", name);
        } else {
            query = String.format("mimeType='text/plain' and " +
                    "name='%s' and '%s' in parents", name, parent.getId());
        }

        // The lower bound is moved 36 hours earlier and clamped to the epoch, for example
        // 200000000 becomes 70400000. Zero means no time filter, which is what findTextFiles
        // passes.
        if (since > 0) {
            // look back 36 hours
            long lookBack = 36 * DateUtils.HOUR_IN_MILLIS;
            if ((since - lookBack) <= 0) {
                since = 0;
            } else {
                since = since - lookBack;
            }
            query += " and modifiedTime >= '" + formatUtcDate(since) + "'";
        }

        // Returns only the first page of at most five matches, newest modifiedByMeTime first,
        // which is the order deduplicateFiles sees. No trashed filter is set, so trashed copies
        // are returned as well.
        FileList result = drive().files().list()
                .setQ(query)
                .setSpaces("drive")
                .setFields("files(id, name, description, modifiedByMeTime, trashed)")
                .setOrderBy("modifiedByMeTime desc")
                .setPageSize(5)
                .execute();

        return result.getFiles();
    }

    /**
     * Looks up untrashed subfolders with an exact name and no time filter.
     */
    private List<File> findFolders(File parent, String name) throws IOException {
        return queryFolders(parent, name, 0);
    }

    /**
     * The name is matched exactly. Unlike queryTextFiles, parent must not be null here because its
     * id is read unconditionally.
     */
    private List<File> queryFolders(File parent, String name, long since) throws IOException {
        // Folder lookups exclude trashed folders, unlike the text-file lookups, so a trashed
        // folder is never reused.
        String query = String.format("mimeType='application/vnd.google-apps.folder' and " +
                "trashed=false and '%s' in parents and name='%s'", parent.getId(), name);

        if (since > 0) {
            // look back 36 hours
            long lookBack = 36 * DateUtils.HOUR_IN_MILLIS;
            if ((since - lookBack) <= 0) {
                since = 0;
            } else {
                since = since - lookBack;
            }
            query += " and modifiedTime >= '" + formatUtcDate(since) + "'";
        }

        // Returns only the first page of at most five folders, newest modifiedByMeTime first.
        FileList result = drive().files().list()
                .setQ(query)
                .setSpaces("drive")
                .setFields("files(id, name, description, modifiedByMeTime, trashed)")
                .setOrderBy("modifiedByMeTime desc")
                .setPageSize(5)
                .execute();

        return result.getFiles();
    }

    /**
     * Logs a warning on each check that finds no network, so a run can log several warnings.
     */
    private boolean isOffline(Context ctx) {
        if (!SyncUtils.isNetworkAvailable(ctx)) {
            logger.warn("No available network.");
            return true;
        }
        return false;
    }

    /**
     * Compares only the category ids. It returns true when exactly one id is null, or when both
     * are set and differ. Two nulls, equal ids, or a null argument give false.
     */
    private boolean isFavChanged(Fav local, Fav remote) {
        if (local == null || remote == null) {
            return false;
        }

        if (local.cat_id == null) {
            if (remote.cat_id != null) {
                return true;
            }
        } else if (remote.cat_id == null || !local.cat_id.equals(remote.cat_id)) {
            return true;
        }

        return false;
    }

    /**
     * Decodes a URL-encoded name for log lines and favorite lookups. When the name is null or the
     * charset cannot be used, it returns the current time in milliseconds as text, so the result
     * is never null.
     */
    private String decodeSafely(String url) {
        String name = null;
        if (url != null) {
            try {
                name = URLDecoder.decode(url, "utf8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        return (name == null) ? Long.toString(System.currentTimeMillis()) : name;
    }

    private String encodeUrl(String url) {
        String encoded = null;
        String scheme = Uri.parse(url).getScheme();
        url = url.replace(scheme + "://", "");
        try {
            encoded = URLEncoder.encode(url, "utf8");
        } catch (UnsupportedEncodingException e) {
        }

        return encoded;
    }

    /**
     * A missing trashed field counts as not trashed.
     */
    private boolean isTrashed(File file) {
        Boolean trash = file.getTrashed();
        return (trash != null && trash);
    }

    /**
     * Signs out only when an account is still signed in. Tasks.await blocks the calling thread
     * until the sign-out finishes. On success the sync data is cleared and the alarm is cancelled;
     * failures are only logged.
     */
    private void signOut(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            Task<Void> task = getSignInClient().signOut();

            try {
                Tasks.await(task);
                task.getResult(ApiException.class);
                if (task.isSuccessful()) {
                    logger.info("Signed out");
                    SyncUtils.clearSyncData(context);
                    cancelSchedule(context, false, logger);
                } else {
                    logger.error("Failed to sign out");
                }
            } catch (Exception e) {
                logger.error("Failed to sign out. Err: {}", e.getMessage());
            }
        }
    }

    /**
     * Rewrites the folder's description with the current time; the folder's content is unchanged.
     */
    private void touchFolder(File parent) throws IOException {
        touchFileDescription(parent.getId());
    }

    /**
     * Writes the URL-encoded current time in the same form createFolder uses. Digits pass through
     * URL encoding unchanged, so the cleanup can parse the raw description as the folder's age.
     */
    private void touchFileDescription(String fileId) throws IOException {
        long timestamp = System.currentTimeMillis();
        File updateMetadata = new File();
        updateMetadata.setDescription(encodeUtf8(Long.toString(timestamp)));

        drive().files().update(fileId, updateMetadata).execute();
    }

    /**
     * files().delete removes the file at once rather than moving it to the trash. Deletions that
     * other devices must see go through updateFile with the trash flag instead.
     */
    private void deleteFile(File file) throws IOException {
        drive().files().delete(file.getId()).execute();
    }

    /**
     * When decode is true, a null description becomes "" and splits to one empty part. A failed
     * decode leaves the text as it was. With decode false the caller must pass non-null text.
     * Callers accept only exactly two parts: the upload time and the JSON.
     */
    private String[] splitDescription(String desc, boolean decode) {
        if (decode) {
            try {
                desc = decodeUtf8(desc);
            } catch (UnsupportedEncodingException e) {
            }
        }

        return desc.split(separator);
    }

    /**
     * Formats a millisecond time for logs in the device's zone. For example, 0 prints as the start
     * of the epoch in local time.
     */
    private String formatDate(long time) {
        return dateFormat.format(new Date(time));
    }

    /**
     * Returns null until initDriveService has run at least once.
     */
    private GoogleSignInClient getSignInClient() {
        return signInClient;
    }

    /**
     * Records error 8001 when no account is signed in. The caller then clears the sync data and
     * cancels the schedule.
     */
    private GoogleSignInAccount getAccount(Context context) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            reportError(8001);
        }
        return account;
    }

    /**
     * Holds the service built for the current request. It is null before the first
     * initDriveService call.
     */
    private Drive drive() {
        return drive;
    }

    /**
     * The sign-in client is built once. The Drive service is built on every call with a new
     * credential for this call's account. Only the drive.file scope is requested, so queries see
     * only files this app created.
     */
    private void initDriveService(Context context, GoogleSignInAccount account) {
        // The sign-in options ask for email plus the same drive.file scope the credential uses.
        if (signInClient == null) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            builder.requestEmail();
            builder.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"));
            signInClient = GoogleSignIn.getClient(context, builder.build());
        }

        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        // Binds the credential to the account returned by getAccount for this request.
        credential.setSelectedAccount(account.getAccount());

        drive = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setApplicationName(context.getString(R.string.app_name))
                .build();
    }

    // use the existing folder or create a new one
    private DedupResult findOrCreateFolder(File parent, String name, boolean overwrite, List<File> files) throws IOException {
        // With no existing folders, a new one is created and the deletion count stays 0. Otherwise
        // the newest is kept and the rest deleted, and overwrite is passed on as deduplicateFiles'
        // decode flag. The caller must pass a non-null list.
        DedupResult res = new DedupResult();
        if (files.isEmpty()) {
            res.file = createFolder(parent, name);
        } else {
            res = deduplicateFiles(files, overwrite);
        }
        return res;
    }

    /**
     * Returns 0 for null or non-numeric text, so "5000" gives 5000 and "abc" gives 0. A missing or
     * broken timestamp therefore always loses the comparisons where it is used.
     */
    private long parseTimestamp(String timestamp) {
        if (timestamp == null) {
            return 0;
        }
        long value;
        try {
            value = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }

    /**
     * Both branches decode the descriptions. The decode branch parses the whole text, which suits
     * folder descriptions that hold only a time. The other branch takes the part before the
     * separator. For a description without a separator, that part is the whole text, so both give
     * the same value. A missing description counts as 0, and ties return false.
     */
    private boolean isNewerThan(File file, File other, boolean decode) throws UnsupportedEncodingException {
        long localTimestamp;
        if (decode) {
            localTimestamp = (file.getDescription() == null) ? 0 :
                    parseTimestamp(decodeUtf8(file.getDescription()));
            long otherTimestamp;
            if (other.getDescription() == null) {
                otherTimestamp = 0;
            } else {
                otherTimestamp = parseTimestamp(decodeUtf8(other.getDescription()));
            }
            return localTimestamp > otherTimestamp;
        }

        localTimestamp = (file.getDescription() == null) ? 0 :
                parseTimestamp(splitDescription(file.getDescription(), true)[0]);
        long otherTimestamp;
        if (other.getDescription() == null) {
            otherTimestamp = 0;
        } else {
            otherTimestamp = parseTimestamp(splitDescription(other.getDescription(), true)[0]);
        }
        return localTimestamp > otherTimestamp;
    }

    /**
     * Finds the newest untrashed EasyReaderV2 folder, deletes any other copies, and creates one at
     * the top level when none exists. A null file list returns null, and the caller then records
     * error 8003.
     */
    private File findRootFolder() throws IOException {
        FileList result = drive().files().list()
                .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false and name='EasyReaderV2'")
                .setSpaces("drive")
                .setFields("files(id, name, modifiedByMeTime)")
                .setOrderBy("modifiedByMeTime desc")
                .execute();

        List<File> files = result.getFiles();

        if (files == null) {
            return null;
        }

        // Passing a null parent leaves parents unset, so a newly created root sits at the top
        // level of the drive.
        return findOrCreateFolder(null, "EasyReaderV2", true, files).file;
    }

    /**
     * Sets UTC on the shared formatter before each use. For example, 0 gives
     * "1970-01-01T00:00:00".
     */
    private String formatUtcDate(long date) {
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateFormat.format(date);
    }

    /**
     * Rewrites both the content and the description, and sets the trashed flag to the given value,
     * so true moves the file to the trash and false restores it. The description gets a fresh
     * upload time, so this copy wins later same-name grouping against older copies. The item's own
     * timestamp stays inside the JSON.
     */
    private void updateFile(File file, String text, boolean trash) throws IOException {
        long timestamp = System.currentTimeMillis();

        // add local timestamp at the front
        String description = timestamp + separator + text;

        // Metadata here carries only the trashed flag and the description. The name and parents of
        // the file are left unchanged.
        File updateMetadata = new File();
        updateMetadata.setTrashed(trash);
        updateMetadata.setDescription(encodeUtf8(description));

        ByteArrayContent mediaContent = ByteArrayContent.fromString("text/plain", text);

        // Update the metadata and contents.
        drive().files().update(file.getId(), updateMetadata, mediaContent)
                .execute();
    }

    /**
     * Includes trashed files, so deletions made on another device reach this one. With no page
     * size set, Drive's default applies.
     */
    private FileList listChangedFiles(File parent, long start, long end, String nextPageToken) throws IOException {
        return queryChangedFiles(parent, true, start, end, nextPageToken, -1);
    }

    /**
     * Builds a query for text files in one folder, with an optional lower bound moved 36 hours
     * back and an optional upper bound. Example: start 200000000 and end 300000000 produce "...
     * and (modifiedTime >= '1970-01-01T19:33:20' and modifiedTime < '1970-01-04T11:20:00')". A
     * start of 0 drops the lower bound, and an end of 0 drops the upper bound. Results come oldest
     * modifiedByMeTime first and include the parent ids.
     */
    private FileList queryChangedFiles(File parent, boolean includeTrashed, long start, long end,
                                       String nextPageToken, int pageSize) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append("mimeType='text/plain'");
        if (!includeTrashed) {
            builder.append(" and trashed=false");
        }
        builder.append(" and '");
        builder.append(parent.getId());
        builder.append("' in parents");
        if (start > 0) {
            // look back 36 hours
            long from = start - 129600000L;
            // A start within the first 36 hours after the epoch clamps the bound to the epoch
            // itself.
            if (from <= 0) {
                from = 0;
            }
            builder.append(" and ");
            if (end > 0) {
                builder.append("(");
            }
            builder.append("modifiedTime >= '");
            builder.append(formatUtcDate(from));
            builder.append("'");
        }
        if (end > 0) {
            builder.append(" and modifiedTime < '");
            builder.append(formatUtcDate(end));
            builder.append("'");
            if (start > 0) {
                builder.append(")");
            }
        }
        Drive.Files.List list = drive().files().list();
        list.setQ(builder.toString()).setSpaces("drive")
                .setFields("nextPageToken, files(id, name, description, parents, modifiedByMeTime, trashed)")
                .setOrderBy("modifiedByMeTime asc");
        // A page size of -1 means none is set. listOneChild passes 1.
        if (pageSize != -1) {
            list.setPageSize(pageSize);
        }
        if (nextPageToken != null) {
            list.setPageToken(nextPageToken);
        }
        return list.execute();
    }

    /**
     * Uses the same time-window rules as queryChangedFiles, but for untrashed folders. It sets no
     * page size and does not request parent ids.
     */
    private FileList queryChangedFolders(File parent, long start, long end, String nextPageToken) throws IOException {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("mimeType='application/vnd.google-apps.folder' and trashed=false and '%s' in parents",
                parent.getId()));
        if (start > 0) {
            // look back 36 hours
            long from = start - 129600000L;
            if (from <= 0) {
                from = 0;
            }
            builder.append(" and ");
            if (end > 0) {
                builder.append("(");
            }
            builder.append("modifiedTime >= '");
            builder.append(formatUtcDate(from));
            builder.append("'");
        }
        if (end > 0) {
            builder.append(" and modifiedTime < '");
            builder.append(formatUtcDate(end));
            builder.append("'");
            if (start > 0) {
                builder.append(")");
            }
        }
        Drive.Files.List list = drive().files().list();
        list.setQ(builder.toString()).setSpaces("drive")
                .setFields("nextPageToken, files(id, name, description, modifiedByMeTime, trashed)")
                .setOrderBy("modifiedByMeTime asc");
        if (nextPageToken != null) {
            list.setPageToken(nextPageToken);
        }
        return list.execute();
    }

    /**
     * The folder description is the URL-encoded creation time, which later serves as the folder's
     * age. The returned File carries only id and name, so its description is null.
     */
    private File createFolder(File parent, String name) throws IOException {
        long timestamp = System.currentTimeMillis();

        File folderMetadata = new File();
        folderMetadata.setName(name);
        folderMetadata.setMimeType("application/vnd.google-apps.folder");
        folderMetadata.setDescription(encodeUtf8(Long.toString(timestamp)));
        if (parent != null) {
            folderMetadata.setParents(Collections.singletonList(parent.getId()));
        }

        return drive().files().create(folderMetadata)
                .setFields("id, name")
                .execute();
    }

    /**
     * Creates a new file every time, even when one with the same name exists. The duplicates this
     * can leave are removed later by deduplicateFiles or by the same-name grouping in the pulls.
     */
    private void uploadTextFile(File parent, String name, String text) throws IOException {
        long timestamp = System.currentTimeMillis();

        // add local timestamp at the front
        String description = timestamp + separator + text;

        // The description is the URL-encoded upload time, the separator and the JSON. Readers
        // decode it before splitting.
        File fileMetadata = new File();
        fileMetadata.setName(name);
        fileMetadata.setParents(Collections.singletonList(parent.getId()));
        fileMetadata.setDescription(encodeUtf8(description));

        ByteArrayContent mediaContent = ByteArrayContent.fromString("text/plain", text);

        drive().files().create(fileMetadata, mediaContent)
                .execute();
    }

    /**
     * URLEncoder turns spaces into "+", and decodeUtf8 turns them back.
     */
    private String encodeUtf8(String desc) throws UnsupportedEncodingException {
        return URLEncoder.encode(desc, "utf8");
    }

    /**
     * Returns "" for null, so callers can split the result without a null check.
     */
    private String decodeUtf8(String desc) throws UnsupportedEncodingException {
        if (desc == null) return "";
        return URLDecoder.decode(desc, "utf8");
    }

    /**
     * Keeps the newest file and deletes each other one as it is found. Example: files dated 100,
     * 200 and 150 keep 200; the file dated 100 is deleted when 200 arrives, and the file dated 150
     * right after, so count is 2. A failed delete is not counted and does not stop the loop. Input
     * arrives newest modified first, so on equal timestamps the more recently modified file stays.
     */
    private DedupResult deduplicateFiles(List<File> files, boolean decode) throws UnsupportedEncodingException {
        // multiple files with the same name found, keep the newest
        DedupResult res = new DedupResult();
        // An empty list returns a result whose file is null, and every caller's per-file branch
        // checks for that.
        for (File file : files) {
            if (res.file == null) {
                res.file = file;
                continue;
            }

            if (isNewerThan(file, res.file, decode)) {
                res.duplicate = res.file;
                res.file = file;
            } else {
                res.duplicate = file;
            }

            try {
                deleteFile(res.duplicate);
                res.duplicate = null;
                res.count++;
            } catch (IOException ignored) {
            }
        }

        return res;
    }

    /**
     * Arms a one-shot alarm that broadcasts command 1008 to this package's receiver with the
     * full-sync flag, after cancelling any matching alarm. Android 6 and later get an exact
     * wake-up that also fires in idle mode; older versions get a one-minute window. The stored
     * time is written only when it changed.
     */
    private void scheduleSync(Context ctx, long nextSyncTime, boolean fullSync, boolean verbose) {
        long oldNext = SyncUtils.getScheduledTime(ctx);
        Intent intent = new Intent("tw.mivetra.easyreader.sync.syncagent.MY_SERVICE_RECEIVER");
        intent.setPackage(ctx.getPackageName());
        intent.putExtra("tw.mivetra.easyreader.sync.sync_cmd", 1008);
        intent.putExtra("tw.mivetra.easyreader.sync.sync_update_items", false);
        intent.putExtra("tw.mivetra.easyreader.sync.sync_extra_full", fullSync);
        // FLAG_UPDATE_CURRENT puts this call's extras, including the full-sync flag, into an
        // existing matching PendingIntent instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextSyncTime, pendingIntent);
        } else {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, nextSyncTime, DateUtils.MINUTE_IN_MILLIS, pendingIntent);
        }

        if (oldNext != nextSyncTime) {
            SyncUtils.setScheduledTime(ctx, nextSyncTime);
        }

        if (verbose) {
            int syncOption = SyncUtils.getSyncOption(ctx);
            String items = SyncUtils.getSyncItems(ctx);
            logger.info("Schedule next sync: {}, items: {} op: {} fullsync: {}", formatDate(nextSyncTime), items, syncOption, fullSync);
        }
    }

    /**
     * Picks the next alarm time. A pending future time is kept when doNewSchedule is false, a time
     * is stored, the stored items are non-empty, and either forcePending is set or the active
     * items match the stored ones. A kept time that has already passed moves to now plus five
     * minutes. Otherwise schedule is used when it is positive, else now plus one hour. Empty
     * active items store 0 and set no alarm.
     */
    private void updateSchedule(Context context, long schedule, boolean doNewSchedule,
                                boolean fullSync, String items, boolean updated, boolean forcePending) {
        long oldNextTimestamp = SyncUtils.getScheduledTime(context);
        String storedItems = SyncUtils.getSyncItems(context);
        String activeItems = updated ? items : storedItems;

        long scheduleSyncTime = oldNextTimestamp;
        long now = System.currentTimeMillis();
        if (oldNextTimestamp != 0 && !doNewSchedule && !TextUtils.isEmpty(storedItems)
                && (forcePending || activeItems == null || storedItems.equals(activeItems))) {
            // keep the old schedule unless it has passed
            if (now > oldNextTimestamp) {
                scheduleSyncTime = now + 300000L;
            }
        } else if (schedule > 0) {
            scheduleSyncTime = schedule;
        } else {
            // default is one hour later
            scheduleSyncTime = now + DateUtils.HOUR_IN_MILLIS;
        }

        if (updated) {
            // New items are stored only when the request says the items were updated.
            SyncUtils.setSyncItems(context, activeItems);
        }

        if (TextUtils.isEmpty(activeItems)) {
            SyncUtils.setScheduledTime(context, 0);
        } else {
            scheduleSync(context, scheduleSyncTime, fullSync, (doNewSchedule || forcePending));
        }
    }

    /**
     * Maps a command to its label by subtracting 1001. Only 1001 to 1010 are in range.
     */
    private static String getCommandLabel(int command) {
        return commandNames[command - 1001];
    }

    /**
     * Maps option 0, 1 or 2 to its arrow.
     */
    private static String getOptionLabel(int option) {
        return arrowSymbols[option];
    }

    /**
     * Saves under the shared lock, so code elsewhere that synchronizes on getLock does not
     * interleave with this write.
     */
    private void setLastSyncTime(Context context, long time) {
        synchronized (lock) {
            SyncUtils.saveLastSyncTime(context, time);
        }
    }

    /**
     * Double-checked creation under the shared lock. The logger of the first call is the one kept.
     */
    public static GoogleDriveSyncAgent getInstance(Logger logger) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new GoogleDriveSyncAgent(logger);
                }
            }
        }
        return instance;
    }

    /**
     * Exposes the same lock that guards the singleton and the last-sync-time write.
     */
    public static Object getLock() {
        return lock;
    }

    /**
     * Dispatches one command. Commands -1, 1006 (reset), 9998 (re-arm), 1009 (stop) and 1010 (set
     * option) return early. The others check for dirty rows and the root folder, then run one
     * routine, or syncItems for 1008. The finally block turns a recorded error into either a retry
     * or a stop of all scheduling. For every command except 1008, it also re-arms the alarm, since
     * syncItems already does that for 1008.
     */
    public void handleSyncRequest(Context context, int what, Intent intent) {
        // -1 is dropped before any account or Drive work.
        if (what == -1) {
            return;
        }

        String items = intent.getStringExtra("tw.mivetra.easyreader.sync.sync_items");
        boolean updated = intent.getBooleanExtra("tw.mivetra.easyreader.sync.sync_update_items", false);
        boolean fullSync = intent.getBooleanExtra("tw.mivetra.easyreader.sync.sync_extra_full", false);
        int option = intent.getIntExtra("tw.mivetra.easyreader.sync.sync_option", 0);

        boolean syncAll = (what == 1008);
        syncing = syncAll;

        // With no signed-in account (error 8001 recorded), stored sync data is cleared and the
        // alarm is cancelled, which ends scheduled syncing until the next request.
        GoogleSignInAccount account = getAccount(context);
        if (account == null) {
            SyncUtils.clearSyncData(context);
            cancelSchedule(context, false, logger);
            return;
        }

        initDriveService(context, account);

        // Reset broadcasts command 1006 first, sets the last sync time to 0 under the lock, then
        // deletes the cloud root folders.
        if (what == 1006) {
            sendSyncCommand(context, 1006, null);
            setLastSyncTime(context, 0);
            resetCloudData();
            return;
        }

        if (what == 9998) {
            // Re-arms with forcePending, keeping a stored future time whenever stored items exist,
            // regardless of the items passed in.
            updateSchedule(context, 0, false, false, items, updated, true);
            return;
        }

        switch (what) {
            case 1008:
                // A scheduled request that brings new items without the full-sync flag only stores
                // the items and keeps or sets the alarm. With the full-sync flag it falls through
                // and syncs now.
                if (updated && !fullSync) {
                    updateSchedule(context, 0, false, false, items, true, false);
                    return;
                }
                break;
            case 1009:
                SyncUtils.clearSyncData(context);
                cancelSchedule(context, false, logger);
                return;
            case 1010:
                // Stores the new option and returns without syncing. The option must be 0 to 2 for
                // the label lookup in the log line.
                SyncUtils.setSyncOption(context, option);
                logger.info("Set sync option to '{}'", getOptionLabel(option));
                return;
            default:
                break;
        }

        boolean retrySoon = false;
        boolean itemsSynced = false;
        try {
            // An error already recorded in this run, or no network, ends the request; the finally
            // block still reschedules.
            if (hasError() || isOffline(context)) {
                return;
            }

            // Single-kind commands go on only when the provider reports dirty rows. 1002 checks
            // categories and then favorites, 1005 favorites and then read logs, and every other
            // command, 1008 included, counts as dirty. A RemoteException leaves dirty at 0, so the
            // request ends with only the rescheduling in finally.
            int dirty = 0;
            ContentProviderClient client = acquireProviderClient(context);
            if (client == null) {
                return;
            }

            try {
                switch (what) {
                    case 1001:
                        dirty = Site.getDirty(client);
                        break;
                    case 1002:
                    case 1005:
                        if (what == 1002) {
                            dirty = FavCat.getDirty(client);
                        }
                        if (dirty == 0) {
                            dirty = Fav.getDirty(client);
                        }
                        if (dirty == 0 && what == 1005) {
                            dirty = ReadLog.getDirty(client);
                        }
                        break;
                    case 1003:
                        dirty = Bookmark.getDirty(client);
                        break;
                    case 1004:
                        dirty = ReadLog.getDirty(client);
                        break;
                    default:
                        dirty = 1;
                        break;
                }
            } catch (RemoteException e) {
                logger.error("Err: ", e);
            }

            if (dirty == 0) {
                return;
            }

            // Announces the start only once there is work. syncAll tells whether this is the
            // scheduled all-items run.
            MySyncAgentServiceV2.notifySyncStart(context, syncAll);
            // getCommandLabel indexes commandNames by what minus 1001, so only commands 1001 to
            // 1010 can reach this line without an out-of-range index.
            logger.info("Request to '{}', op: '{}' fullsync: {}, syncAll: {}.", getCommandLabel(what),
                    getOptionLabel(SyncUtils.getSyncOption(context)), fullSync, syncAll);

            File root = null;
            try {
                // findRootFolder deletes extra root folders and creates one when none exists. Only
                // a null file list yields null, which is recorded as 8003.
                root = findRootFolder();
                if (root == null) {
                    reportError(8003);
                }
            } catch (IOException e) {
                handleError(context, e);
            }

            if (hasError()) {
                return;
            }

            if (root == null) {
                logger.error("can't find easyredaer folder");
                retrySoon = true;
                return;
            }

            // Dispatches single-kind commands to one routine. Other codes, such as 1007, reach the
            // default branch and sync nothing.
            if (what != 1008) {
                switch (what) {
                    case 1001:
                        syncSitesIfEnabled(context, root, fullSync);
                        break;
                    case 1002:
                        syncFavCatsAndFavs(context, root, fullSync);
                        break;
                    case 1003:
                        syncBookmarksIfEnabled(context, root, fullSync);
                        break;
                    case 1004:
                        syncReadLogsIfEnabled(context, root, fullSync);
                        break;
                    case 1005:
                        syncFavsAndReadLogs(context, root, fullSync);
                        break;
                    default:
                        break;
                }
            } else {
                // Marks that syncItems ran, so a run without errors saves the current time as the
                // last sync time in finally.
                itemsSynced = true;
                syncItems(context, root, items, updated, fullSync);
            }
        } catch (Exception e) {
            handleError(context, e);
        } finally {
            // Any recorded error other than 8002, 8005 or 8006 asks for a retry.
            if (hasError()) {
                int code = syncError.code;
                if (code != 8002 && code != 8005 && code != 8006) {
                    retrySoon = true;
                } else {
                    // no provider, signed out or permission revoked: stop syncing
                    SyncUtils.clearSyncData(context);
                    // For those codes, the sync data is cleared and the alarm cancelled, and no
                    // retry is scheduled.
                    cancelSchedule(context, false, logger);
                    retrySoon = false;
                }
            } else if (itemsSynced) {
                setLastSyncTime(context, System.currentTimeMillis());
            }

            // Command 1008 is skipped here because syncItems' own finally has already rescheduled
            // it.
            if (what != 1008) {
                boolean useNextSchedule = false;
                // A retry goes ten minutes out only when the next alarm is at least five minutes
                // later than that. Example with now at 0: a stored 1000000 is 400000 past 600000,
                // so the retry is set at 600000. A stored 700000 is only 100000 later, so the
                // stored time is kept. Otherwise the stored time, or now plus five minutes if it
                // has passed, is used.
                if (retrySoon) {
                    long next = SyncUtils.getScheduledTime(context);
                    long soon = System.currentTimeMillis() + 600000L;
                    if (next > soon && next - soon >= 300000L) {
                        scheduleSync(context, soon, false, false);
                    } else {
                        useNextSchedule = true;
                    }
                } else {
                    useNextSchedule = true;
                }

                if (useNextSchedule) {
                    scheduleSync(context, getNextScheduleTime(context), false, false);
                }
            }
        }
    }

    /**
     * Ends a run. It closes and drops the cached provider client, so the next run acquires a new
     * one, and re-arms the alarm when its stored time has already passed. It then clears the
     * error, so hasError is false for the next request. A stored time of 0 means scheduling was
     * stopped, and nothing is re-armed.
     */
    public void onSyncFinished(Context context, boolean cancelled) {
        if (providerClient != null) {
            try {
                SyncUtils.close(providerClient);
            } catch (Exception ignored) {
            }
            providerClient = null;
        }

        long next = SyncUtils.getScheduledTime(context);

        if (next == 0) {
            logger.debug("Sync agent is finished. Schedule sync is" +
                    " stopped. cancelled: {}", cancelled);
        } else if (System.currentTimeMillis() > next) {
            scheduleSync(context, getNextScheduleTime(context), false, true);
        } else {
            logger.debug("Sync agent is finished. Next schedule sync: {}, cancelled: {}",
                    formatDate(next), cancelled);
        }

        this.syncError = null;
    }

    /**
     * Keeps only the first error of a run: once syncError is set, later calls return at once. An
     * error of -1, which handleError passes for unrecognized failures, is stored as 8008. Codes
     * 8001, 8002, 8003 and 8008 log a fixed line, and others log nothing here.
     */
    private void recordError(int error, String parameter) {
        if (this.syncError != null) {
            return;
        }

        this.syncError = new SyncError();

        this.syncError.hasError = true;
        this.syncError.code = error;
        this.syncError.message = parameter;

        if (error == -1) {
            this.syncError.code = 8008;
        }

        switch (this.syncError.code) {
            case 8008:
                this.logger.error("unexpected error");
                break;
            case 8001:
                this.logger.error("No signed in account");
                break;
            case 8002:
                this.logger.error("No content provider");
                break;
            case 8003:
                this.logger.error("Can't find EasyReaderV2 folder");
                break;
            default:
                break;
        }
    }

    /**
     * Returns an empty bundle when no error was recorded in this run. The error fields are copied
     * under keys that begin with a dot.
     */
    public Bundle getErrorBundle() {
        Bundle bundle = new Bundle();
        SyncError error = this.syncError;
        if (error != null) {
            bundle.putBoolean(".sync_has_error", error.hasError);
            bundle.putString(".sync_err_msg", this.syncError.message);
            bundle.putInt(".sync_err_code", this.syncError.code);
        }
        return bundle;
    }

    /**
     * Turns an exception into an error code and message. Text with "NeedPermission" gives 8006.
     * Otherwise any JSON starting at the first "{" is parsed, and its "message" field replaces the
     * text. A message with "must be signed" signs out and gives 8005. Example: "Foo:
     * {\"message\":\"must be signed\"}" becomes 8005. Anything else stays -1, which recordError
     * stores as 8008.
     */
    private void handleError(Context context, Exception e) {
        String message = e.toString();
        Throwable cause = e.getCause();
        if (cause != null) {
            message = cause.toString();
        }
        logger.error("Err:", e);
        int error = -1;

        if (!TextUtils.isEmpty(message)) {
            if (message.contains("NeedPermission")) {
                error = 8006;
                logger.error("has been revoked");
            } else {
                try {
                    // the server error is a JSON object after the exception name
                    int startAt = message.indexOf("{");
                    // The text is cut only when "{" appears after the start. A message that
                    // already starts with "{" is parsed whole, and text that is not JSON falls to
                    // the ignored JSONException.
                    if (startAt > 0) {
                        message = message.substring(startAt);
                    }
                    JSONObject json = new JSONObject(message);
                    if (json.has("message")) {
                        message = json.getString("message");
                        if (message.contains("must be signed")) {
                            logger.error("already signed out");
                            signOut(context);
                            error = 8005;
                        } else if (message.contains("SQLiteException")) {
                            message = "unexpected SQLiteException";
                        }
                    }
                } catch (JSONException e1) {
                }
            }
        }

        recordError(error, message);
    }

    /**
     * Cancels the alarm set by scheduleSync. The intent has the same action and package, and
     * extras play no part in matching an alarm. The pending flag only chooses the log line.
     */
    public static void cancelSchedule(Context context, boolean pending, Logger logger) {
        Intent intent = new Intent("tw.mivetra.easyreader.sync.syncagent.MY_SERVICE_RECEIVER");
        intent.setPackage(context.getPackageName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        logger.debug((pending) ? "Schedule sync stopped before working" : "Schedule sync stopped");
    }

    /**
     * Sends an explicit broadcast to the receiver component with the command and an optional
     * bundle. FLAG_INCLUDE_STOPPED_PACKAGES lets it reach the receiver even when its package is in
     * the stopped state.
     */
    public static void sendSyncCommand(Context context, int command, Bundle bundle) {
        ComponentName component = new ComponentName("tw.mivetra.easyreader",
                "tw.mivetra.easyreader.receiver.SyncReceiver");
        Intent intent = new Intent();
        intent.putExtra("tw.mivetra.easyreader.sync.sync_cmd", command);
        if (bundle != null) {
            intent.putExtra("tw.mivetra.easyreader.sync.sync_extra", bundle);
        }
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setAction("tw.mivetra.easyreader.receiver.SyncReceiver");
        intent.setComponent(component);
        context.sendBroadcast(intent);
    }

    /**
     * Returns whether the most recent request handled was the scheduled all-items command 1008.
     */
    public static boolean isSyncing() {
        return syncing;
    }

    /**
     * file is the copy kept, and count is the number of deletions that succeeded. duplicate holds
     * a copy only while its deletion runs, and it stays set after a failed delete.
     */
    private class DedupResult {
        File file = null;
        File duplicate = null;
        int count = 0;
    }

    /**
     * A code of -1 means no code yet; recordError stores 8008 in its place. hasError is what
     * hasError() reads to stop later steps.
     */
    static class SyncError {
        public boolean hasError = false;
        public String message = null;
        public int code = -1;
    }
}
