/*
 * Wraps the Flurry analytics agent behind a lazily created single instance that is also the
 * agent's listener. Initialisation builds and starts the agent once. It uses MainActivity as the
 * context and reads its global logging flag, so the activity must exist first. The m_IsInit flag
 * makes any later init call return false without effect. Event logging turns an optional flat JSON
 * object into a string map for FlurryAgent.logEvent, or logs the bare event name when no
 * parameters are given.
 */
package com.Bravivel;

import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Flurry implements FlurryAgentListener
{

        public static Flurry GetInstance()
        {
                if (mso_Instance == null)
                {
                        mso_Instance = new Flurry();
                }

                return mso_Instance;
        }

        static final String LOGNAME = "Flurry";

        @Override
        public void onSessionStarted()
        {
        }

        private boolean Flurry_Init(String a_Version, String a_ApiKey)
        {
                // The flag is set before the builder runs, so only the first call configures the
                // agent and every later call returns false.
                if (m_IsInit == false)
                {
                        m_IsInit = true;

                        // A return to the app within 5000 ms continues the current session rather
                        // than starting a new one, and Flurry is told not to capture uncaught
                        // exceptions.
                        new FlurryAgent.Builder()
                                .withListener(this)
                                .withLogEnabled(MainActivity.GetInstance().IsLoggingEnabled())
                                .withLogLevel(Log.INFO)
                                .withPulseEnabled(true)
                                .withContinueSessionMillis(5000)
                                .withCaptureUncaughtExceptions(false)
                                .build(MainActivity.GetInstance(), a_ApiKey);

                        return true;
                }

                return false;
        }

        private boolean Flurry_LogEvent(String a_EventName, String a_EventParameterJson)
        {
                // A null or empty string skips parsing and logs the event with no parameters,
                // still returning true.
                if (a_EventParameterJson != null && a_EventParameterJson.length() > 0)
                {
                        try
                        {
                                JSONTokener tokener = new JSONTokener(a_EventParameterJson);
                                // The text must be a JSON object; only JSONException is handled
                                // below.
                                JSONObject jsonObj = (JSONObject)tokener.nextValue();

                                Map<String,String> eventParameters = new HashMap<String,String>();
                                Iterator<String> keys = jsonObj.keys();
                                while(keys.hasNext()) {
                                        String key = keys.next();
                                        // getString turns non-string values into text, so
                                        // {"level":3,"won":true} becomes level -> "3" and won ->
                                        // "true".
                                        eventParameters.put(key,jsonObj.getString(key));
                                }

                                FlurryAgent.logEvent(a_EventName, eventParameters);
                        } catch (JSONException e) {
                                MainActivity.GetInstance().Log(LOGNAME, "Failed to parse Flurry event parameters: " + e.getLocalizedMessage());
                                // On malformed JSON the event is not sent and false is returned.
                                return false;
                        }

                }
                else {
                        FlurryAgent.logEvent(a_EventName);
                }

                return true;
        }


        private static Flurry mso_Instance;

        private boolean m_IsInit = false;
}
