package it.zenleza.android;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncDonwloader extends AsyncTask<toDownloadFile, Void, Void> {

    @Override
    protected Void doInBackground(toDownloadFile... urls) {
        // An error on one item is recorded and the loop moves on to the next.
        for (int i=0;i<urls.length;i++) {
            try {
                downloadUrl(urls[i]);
            }catch (Exception e) {
                urls[i].error=e;
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

        private void downloadUrl(toDownloadFile toDownload) {
            byte[] buffer = new byte[1024];
        try {
            URL downloadURL = new URL(toDownload.url);
            HttpURLConnection urlConnection = (HttpURLConnection) downloadURL.openConnection();
            // Timeouts are in milliseconds: 10 s waiting for data, 15 s to connect.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            // Starts the query
            urlConnection.connect();
            int len;

            // A null destPath keeps the whole body in memory as content. Otherwise it is written
            // to that file. The file and the connection are closed also after an error.
            try {
                if (toDownload.destPath == null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The loop ends when read returns -1 at end of stream; a 3000-byte body
                        // takes reads of 1024, 1024 and 952.
                        while ((len = urlConnection.getInputStream().read(buffer)) >0)
                            baos.write(buffer,0,len);
                    toDownload.content = baos.toByteArray();
                    baos.close();

                }
                else {
                    try (FileOutputStream fos = new FileOutputStream(toDownload.destPath)) {
                        while ((len = urlConnection.getInputStream().read(buffer)) >0)
                            fos.write(buffer,0,len);
                    }
                }
            } finally {
                urlConnection.disconnect();
            }

        } catch (Exception e) {
            toDownload.error = e;
        }
        // This runs after success and failure alike, on the worker thread rather than the UI
        // thread, so the delegate tells the outcome from error.
        if (toDownload.delegate != null)
            toDownload.delegate.onComplete(toDownload);
    }
}
