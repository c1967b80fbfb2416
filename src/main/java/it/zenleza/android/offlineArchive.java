/*
 * Keeps a local copy of a zip resource and its extracted data files in one directory, bringing it
 * up to date from a server when possible. Callers register the files to extract with addDataFile
 * and then call checkStatus, which runs AsyncChecker off the main thread. The task compares the
 * local file's hash with the one the server announces, downloads on a mismatch, and falls back to
 * the copy bundled in the assets when no local file is left. It extracts the registered entries
 * when the file changed or required files are missing. The outcome reaches the handler through
 * onPostExecute as one offlineArchiveResult value.
 */
package it.zenleza.android;

import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTime;

public class offlineArchive {
    
    /**
     * data_is_updated means the local hash already matched the server; data_is_old means no newer
     * file was obtained but the required files are present; data_is_new means a new file was
     * downloaded or copied from the assets and the required files are present.
     */
    public enum offlineArchiveResult {
        data_is_updated,
        data_is_old,
        cannot_download_resource,
        cannot_extract_resource,
        required_files_missing,
        unexpected_error,
        data_is_new
    }
    
    protected AssetManager assetManager;
    
    public interface offlineArchiveResponse {
        void statusCheckComplete(offlineArchiveResult result);
    }
    
    protected offlineArchiveResponse delegate;
    
    public offlineArchive(String path, String resource_name, serverComm server,
            AssetManager assetManager) {
        m_server                    = server;
        this.assetManager           = assetManager;
        this.resource_name          = resource_name;
        // Append the trailing "/" if missing
        this.archivePath            =
                path.substring(path.length() - 1).equals("/") ? path : path + "/";
        // The list starts empty; addDataFile must fill it before checkStatus, otherwise nothing is
        // extracted and no file counts as required.
        this.items                  = new ArrayList<>();
    }
    
    public void checkStatus(Boolean hasNetworkAccess, offlineArchiveResponse handler) {
        
        // The handler is kept in a field and read again in onPostExecute, so if checkStatus is
        // called again before the first task finishes, both results go to the newer handler.
        delegate = handler;
        
        // Each call starts a new task, and the Boolean arrives as data[0] in doInBackground.
        new AsyncChecker().execute(hasNetworkAccess);
        
    }
    
    protected void _CheckResult(offlineArchiveResult result) {
        
        // Reached from onPostExecute, so the handler runs on the main thread.
        delegate.statusCheckComplete(result);
        
    }
    
    public Boolean addDataFile(String filename, Boolean required) {
        int i;
        // Names are compared ignoring case, so "Data.json" after "data.json" is rejected with
        // false; a "*" item makes extractResource take every file entry.
        for (i = 0; i < items.size(); i++) {
            if (items.get(i).fileName.equalsIgnoreCase(filename)) {
                return false;
            }
        }
        archiveItem ai  = new archiveItem();
        ai.fileName     = filename;
        ai.required     = required;
        items.add(ai);
        return true;
    }
    
    protected boolean checkDataFiles() {
        
        boolean hasFiles = true;
        File test;
        
        for (int i = 0; i < items.size(); i++) {
            // Wildcard and optional items are not checked, so with no required names the result is
            // true; with required "a.db" present and "b.db" absent it is false.
            if (items.get(i).required == true && !items.get(i).fileName.equals("*")) {
                test        = new File(archivePath + items.get(i).fileName);
                hasFiles    &= test.exists();
            }
        }
        
        return hasFiles;
        
    }
    
    protected boolean hasResourceFile() {
        
        File test = new File(archivePath + resource_name);
        return test.exists();
        
    }
    
    public boolean deleteDataFiles() {
        
        boolean deleteOk    = true;
        File test;
        
        for (int i = 0; i < items.size(); i++) {
            test    = new File(archivePath + items.get(i).fileName);
            if (test.exists()) {
                // File.delete removes only empty directories, so a directory is first cleared
                // through utilities.deleteFromDir; a name that does not exist counts as success.
                if (test.isDirectory()) {
                    deleteOk    &= utilities.deleteFromDir(test.getPath(), true);
                }
                deleteOk    &= test.delete();
            }
        }
        
        return deleteOk;
        
    }
    
