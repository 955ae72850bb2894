/*
 * Runs the app's start-up under Robolectric and reports its first screen. `start` prepares
 * optional package meta-data and launches the entry activity. For the normal launcher it also
 * follows any activity the app hands off to, waits for start-up to finish and lets the main looper
 * settle. `print` then walks the decor view, the drawer adapter and any showing dialog through
 * `printViews`, and renders the decor view to a PNG.
 */
package com.obdaro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.obdaro.android.ui.BaseActivity;
import com.obdaro.android.ui.LoadingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README, "Start"); not part of the test suite. It starts the replacement
 * server, runs the launcher activity under Robolectric with the manifest's Application, follows the
 * activities the app starts through its real start-up, then prints the first screen and writes
 * target/start-screen.png. Options (system properties): start.launcher=calculator (HomeActivity),
 * start.superApp=true, start.data=&lt;intent data&gt;, start.port=&lt;server port&gt;.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is started before any activity exists so the app can reach it during
        // start-up; `start.port` falls back to `AppHost.PORT`.
        AppHost.startServer(Integer.getInteger("start.port", AppHost.PORT));
        Activity activity;
        // The calculator path only runs the activity lifecycle through `setup()` and skips the
        // start-up wait and settle loop below.
        if ("calculator".equals(System.getProperty("start.launcher"))) {
            activity = org.robolectric.Robolectric.buildActivity(
                    com.obdaro.ads.calculator.calculate.HomeActivity.class).setup().get();
        } else {
            if (Boolean.getBoolean("start.superApp")) {
                // The meta-data is written into the package info before launch, so the application
                // sees the super-app link id when it starts.
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                        .applicationInfo.metaData.putString("DOAPP_LINK_ID", DoAppApplication.SUPER_APP_LINK_ID);
            }
            activity = AppHost.launch(System.getProperty("start.data"));
            // A null result means no further activity was started, so the launched one is kept.
            Activity next = AppHost.follow(activity);
            if (next != null) {
                activity = next;
            }
            final DoAppApplication app = (DoAppApplication) activity.getApplication();
            // These final copies exist so the lambda below can capture them.
            final Activity shown = activity;
            try {
                // `&&` binds tighter than `||`. The wait ends on a `BaseActivity` whose state is
                // initialized and whose fragment is not the loading one, or on a showing dialog
                // that is not a progress dialog.
                AppHost.waitFor("start-up", 30000, () -> shown instanceof BaseActivity && app.getState().isInitialized()
                        && !(((BaseActivity) shown).getCurrentFragment() instanceof LoadingFragment)
                        || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
            } catch (AssertionError e) {
                // A timeout surfaces as an `AssertionError`; it is only printed so the screen is
                // still reported as it stands.
                System.out.println("(" + e.getMessage() + ")");
            }
            // 20 idle turns with 20 ms sleeps give roughly 400 ms for posted work to run.
            for (int turn = 0; turn < 20; turn++) { // lets the screen settle
                shadowOf(android.os.Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        print(activity);
    }

    private static void print(Activity activity) throws Exception {
        System.out.println("== Activity: " + activity.getClass().getName());
        System.out.println("== Title: " + activity.getTitle());
        System.out.println("== Screen:");
        printViews(activity.getWindow().getDecorView(), "  ");
        // Drawer rows are built from the adapter, so items are printed even when the drawer is
        // closed.
        android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.drawer_list_view);
        if (drawer != null) {
            System.out.println("== Drawer:");
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                printViews(drawer.getAdapter().getView(i, null, drawer), "  ");
            }
        }
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog:");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        View root = activity.getWindow().getDecorView();
        // `Bitmap.createBitmap` rejects a zero size, so an unmeasured 0x0 root becomes a 1x1
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the run.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + png.getAbsolutePath());
    }

    private static void printViews(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // `EditText` is tested first because it is also a `TextView`; a checkable view is
            // labelled a check even when clickable.
            String kind = view instanceof android.widget.EditText ? "[field] " : view instanceof Checkable ? "[check] "
                    : view.isClickable() ? "[button] " : "";
            System.out.println(indent + kind + ((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof TextView && ((TextView) view).getHint() != null) {
            System.out.println(indent + "[field] " + ((TextView) view).getHint());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children reuse the same indent, so the printed tree is flat.
                printViews(group.getChildAt(i), indent);
            }
        }
    }
}
