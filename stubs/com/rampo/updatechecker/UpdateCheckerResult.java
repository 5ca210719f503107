// Stand-in for an update checker's listener: the answers to "which version does the Play Store
// offer for this app?".
package com.rampo.updatechecker;

public interface UpdateCheckerResult {
    /** An update to this version is available and has not been reported before. */
    void foundUpdateAndShowIt(String version);

    /** An update to this version is available and was reported before. */
    void foundUpdateAndDontShowIt(String version);

    /** The installed version is current; the store offers this one. */
    void returnUpToDate(String version);

    /** The store lists several APKs for the app. */
    void returnMultipleApksPublished();

    /** The store could not be reached. */
    void returnNetworkError();

    /** The app is not published in the store. */
    void returnAppUnpublished();

    /** The store answered with an error. */
    void returnStoreError();
}
