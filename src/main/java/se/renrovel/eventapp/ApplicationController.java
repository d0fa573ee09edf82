/*
 * Initialises the Facebook SDK and the Urban Airship push SDK when the process starts, and
 * installs a custom notification factory. It also keeps a background-detection timer that
 * BrowserView drives: onPause calls startActivityTransitionTimer and onResume calls
 * stopActivityTransitionTimer. If no resume arrives within 20 seconds, the timer thread sets
 * wasInBackground, and onResume can read that flag before stop resets it.
 */
package se.renrovel.eventapp;

import android.app.Application;

import com.facebook.FacebookSdk;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.util.Timer;
import java.util.TimerTask;

import se.renrovel.eventapp.classes.MyNotificationFactory;

public class ApplicationController extends Application {

    @Override public void onCreate() {
		
		// Facebook SDK 
        FacebookSdk.sdkInitialize(getApplicationContext());

		// Urban Airship
    	AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        options.developmentAppKey = getString(R.string.developmentAppKey);
        options.productionAppKey = getString(R.string.productionAppKey);
        // With inProduction set, the production key is the one in effect; the development key is
        // still loaded.
        options.inProduction = true;
        
        // Take Off
        UAirship.takeOff(this, options);
        
        // This runs after takeOff, because UAirship.shared() is only usable once take-off has run.
        UAirship.shared().getPushManager().setNotificationFactory(new MyNotificationFactory(this.getApplicationContext()));
        
    }
   
  // Activity Transition Timer and additional fields
    private Timer mActivityTransitionTimer;
    private TimerTask mActivityTransitionTimerTask;
    /**
     * It is volatile because the Timer thread writes it and the main thread reads it.
     */
    public volatile boolean wasInBackground;
    private final long MAX_ACTIVITY_TRANSITION_TIME_MS = 20000;
		
    /**
     * Example: a pause at 0 ms and a resume at 25000 ms means the task fired at 20000, so onResume
     * reads true. A resume at 5000 ms cancels the task first, and the flag stays false.
     */
    public void startActivityTransitionTimer() {
        this.mActivityTransitionTimer = new Timer();		
        this.mActivityTransitionTimerTask = new TimerTask() {
            public void run() {
                ApplicationController.this.wasInBackground = true;
           }
        };
        this.mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME_MS);
   }
    
    public void stopActivityTransitionTimer() {
        if (this.mActivityTransitionTimerTask != null) {
            this.mActivityTransitionTimerTask.cancel();		
        }
        if (this.mActivityTransitionTimer != null) {
            this.mActivityTransitionTimer.cancel();
        }
        // The flag is cleared after cancelling, so the next pause starts from false even if the
        // task already fired.
        this.wasInBackground = false;
   }
    
}
