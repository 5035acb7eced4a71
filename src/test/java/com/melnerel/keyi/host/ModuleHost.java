/*
 * Runs UZModule classes under Robolectric from one-line steps and records every printed line in
 * output. step parses a line and acts on it. settle then runs the main looper, opens activities
 * started for a result and returns the results of finished ones, until output and screens stop
 * changing. stack holds the screens from the page activity upward: answer and back act on its top,
 * and tap acts on the latest dialog or the top activity's views. Modules are created on first call
 * and kept, so later steps and tests reach the same instances.
 */
package com.melnerel.keyi.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrobex.moduleScanner.ScannerModel;
import com.dorrobex.wiz.AliOSS;
import com.galrolio.umshare.UzUMShare;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzmodules.photoBrowser.PhotoModel;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

/**
 * The module host: does the app engine's part under Robolectric and no more. One activity with one
 * UZWebView; modules made on first use, named by their class's simple name. One step a line:
 *   Module.method {json}   a page call; every answer prints as "Module.method success|error json"
 *   install PACKAGE        an app is installed on the device
 *   camera FILE            the camera sees an image
 *   answer {extras}        the app that was opened answers
 *   back                   the user backs out of what is on top
 *   tap TEXT               the user taps what shows TEXT
 * Activities started inside the app are created here, and their results go back to whoever started
 * them; other apps opened are printed, and wait for answer or back.
 */
public class ModuleHost {
    /**
     * call can create only these classes, and a step's module name must equal one's simple name.
     */
    private static final List<Class<? extends UZModule>> MODULES = Arrays.asList(
            ScannerModel.class, AliOSS.class, UzUMShare.class, PhotoModel.class);

    /** The activity that shows the pages. */
    public static class PageActivity extends Activity {
        /**
         * The web view is passed to every module constructor and receives every result delivered
         * to this activity.
         */
        UZWebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new UZWebView(this);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Keeps the camera the app opened, so a step can show it an image. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        /**
         * This is set by the latest Camera.open, so the camera step needs some code to have opened
         * a camera first.
         */
        static Camera opened;

        @Implementation
        protected static Camera open() {
            opened = ShadowCamera.open();
            return opened;
        }
    }

    /** What is on screen: an activity made here, or another app that was opened. */
    private static class Screen {
        /**
         * activity and controller are set only for activities built here, and app only for another
         * app. A requestCode below 0 means no result goes back to starter.
         */
        Activity activity;
        ActivityController<? extends Activity> controller;
        String app;
        Activity starter;
        int requestCode;
    }

    /**
     * Lines are added only through print, which is synchronized, so lines from several threads do
     * not interleave in the list.
     */
    public final List<String> output = new ArrayList<String>();
    /**
     * Index 0 always holds the page activity: handOn's loop stops above it, and answer removes
     * only another app's screen. That is why top() needs no bound.
     */
    private final List<Screen> stack = new ArrayList<Screen>();
    public final Map<String, UZModule> modules = new HashMap<String, UZModule>();
    private final PageActivity page;
    private TextView watched;
    private String watchedState;

    public ModuleHost() {
        Screen first = new Screen();
        // setup takes the page through create, start and resume before any step runs.
        first.controller = Robolectric.buildActivity(PageActivity.class).setup();
        first.activity = first.controller.get();
        stack.add(first);
        page = (PageActivity) first.activity;
    }

    public void run(File calls) throws Exception {
        // step skips blank lines and lines starting with #, so a script file can hold comments.
        steps(java.nio.file.Files.readAllLines(calls.toPath()).toArray(new String[0]));
    }

    /** Runs the steps and gives what they printed. */
    public List<String> steps(String... lines) throws Exception {
        // The returned list is a subList view of output from this call's first line. It stays
        // usable only until output grows again, since ArrayList subList views throw
        // ConcurrentModificationException after the backing list changes.
        int from = output.size();
        for (String line : lines) {
            step(line);
        }
        return output.subList(from, output.size());
    }

    public void step(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // Only the first word is split off, so a JSON argument keeps its spaces. For example, "tap
        // QQ" gives "tap" and "QQ".
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        // The printed count and screen digest taken before the step let settle tell whether the
        // step had any effect.
        int answers = output.size();
        int screens = screenState();
        // Only page calls and taps wait for an effect. install, camera, answer and back only
        // settle.
        boolean expect = false;
        switch (words[0]) {
            case "install":
                PackageInfo info = new PackageInfo();
                info.packageName = arg;
                shadowOf(page.getPackageManager()).installPackage(info);
                break;
            // Converts the image file to a frame and hands it to the preview callback the app set
            // on the opened camera.
            case "camera":
                ((ShadowCamera) Shadow.extract(HostCamera.opened)).invokePreviewCallback(frame(new File(arg)));
                break;
            case "answer":
                answer(new JSONObject(arg.isEmpty() ? "{}" : arg), true);
                break;
            case "back":
                answer(new JSONObject(), false);
                break;
            case "tap":
                tap(arg);
                expect = true;
                break;
            default:
                // Any other first word is read as Module.method, with an optional JSON argument.
                call(words[0], new JSONObject(arg.isEmpty() ? "{}" : arg));
                expect = true;
        }
        settle(expect, answers, screens);
    }

