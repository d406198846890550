/*
 * Runs a foreground service that decides whether to launch an UpdateFetcher task, both when
 * started and on every connectivity change, and then schedules its own next start. checkAndFetch
 * gates the fetch in order: a 60-second in-memory debounce, an active network, a five-minute
 * window since the last recorded attempt, and, unless forced, a day-and-uptime throttle. The
 * throttle values come from SettingsDatabase, where every key and value goes through encrypt on
 * the way in and decrypt on the way out. onStartCommand always calls checkAndFetch before
 * setAlarm, so the next run is queued even when the fetch is skipped. When the task is removed,
 * onTaskRemoved broadcasts to MainStartup and sets a one-shot alarm that starts the service again
 * ten seconds later.
 */
package com.bririlix.zarbolmasal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.bririlix.zarbolmasal.common.UpdateFetcher;
import com.bririlix.zarbolmasal.util.Logger;
import com.bririlix.zarbolmasal.util.SettingsDatabase;

import java.util.Calendar;

import static com.bririlix.zarbolmasal.common.UpdateFetcher.decrypt;
import static com.bririlix.zarbolmasal.common.UpdateFetcher.encrypt;

public class MainService extends Service {

    /**
     * Period between scheduled runs in seconds: 60*30 = 1800, so scheduleJob and the pre-Lollipop
     * alarm both wait 1,800,000 ms.
     */
    static int intervalSeconds = 60*30;

    /**
     * Holds the most recent fetch task, so a second one is not launched while this one is still
     * pending or running.
     */
    UpdateFetcher fetchTask;

    private SettingsDatabase prefs;

