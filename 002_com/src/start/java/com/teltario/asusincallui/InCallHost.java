package com.teltario.asusincallui;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.InCallService;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.teltario.standin.CallGuardStandIn;
import com.teltario.standin.CallLogStandIn;
import com.teltario.standin.ContactsStandIn;
import com.teltario.standin.DialerSettingsStandIn;
import com.teltario.standin.DndStandIn;
import com.teltario.standin.FocusAppStandIn;
import com.teltario.standin.GameGenieStandIn;
import com.teltario.standin.KeyguardStatusStandIn;
import com.teltario.standin.MiniNotificationStandIn;
import com.teltario.standin.RecordingNumbersStandIn;
import com.teltario.standin.SoundRecorderStandIn;
import com.teltario.standin.SystemUiNoticeStandIn;
import com.teltario.standin.TelecomStandIn;
import com.teltario.standin.ThemePackStandIn;
import com.teltario.standin.TranslationServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android host, as far as the app needs one here under Robolectric: it binds the app's
 * InCallService when the Telecom stand-in asks (for a call) and unbinds it when Telecom lets it go,
 * serves the contacts lookup through its stand-in, starts the activities that the app asks for and
 * finishes them as Android would, runs the maker's Telecom end-all service, gives the shown
 * TextureViews their surfaces and draws what the screen shows. The phone it plays has a
 * video-capable SIM and a back and a front camera.
 */
public class InCallHost implements TelecomStandIn.InCallServiceConnection {

    /** The start option that turns the phone's easy mode (the vendor's easy-launcher setting) on. */
    public static final String EASY_MODE_SETTING = "asus_easy_launcher";
    /** The maker's Telecom service that ends every call. */
    static final String END_ALL_CALLS = "com.android.server.telecom.ASUS_END_ALL_CALL";

    public final Application application = RuntimeEnvironment.getApplication();
    public final ContactsStandIn contacts;
    public final TelecomStandIn telecom;
    /** The phone's SIM account, which Telecom gives the calls. */
    public final PhoneAccountHandle sim = new PhoneAccountHandle(new ComponentName(
            "com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), "1");
    private ServiceController<InCallServiceImpl> service;
    // The other apps of the phone that the app talks to (stubs/), installed by installOtherApps.
    public final SoundRecorderStandIn recorder = new SoundRecorderStandIn(application);
    public final RecordingNumbersStandIn recordingNumbers = Robolectric.setupContentProvider(
            RecordingNumbersStandIn.class, "autocallrecordinguserlist");
    public final DialerSettingsStandIn dialer = Robolectric.setupContentProvider(
            DialerSettingsStandIn.class, "com.teltario.dialer.asusdialersetting.provider");
    public final CallLogStandIn callLog = Robolectric.setupContentProvider(CallLogStandIn.class, CallLog.AUTHORITY);
    public final SystemUiNoticeStandIn systemUiNotices = new SystemUiNoticeStandIn();
    public final KeyguardStatusStandIn keyguard = new KeyguardStatusStandIn();
    public final MiniNotificationStandIn miniNotification = new MiniNotificationStandIn();
    public final GameGenieStandIn gameGenie = new GameGenieStandIn();
    public final CallGuardStandIn callGuard = new CallGuardStandIn();
    public final FocusAppStandIn focusApps = Robolectric.setupContentProvider(
            FocusAppStandIn.class, FocusAppStandIn.GAME_APPS.getAuthority());
    public final ThemePackStandIn themePack = new ThemePackStandIn("com.teltario.themepack.sample", "sample-pack-key");
    public final TranslationServiceStandIn translation = new TranslationServiceStandIn(application);
    /** The activities of other apps that the app asked for, in order. */
    public final List<Intent> otherAppsIntents = new ArrayList<>();
    private ActivityController<? extends Activity> controller;
    /** A view that leaves the window loses its pending animation, as on a phone, where it is no longer drawn. */
    private final View.OnAttachStateChangeListener dropOnDetach = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            dropAnimations(view);
        }
    };