    public boolean deleteResourceFile() {
        
        File test = new File(archivePath + resource_name);
        boolean deleteOk = true;
        // A missing file counts as deleted, so false comes back only when an existing file could
        // not be removed.
        if (test.exists()) {
            deleteOk = test.delete();
        }
        
        return deleteOk;
    }
    
    // Asynchronous call for network
    protected class AsyncChecker extends AsyncTask<Boolean, Void, offlineArchiveResult> {
        @Override
        protected offlineArchiveResult doInBackground(Boolean... data) {
            // This result stays when no newer file is obtained: no network, no server information,
            // or a failed download, with the required files present.
            offlineArchiveResult myResult   = offlineArchiveResult.data_is_old;
            boolean newFile                 = false;
            resourceInfo ri     = null;

            try {

                if (data.length < 1)
                    return offlineArchiveResult.unexpected_error;
                boolean hasNetwork  = data[0];
                // An empty hash means no local resource file exists, and later steps read it that
                // way.
                String mySha        = getResourceFileHash();

                if (hasNetwork)
                    ri = getServerResourceInfo();
                if (ri != null) {
                    // Hashes are compared ignoring case.
                    if (!ri.sha.equalsIgnoreCase(mySha)) {
                        // Download file
                        if (DownloadResourceFile(m_server.getBaseServerURL() + ri.url)) {
                            mySha       = getResourceFileHash();
                            // A download counts as new only if its hash matches what the server
                            // announced; otherwise it is removed and the bundled asset is used.
                            newFile     = ri.sha.equalsIgnoreCase(mySha);
                            // Only a successful delete clears mySha; if the rejected file cannot
                            // be deleted, mySha stays non-empty and the asset copy is skipped.
                            if (!newFile && deleteResourceFile())
                                mySha   = "";
                        }
                    } else
                        myResult   = offlineArchiveResult.data_is_updated;
                }
                // No local resource file: fall back to the bundled asset

                if (mySha.equals(""))
                    newFile = utilities.copyFromAssets(assetManager, resource_name, archivePath +
                            resource_name);

                // Old data files are removed before extracting so that entries missing from the
                // new archive do not survive; after a failed extraction they are removed again so
                // no partial set remains.
                if (newFile || !checkDataFiles()) {

                    // Extract data
                    deleteDataFiles();
                    if (!extractResource()) {
                        deleteDataFiles();
                        return offlineArchiveResult.cannot_extract_resource;
                    }

                }

                // Required files are checked again after extraction; data_is_new needs both a new
                // file and every required file, otherwise the earlier data_is_old or
                // data_is_updated stays.
                if (checkDataFiles()) {
                    if (newFile)
                        myResult   = offlineArchiveResult.data_is_new;
                } else { // Required files still missing
                    // mySha is not recomputed after the asset copy, so it is still empty when the
                    // file had to come from the assets; that case reports
                    // cannot_download_resource, and any other case reports required_files_missing.
                    if (mySha.equals(""))
                        myResult    = offlineArchiveResult.cannot_download_resource;
                    else myResult   = offlineArchiveResult.required_files_missing;
                }
            } catch (Exception ex) {
                // Any exception in the steps above ends the check with this result, and files
                // already written are left in place.
                myResult    = offlineArchiveResult.unexpected_error;
            }

            return myResult;
        }
        
        @Override
        protected void onPostExecute(offlineArchiveResult result) {
            // onPostExecute runs on the main thread after doInBackground returns.
            _CheckResult(result);
        }
        
    }
    
    public String getResourceFileHash() {
        
        // Returns an empty string when the file does not exist, which doInBackground treats as no
        // local resource.
        String mySha = "";
        File fResource = new File(archivePath + resource_name);
        if (fResource.exists()){
            mySha = utilities.getFileSha(archivePath + resource_name);
        }
        
        return mySha;
        
    }
    
    protected resourceInfo riFromJson(JsonObject obj) {
        
        resourceInfo info = new resourceInfo();
        // Any exception while reading the fields yields null, which doInBackground treats like no
        // server information; for example, a missing "size" key makes JsonObject.get return null,
        // so getAsInt throws.
        try {
            info.name = utilities.getStringVal(obj, "name");
            info.url = utilities.getStringVal(obj, "url");
            info.size = obj.get("size").getAsInt();
            info.lastUpdated = utilities.getUTCDateVal(obj, "lastUpdated");
            info.sha = utilities.getStringVal(obj, "sha");
        } catch (Exception ex) {
            info = null;
        }
        
        return info;
        
    }
    
