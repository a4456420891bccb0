// Stand-in for the Pras update SDK (com.melravo.pras.sdk.update), the maker's own library, which
// no registry serves. It carries only what PrasUpdateHelper calls; see PrasUpdateSDK for how it
// answers.
package com.melravo.pras.sdk.update;

/**
 * One update service bound to one environment. Every call answers once, through its handler, on
 * the main thread.
 */
public interface IPrasUpdateSDK {

    void checkAppUpdate(PrasUpdateSDK.ResponseHandler handler);

    void preloadUpdate(PrasUpdateSDK.ResponseHandler handler);

    void performUpdate(PrasUpdateSDK.ResponseHandler handler, boolean force);
}
