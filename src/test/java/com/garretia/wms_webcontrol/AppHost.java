package com.garretia.wms_webcontrol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.WebControlStub;

/**
 * Plays the host's part (shared/NOTES.md): creates TCPClient_Service and hands its binder to every
 * bindService call, and starts the activities the app asks for. Tests against the stand-in run
 * through the app's own classes from its launcher activity.
 */
public abstract class AppHost {
    static final String PROJECT = String.join("\n",
            "version 7", "eui 1193046", "firmware WC.V 2.00.1",
            "room Wohnzimmer",
            "channel Raffstore | produkttyp 0 | bedientyp 2 | position 100 | tilt 127 | sun 5 | wind 3 | rain 0 | dusk 2",
            "channel Markise | produkttyp 4 | bedientyp 5 | position 40 | volant 60 | sun 4 | wind 2",
            "channel Rollladen | produkttyp 2 | bedientyp 3 | position 200",
            "channel Abendszene | szene",
            "room Kueche",
            "channel Licht | produkttyp 16 | bedientyp 7",
            "channel Dimmer | produkttyp 18 | bedientyp 6 | position 120",
            "channel Fenster | produkttyp 15 | bedientyp 1 | silent",
            "channel Neuheit | produkttyp 30 | bedientyp 3 | position 60");

    protected Application app;
    protected WebControlStub stub;
    private final List<ServiceController<TCPClient_Service>> services = new ArrayList<>();
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void resetProcess() {
        app = RuntimeEnvironment.getApplication();
        newProcess();
    }

    @After
    public void stopAll() throws Exception {
        if (stub != null) {
            stub.close();
        }
        closeApp();
    }

    /** Ends the running app as a user closing it does: its service, then its activities. */
    void closeApp() {
        for (ServiceController<TCPClient_Service> service : services) {
            service.destroy();
        }
        run(50);
        for (ActivityController<?> activity : activities) {
            activity.pause().stop().destroy();
        }
        activities.clear();
        services.clear();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the activities the closed app asked for are gone with it
        }
    }

    /** The app's static state as a new process has it. */
    static void newProcess() {
        Infrastruktur.getInstance().deleteInfrastruktur();
        Infrastruktur.getInstance().setProjectVersion(0);
        Infrastruktur.getInstance().setEUIWebControl(16777215L);
        Protocol.initProtocolData();
    }

    WebControlStub startStub(String project, String address) throws Exception {
        stub = new WebControlStub(Arrays.asList(project.split("\n")), address);
        return stub;
    }

    /** Starts the app as its launcher does, with a new TCPClient_Service behind bindService. */
    System_Activity launch() {
        closeApp();
        ServiceController<TCPClient_Service> service = Robolectric.buildService(TCPClient_Service.class).create();
        services.add(service);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TCPClient_Service.class), service.get().onBind(null));
        return start(System_Activity.class, null);
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Starts the activity the given one asked for, as the host does. */
    TabBarController_FragmentActivity mainScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity was started");
        }
        return start(TabBarController_FragmentActivity.class, next);
    }

    /** The user leaves the activity and comes back to it. */
    void pauseAndResume(Activity activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                controller.pause().resume();
            }
        }
    }

    /** Starts the app against the stand-in and opens the main screen once the rooms are synced. */
    TabBarController_FragmentActivity openMainScreen() throws Exception {
        if (stub == null) {
            startStub(PROJECT, "127.0.0.1");
        }
        System_Activity system = launch();
        waitFor(() -> shadowOf(system).peekNextStartedActivity() != null, 10000);
        TabBarController_FragmentActivity main = mainScreen(system);
        waitFor(() -> main.findViewById(R.id.spinnerRaum) != null, 3000);
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A data broadcast of TCPClient_Service as it sends one for a received answer; extras follow. */
    static Intent answer(Protocol_Defs.teBefehlID responseId) {
        return new Intent(TCPClient_Service.ACTION_DATA_RECEIVED)
                .putExtra(TCPClient_Service.RESPONSE_ID, responseId.getValue());
    }

    /** Runs the main looper alongside real time until the condition holds. */
    static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met within " + timeoutMs + " ms");
            }
            step(10);
        }
    }

    /** Lets real and looper time pass together. */
    static void step(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets looper time run fast (500 ms a step) until the condition holds, for the resend timeouts. */
    static void fastForward(BooleanSupplier condition, long looperMs) {
        for (long t = 0; t < looperMs && !condition.getAsBoolean(); t += 500) {
            step(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(495));
        }
    }

    static void run(long ms) {
        for (long t = 0; t < ms; t += 10) {
            step(10);
        }
    }
}
