/*
 * AppHost: the stand-in for the Android device. Robolectric is the host: this runs the app from its
 * launcher (SplashActivity) with the storage permission granted and the Picasso provider installed,
 * and follows each activity the app starts as Android would (the one started is created and
 * resumed on top, the one below is paused and stopped, finished ones are destroyed and the one below
 * resumed, FLAG_ACTIVITY_CLEAR_TOP finishes the instance it names and those above it) until the app
 * settles. It then prints what the screen shows (texts and button labels of the top activity and of
 * an open dialog) and saves a screenshot, by default target/screen.png.
 *
 * Android's data folder /data/data/com.synolix.xciptw is the host's part: the app's databases and
 * preferences are copied from its databases/ and shared_prefs/ into Robolectric's data folder before
 * the start, and back when the app has settled, so saved accounts and settings outlive a run.
 *
 * System properties (optional): apphost.username, apphost.password, apphost.server. When given and
 * the saved accounts screen shows, the host adds that account as a user would (taps Add User, types
 * the fields, taps Add), then taps the account and Log In; if the saved account's sign-in is refused
 * first, it taps OK on the message. apphost.screen: the screenshot's path.
 * Run through scripts/start.sh.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.QueuedWork;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.synolix.xciptw.R;
import com.synolix.xciptw.SplashActivity;
import com.synolix.xciptw.UsersHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppHost {

    private static final File DEVICE_DATA = new File("/data/data/com.synolix.xciptw");
    private static final long SETTLE_MS = 3000;
    private static final long LIMIT_MS = 180000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Running> stack = new ArrayList<>();
    private Activity anyActivity;
    private boolean accountEntered;

    @Test
    public void run() throws Exception {
        File appData = app.getDataDir();
        copyTree(new File(DEVICE_DATA, "databases"), new File(appData, "databases"));
        copyTree(new File(DEVICE_DATA, "shared_prefs"), new File(appData, "shared_prefs"));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(PicassoProvider.class, "com.synolix.xciptw.com.squareup.picasso");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        launch(launcher, -1);
        anyActivity = top();
        followUntilSettled();

        QueuedWork.waitToFinish();
        copyTree(new File(appData, "databases"), new File(DEVICE_DATA, "databases"));
        copyTree(new File(appData, "shared_prefs"), new File(DEVICE_DATA, "shared_prefs"));

        Activity top = top();
        System.out.println("==== Screen: " + (top == null ? "(the app closed)" : top.getClass().getName()));
        if (top != null) {
            View root = top.getWindow().getDecorView();
            List<String> texts = new ArrayList<>();
            collectTexts(root, texts);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                texts.add("-- dialog --");
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
            for (String text : texts) {
                System.out.println("  " + text);
            }
            File png = new File(System.getProperty("apphost.screen", "target/screen.png"));
            saveScreenshot(root, dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null, png);
            System.out.println("==== Screenshot: " + png.getAbsolutePath());
            if (top instanceof UsersHistoryActivity && System.getProperty("apphost.username", "").isEmpty()) {
                System.out.println("To add an account and log in: bash scripts/start.sh demo demo http://127.0.0.1:18080");
            }
        }
    }

    // ---- activities, as Android runs them ---- //

    /** An activity the host runs, with the one that started it for a result (requestCode >= 0). */
    private static class Running {
        ActivityController<? extends Activity> controller;
        Activity caller;
        Intent intent;
        int requestCode;
        boolean resumed;

        void pauseAndStop() {
            if (resumed) {
                controller.pause().stop();
                resumed = false;
            }
        }
    }

    private void launch(Intent intent, int requestCode) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).controller.get().getClass() == type) {
                    while (stack.size() > i) {
                        Running above = stack.remove(stack.size() - 1);
                        above.pauseAndStop();
                        above.controller.destroy();
                    }
                    break;
                }
            }
        }
        Running run = new Running();
        run.intent = intent;
        run.requestCode = requestCode;
        if (!stack.isEmpty()) {
            run.caller = top();
            stack.get(stack.size() - 1).pauseAndStop();
        }
        System.out.println("---- start " + type.getSimpleName());
        run.controller = Robolectric.buildActivity(type, intent);
        stack.add(run);
        run.controller.setup();
        run.resumed = true;
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper and follows started and finished activities until nothing happens for a while. */
    private void followUntilSettled() throws Exception {
        long end = System.currentTimeMillis() + LIMIT_MS;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;

            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                // The instrumentation logs every start in two lists, in step: this one has the request code.
                launch(started, shadowOf(anyActivity).getNextStartedActivityForResult().requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).controller.get();
                if (activity.isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    Running done = stack.remove(i);
                    done.pauseAndStop();
                    done.controller.destroy();
                    System.out.println("---- finish " + activity.getClass().getSimpleName());
                    if (done.requestCode >= 0 && find(done.caller) != null) {
                        shadowOf(done.caller).receiveResult(done.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                    }
                    if (wasTop && !stack.isEmpty() && shadowOf(app).peekNextStartedActivity() == null) {
                        stack.get(stack.size() - 1).controller.restart().resume();
                        stack.get(stack.size() - 1).resumed = true;
                    }
                    changed = true;
                    break;
                }
            }
            if (!changed && !stack.isEmpty() && enterAccount(top())) {
                changed = true;
            }

            boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            if (changed || busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > SETTLE_MS) {
                return;
            }
            Thread.sleep(50);
        }
        System.out.println("---- still busy after " + LIMIT_MS / 1000 + " s");
    }

    private Running find(Activity activity) {
        for (Running run : stack) {
            if (run.controller.get() == activity) {
                return run;
            }
        }
        return null;
    }

    // ---- the user's part on the saved accounts screen ---- //

    /** Adds the account given in the system properties, then taps it and Log In; once per run. */
    private boolean enterAccount(Activity top) {
        String username = System.getProperty("apphost.username", "");
        if (accountEntered || username.isEmpty()) {
            return false;
        }
        Dialog message = ShadowDialog.getLatestDialog();
        if (top instanceof SplashActivity && message != null && message.isShowing()) {
            // A refused sign-in of the saved account: OK leads to the accounts screen.
            message.findViewById(R.id.button_yes).performClick();
            return true;
        }
        if (!(top instanceof UsersHistoryActivity)) {
            return false;
        }
        accountEntered = true;
        System.out.println("---- adding the account " + username + " on the accounts screen");
        top.findViewById(R.id.btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.ed_name)).setText(username);
        ((EditText) add.findViewById(R.id.ed_username)).setText(username);
        ((EditText) add.findViewById(R.id.ed_password)).setText(System.getProperty("apphost.password", ""));
        ((EditText) add.findViewById(R.id.ed_server)).setText(System.getProperty("apphost.server", ""));
        add.findViewById(R.id.btn_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = top.findViewById(R.id.listView);
        int last = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getChildAt(last - list.getFirstVisiblePosition()), last, last);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_login).performClick();
        return true;
    }

    // ---- what the screen shows ---- //

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                out.add(view instanceof Button ? "[" + text + "]" : text);
            }
        } else if (view.getContentDescription() != null && view.isClickable()) {
            out.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static void saveScreenshot(View root, View dialog, File png) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---- the device's data folder ---- //

    /** Replaces the files of to by those of from (no sub-folders: databases/ and shared_prefs/ have none). */
    private static void copyTree(File from, File to) throws IOException {
        File[] files = from.listFiles();
        if (files == null) {
            return;
        }
        to.mkdirs();
        File[] old = to.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        for (File f : files) {
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