    private void call(final String name, JSONObject params) throws Exception {
        // name must contain a dot: the part before it picks the module and the rest names the
        // jsmethod_ method.
        String moduleName = name.substring(0, name.indexOf('.'));
        UZModule module = modules.get(moduleName);
        if (module == null) {
            for (Class<? extends UZModule> c : MODULES) {
                if (c.getSimpleName().equals(moduleName)) {
                    // The module is built through a public constructor taking the page's web view,
                    // and cached.
                    module = c.getConstructor(UZWebView.class).newInstance(page.webView);
                    modules.put(moduleName, module);
                }
            }
        }
        if (module == null) {
            throw new IllegalArgumentException("no module " + moduleName);
        }
        // Each answer the module gives, at once or later from a callback, becomes one output line,
        // such as AliOSS.init success {...}.
        UZModuleContext context = new UZModuleContext(params, new UZModuleContext.Callback() {
            @Override
            public void answer(boolean success, JSONObject ret, JSONObject err) {
                print(name + (success ? " success " : " error ") + (success ? ret : err));
            }
        });
        module.getClass().getMethod("jsmethod_" + name.substring(name.indexOf('.') + 1), UZModuleContext.class)
                .invoke(module, context);
    }

    /** The app on top answers with extras, or is backed out of. */
    private void answer(JSONObject extras, boolean answered) {
        // If the top screen is an activity built here, answer does nothing and back calls
        // onBackPressed. A finish that follows is then handled by handOn, which returns the
        // result.
        Screen top = stack.get(stack.size() - 1);
        if (top.app == null) {
            if (!answered) {
                top.activity.onBackPressed();
            }
            return;
        }
        stack.remove(top);
        Intent data = new Intent();
        // Every extra is stored as a string.
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.putExtra(key, extras.optString(key));
        }
        // An answer gives RESULT_OK and back gives RESULT_CANCELED, with the extras either way.
        if (top.requestCode >= 0) {
            shadowOf(top.starter).callOnActivityResult(top.requestCode,
                    answered ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        } else {
            // An app opened by a plain start answers at the caller's wxapi.WXEntryActivity.
            data.setClassName(page, page.getPackageName() + ".wxapi.WXEntryActivity");
            open(page, data, -1);
        }
    }