    public InCallHost() throws RemoteException {
        awaitApplicationStart();
        // Background lookups run at once, in order, so each step ends with its results shown.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Frames come as time passes, as on a phone, so an endless animation lets the host rest.
        ShadowChoreographer.setPaused(true);
        // The permissions that a phone app is granted when it is the default dialer, and, as the
        // phone's in-call app is a system app, the secure settings.
        shadowOf(application).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_SECURE_SETTINGS);
        installOtherApps();
        // The SIM's account, enabled, with video calling on, as the device's setting says.
        application.getSystemService(TelecomManager.class).registerPhoneAccount(
                PhoneAccount.builder(sim, "SIM 1").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER
                        | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                        .setIsEnabled(true).build());
        Settings.Global.putInt(application.getContentResolver(), "is_video_feature_enabled", 1);
        ComponentName endAll = new ComponentName("com.android.server.telecom",
                "com.android.server.telecom.AsusEndAllCallService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(endAll);
        shadowOf(application.getPackageManager()).addIntentFilterForService(endAll, new IntentFilter(END_ALL_CALLS));
        // The maker's Telecom takes auto-redial (TelecomStandIn redials).
        ComponentName autoRedial = new ComponentName("com.android.server.telecom",
                "com.android.server.telecom.AsusAutoRedialReceiver");
        shadowOf(application.getPackageManager()).addReceiverIfNotPresent(autoRedial);
        shadowOf(application.getPackageManager()).addIntentFilterForReceiver(autoRedial,
                new IntentFilter("com.android.phone.AsusAutoRedialtoTelecom"));
        // A back camera and a front camera.
        ShadowCameraManager cameras = shadowOf(application.getSystemService(CameraManager.class));
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int id = cameraCount(); id < facings.length; id++) {
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facings[id]);
            cameras.addCamera(String.valueOf(id), camera);
        }
        // The SIM behind the account: subscription 1 in slot 0.
        shadowOf(application.getSystemService(TelephonyManager.class)).setPhoneAccountHandleSubscriptionId(sim, 1);
        shadowOf(application.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setDisplayName("SIM 1").setCountryIso("us").buildSubscriptionInfo());
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        telecom = new TelecomStandIn(this, application);
        idle();
    }

    /** The cameras that an earlier host of this application added. */
    private int cameraCount() {
        try {
            return application.getSystemService(CameraManager.class).getCameraIdList().length;
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs the other apps' services, receivers and providers as a phone with those apps has them. */
    private void installOtherApps() {
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        ComponentName recorderService = new ComponentName("com.teltario.soundrecorder",
                "com.teltario.soundrecorder.RecordingRequestService");
        packages.addServiceIfNotPresent(recorderService);
        serve(new Intent().setComponent(recorderService), recorderService, recorder.getBinder());
        ProviderInfo dialerProvider = new ProviderInfo();
        dialerProvider.authority = "com.teltario.dialer.asusdialersetting.provider";
        dialerProvider.packageName = "com.teltario.dialer";
        dialerProvider.name = DialerSettingsStandIn.class.getName();
        packages.addOrUpdateProvider(dialerProvider);
        packages.addActivityIfNotPresent(new ComponentName("com.teltario.dialer",
                "com.android.contacts.activities.MainDialtactsActivity"));
        ShadowContentResolver.registerProviderInternal(FocusAppStandIn.FOCUS_APP.getAuthority(), focusApps);
        // SystemUI: the notices' receiver, the keyguard status and mini-notification services.
        ComponentName noticeReceiver = new ComponentName("com.android.systemui", SystemUiNoticeStandIn.class.getName());
        packages.addReceiverIfNotPresent(noticeReceiver);
        packages.addIntentFilterForReceiver(noticeReceiver, new IntentFilter("com.teltario.asusincallui.notifysystemui"));
        application.registerReceiver(systemUiNotices, new IntentFilter("com.teltario.asusincallui.notifysystemui"),
                Context.RECEIVER_EXPORTED);
        ComponentName keyguardService = new ComponentName("com.android.systemui",
                "com.teltario.keyguard.module.statusnotifier.AsusKeyguardStatusNotifierService");
        serve(new Intent().setComponent(keyguardService), keyguardService, keyguard);
        ComponentName miniNotificationService = new ComponentName("com.android.systemui",
                "com.teltario.systemui.mininotification.MinimalistNotificationService");
        serve(new Intent().setComponent(miniNotificationService), miniNotificationService, miniNotification.getBinder());
        // Game Genie's messenger service, of messenger version 2 (the app's message version).
        Intent gameGenieIntent = new Intent("com.teltario.gamewidget.action.MESSENGER").setPackage("com.teltario.gamewidget");
        ServiceInfo gameGenieService = new ServiceInfo();
        gameGenieService.packageName = "com.teltario.gamewidget";
        gameGenieService.name = "com.teltario.gamewidget.app.GameWidgetService";
        gameGenieService.metaData = new Bundle();
        gameGenieService.metaData.putInt("messenger_version", 2);
        packages.addOrUpdateService(gameGenieService);
        ComponentName gameGenieComponent = new ComponentName(gameGenieService.packageName, gameGenieService.name);
        packages.addIntentFilterForService(gameGenieComponent, new IntentFilter(gameGenieIntent.getAction()));
        serve(gameGenieIntent, gameGenieComponent, gameGenie.getBinder());
        application.registerReceiver(new DndStandIn(), new IntentFilter("com.teltario.dnd.shouldRingForContact"),
                Context.RECEIVER_EXPORTED);
        application.registerReceiver(callGuard, new IntentFilter(CallGuardStandIn.ACTION_QUERY),
                Context.RECEIVER_EXPORTED);
        PackageInfo pack = new PackageInfo();
        pack.packageName = themePack.packageName;
        pack.applicationInfo = new ApplicationInfo();
        pack.applicationInfo.packageName = pack.packageName;
        try {
            pack.applicationInfo.sourceDir = themePack.writeApk(application.getCacheDir()).getPath();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        packages.installPackage(pack);
        // The instant translation service.
        Intent translationIntent = new Intent("com.teltario.instanttranslationservice.InstantTranslationService")
                .setPackage("com.teltario.instanttranslationservice");
        ComponentName translationService = new ComponentName(translationIntent.getPackage(), translationIntent.getAction());
        packages.addServiceIfNotPresent(translationService);
        packages.addIntentFilterForService(translationService, new IntentFilter(translationIntent.getAction()));
        serve(translationIntent, translationService, translation);
    }

    /** A bind with that intent connects to the binder, as Android connects the app to that service. */
    private void serve(Intent intent, ComponentName service, IBinder binder) {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, service, binder);
    }

    /** Turns the phone's easy mode on or off, as its vendor's setting does. */
    public void setEasyMode(boolean on) {
        Settings.System.putInt(application.getContentResolver(), EASY_MODE_SETTING, on ? 1 : 0);
    }

    @Override
    public IBinder bind() {
        service = Robolectric.buildService(InCallServiceImpl.class).create();
        IBinder binder = service.get().onBind(new Intent(InCallService.SERVICE_INTERFACE));
        // Robolectric answers InCallService.canAddCall itself: it is told what Telecom said.
        shadowOf(service.get()).setCanAddCall(true);
        return binder;
    }

    @Override
    public void unbind() {
        service.get().onUnbind(new Intent(InCallService.SERVICE_INTERFACE));
        service.destroy();
        service = null;
    }

    /**
     * Waits for what InCallApplication started on its worker thread (the analytics tracker), so
     * that the application, which Robolectric makes for each test, ends with what it started.
     */
    public static void awaitApplicationStart() {
        try {
            InCallApplication.Companion.getExecutor().submit(() -> { }).get();
        } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers the ringing call with voice, as a swipe on the answer screen does. */
    public void answerRingingCall() {
        IncomingCallController controller = InCallPresenter.getInstance().getIncomingCallController();
        controller.answerIncomingCall(controller.getVoiceVideoState(), IncomingCallController.ActionSource.SWIPE, false);
    }

    /** Opens an activity of the app, as the launcher or a settings link would. */
    public Activity open(Class<? extends Activity> activityClass) {
        controller = Robolectric.buildActivity(activityClass,
                new Intent(application, activityClass)).setup();
        return idle();
    }

    /** Runs what is due, starts the activities the app asked for; returns the one shown. */
    public Activity idle() {
        idleLoopers();
        Intent next;
        while ((next = shadowOf(application).getNextStartedService()) != null) {
            if (END_ALL_CALLS.equals(next.getAction())) {
                telecom.endAllCalls();
                idleLoopers();
            }
        }
        while ((next = shadowOf(application).getNextStartedActivity()) != null) {
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(application.getPackageName())) {
                // Another app's activity (the dialer, contacts): not installed here.
                otherAppsIntents.add(next);
                continue;
            }
            if (controller != null && !controller.get().isFinishing()
                    && controller.get().getClass().getName().equals(next.getComponent().getClassName())) {
                controller.newIntent(next);
            } else {
                finishShown();
                try {
                    controller = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                            next).setup();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            idleLoopers();
        }
        if (controller != null && controller.get().isFinishing()) {
            finishShown();
        }
        if (controller != null && giveSurfaces(controller.get().getWindow().getDecorView())) {
            idleLoopers();
        }
        if (controller != null) {
            watchDetach(controller.get().getWindow().getDecorView());
        }
        return controller == null ? null : controller.get();
    }

    /** Ends the calls left and unbinds the service, as Telecom does when the last call is gone. */
    public void close() {
        for (TelecomStandIn.CallRecord call : telecom.getCalls()) {
            telecom.remoteDisconnect(call.id, new android.telecom.DisconnectCause(
                    android.telecom.DisconnectCause.LOCAL));
        }
        advance(10000);
        finishShown();
        telecom.unbind();
        idleLoopers();
    }

    /**
     * Runs what is due on the app's worker threads and on the main thread, until both rest; a
     * frame passes in each round, so the screen is laid out and drawn.
     */
    private static void idleLoopers() {
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper(ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Lets the given time pass, then idles. What is due is run first, so that the app's worker
     * threads have handled what came before the time passes, as they would on a phone.
     */
    public Activity advance(long millis) {
        idleLoopers();
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        return idle();
    }

    private void finishShown() {
        if (controller != null) {
            dropAnimations(controller.get().getWindow().getDecorView());
            controller.pause().stop().destroy();
            controller = null;
            ShadowLooper.idleMainLooper();
        }
    }

    /** The texts that the screen shows, in order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * A view's pending animation goes when it leaves its window, as on a phone: its listener is not
     * told. Robolectric runs the animation apart from the view (getAnimation stays null); clearing
     * cancels that run.
     */
    private static void dropAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                dropAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Each view of the window drops its animations when it leaves the window. */
    private void watchDetach(View view) {
        view.removeOnAttachStateChangeListener(dropOnDetach);
        view.addOnAttachStateChangeListener(dropOnDetach);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                watchDetach(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Plays the phone's compositor: each shown TextureView that is laid out gets a new
     * SurfaceTexture, as its layer is made, and its listener is told. Returns whether any got one.
     */
    private static boolean giveSurfaces(View root) {
        List<View> textureViews = new ArrayList<>();
        collectTextureViews(root, textureViews);
        boolean given = false;
        for (View view : textureViews) {
            TextureView textureView = (TextureView) view;
            if (textureView.isShown() && textureView.getWidth() > 0 && textureView.getSurfaceTexture() == null
                    && textureView.getSurfaceTextureListener() != null) {
                SurfaceTexture surface = new SurfaceTexture(false);
                textureView.setSurfaceTexture(surface);
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface,
                        textureView.getWidth(), textureView.getHeight());
                given = true;
            }
        }
        return given;
    }

    private static void collectTextureViews(View view, List<View> found) {
        if (view instanceof TextureView && view.getVisibility() == View.VISIBLE) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTextureViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /**
     * Draws the screen into a PNG file. A TextureView needs the GPU, which this host lacks: it
     * would draw a hole, so it is left out of the picture (with no video it shows nothing anyway).
     */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        List<View> textureViews = new ArrayList<>();
        collectTextureViews(root, textureViews);
        for (View view : textureViews) {
            view.setVisibility(View.INVISIBLE);
        }
        root.draw(new Canvas(bitmap));
        for (View view : textureViews) {
            view.setVisibility(View.VISIBLE);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
