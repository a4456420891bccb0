// Stand-in for the shared SDK's default context (com.melravo.sharedsdk), the maker's own library,
// which no registry serves. HOFSharedSdkContext only binds it to an activity, so that is all it
// holds.
package com.melravo.sharedsdk;

import android.app.Activity;

public class DefaultSdkContext {

    protected final Activity mActivity;

    public DefaultSdkContext(Activity activity) {
        mActivity = activity;
    }
}
