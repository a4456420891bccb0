/*
 * Passes the activity straight to the DefaultSdkContext base and adds no behavior of its own.
 */
package com.tornevex.HouseOfFun;

import android.app.Activity;

import com.melravo.sharedsdk.DefaultSdkContext;

public class HOFSharedSdkContext extends DefaultSdkContext {

    public HOFSharedSdkContext(Activity activity) {
        super(activity);
    }
}
