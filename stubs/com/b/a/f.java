// Stand-in for an update checker's listener: the answers to "which version does the Play Store
// offer for this app?".
package com.b.a;

public interface f {
    /** An update to this version is available and has not been reported before. */
    void b(String version);

    /** An update to this version is available and was reported before. */
    void c(String version);

    /** The installed version is current; the store offers this one. */
    void d(String version);

    /** The store lists several APKs for the app. */
    void f();

    /** The store could not be reached. */
    void g();

    /** The app is not published in the store. */
    void h();

    /** The store answered with an error. */
    void i();
}
