/*
 * Extends the Unity player activity to act as the app's native hub. onCreate stores the running
 * activity in a static field and fills static helpers (clipboard, settings intent, Android ID) and
 * a reflected handle to UnitySendMessage, so static helpers and MainActivityCallback registration
 * only work after it runs. Start, restart, resume, pause, stop, destroy and activity-result events
 * are forwarded to the registered MainActivityCallback modules, except the share chooser's result,
 * which is reported to Unity as JSON. Log output is gated by two flags. Push-message intents go to
 * Firebase's forwarding service when that class exists, and Leanplum actions are defined so each
 * trigger is serialized to JSON and sent to Unity.
 */
package com.Bravivel;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.leanplum.ActionArgs;
import com.leanplum.ActionContext;
import com.leanplum.Leanplum;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.Var;
import com.leanplum.callbacks.ActionCallback;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity
{
        static final String LOGNAME = "MainActivity";

        /**
         * Null until onCreate runs and again after onDestroy.
         */
        public static MainActivity GetInstance()
        {
                return mso_Instance;
        }


        protected void onNewIntent(Intent intent)
        {
          Class forwarderClass = null;
          try {
            // The forwarding service is looked up by name so the activity still runs when that
            // class is absent; a missing class is only logged and skips forwarding.
            forwarderClass = Class.forName("com.google.firebase.messaging.MessageForwardingService");
          }
          catch (ClassNotFoundException e) {
            LogError("MainActivity", "com.google.firebase.messaging.MessageForwardingService class not found");
          }
          Bundle data;
          if ((forwarderClass != null) &&
            ((data = intent.getExtras()) != null))
          {
                  // An intent counts as a push message when its extras carry google.message_id or,
                  // failing that, message_id; only then is a copy of its extras sent to the
                  // service with the RECEIVE action.
                  String messageId = data.getString("google.message_id");
                  if (messageId == null) {
                         messageId = data.getString("message_id");
                  }
                  if (messageId != null) {
                    Intent fService = new Intent(this, forwarderClass);
                    fService.setAction("com.google.android.c2dm.intent.RECEIVE");
                    fService.putExtras(intent);
                    startService(fService);
                  }
          }
          // Stored in all cases so later getIntent() calls see the newest intent rather than the
          // launching one.
          setIntent(intent);
        }

        public void EnablePurchaseLogging(boolean a_Enable)
        {
                // Either flag enables Log, LogWarning and LogError, but this one alone also gates
                // SaveLogCat and ClearLogCat.
                m_EnablePurchaseLog = a_Enable;
        }

        // Enable/disable global logging
        // set this true if logging for any modules is enabled
        public void EnableLogging(boolean a_EnableLogging)
        {
                m_EnableLog = a_EnableLogging;
        }
        
        public boolean IsLoggingEnabled()
        {
                // Flurry reads this once when it builds its agent, so a later change does not
                // alter Flurry's own logging setting.
                return m_EnableLog;
        }

        // Calls
        protected void onCreate(Bundle b) {

                // close the old player instance
                if (mUnityPlayer != null) {
                        mUnityPlayer.quit();
                        mUnityPlayer = null;
                }

                // Get launching
                Intent launchingIntent = getIntent();
                // Only a VIEW intent records a launching URL; any other action leaves it empty,
                // and GetLaunchingURL hands it out once.
                String actionString = launchingIntent.getAction();
                m_LaunchingURL = "";
                if (Intent.ACTION_VIEW.equals(actionString)) {
                        m_LaunchingURL = launchingIntent.getData().toString();
                }
                // call super
                super.onCreate(b);

                // get the instance
                mso_Instance = this;

                // These static fields serve CopyToClipboard, OpenAppSettings and GetAndroidID, so
                // those helpers must not be called before this activity's onCreate.
                m_Clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                m_AppIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                m_AppIntent.setData(uri);
                m_AndroidID = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                m_Gson = new Gson();

                try {
                        // UnitySendMessage is resolved once by reflection; if the lookup fails the
                        // handle stays null and SendUnityMessage does nothing.
                        Class playerClass = Class.forName("com.unity3d.player.UnityPlayer");
                        m_UnitySendMessage = playerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
                } catch (ClassNotFoundException e) {
                        LogError(LOGNAME, "Could not find the unity player class");
                } catch (Exception e) {
                        LogError(LOGNAME, "Unknown exception: " + e.getMessage());
                }

        }

        @Override protected void onStart() {
                // Start, restart and resume call super first and then the modules in registration
                // order; pause, stop and destroy notify the modules before calling super.
                super.onStart();
                for(int i = 0; i < m_CallbackList.size(); ++i) {
                        m_CallbackList.get(i).OnStart();
                }
        }

        @Override protected void onRestart() {
                super.onRestart();
                for(int i = 0; i < m_CallbackList.size(); ++i) {
                        m_CallbackList.get(i).OnRestart();
                }
        }

	@Override protected void onResume() {
		super.onResume();
                for(int i = 0; i < m_CallbackList.size(); ++i) {
                        m_CallbackList.get(i).OnResume();
                }
	}

	@Override protected void onPause()
        {
                for(int i = 0; i < m_CallbackList.size(); ++i) {
                        m_CallbackList.get(i).OnPause();
                }
		super.onPause();
	}

        @Override protected void onStop()
        {
                for(int i = 0; i < m_CallbackList.size(); ++i) {
                        m_CallbackList.get(i).OnStop();
                }
                super.onStop();
        }

	@Override protected void onDestroy()
        {
                for(int i = 0; i < m_CallbackList.size(); ++i) {
                        m_CallbackList.get(i).OnDestroy();
                }
                // With the list dropped and the static instance cleared, later
                // MainActivityCallback constructors and Release calls find no activity and skip
                // registration, and IsRegsitered reports false.
                m_CallbackList.clear();
                m_CallbackList = null;

		mso_Instance = null;

		super.onDestroy();
	}

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Check which request we're responding to
                if (requestCode == msi_ShareRequestCode) {
                        if(resultCode == RESULT_OK) {
                                SendUnityMessage("ApplicationManager", "ShareResult", "{\"result\":\"success\",\"addendum\":\"unknown app\"}");
                        }
                        else if(resultCode == RESULT_CANCELED) {
                                SendUnityMessage("ApplicationManager", "ShareResult", "{\"result\":\"cancelled\",\"addendum\":\"\"}");
                        }
                        else {
                                SendUnityMessage("ApplicationManager", "ShareResult", "{\"result\":\"failed\",\"addendum\":\"unknown reason\"}");
                        }
                }
                else {
                        for(int i = 0; i < m_CallbackList.size(); ++i) {
                                m_CallbackList.get(i).OnActivityResult(requestCode, resultCode, data);
                        }
                }


                // super runs after either branch, for every request code.
                super.onActivityResult(requestCode, resultCode, data);
        }

        public void SendUnityMessage(String a_Target, String a_Message, String a_Parameter)
        {
                if (m_UnitySendMessage != null)
                {
                        try {
                                // The target method is static, so the receiver is null; any
                                // failure is logged rather than thrown to the caller.
                                m_UnitySendMessage.invoke(null, a_Target, a_Message, a_Parameter);
                        } catch (IllegalArgumentException e) {
                          LogError(LOGNAME, "UnitySendMessage: IllegalArgumentException: " + e.getMessage());
                        } catch (IllegalAccessException e) {
                                LogError(LOGNAME, "UnitySendMessage: IllegalAccessException: " + e.getMessage());
                        } catch (InvocationTargetException e) {
                                LogError(LOGNAME, "UnitySendMessage: InvocationTargetException: " + e.getMessage());
                        }
                }
        }

        private Method m_UnitySendMessage;

        // Logging
        public void Log(String a_LogTag, String a_LogMessage)
        {
                // Only this method drops a null message. A tag already starting with MainActivity
                // is kept, others are prefixed, so tag Flurry logs as MainActivity:Flurry at
                // verbose level.
                if ((m_EnableLog || m_EnablePurchaseLog) && a_LogMessage != null)
                {
                  if ( a_LogTag.startsWith(LOGNAME) ) {
                    Log.v(a_LogTag, a_LogMessage);
                  }
                  else {
                    Log.v(LOGNAME+":"+a_LogTag, a_LogMessage);
                  }
                }
        }

        public void LogWarning(String a_LogTag, String a_LogMessage)
        {

                if (m_EnableLog || m_EnablePurchaseLog)
                {
                    if ( a_LogTag.startsWith(LOGNAME) ) {
                      Log.w(a_LogTag, a_LogMessage);
                    }
                    else {
                      Log.w(LOGNAME+":"+a_LogTag, a_LogMessage);
                    }
                }
        }

        public void LogError(String a_LogTag, String a_LogMessage)
        {
                if (m_EnableLog || m_EnablePurchaseLog)
                {
                    if ( a_LogTag.startsWith(LOGNAME) ) {
                      Log.e(a_LogTag, a_LogMessage);
                    }
                    else {
                      Log.e(LOGNAME+":"+a_LogTag, a_LogMessage);
                    }
                }
        }

        /**
         * Both default to true, so logging is on until turned off.
         */
        private boolean m_EnableLog = true;
        private boolean m_EnablePurchaseLog = true;
        /**
         * Marks the share chooser's result in onActivityResult.
         */
        static final int msi_ShareRequestCode = 1999874747;

        // Registering and unregistering game modules
        public boolean RegisterCallback(MainActivityCallback a_Module)
        {
                // Duplicates are found with equals(), so registering the same module twice returns
                // false and leaves a single entry.
                if (m_CallbackList.contains(a_Module) == true)
                {
                        return false;
                }
                m_CallbackList.add(a_Module);
                return true;
        }

        public boolean UnregisterCallback(MainActivityCallback a_Module)
        {
                // Returns false when the module is not in the list; otherwise removes it.
                if (m_CallbackList.contains(a_Module) == false)
                {
                        return false;
                }

                m_CallbackList.remove(a_Module);
                return true;
        }

        public boolean IsCallbackRegistered(MainActivityCallback a_Module)
        {
                return m_CallbackList.contains(a_Module);
        }

        private ArrayList<MainActivityCallback> m_CallbackList = new ArrayList<MainActivityCallback>();

        // Utils
        public String GetApplicationTitle()
        {
                ApplicationInfo applicationInfo = getApplicationInfo();
                // The label is read through its string resource id in the application info.
                int stringId = applicationInfo.labelRes;
                return getString(stringId);
        }


        public String GetApplicationPackageName()
        {
                return getPackageName();
        }

        public int GetResourceID(String a_ResourceName, String a_Type)
        {
                // Returns 0 when no resource of that name and type exists in this package.
                return getResources().getIdentifier(a_ResourceName, a_Type, getPackageName());
        }

       /**
        * Returns the system's available memory in bytes, capped at Integer.MAX_VALUE, or 0 when
        * no activity exists.
        */
       public static int HWUtils_getFreeMemory(boolean a_Free)
      {
          if(mso_Instance != null) {

              ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
              ActivityManager activityManager = (ActivityManager) mso_Instance.getSystemService(Context.ACTIVITY_SERVICE);
              activityManager.getMemoryInfo(mi);
              // availMem is a long, so it is clamped before the cast: 3221225472 bytes available
              // returns 2147483647.
              return (int)Math.min(mi.availMem, Integer.MAX_VALUE);

          }
          return 0;
      }

    public static String GetApplicationPersistentDirectory()
    {
        // Computed on first call and cached for the process, so the first call needs a live
        // activity. A null external files directory caches an empty string; otherwise the path
        // gets a trailing slash, e.g. .../files becomes .../files/.
        if(mso_PersistenteDirectory == null) {
            File f = mso_Instance.getExternalFilesDir(null);
            if(f != null) {
                mso_PersistenteDirectory = f.getAbsolutePath();
                if(!mso_PersistenteDirectory.endsWith("/")) {
                    mso_PersistenteDirectory += "/";
                }
            }
            else
                mso_PersistenteDirectory = "";
        }
        return mso_PersistenteDirectory;
    }

    public static boolean IsDeviceTablet()
    {
        // Reports every device as not a tablet.
        return false;
    }

        public void SaveLogCat() {
          // Runs only while purchase logging is on, whatever the global flag says.
          if(m_EnablePurchaseLog){
            Log(LOGNAME, "=== SaveLogCat START === ");
            // Files go to Android/data/<package>/log on external storage, one per call, named with
            // the current time in milliseconds.
            File logfile = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + GetInstance().getPackageName() + "/log");
            File logcatFile = new File(logfile, "logcat_" + System.currentTimeMillis() + ".txt");
            if (!logfile.exists())
            {
                    // mkdir creates only the final level of the path.
                    logfile.mkdir();
            }
            Log(LOGNAME, "=== SaveLogCat EXEC ===: " + logcatFile.getAbsolutePath());
            try {
              // exec starts logcat writing to the file and returns without waiting for it.
              Runtime.getRuntime().exec("logcat -f " + logcatFile);
            } catch (IOException e) {
                    LogError(LOGNAME, "SaveLogCat: IOException: " + e.getMessage());
            }

            Log(LOGNAME, "=== SaveLogCat END === ");
          }
        }

        public void ClearLogCat() {
          if(m_EnablePurchaseLog){
            Log(LOGNAME, "=== ClearLogCat START === ");
            try {
              // logcat -c empties the device log buffer.
              Runtime.getRuntime().exec(new String[] {"logcat", "-c"});
            } catch (IOException e) {
                    LogError(LOGNAME, "ClearLogCat: IOException: " + e.getMessage());
            }
            Log(LOGNAME, "=== ClearLogCat END === ");
          }
        }

        public String GetLaunchingURL() {
          // One-shot read: the URL is cleared, so a second call returns an empty string.
          String returnString = m_LaunchingURL;
          m_LaunchingURL = "";
          return returnString;
        }

        public static String GetLeanplumDocumentPath()
        {
                // getDir creates the private directory when it does not exist yet.
                File leanPlumDirectory = mso_Instance.getDir("Leanplum_Documents", Context.MODE_PRIVATE);

                return leanPlumDirectory.getAbsolutePath();
        }

        public static void DefineLeanplumFile(String a_Filename)
        {
                // Registers the file as a Leanplum variable with no default value.
                Var.defineFile(a_Filename, null);
        }

        public static void CopyToClipboard(String a_Text)
        {
            ClipData clip = ClipData.newPlainText("IDFV", a_Text);
            // m_Clipboard is set in onCreate.
            m_Clipboard.setPrimaryClip(clip);
        }

        // share
        public boolean AndroidShare(String a_Subject, String a_Image, String a_Message)
        {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, a_Subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, a_Message);
                sendIntent.setType("text/plain");

                // The outcome arrives in onActivityResult under msi_ShareRequestCode; this method
                // returns true as soon as the chooser is started.
                startActivityForResult(Intent.createChooser(sendIntent, "Share"), msi_ShareRequestCode);

                return true;
        }

        public static void OpenAppSettings() {
                // Opens the system details page for this package, built in onCreate.
                mso_Instance.startActivity(m_AppIntent);
        }
        public static String GetAndroidID()
        {
                return m_AndroidID;
        }

        public static void SetLeanplumDeviceIdMode()
        {
                Leanplum.setDeviceIdMode(LeanplumDeviceIdMode.ANDROID_ID);
        }

        public void DefineLeanplumAction(final String a_ActionName, String a_ArgumentMapJson, final String a_TypeMapJson, int a_When)
        {
                // Gson reads into a raw map, so values keep their JSON types despite the declared
                // String type; numbers become Double, e.g. {"count":3} yields 3.0, which is why
                // the copy holds Object values.
                Map<String, String> finalArgsMap = m_Gson.fromJson(a_ArgumentMapJson, HashMap.class);
                final Map<String, Object> finalArgsMapCopy = new HashMap<String, Object>(finalArgsMap);

                Map<String, String> finalTypeMap = m_Gson.fromJson(a_TypeMapJson, HashMap.class);
                final Map<String, String> finalTypeMapCopy = new HashMap<String, String>(finalTypeMap);

                ActionArgs args = new ActionArgs();
                for ( Map.Entry<String, Object> entry : finalArgsMapCopy.entrySet() )
                {
                        // A type entry of File goes to withFile and Action to withAction, while
                        // any other type name drops the argument; keys absent from the type map
                        // are passed with their parsed value as default, e.g.
                        // {"title":"Hi","bg":"a.png"} with {"bg":"File"} gives a plain title and a
                        // file bg.
                        if(finalTypeMapCopy.containsKey(entry.getKey()))
                        {
                                if(finalTypeMapCopy.get(entry.getKey()).equals("File"))
                                {
                                        args.withFile(entry.getKey(), (String)entry.getValue());
                                }
                                else if(finalTypeMapCopy.get(entry.getKey()).equals("Action"))
                                {
                                        args.withAction(entry.getKey(), (String)entry.getValue());
                                }
                        } else {
                                args.with(entry.getKey(), entry.getValue());
                        }
                }

                // a_When is passed through as Leanplum's action kind.
                Leanplum.defineAction(a_ActionName, a_When, args, new ActionCallback() {
                @Override
                public boolean onResponse(ActionContext context) {
                        String actionName = context.actionName();
                        // Each trigger starts from a fresh copy of the defaults, so values from
                        // one trigger never carry into the next.
                        Map<String, Object> eventVariables = new HashMap<String, Object>(finalArgsMapCopy);

                        // The loop only overwrites keys already present, which HashMap allows
                        // while iterating; MW_ActionName is added after it because inserting a new
                        // key mid-loop would throw ConcurrentModificationException.
                        for ( Map.Entry<String, Object> entry : eventVariables.entrySet() )
                        {
                                if(finalTypeMapCopy.containsKey(entry.getKey()) && finalTypeMapCopy.get(entry.getKey()).equals("File"))
                                {
                                        // File arguments become the local path Leanplum gives for
                                        // the named file; all others take the current value from
                                        // the action context.
                                        String file = ActionContext.filePath(context.stringNamed(entry.getKey()));
                                        eventVariables.put(entry.getKey(), file);
                                } else {
                                        eventVariables.put(entry.getKey(), context.objectNamed(entry.getKey()));
                                }
                        }
                        eventVariables.put("MW_ActionName", actionName);

                        String jsonString = m_Gson.toJson(eventVariables);
                        MainActivity.this.Log("MessageArrived =>", jsonString);
                        MainActivity.this.SendUnityMessage("Metrics", "MessageArrived", jsonString);
                        return true;
                    }
                });
        }

        /**
         * Static so the static helpers can read them; each holds the value set by the latest
         * onCreate.
         */
        private static Intent m_AppIntent;
        private static String m_AndroidID;
        private static ClipboardManager m_Clipboard;
        private static MainActivity mso_Instance;
        private static String mso_PersistenteDirectory;
        private Gson m_Gson;

        private String m_LaunchingURL = "";
}
