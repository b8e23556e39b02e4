/*
 * Runs the app under Robolectric as an interactive session: main hands the class to JUnitCore, and
 * run opens MainActivity from a launcher intent. It then takes one command per line from standard
 * input and writes the outcome to standard output. Commands act on the top screen or on a showing
 * dialog, found by id name, and feed Phone with sensor, location and NMEA input. After each
 * command, settle runs the loopers and draws frames, and starts turns the app's started activities
 * into a stack of controllers.
 */
package com.dranotia.barometer.domain.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.WeatherServer;
import testing.Phone;

/**
 * The app's start command: opens the app under Robolectric from its manifest as a user would, with
 * the stand-in weather server running, and acts on one command a line from standard input.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class Console {
    private static final String PACKAGE = "com.dranotia.barometersensor";

    /**
     * Stack of open screens with the front as the top; only the top controller is resumed, and
     * those below were paused and stopped when covered.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Phone phone;
    /**
     * The last value fed to the sensor, null until a pressure command; wait keeps resending it.
     */
    private Float pressure;
    /**
     * How many toasts have been printed, so that each new toast is reported once.
     */
    private int toasts;
    /**
     * Set once the last screen has been destroyed, so that later commands don't destroy it again.
     */
    private boolean closed;
    private Application app;

    public static void main(String[] args) {
        // JUnitCore runs the test method below, which builds the Robolectric environment the
        // session needs.
        JUnitCore.main(Console.class.getName());
    }

    @Test
    public void run() throws Exception {
        // Log output goes to standard error only when asked for, which keeps standard output for
        // the session's replies.
        if (System.getenv("CONSOLE_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.err;
        phone = new Phone();
        app = phone.app;
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // The port comes back from start and is stored as the weather service URL before the
        // activity is built, so the app's requests reach this server.
        int port = WeatherServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("weather_service_url", "http://127.0.0.1:" + port).commit();
        System.out.println("stand-in weather server on port " + port);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        screens.push(Robolectric.buildActivity(MainActivity.class, launcher).setup());
        settle();
        System.out.println("ready");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped and get no done line.
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                // Splitting into at most three parts keeps the rest of the line whole: "text name
                // a b" gives ["text", "name", "a b"].
                command(line.split("\\s+", 3));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            settle();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            System.out.println("> " + line + " done");
            System.out.flush();
        }
        WeatherServer.stop();
        System.exit(0);
    }

    private void command(String[] c) throws Exception {
        switch (c[0]) {
            case "tap":
                // as a touch does, the tap goes to the first view that takes clicks
                View target = view(c[1]);
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                target.performClick();
                break;
            case "menu":
                menu(c[1]);
                break;
            case "back":
                Dialog dialog = dialog();
                // A showing dialog takes the back press before the screen under it.
                if (dialog != null) dialog.onBackPressed();
                else top().onBackPressed();
                break;
            case "text":
                ((EditText) view(c[1])).setText(c.length > 2 ? c[2] : "");
                break;
            case "select":
                select(view(c[1]), Integer.parseInt(c[2]));
                break;
            case "pressure":
                pressure = Float.valueOf(c[1]);
                phone.pressure(pressure);
                break;
            case "location":
                // The three-way split can leave latitude, longitude and altitude spread over two
                // parts, so they are joined and split again: "location 48.1 11.5 520" gives 48.1,
                // 11.5 and altitude 520. With only two numbers the altitude is null.
                String[] at = (c[1] + " " + (c.length > 2 ? c[2] : "")).trim().split("\\s+");
                phone.location(Double.parseDouble(at[0]), Double.parseDouble(at[1]),
                        at.length > 2 ? Double.valueOf(at[2]) : null);
                break;
            case "nmea":
                // The two tail parts are joined back together so a sentence that contains spaces
                // arrives whole.
                phone.nmea(c.length > 2 ? c[1] + " " + c[2] : c[1]);
                break;
            case "wait":
                // the sensor goes on reporting its last reading, once a second
                for (long left = (long) (Double.parseDouble(c[1]) * 1000); left > 0; left -= 1000) {
                    // Seconds become milliseconds, handled in steps of at most one second: "wait
                    // 2.5" idles 1000, 1000 and 500 ms, and started screens are handled after each
                    // step.
                    phone.idle(Math.min(1000, left));
                    if (pressure != null) phone.pressure(pressure);
                    starts();
                }
                break;
            case "show":
                show();
                break;
            case "notification":
                NotificationManager nm = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                // With an argument, the rest of the line names an action to tap. Without one, the
                // active notifications are listed with their title, text and action count.
                if (c.length > 1) {
                    notificationAction(nm, c.length > 2 ? c[1] + " " + c[2] : c[1]);
                    break;
                }
                for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
                    Notification notification = n.getNotification();
                    System.out.println("notification " + n.getId() + ": "
                            + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                            + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + (notification.actions == null ? "" : " [" + notification.actions.length + " action(s)]"));
                }
                break;
            case "screen":
                screen(c[1]);
                break;
            default:
                System.out.println("unknown command: " + c[0]);
        }
    }

    /** Taps the action with that title on the app's posted notification. */
    private void notificationAction(NotificationManager nm, String title) throws PendingIntent.CanceledException {
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            // A notification without actions is treated as having none; the first action whose
            // title matches, across all notifications, is fired through its PendingIntent.
            for (Notification.Action action : n.getNotification().actions == null ? new Notification.Action[0] : n.getNotification().actions) {
                if (title.contentEquals(action.title)) {
                    action.actionIntent.send();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no notification action " + title);
    }

    private void menu(String name) {
        Activity activity = top();
        // home clicks the first ImageButton child of the first Toolbar found on the screen, which
        // is where a toolbar keeps its navigation button.
        if (name.equals("home")) {
            Toolbar toolbar = find(activity.getWindow().getDecorView(), Toolbar.class);
            for (int i = 0; toolbar != null && i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) instanceof ImageButton) {
                    toolbar.getChildAt(i).performClick();
                    return;
                }
            }
            throw new IllegalStateException("no toolbar navigation button");
        }
        int id = id(name);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // The options menu is tried first; items not in it fall back to Robolectric's
        // clickMenuItem, and an unknown name fails.
        if (menu != null && menu.findItem(id) != null) {
            menu.performIdentifierAction(id, 0);
        } else if (!shadowOf(activity).clickMenuItem(id)) {
            throw new IllegalStateException("no menu item " + name);
        }
    }

    private void select(View view, int position) throws InterruptedException {
        if (view instanceof Spinner) {
            ((Spinner) view).setSelection(position);
        } else if (view instanceof RecyclerView) {
            ((RecyclerView) view).scrollToPosition(position);
            settle();
            ((RecyclerView) view).findViewHolderForAdapterPosition(position).itemView.performClick();
        } else {
            // Any other view is taken to be an AdapterView, and its adapter builds the row view
            // that is passed to the click.
            AdapterView<?> list = (AdapterView<?>) view;
            list.performItemClick(list.getAdapter().getView(position, null, list), position,
                    list.getAdapter().getItemId(position));
        }
    }

    private void show() {
        Dialog dialog = dialog();
        Activity activity = top();
        System.out.println("screen: " + activity.getClass().getSimpleName() + (dialog != null ? " + dialog" : ""));
        print(dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // Returning here skips the whole hidden subtree, because its children are never visited.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Views without an id are shown as "-", and line breaks become spaces so each view
            // stays on one output line.
            String name = view.getId() == View.NO_ID ? "-" : app.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + name + ": " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    private void screen(String file) throws Exception {
        View root = top().getWindow().getDecorView();
        // The size is at least 1 × 1 because createBitmap rejects a zero width or height, as
        // happens for a screen not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the screen: an 822 × 1640 px screen and a 700 × 400
            // px dialog give an offset of (61, 620).
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    private View view(String name) {
        int id = id(name);
        Dialog dialog = dialog();
        // A showing dialog is searched first, then the top screen; the view must also be enabled
        // and shown, or the command fails.
        View view = dialog != null ? dialog.findViewById(id) : null;
        if (view == null) view = top().findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + name + " on this screen");
        if (!view.isEnabled() || !view.isShown()) throw new IllegalStateException(name + " can't be used now");
        return view;
    }

    private int id(String name) {
        // Names are looked up among the app's ids first, then the platform's; getIdentifier
        // returns 0 when neither matches.
        int id = app.getResources().getIdentifier(name, "id", PACKAGE);
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private static <T> T find(View view, Class<T> type) {
        // Searches depth first in child order and returns the first match, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog counts, and only while it shows; an older dialog still open
        // beneath it is not found.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private Activity top() {
        return screens.peek().get();
    }

    /** Lets the loopers and background work run, then plays the phone's part for what the app started. */
    private void settle() throws InterruptedException {
        // Four rounds of 100 ms looper time, a drawn frame and 30 ms of real sleep give background
        // threads time to post their results.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // a frame: views that animate by scrolling (the side menu) move on when drawn
            top().getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
            Thread.sleep(30);
        }
        starts();
    }

    @SuppressWarnings("unchecked")
    private void starts() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            ComponentName component = intent.getComponent();
            // An intent for one of the app's own classes opens a new screen on top after stopping
            // the current one. All other intents, and names that don't load as classes, are only
            // printed.
            if (component != null && component.getPackageName().equals(app.getPackageName())) {
                try {
                    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
                    screens.peek().pause().stop();
                    screens.push(Robolectric.buildActivity(type, intent).setup());
                    System.out.println("opened " + type.getSimpleName());
                    continue;
                } catch (ClassNotFoundException ignored) {
                    // not one of the app's screens
                }
            }
            System.out.println("intent: " + intent + (intent.getData() != null ? " " + intent.getData() : "")
                    + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
        }
        // finished screens end as on a phone; only the top one is resumed, those below were stopped
        boolean resumed = true;
        // resumed tells whether the screen being popped is still resumed. The first one is, while
        // a finishing screen below it was already stopped, so that one is only destroyed. The
        // first screen found that is not finishing is restarted and resumed.
        while (screens.size() > 1 && top().isFinishing()) {
            (resumed ? screens.pop().pause().stop() : screens.pop()).destroy();
            resumed = !top().isFinishing();
            if (resumed) {
                screens.peek().restart().start().resume();
                System.out.println("back to " + top().getClass().getSimpleName());
            }
        }
        // The bottom screen is never popped, so the stack keeps a top for later commands even
        // after the app's screen has closed.
        if (screens.size() == 1 && top().isFinishing() && !closed) {
            closed = true;
            (resumed ? screens.peek().pause().stop() : screens.peek()).destroy();
            System.out.println("the app's screen closed");
        }
        shadowOf(Looper.getMainLooper()).idle();
        // as on a phone, a stopped service ends once the screens have unbound it
        phone.services();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
