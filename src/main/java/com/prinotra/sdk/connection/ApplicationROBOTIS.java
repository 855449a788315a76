/*
 * Holds app-wide storage path constants and the shared connection objects that other code assigns
 * into its public fields. Callers set mConnection, mUartService and mServiceConnection.
 * bindService() starts and binds UartService through mServiceConnection, and initService() hands
 * the service to the connection once both exist. onTerminate() closes the connection and clears
 * it. The fixed directories nest under the external storage root, and the per-project paths are
 * built from PROJECT_TYPE_DIR and PROJECT_NAME.
 */
package com.prinotra.sdk.connection;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;

public class ApplicationROBOTIS extends Application {

    public final static String             PREF_VERSION        = "pref_version";
    public final static String             PREF_DISPLAY_NOTICE = "pref_display_notice";
    public final static String             PREF_NOTICE_VERSION = "pref_notice_version";
    public final static String             PREF_ADMIN_LEVEL    = "pref_admin_level";
    public final static String             PREF_PROJECT_LEVEL  = "pref_project_level";
    public final static String             PREF_PROJECT_GROUP  = "pref_project_group";
    public final static String             PREF_PROJECT_NAME   = "pref_project_name";
    public final static String             PREF_DPI            = "pref_dpi";
    public final static int                PREF_DPI_DEFAULT_VALUE = 320;

    public final static String             HIDDEN_TAG     = "_hidden";

    /**
     * Read once when the class loads. The directory constants below are fixed from that value, so
     * reassigning SD_CARD later does not move them.
     */
    public static String                   SD_CARD        = Environment
                                                                  .getExternalStorageDirectory()
                                                                  .getAbsolutePath();

    public static final String             SMART_FOLDER_NAME = "IoT";
    public static final String             ROBOPLUS_DIR   = SD_CARD + "/RoboPlus";
    public static final String             SMART_DIR      = ROBOPLUS_DIR + "/" + SMART_FOLDER_NAME;
    public static final String             TEMP_DIR       = SMART_DIR + "/Temp";
    public static final String             CUSTOM_DIR     = SMART_DIR + "/Custom";
    public static final String             SYSTEM_DIR     = SMART_DIR + "/System";

    public String                          PROJECT_NAME   = null;
    public String                          PROJECT_TYPE_DIR  = null;
    /**
     * These instance paths are joined once when the object is built, while PROJECT_TYPE_DIR and
     * PROJECT_NAME still hold their initial null. Assigning those two later leaves every path
     * below unchanged unless the paths are rebuilt.
     */
    public String                          PROJECT_DIR    = PROJECT_TYPE_DIR
                                                                  + "/"
                                                                  + PROJECT_NAME;
    public String                          DB             = PROJECT_DIR
                                                                  + "/Db";
    public String                          IMAGE          = PROJECT_DIR
                                                                  + "/Image";
    public String                          IMAGE_BG       = IMAGE + "/Bg";
    public String                          IMAGE_FG       = IMAGE + "/Fg";
    public String                          AUDIO          = PROJECT_DIR
                                                                  + "/Audio";
    public String                          VIDEO          = PROJECT_DIR
                                                                  + "/Video";
    public String                          CAPTURED       = PROJECT_DIR
                                                                  + "/Captured";
    public String                          RECORDED       = PROJECT_DIR
                                                                  + "/Recorded";
    public String                          TASK           = PROJECT_DIR
                                                                  + "/Task";
    public String                          MOTION         = PROJECT_DIR
                                                                  + "/Motion";

    /**
     * Shared by whatever code assigns them. initService() and onTerminate() act only on non-null
     * values.
     */
    public Connection mConnection;
    public UartService mUartService;
    public ServiceConnection    mServiceConnection;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public void initService()
    {
        // Both objects must already be set, otherwise nothing happens. Calling this before the
        // service is bound therefore leaves the connection without a service.
        if(mConnection != null) {
            if (mUartService != null) {
                mConnection.setUartService(mUartService);
            }
        }
    }
    public void bindService()
    {
        try
        {
            // With no ServiceConnection there is nothing to bind with, so the call does nothing.
            if(mServiceConnection != null)
            {
                Intent bindIntent = new Intent(getApplicationContext(), UartService.class);
                // BIND_AUTO_CREATE creates UartService if it is not running. The bound service
                // arrives later through the mServiceConnection callback, not when this call
                // returns.
                bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void unbindService()
    {
        if(mServiceConnection != null)
        {
            try {
                // Android throws if this connection was never bound. The exception is only
                // printed.
                unbindService(mServiceConnection);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    synchronized public void onTerminate() {
        super.onTerminate();
        if (mConnection != null) {
            try {
                // Errors from closing are ignored, and the finally block clears the field so later
                // code sees no connection.
                mConnection.close();
            } catch (Exception e) { } finally {
                mConnection = null;
            }
        }
    }
}