    private void tap(String text) {
        // A showing dialog's items are tried first, matching the whole text, and only then the top
        // activity's views.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            CharSequence[] items = shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (text.contentEquals(items[i])) {
                    shadowOf(dialog).clickOnItem(i);
                    return;
                }
            }
        }
        TextView view = find(top().getWindow().getDecorView(), text);
        if (view == null) {
            throw new IllegalArgumentException("nothing shows " + text);
        }
        // The tapped view is watched, so settle prints each change of its text or visibility as a
        // "shows:" line.
        watched = view;
        watchedState = state(view);
        view.performClick();
    }

    private TextView find(View view, String text) {
        // The search is depth first, parent before children. Only a shown view with exactly this
        // text matches, and the first one found wins.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Runs the main looper, starts what was started and hands on what finished, until nothing more
     * happens for a while; a page call or tap is first given time to show some effect.
     */
    private void settle(boolean expect, int answers, int screens) throws Exception {
        // A step gets at most 60 s. It ends after 800 ms with no looper task and no hand-on, but a
        // call or tap that has printed nothing and changed no screen keeps waiting up to 10 s.
        long start = System.currentTimeMillis();
        long quietSince = start;
        while (System.currentTimeMillis() - start < 60000) {
            boolean busy = false;
            // Tasks run one at a time, so a watched view's changes between tasks are caught.
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (watched != null && !state(watched).equals(watchedState)) {
                    watchedState = state(watched);
                    print("shows: " + watchedState);
                }
                busy = true;
            }
            busy |= handOn();
            long now = System.currentTimeMillis();
            if (busy) {
                quietSince = now;
            }
            // For example, a call whose answer is printed by a looper task at 2 s stops waiting
            // then and ends about 800 ms later.
            boolean waiting = expect && output.size() == answers && screenState() == screens && now - start < 10000;
            if (!waiting && now - quietSince > 800) {
                break;
            }
            Thread.sleep(20);
        }
        if (watched != null) {
            // After a tap, prints the size of each image shown in the top activity.
            images(top().getWindow().getDecorView());
            watched = null;
        }
    }

    private boolean handOn() {
        boolean busy = false;
        ShadowActivity.IntentForResult started;
        // Each intent the page started opens on top of the stack with its request code.
        while ((started = shadowOf(page).getNextStartedActivityForResult()) != null) {
            open(top(), started.intent, started.requestCode);
            busy = true;
        }
        // Walks from the top down to index 1. Each finished activity is paused, stopped and
        // destroyed. If it was started for a result, its result code and intent then go to its
        // starter.
        for (int i = stack.size() - 1; i > 0; i--) {
            Screen s = stack.get(i);
            if (s.activity != null && s.activity.isFinishing()) {
                stack.remove(i);
                ShadowActivity shadow = shadowOf(s.activity);
                s.controller.pause().stop().destroy();
                if (s.requestCode >= 0) {
                    shadowOf(s.starter).callOnActivityResult(s.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                busy = true;
            }
        }
        return busy;
    }

    private void open(Activity starter, Intent intent, int requestCode) {
        Screen s = new Screen();
        s.starter = starter;
        s.requestCode = requestCode;
        stack.add(s);
        String target = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        // Only an intent naming a class in the app's own package is built as an activity. Anything
        // else counts as another app and is printed.
        if (target != null && intent.getComponent().getPackageName().equals(page.getPackageName())) {
            try {
                s.controller = Robolectric.buildActivity(Class.forName(target).asSubclass(Activity.class), intent).setup();
                s.activity = s.controller.get();
                return;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Another app is named by the intent's package, so an intent that sets only a component is
        // recorded with a null app.
        s.app = intent.getPackage();
        JSONObject extras = new JSONObject();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                try {
                    // Every extra prints as a string, such as {"url":"http:\/\/e.com\/p"}.
                    extras.put(key, String.valueOf(intent.getExtras().get(key)));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        print("opened " + s.app + " " + intent.getAction() + " " + extras);
    }

    private void images(View view) {
        if (view instanceof ImageView && view.isShown() && ((ImageView) view).getDrawable() != null) {
            print("image " + ((ImageView) view).getDrawable().getIntrinsicWidth() + "x"
                    + ((ImageView) view).getDrawable().getIntrinsicHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                images(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A digest of what shows: the screens, the latest dialog and the top activity's views. */
    private int screenState() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The digest changes when a screen is pushed or popped, when another dialog becomes the
        // latest, or when the top activity's views change.
        return stack.size() * 31 + (dialog == null ? 0 : dialog.hashCode())
                + views(top().getWindow().getDecorView());
    }

    /** The topmost activity made here; another app may stand above it. */
    private Activity top() {
        for (int i = stack.size() - 1; ; i--) {
            if (stack.get(i).activity != null) {
                return stack.get(i).activity;
            }
        }
    }

    private static int views(View view) {
        // Hashes class, visibility, tag, text and drawable, then folds in each child with factor
        // 31, so the order of children counts.
        int digest = java.util.Objects.hash(view.getClass(), view.getVisibility(), view.getTag(),
                view instanceof TextView ? ((TextView) view).getText().toString() : null,
                view instanceof ImageView ? ((ImageView) view).getDrawable() : null);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            digest = digest * 31 + views(((ViewGroup) view).getChildAt(i));
        }
        return digest;
    }

    private static String state(TextView view) {
        // For example, a hidden view reading OK gives "OK (gone)".
        return view.getText() + (view.getVisibility() == View.VISIBLE ? "" : " (gone)");
    }

    /** The image as an NV21 preview frame of the camera's size: its grey levels, no colour. */
    private static byte[] frame(File file) throws IOException {
        // An NV21 frame is a width*height luminance plane followed by chroma at half that size.
        // For example, 640x480 gives 460800 bytes.
        Camera.Size size = HostCamera.opened.getParameters().getPreviewSize();
        BufferedImage scaled = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
        // Draws the image scaled to the preview size as grey levels.
        scaled.getGraphics().drawImage(ImageIO.read(file), 0, 0, size.width, size.height, null);
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // The grey raster's bytes fill exactly the luminance plane of width*height bytes.
        scaled.getRaster().getDataElements(0, 0, size.width, size.height, nv21);
        // 128 is the neutral chroma value, so the frame carries no colour.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        return nv21;
    }

    private synchronized void print(String line) {
        output.add(line);
        // Each line is also echoed to standard output.
        System.out.println(line);
    }
}