    /**
     * Reads the resource as a zip and writes the selected entries under archivePath with their
     * folder paths. It returns false on any exception, which can happen after some files have
     * already been written.
     */
    protected boolean extractResource() {
        
        // Both streams are closed when the extraction ends, also after an error.
        try (FileInputStream is = new FileInputStream(archivePath + resource_name);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            
            ZipEntry ze;
            
            byte[] buffer = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {
                
                boolean  doExtract = false;
                File newFile = null;
                File test;
                
                String filename = ze.getName();
                
                if (!ze.isDirectory()) {
                    // An entry is taken when any item is "*" or equals its full name ignoring
                    // case, so a name such as "data/a.db" must be registered with its folder.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).fileName.equals("*")) {
                            doExtract = true;
                            break;
                        } else {
                            if (filename.equalsIgnoreCase(items.get(i).fileName)) {
                                doExtract = true;
                                break;
                            }
                        }
                    }
                    
                    if (doExtract) {
                        newFile = new File(archivePath + filename);
                        // Entries resolving outside the archive directory are skipped
                        doExtract = newFile.getCanonicalPath().startsWith(
                                new File(archivePath).getCanonicalPath() + File.separator);
                    }
                    
                    if (doExtract) {
                        test = new File(newFile.getParent());
                        // Creates the entry's folders, for example archivePath + "data/" for
                        // "data/a.db".
                        test.mkdirs();
                        // Each output stream is closed after its copy, also when an exception
                        // stops it and false is returned.
                        try (FileOutputStream fout = new FileOutputStream(archivePath +
                                filename)) {
                        
                            while (true) {
                                // ZipInputStream.read returns −1 at the end of the current entry,
                                // so each loop copies exactly one file.
                                int count = zis.read(buffer);
                                if (count == -1)
                                    break;
                                fout.write(buffer, 0, count);
                            }
                        
                        }
                        
                    }
                    // Directory entries are never written; getNextEntry closes any open entry by
                    // itself.
                    zis.closeEntry();
                }
            }
            
        } catch (Exception ex) {
            return false;
        }
        
        return true;
        
    }
    
    protected resourceInfo getServerResourceInfo() {
        
        // Sends the request synchronously, so it is called only from doInBackground.
        serverComm.ServerCommand cmd    = new serverComm.ServerCommand();
        cmd.handler                     = "resourceManager";
        cmd.args                        =   new JsonObject();
        cmd.args.addProperty("resourceName", resource_name);
        cmd.command                     = "getResourceInfo";
        try {
            
            m_server._SendCommand(cmd);
            // A non-zero status code, a result that is not a JsonObject or any exception gives
            // null.
            if (cmd.response.status.code != 0)
                return null;
            return riFromJson((JsonObject)cmd.response.result);
        } catch (Exception ex) {
            return null;
        }
        
    }
    
    protected boolean DownloadResourceFile(String fileURL) {
        try {
            URL url = new URL(fileURL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A connection or transfer that stalls longer than these times throws, and the outer
            // catch turns that into false.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            byte[] buffer   = new byte[1024];
            // Overwrites the resource file directly; the caller removes a completed download
            // whose hash does not match the announced one. The file and the connection are
            // closed also after an error.
            try (FileOutputStream f      = new FileOutputStream(archivePath + resource_name)) {
                int dLen                = 0;
                // The loop ends when read returns −1 at the end of the stream, or 0.
                do {
                    dLen    = conn.getInputStream().read(buffer);
                    if (dLen > 0)
                        f.write(buffer, 0, dLen);
                } while (dLen > 0);
            } finally {
                conn.disconnect();
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }
    
    /**
     * Always ends with "/" so that file names can be appended directly.
     */
    protected String archivePath;
    protected String resource_name;
    /**
     * Registered data file names in insertion order; "*" acts as a wildcard.
     */
    protected List<archiveItem> items;
    protected serverComm m_server;
    
    public static class archiveItem {
        public String  fileName;
        public Boolean required;
    }
    
    /**
     * Server description of the resource: url is appended to the server's base URL for the
     * download, and sha is compared with the local file's hash.
     */
    public static class resourceInfo {
    
        public String name;
        public String url;
        public int size;
        public DateTime lastUpdated;
        public String sha;
    
    }
    
}
