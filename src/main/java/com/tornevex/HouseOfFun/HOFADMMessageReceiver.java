/*
 * Registers HOFADMMessageHandler with the ADM receiver and also registers the job-based handler
 * when the newer ADM API is found. Availability is checked once, when the class loads, by loading
 * the ADM classes by name.
 */
package com.tornevex.HouseOfFun;

import android.util.Log;

import com.amazon.device.messaging.ADMMessageReceiver;

public class HOFADMMessageReceiver extends ADMMessageReceiver {
    public static final String ADM_CLASSNAME = "com.amazon.device.messaging.ADM";
    public static final String ADMV2_HANDLER = "com.amazon.device.messaging.ADMMessageHandlerJobBase";
    public static final boolean IS_ADM_AVAILABLE = isClassAvailable(ADM_CLASSNAME);
    /**
     * Requires both classes, so v2 is never reported where the base ADM class is missing.
     */
    public static final boolean IS_ADM_V2 = IS_ADM_AVAILABLE && isClassAvailable(ADMV2_HANDLER);

    public HOFADMMessageReceiver() {
        super(HOFADMMessageHandler.class);
        Log.i("HOFADMMessageReceiver", "HOFADMMessageReceiver:HOFADMMessageReceiver");
        if (IS_ADM_V2) {
            Log.i("HOFADMMessageReceiver", "v2 notifications is supported - register job");
            // The job id is 1 for the background handler.
            registerJobServiceClass(HOFADMMessageHandlerBackground.class, 1);
        }
    }

    private static boolean isClassAvailable(final String className) {
        try {
            Class.forName(className);
        } catch (final ClassNotFoundException ex) {
            return false;
        }
        return true;
    }
}
