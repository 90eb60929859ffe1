/*
 * Test helper that brings the app up against local stubs and steps Robolectric's main looper until
 * an expected state appears. start() launches the broker, streaming and gateway stubs, moves the
 * broker stub's clock to a weekday and builds MainActivity. loggedIn() adds a demo login and waits
 * for the dashboard, and recordSocket replaces the SocketManager singleton with one that logs
 * every send. Tests call waitFor after any action whose result arrives from another thread.
 */
package com.briletia.msebroker_sgt.activities;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import app.socket.SocketManager;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.BrokerStub;
import stubs.GatewayStub;
import stubs.StreamingStub;

/** Starts the stubs and the app, and waits on the main looper for what a job shows. */
public final class Harness {

    private Harness() {
    }

    public static MainActivity start() throws Exception {
        BrokerStub.ensureStarted();
        StreamingStub.ensureStarted();
        GatewayStub.ensureStarted();
        // The clock is set before the activity is built, so every order the app places during the
        // test sees the moved clock.
        BrokerStub.clock = weekday();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // LoginFragment ignores taps within a second of the clock's start
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    /** The system clock, moved to Monday on a weekend, where the broker stub takes no order for today. */
    public static Clock weekday() {
        Clock system = Clock.systemDefaultZone();
        DayOfWeek day = LocalDate.now(system).getDayOfWeek();
        // On Saturday skip is 2 and on Sunday it is 1, so both land on Monday; other days keep the
        // system time.
        int skip = day == DayOfWeek.SATURDAY ? 2 : day == DayOfWeek.SUNDAY ? 1 : 0;
        return Clock.offset(system, Duration.ofDays(skip));
    }

    /** Gives the app a socket that records each message it sends into sent. */
    public static void recordSocket(List<String> sent) {
        sent.clear();
        if (SocketManager.instance != null) {
            // The old socket is closed before the singleton is replaced, so it stops delivering
            // messages.
            SocketManager.instance.disconnect();
        }
        // The replacement is built with a null activity, and a message is recorded before the real
        // send, so it lands in sent even when that send is dropped.
        SocketManager.instance = new SocketManager(null) {
            @Override
            public void sendMessage(String message) {
                sent.add(message);
                super.sendMessage(message);
            }
        };
    }

    public static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs work already posted to the main looper, so a condition set by a
            // posted callback is seen on this pass.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The short sleep gives stub and socket threads time to post more work before the next
            // idle.
            Thread.sleep(20);
        }
    }

    public static void typeLogin(MainActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.login_userID)).setText(user);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.login_btn).performClick();
    }

    /** Logs in as the demo user and waits for the dashboard. */
    public static MainActivity loggedIn() throws Exception {
        MainActivity activity = start();
        typeLogin(activity, "DEMO01", "demo1234");
        // The dashboard counts as shown once a view with id widgetView can be found.
        waitFor("the dashboard", () -> activity.findViewById(R.id.widgetView) != null);
        return activity;
    }

    public static Fragment current(MainActivity activity) {
        return activity.getCurrentFragment();
    }
}
