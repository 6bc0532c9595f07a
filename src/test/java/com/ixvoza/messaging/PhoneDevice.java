/*
 * The device the app runs on, for the start command (StartApp) and every test alike: a phone.
 * This is the one place that sets it; nothing about the device is set per test. Its shadows are
 * listed in src/test/resources/robolectric.properties; {@link Start} sets the phone up just before
 * the Application's onCreate, for every run and test. The heap (under 2 GiB, as a phone's) is set
 * for the JVMs that host the app in pom.xml (surefire's argLine, exec@start).
 */
package com.ixvoza.messaging;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.TabHost;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class PhoneDevice {

    /** The SIM's and the network's operator, MCC + MNC: a Spanish operator. */
    public static final String OPERATOR = "21401";
    public static final String OPERATOR_NAME = "Operator";
    public static final String COUNTRY_ISO = "es";
    /** The SIM's subscriber id (IMSI), which starts with the operator's MCC + MNC. */
    public static final String IMSI = OPERATOR + "0123456789";
    /** The SIM card's serial number (ICCID). */
    public static final String ICCID = "8934014000000000001";
    /** The apps a phone with Google's services comes with: Play services and Maps. */
    public static final String[] GOOGLE_APPS = {"com.google.android.gms", "com.google.android.apps.maps"};

    static void setUp(Application app) {
        // The app's task, as the system keeps it.
        app.registerActivityLifecycleCallbacks(Task.follow());

        // The external storage is mounted (Robolectric makes it a folder of the run).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // One SIM, ready, in slot 0 (the default subscription), on its home network.
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperator(OPERATOR);
        telephony.setSimOperatorName(OPERATOR_NAME);
        telephony.setSimCountryIso(COUNTRY_ISO);
        telephony.setSubscriberId(IMSI);
        telephony.setSimSerialNumber(ICCID);
        telephony.setNetworkOperator(OPERATOR);
        telephony.setNetworkOperatorName(OPERATOR_NAME);
        telephony.setNetworkCountryIso(COUNTRY_ISO);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).setMcc(OPERATOR.substring(0, 3)).setMnc(OPERATOR.substring(3))
                        .setCountryIso(COUNTRY_ISO).setCarrierName(OPERATOR_NAME).setDisplayName(OPERATOR_NAME)
                        .buildSubscriptionInfo());

        // Location on: GPS and the network's.
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // OpenGL ES 3.0, and Google's apps installed.
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x30000;
        shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(gl);
        for (String packageName : GOOGLE_APPS) {
            PackageInfo google = new PackageInfo();
            google.packageName = packageName;
            google.applicationInfo = new ApplicationInfo();
            google.applicationInfo.packageName = packageName;
            google.applicationInfo.enabled = true;
            shadowOf(app.getPackageManager()).installPackage(google);
        }
        // The app is installed signed, as on any phone (a made-up certificate).
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};

        // The microphone: a recorder hears silence, at its sample rate.
        ShadowAudioRecord.setSourceProvider(PhoneDevice::microphone);

        // The phone's SMS store (content://sms), its SMS service being PhoneSmsService, and its call log.
        ShadowContentResolver.registerProviderInternal(Telephony.Sms.CONTENT_URI.getAuthority(),
                new PhoneSmsService.Store(Telephony.Sms.CONTENT_URI, PhoneSmsService.SMS));
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY,
                new PhoneSmsService.Store(CallLog.Calls.CONTENT_URI, PhoneSmsService.CALLS));
    }

    /**
     * The phone's microphone (a quiet room): a recorder's read blocks until the samples asked for
     * have been heard at its sample rate, as AudioRecord.read does.
     */
    static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord recorder) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 0);
                try {
                    TimeUnit.MICROSECONDS.sleep(size * 1_000_000L / recorder.getChannelCount() / recorder.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    /** Starting the app: the phone is set up before the Application's onCreate runs. */
    @Implements(Instrumentation.class)
    public static class Start extends ShadowInstrumentation {
        @Implementation
        protected void callApplicationOnCreate(Application app) {
            setUp(app);
            reflector(InstrumentationReflector.class, realObject).callApplicationOnCreate(app);
        }

        @ForType(Instrumentation.class)
        interface InstrumentationReflector {
            @Direct
            void callApplicationOnCreate(Application app);
        }
    }

    /**
     * Ending the app, which the host does after each test and a phone never does: the app's
     * onTerminate closes its database, so the host first waits (up to ten seconds) until no pool
     * thread runs the messaging part's or the engine's work (the alias service's stores would meet a
     * closed database; an SMS the engine still hands to the SDK would make the SDK's platform service
     * anew once the test's end has dropped it, unfinished when the next test's start takes it).
     */
    @Implements(Application.class)
    public static class End extends ShadowApplication {
        @Implementation
        protected void onTerminate() throws InterruptedException {
            for (int round = 0; poolThreadBusy() && round < 500; round++) {
                Thread.sleep(20);
            }
        }

        /** A pool thread in the messaging part's or the engine's code, or taking its next task. */
        private static boolean poolThreadBusy() {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                String stack = Arrays.toString(thread.getValue());
                if (thread.getKey() != Thread.currentThread() && stack.contains("ThreadPoolExecutor.runWorker")
                        && (stack.contains("com.calmetra.wmc.") || stack.contains("com.dortatra.wcl.")
                        || stack.contains("ThreadPoolExecutor.getTask")
                        && thread.getKey().getState() == Thread.State.RUNNABLE)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A single-SIM phone: the SIM's per-subscription queries (hidden API) answer with its SIM and network. */
    @Implements(TelephonyManager.class)
    public static class Sim extends ShadowTelephonyManager {
        @Implementation
        protected String getSimOperator(int subId) {
            return getSimOperator();
        }

        @Implementation
        protected String getSubscriberId(int subId) {
            return getSubscriberId();
        }

        @Implementation
        protected String getSimSerialNumber(int subId) {
            return getSimSerialNumber();
        }

        @Implementation
        protected String getNetworkOperator(int subId) {
            return getNetworkOperator();
        }
    }

    /**
     * The app's task, as a phone reports it to the app (its own tasks only, since Android 5): its
     * activities not finishing, the one last created, started or resumed on top.
     */
    @Implements(ActivityManager.class)
    public static class Task extends ShadowActivityManager {
        private static final List<Activity> sActivities = new ArrayList<>();

        /** Follows the activities of a newly started app. */
        static Application.ActivityLifecycleCallbacks follow() {
            synchronized (sActivities) {
                sActivities.clear();
            }
            return new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityCreated(Activity activity, Bundle state) { toTop(activity); }
                @Override public void onActivityStarted(Activity activity) { toTop(activity); }
                @Override public void onActivityResumed(Activity activity) { toTop(activity); }
                @Override public void onActivityPaused(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityDestroyed(Activity activity) {
                    synchronized (sActivities) {
                        sActivities.remove(activity);
                    }
                }
            };
        }

        private static void toTop(Activity activity) {
            synchronized (sActivities) {
                sActivities.remove(activity);
                sActivities.add(activity);
            }
        }

        @Implementation
        protected List<ActivityManager.RunningTaskInfo> getRunningTasks(int maxNum) {
            List<Activity> running;
            synchronized (sActivities) {
                running = sActivities.stream().filter(activity -> !activity.isFinishing()).collect(Collectors.toList());
            }
            List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
            if (!running.isEmpty() && maxNum > 0) {
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.baseActivity = running.get(0).getComponentName();
                task.topActivity = running.get(running.size() - 1).getComponentName();
                task.numActivities = running.size();
                tasks.add(task);
            }
            return tasks;
        }
    }

    /**
     * The framework's own TabHost and TabSpec, as on a phone: Robolectric's default TabHost shadow
     * puts the tab indicators beside the TabWidget instead of in it, so a pager's tab colouring
     * finds no tab.
     */
    @Implements(TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    /** The last outgoing number in the phone's call log ("" if none). */
    @Implements(CallLog.Calls.class)
    public static class LastCall {
        @Implementation
        protected static String getLastOutgoingCall(Context context) {
            try (Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER},
                    CallLog.Calls.TYPE + " = ?", new String[]{String.valueOf(CallLog.Calls.OUTGOING_TYPE)}, CallLog.Calls.DEFAULT_SORT_ORDER)) {
                return c != null && c.moveToFirst() ? c.getString(0) : "";
            }
        }
    }

    /**
     * The phone's geocoder, from the places data file places.txt (a line a place: name|latitude|
     * longitude|address|locality|country): a name finds the places it is part of (in the area
     * asked), a position the nearest place within 5 km.
     */
    @Implements(Geocoder.class)
    public static class Places {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) throws IOException {
            return places().stream().min(Comparator.comparingDouble(p -> metres(p, latitude, longitude)))
                    .filter(p -> metres(p, latitude, longitude) < 5000).map(List::of).orElse(List.of());
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            return getFromLocationName(name, max, -90, -180, 90, 180);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double s, double w, double n, double e)
                throws IOException {
            return places().stream().filter(p -> p.getFeatureName().toLowerCase().contains(name.toLowerCase())
                    && p.getLatitude() >= s && p.getLatitude() <= n && p.getLongitude() >= w && p.getLongitude() <= e)
                    .limit(max).collect(Collectors.toList());
        }

        private static float metres(Address place, double latitude, double longitude) {
            float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, place.getLatitude(), place.getLongitude(), metres);
            return metres[0];
        }

        private static List<Address> places() throws IOException {
            List<Address> places = new ArrayList<>();
            for (String line : new String(PhoneDevice.class.getResourceAsStream("/places.txt").readAllBytes(),
                    StandardCharsets.UTF_8).split("\n")) {
                String[] field = line.split("\\|");
                Address place = new Address(Locale.getDefault());
                place.setFeatureName(field[0]);
                place.setLatitude(Double.parseDouble(field[1]));
                place.setLongitude(Double.parseDouble(field[2]));
                place.setAddressLine(0, field[3]);
                place.setLocality(field[4]);
                place.setCountryName(field[5]);
                places.add(place);
            }
            return places;
        }
    }

    /** Google Play services, up to date (the host has none, and the library accepts only Google-signed ones). */
    @Implements(value = GooglePlayServicesUtilLight.class, isInAndroidSdk = false)
    public static class PlayServices {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The system's job scheduler keeps the work that the app enqueues (the host's drops it and runs
     * no job): a test plays the system with {@link #take}, running each work item in the service it names.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        private static final List<Intent> sWork = new ArrayList<>();

        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            synchronized (sWork) {
                sWork.add(new Intent(work.getIntent()).setComponent(job.getService()));
            }
            return super.enqueue(job, work);
        }

        /** Takes the work queued so far for the given service, oldest first. */
        public static List<Intent> take(Class<?> service) {
            synchronized (sWork) {
                List<Intent> taken = new ArrayList<>();
                sWork.removeIf(work -> work.getComponent().getClassName().equals(service.getName()) && taken.add(work));
                return taken;
            }
        }

        @Resetter
        public static void reset() {
            synchronized (sWork) {
                sWork.clear();
            }
        }
    }
}