    /**
     * Registered in onCreate and unregistered in onDestroy. Every connectivity broadcast triggers
     * an unforced check, which the 60-second debounce in checkAndFetch rate-limits.
     */
    BroadcastReceiver networkStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkAndFetch(false, false);
        }
    };

    /**
     * Epoch milliseconds of the last check that passed the debounce. It starts at 0, so the first
     * call on a new service instance always passes.
     */
    long lastCheckTime = 0;

    /**
     * force_fetch_setting bypasses the 60-second debounce and the day/uptime throttle. It does not
     * bypass the network check, the five-minute window or the running-task check.
     * force_reload_data is accepted but not read here.
     */
    private void checkAndFetch(boolean force_fetch_setting, boolean force_reload_data) {
        Logger.logDebug("AAA", "force_fetch_setting = " + force_fetch_setting);
        // Elapsed seconds are truncated to int, so a call 60.9 s after the previous one counts as
        // 60 and still returns early.
        if (!force_fetch_setting && (int) ((System.currentTimeMillis() - lastCheckTime) / 1000.0d) <= 60) {
            return;
        }
        // Stamped before the network check, so a call that finds no network still blocks unforced
        // calls for the next 60 seconds.
        lastCheckTime = System.currentTimeMillis();
        //check for internet
        if (isNetworkConnected() == 0) {
            return;
        }
        //get current Date
        Calendar currCal = Calendar.getInstance();
        // Day of year, in the range 1 to 366; it is compared below with the stored day plus 2.
        int currDay = currCal.get(Calendar.DAY_OF_YEAR);
        int currHour = currCal.get(Calendar.HOUR_OF_DAY);

        //set prefs if not set
        if (prefs == null)
            prefs = SettingsDatabase.getInstance(getApplicationContext());
        //--------------------------------------------------
        //retrieve params from preferences database
        long last_check_time = Long.parseLong(decrypt(prefs.getString(encrypt("UpdateCheckTime"), encrypt("0"))));
        // Absent entries default to "0", so a fresh install yields 0 for all three values.
        // parseLong and parseInt throw if a stored value does not decrypt to digits.
        int last_day_check = Integer.parseInt(decrypt(prefs.getString(encrypt("LastDayCheckTime"), encrypt("0"))));
        Long lastSakhtePackageCrcControl = Long.parseLong(decrypt(prefs.getString(encrypt("short_time_error_control"), encrypt("0"))));

        // Any attempt recorded within the last 300,000 ms (five minutes) ends the service without
        // fetching, even when forced. That timestamp is written just below before each fetch
        // attempt.
        if((System.currentTimeMillis() - lastSakhtePackageCrcControl) <= 5 * 60 * 1000){
            finishService();
            return;
        }

        // Unforced throttle. If a previous check time is on record, the fetch is skipped while
        // today is at most two days past the stored day and no more than getUpTimeMillis has
        // passed since UpdateCheckTime. Example: stored day 100 and today 101 give 102 >= 101;
        // with a 12 h uptime and the last check 3 h ago, the service stops.
        if (!force_fetch_setting) {
            if (0 != last_check_time) {
                last_day_check += 2;
                if (last_day_check >= currDay && (System.currentTimeMillis() - last_check_time) <= getUpTimeMillis()) {
                    finishService();
                    return;
                }
            }
        }

        Logger.logDebug("AAA", "fetch setting...");
        // Both stamps are written before the running-task check, so even a call that finds a task
        // already running starts a new five-minute window.
        prefs.putString(encrypt("short_time_error_control"), encrypt(System.currentTimeMillis() + ""));
        prefs.putString(encrypt("LastDayCheckTime"), encrypt(currDay + ""));

        //Create fetchTask
        if (fetchTask != null && fetchTask.getStatus() != AsyncTask.Status.FINISHED) {
            finishService();
            return;
        }

        // The service stops itself only when the fetcher reports completion, so it stays alive
        // while the task runs.
        UpdateFetcher.UpdateListener updateListener = new UpdateFetcher.UpdateListener() {
            @Override
            public void onFinished() {
                Logger.logDebug("AAA", "updateFetcher process Finish");
                finishService();
            }
        };
        fetchTask = new UpdateFetcher(getApplicationContext(), null, null, 2, updateListener);
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        Logger.logDebug("AAA", "fetch setting run");
    }

    /**
     * Returns 1 when an active network exists and is connected or connecting. It returns 0
     * otherwise, including when there is no active network at all.
     */
    public int isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            if (ni.isConnectedOrConnecting()) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Reads the throttle period in minutes from UpTime. Values below 5, including the default 0,
     * fall back to 12 hours (43,200,000 ms); otherwise, for example, 30 becomes 1,800,000 ms.
     * prefs must already be set, which checkAndFetch does before calling this.
     */
    long getUpTimeMillis() {
        long uptime = Long.parseLong(decrypt(prefs.getString(encrypt("UpTime"), encrypt("0"))));
        if (uptime < 5) {
            return 12 * 60L * 60L * 1000L;
        }
        return uptime * 60L * 1000L;
    }

    /**
     * Cancels any pending job with id 110118, then schedules a persisted job for MainJobService.
     * Its minimum latency and deadline are both intervalSeconds, so it fires about 30 minutes from
     * now. Exceptions while listing, cancelling or scheduling are printed and ignored.
     */
    public static void scheduleJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            try {
                for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                    if (jobInfo.getId() == 110118) {
                        jobScheduler.cancel(110118);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ComponentName jobService = new ComponentName(context.getApplicationContext(), MainJobService.class);
        JobInfo jobInfo = new JobInfo.Builder(110118, jobService)
                .setMinimumLatency(intervalSeconds * 1000)
                .setOverrideDeadline(intervalSeconds * 1000)
                .setPersisted(true)
                .setRequiresCharging(false)
                .build();
        if (jobScheduler != null) {
            try {
                jobScheduler.schedule(jobInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //schedule the next run
    public void setAlarm() {
        // Lollipop and later use the JobScheduler path. Older releases get a one-shot RTC_WAKEUP
        // alarm that starts this service directly. Because of FLAG_UPDATE_CURRENT with request
        // code 1021, a new alarm replaces the pending one.
        Logger.logDebug("AAA", "setAlarm DateConvert");
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            scheduleJob(MainService.this);
        } else {
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent;
            pendingIntent = PendingIntent.getService(this, 1021, new Intent(MainService.this,
                    MainService.class), PendingIntent.FLAG_UPDATE_CURRENT);
            if (alarmMgr != null)
                alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalSeconds * 1000, pendingIntent);
        }
    }

    public void finishService() {
        // On Android 8 and later, the foreground notification is removed before stopSelf.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logDebug("AAA", "onCreate service & startForeground");
        // Promoted to foreground both here and in every onStartCommand, using notification id 101
        // on the same channel.
        AppUtils.startForegroundNotification(this, 101, "my_channel_main_service", "Default Channel");
        registerReceiver(networkStateListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(networkStateListener);
        Logger.logDebug("AAA", "onDestroy service");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug("AAA", "onStartCommand startId=" + startId + "  flags=" + flags);
        AppUtils.startForegroundNotification(this, 101, "my_channel_main_service", "Default Channel");
        boolean from_job_service = false;
        boolean force_reload_data = false;
        boolean force_fetch_setting = false;
        if (intent != null) {

            if (intent.hasExtra("from_job_service"))
                from_job_service = intent.getBooleanExtra("from_job_service", false);

            if (intent.hasExtra("force_reload_data"))
                force_reload_data = intent.getBooleanExtra("force_reload_data", false);

            if (intent.hasExtra("force_fetch_setting"))
                force_fetch_setting = intent.getBooleanExtra("force_fetch_setting", false);
        }

        Logger.logDebug("AAA", "from_job_service=" + from_job_service + "   force_fetch_setting=" + force_fetch_setting + "   force_reload_data=" + force_reload_data);
        checkAndFetch(force_fetch_setting, force_reload_data);
        setAlarm();
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then receives a null intent, which the null check above turns into all-false flags.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.logDebug("AAA", "onTaskRemoved");
        // Explicit broadcast to MainStartup with a custom action, sent before the restart alarm is
        // set.
        Intent broadcastservicestart = new Intent();
        broadcastservicestart.setAction("sample.intent.action.RestartMainService");
        broadcastservicestart.setClass(this, MainStartup.class);
        sendBroadcast(broadcastservicestart);

        Intent restartService = new Intent(getApplicationContext(), MainService.class);
        restartService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        restartService.setPackage(getPackageName());
        // From Android 8 a service started from the background must be a foreground one
        PendingIntent restartServicePI = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE)
                : PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);
        // FLAG_ONE_SHOT lets the pending intent fire once. ELAPSED_REALTIME does not wake the
        // device, so the restart happens 10 s later or at the next wake.
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmService != null)
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 10000, restartServicePI);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
