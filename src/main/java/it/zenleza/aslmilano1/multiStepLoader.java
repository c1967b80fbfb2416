/*
 * Runs a chain of asynchronous steps that checks an offline archive and then calls a completion
 * handler; for XML it also loads data through a BackgroundLoader. LoadXml or LoadHtml stores the
 * handler and the connectivity flag, may create a wait dialog and delete the cached resource file,
 * then starts step 0. Each asynchronous callback calls the same method again with the next step
 * number. On failure the wait dialog is dismissed and an OK dialog shows the stored error header
 * and message, and the handler is not called.
 */
package it.zenleza.aslmilano1;

import android.app.Activity;

import it.zenleza.android.offlineArchive;
import it.zenleza.android.utilities;

public class multiStepLoader {
    public static interface loaderComplete {
        void onComplete(multiStepLoader loader);
    }
    /**
     * Overwritten by each Load call, so a second call replaces the handler of an earlier one.
     */
    private loaderComplete delegate;
    private boolean haveInternetAccess;

    /**
     * Must be set before LoadXml whenever autoLoadXml is true or the archive reports new data,
     * since those paths use its data and AsyncLoad.
     */
    public BackgroundLoader loader;
    public String baseDir = null;
    public boolean forceRefresh = false;
    /**
     * When true, the Load methods create no wait dialog, so the steps run with no visible
     * progress.
     */
    public boolean noLoader = false;

    private Activity m_activity;
    public String extPath;
    private offlineArchive archive;
    private String errorHeader;
    private String errorMessage;
    /**
     * When false, the XML sequence ends right after the status check and calls the handler without
     * loading any data.
     */
    public boolean autoLoadXml;

    public multiStepLoader(Activity ma, String dataPath, offlineArchive archive, int errorHeaderID, int errorMessageID, int otherErrorID) {
        m_activity = ma;
        extPath = dataPath;
        this.archive = archive;
        errorHeader = m_activity.getResources().getString(errorHeaderID);
        errorMessage = m_activity.getResources().getString(errorMessageID);
        // The extra string is joined to the message with no separator; an otherErrorID of 0 or
        // less leaves only the message.
        if (otherErrorID > 0) {
            errorMessage += m_activity.getResources().getString(otherErrorID);
        }
        autoLoadXml = true;
    }

    public multiStepLoader(Activity ma, String dataPath, offlineArchive archive, String errorHeader, String errorMessage) {
        m_activity = ma;
        this.archive = archive;
        extPath = dataPath;
        this.errorHeader = errorHeader;
        this.errorMessage = errorMessage;
        autoLoadXml = true;
        dlgWait = null;
    }

    public void LoadXml(loaderComplete handler, boolean haveInternetAccess) {
        this.haveInternetAccess = haveInternetAccess;
        this.delegate = handler;
        if (!noLoader) {
            dlgWait = new dlgGrayLoading(m_activity);
        }
        if (forceRefresh) {
            // Deletes the cached resource file before the status check whenever forceRefresh is
            // set.
            archive.deleteResourceFile();
        }
        loader_xml(0);
    }

    public void LoadHtml(loaderComplete handler, boolean haveInternetAccess) {
        this.haveInternetAccess = haveInternetAccess;
        this.delegate = handler;
        if (!noLoader) {
            dlgWait = new dlgGrayLoading(m_activity);
        }
        if (forceRefresh) {
            archive.deleteResourceFile();
        }
        loader_html(0);
    }

    /**
     * Returns an empty string when there is no archive.
     */
    public String getResourceFileHash() {
        return archive != null ? archive.getResourceFileHash() : "";
    }

    /**
     * Created by the Load methods unless noLoader is set; every use checks for null.
     */
    dlgGrayLoading dlgWait;

    protected void loader_xml(final int step) {

        switch (step) {
            case 0: {
                if (dlgWait != null) {
                    dlgWait.show();
                }
                final multiStepLoader loader = this;
                archive.checkStatus(haveInternetAccess, new offlineArchive.offlineArchiveResponse() {
                    @Override
                    public void statusCheckComplete(offlineArchive.offlineArchiveResult result) {
                        switch (result) {
                            case data_is_updated:
                            case data_is_old:
                                loader.loader_xml(step+1);
                                break;
                            // New data first clears the loader's data, so step 2 judges only what
                            // the load in step 1 provides.
                            case data_is_new:
                                multiStepLoader.this.loader.data = null;
                                loader.loader_xml(step+1);
                                break;
                            // Any other archive result ends the sequence here with the error
                            // dialog.
                            default:
                                if (multiStepLoader.this.dlgWait != null) {
                                    multiStepLoader.this.dlgWait.dismiss();
                                }
                                utilities.ShowSimpleOKDialog(multiStepLoader.this.m_activity, multiStepLoader.this.errorHeader, multiStepLoader.this.errorMessage);
                                break;
                        }
                    }
                });
            } break;
            case 1:
                if (autoLoadXml) {
                    final multiStepLoader loader = this;
                    // Step 2 starts only from AsyncLoad's completion callback.
                    this.loader.AsyncLoad(new MainActivity.onLoadingComplete() {
                        @Override
                        public void onLoaded() {
                            loader.loader_xml(step+1);
                        }
                    });
                } else {
                    if (dlgWait != null) {
                        dlgWait.dismiss();
                    }
                    if (delegate != null) {
                        delegate.onComplete(this);
                    }
                }
                break;
            case 2:
                if (dlgWait != null) {
                    dlgWait.dismiss();
                }
                // Null or empty data counts as failure. The dialog is already dismissed, the error
                // is shown, and the handler is not called.
                if ((this.loader.data == null) || (this.loader.data.size() == 0)) {
                    utilities.ShowSimpleOKDialog(m_activity, errorHeader, errorMessage);
                    return;
                }
                if (delegate != null) {
                    delegate.onComplete(this);
                }
            break;
        }
    }

    public void loader_html(final int step) {

        switch (step) {
            case 0: {
                if (dlgWait != null) {
                    dlgWait.show();
                }
                final multiStepLoader loader = this;
                archive.checkStatus(haveInternetAccess, new offlineArchive.offlineArchiveResponse() {
                    @Override
                    public void statusCheckComplete(offlineArchive.offlineArchiveResult result) {
                        switch (result) {
                            // HTML treats updated, old and new data alike because no data loader
                            // is involved.
                            case data_is_updated:
                            case data_is_old:
                            case data_is_new:
                                loader.loader_html(step+1);
                                break;
                            default:
                                if (multiStepLoader.this.dlgWait != null) {
                                    multiStepLoader.this.dlgWait.dismiss();
                                }
                                utilities.ShowSimpleOKDialog(multiStepLoader.this.m_activity, multiStepLoader.this.errorHeader, multiStepLoader.this.errorMessage);
                                break;
                        }
                    }
                });
            } break;
            // Step 1 is the last HTML step: it closes the wait dialog and reports completion.
            case 1:
                if (dlgWait != null) {
                    dlgWait.dismiss();
                }
                if (delegate != null) {
                    delegate.onComplete(this);
                }
                break;
        }
    }

}
