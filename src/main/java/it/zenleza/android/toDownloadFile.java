/*
 * Holds one download's source URL, target path, fetched bytes or error, and completion callback.
 */
package it.zenleza.android;

public class toDownloadFile {
	public interface dowloadCallback {
        void onComplete(toDownloadFile file);
    }
	public byte[] content;
	public String url;
	public String destPath;
	public Exception error;	
	public dowloadCallback delegate;
}
