/*
 * Base class for native modules that want the activity's lifecycle events. Creating a subclass
 * instance registers it with the running MainActivity, Release unregisters it, and subclasses
 * override the empty hooks they need. Registration happens only when an activity exists at
 * construction time, and the activity then calls the hooks from its own lifecycle methods.
 */
package com.Bravivel;

import android.content.Intent;

// Callback class for register / unregister
public class MainActivityCallback
{

        // Events
        public enum Event
        {
                EVENT_RESTART,
                EVENT_START,
                EVENT_RESUME,
                EVENT_PAUSE,
                EVENT_STOP,
                EVENT_DESTROY,
        }

        // constructor for registering to callbacks
        protected MainActivityCallback()
        {
                // register
                if (MainActivity.GetInstance() != null)
                {
                        // An instance built before the activity's onCreate or after its onDestroy
                        // is not registered and receives no hooks unless RegisterCallback is
                        // called for it later.
                        MainActivity.GetInstance().RegisterCallback(this);
                }
        }

        // release and unregister
        public final void Release()
        {
                if (MainActivity.GetInstance() != null)
                {
                        MainActivity.GetInstance().UnregisterCallback(this);
                }
        }

        // get the registry status
        public final boolean IsRegsitered()
        {
                if (MainActivity.GetInstance() != null)
                {
                        // Returns false whenever no activity exists.
                        return MainActivity.GetInstance().IsCallbackRegistered(this);
                }

                return false;
        }

        // lifecycle hooks, empty by default, for subclasses to override

        public void OnRestart()
        {
        }

        public void OnStart()
        {
        }

        public void OnResume()
        {
        }

        public void OnPause()
        {
        }

        public void OnStop()
        {
        }

        public void OnDestroy()
        {
        }

        /**
         * Called for every result except the share chooser's, which MainActivity handles itself.
         */
        public void OnActivityResult(int a_RequestCode, int a_ResultCode, Intent i_Intent)
        {
        }
    }
