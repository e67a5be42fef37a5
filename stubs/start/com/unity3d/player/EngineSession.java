// Stand-in for the phone and the Unity engine around the game: runs GameApplication and YDUnityActivity under Robolectric and takes one command a line from standard input (run by Start; not a test).
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.standin.signin.PlatformSignIn;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.rennono.gamekit.android.activity.GameKitWebActivity;
import com.rennono.gamekit.http.RestfulHttpClient;
import com.yd.android.torsavex.R;
import com.yd.android.torsavex.YDUnityActivity;
import com.yd.client.FlurryBinding;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Commands: {@code <method> [args…]} (a public method of YDUnityActivity, as Unity calls it),
 * {@code FlurryBinding.<method> [args…]}, {@code screen}, {@code type <id> <text>},
 * {@code click <id>}, {@code back}, {@code js <handler> [data]}, {@code shot <file.png>},
 * {@code wait <ms>}. Arguments are split at spaces, 'single quotes' keep spaces together, and the
 * last argument takes the rest of the line. After each command the main looper and the kit's
 * requests run until nothing is left; then the new toasts and dialogs are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w640dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineSession {

    /** One activity of the stack, as the phone runs it. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Intent intent;
        final int requestCode;
        final Activity starter;
        boolean resumed = true;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity starter) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.requestCode = requestCode;
            this.starter = starter;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** How often each id was shown so far by screen: a repeated id is named id/2, id/3, … */
    private final Map<Integer, Integer> seen = new HashMap<>();
    private final Set<Dialog> dialogsSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    private Application app;
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // a new process: the stand-ins' in-memory state starts empty, as the real services' would
        Profile.setCurrentProfile(null);
        AccessToken.setCurrentAccessToken(null);
        BillingStore.reset();
        FlurryAgent.reset();
        FlurryAds.reset();
        PlatformSignIn.reset();
        // the installed app is signed, as on a phone (a stand-in certificate)
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("Torsavex stand-in signing certificate".getBytes(StandardCharsets.UTF_8))};
        stockStore();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, YDUnityActivity.class.getName());
        stack.add(new Entry(Robolectric.buildActivity(YDUnityActivity.class, launcher).setup(), launcher, -1, null));
        settle();
        say("ready " + top().activity.getClass().getSimpleName());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                command(line);
            } catch (InvocationTargetException e) {
                say("error: " + e.getCause());
            } catch (Exception e) {
                say("error: " + e);
            }
            try {
                settle();
            } catch (Exception e) {
                say("error: " + e);
            }
            if (stack.isEmpty()) {
                say("no activity left");
                break;
            }
        }
    }

    /** The store's catalogue holds the game's products, as the store's console would. */
    private void stockStore() throws Exception {
        String file = System.getProperty("gamekit.server_data", "stubs/start/server-data.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        JSONArray products = data.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            String type = "RSS".equals(p.getString("type")) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
            BillingStore.addProduct(p.getString("product_id"), type, p.optString("title", p.getString("product_id")),
                    p.getString("pay_price") + " " + p.getString("pay_currency"));
        }
    }

    private void command(String line) throws Exception {
        String[] head = line.split("\\s+", 2);
        String name = head[0];
        String rest = head.length > 1 ? head[1] : "";
        String[] targetAndRest = rest.split("\\s+", 2);
        switch (name) {
            case "screen":
                screen();
                break;
            case "type":
                type(targetAndRest[0], targetAndRest.length > 1 ? unquote(targetAndRest[1]) : "");
                break;
            case "click":
                click(rest.trim());
                break;
            case "back":
                back();
                break;
            case "js":
                js(targetAndRest[0], targetAndRest.length > 1 ? targetAndRest[1] : "");
                break;
            case "shot":
                shot(rest.trim());
                break;
            case "wait":
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest.trim())));
                break;
            default:
                if (name.startsWith("FlurryBinding.")) {
                    invoke(FlurryBinding.class, null, name.substring("FlurryBinding.".length()), rest);
                } else {
                    invoke(YDUnityActivity.class, game(), name, rest);
                }
        }
    }

    // ---- Unity's calls ----

    private Activity game() {
        for (Entry e : stack) {
            if (e.activity instanceof YDUnityActivity) {
                return e.activity;
            }
        }
        throw new IllegalStateException("YDUnityActivity is not running");
    }

    /**
     * Unity finds a Java method by its name and a JNI signature built from the C# argument types.
     * Here a method is picked by name and argument count alone: an exact count wins, otherwise the
     * nearest count below the number of tokens. Only String, int and boolean values can be passed,
     * while Unity also passes other primitive types.
     */
    private void invoke(Class<?> cls, Object target, String name, String rest) throws Exception {
        List<String[]> tokens = tokens(rest);
        Method chosen = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || (target == null && !Modifier.isStatic(m.getModifiers()))) {
                continue;
            }
            int n = m.getParameterCount();
            boolean fits = n == tokens.size() || (n > 0 && n < tokens.size());
            if (fits && (chosen == null || Math.abs(n - tokens.size()) < Math.abs(chosen.getParameterCount() - tokens.size()))) {
                chosen = m;
            }
        }
        if (chosen == null) {
            say("error: no public method " + cls.getSimpleName() + "." + name + " taking " + tokens.size() + " argument(s)");
            return;
        }
        Class<?>[] types = chosen.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            // the last argument takes the rest of the line
            String text = i == types.length - 1 && tokens.size() > types.length
                    ? unquote(rest.substring(Integer.parseInt(tokens.get(i)[1])).trim()) : tokens.get(i)[0];
            args[i] = convert(text, types[i]);
        }
        // Unity makes these calls from its own engine thread, not from Android's UI thread. Here
        // the call runs on the test's thread, which Robolectric treats as the main looper's
        // thread, so there is no switch between threads.
        Object result = chosen.invoke(target, args);
        if (chosen.getReturnType() != void.class) {
            say("-> " + result);
        }
    }

    /** Each token as {text, start offset}; a token in 'single quotes' keeps its spaces. */
    private static List<String[]> tokens(String s) {
        List<String[]> list = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            if (Character.isWhitespace(s.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            int end;
            String text;
            int close = s.charAt(i) == '\'' ? s.indexOf('\'', i + 1) : -1;
            if (close > 0 && (close + 1 == s.length() || Character.isWhitespace(s.charAt(close + 1)))) {
                text = s.substring(i + 1, close);
                end = close + 1;
            } else {
                end = i;
                while (end < s.length() && !Character.isWhitespace(s.charAt(end))) {
                    end++;
                }
                text = s.substring(i, end);
            }
            list.add(new String[] {text, String.valueOf(start)});
            i = end;
        }
        return list;
    }

    private static String unquote(String s) {
        return s.length() >= 2 && s.startsWith("'") && s.endsWith("'") ? s.substring(1, s.length() - 1) : s;
    }

    private static Object convert(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException("cannot pass '" + text + "' as " + type.getSimpleName());
    }

    // ---- the screen ----

    private void screen() {
        seen.clear();
        Activity a = top().activity;
        say("screen " + a.getClass().getSimpleName());
        Dialog d = showingDialog();
        if (d != null) {
            say("  dialog " + d.getClass().getSimpleName());
            dump(d.getWindow().getDecorView(), "    ");
        }
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            dump(content.getChildAt(i), "  ");
        }
    }

    private void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = idName(v.getId());
        if (name != null) {
            int n = seen.merge(v.getId(), 1, Integer::sum);
            if (n > 1) {
                name += "/" + n;
            }
            StringBuilder line = new StringBuilder(indent).append(name).append(' ').append(v.getClass().getSimpleName());
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                line.append(" \"").append(t.getText()).append('"');
                if (t.getText().length() == 0 && t.getHint() != null) {
                    line.append(" hint \"").append(t.getHint()).append('"');
                }
            }
            if (v instanceof CompoundButton) {
                line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            }
            if (!v.isEnabled()) {
                line.append(" (disabled)");
            }
            say(line.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), indent);
            }
        }
    }

    /** The id's resource entry name (android: for the framework's), or its number when it has none. */
    private String idName(int id) {
        if (id == View.NO_ID) {
            return null;
        }
        Resources res = app.getResources();
        try {
            String pkg = res.getResourcePackageName(id);
            return ("android".equals(pkg) ? "android:" : "") + res.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return String.valueOf(id);
        }
    }

    private int idOf(String name) {
        if (name.matches("\\d+")) {
            return Integer.parseInt(name);
        }
        Resources res = app.getResources();
        int id = name.startsWith("android:")
                ? res.getIdentifier(name.substring("android:".length()), "id", "android")
                : res.getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no id " + name);
        }
        return id;
    }

    /**
     * The first shown view with that id (name/n: the n-th), in the showing dialog first, then in
     * the top activity.
     */
    private View find(String name) {
        int slash = name.lastIndexOf('/');
        int nth = slash > 0 ? Integer.parseInt(name.substring(slash + 1)) : 1;
        int id = idOf(slash > 0 ? name.substring(0, slash) : name);
        List<View> found = new ArrayList<>();
        Dialog d = showingDialog();
        if (d != null) {
            find(d.getWindow().getDecorView(), id, found);
        }
        if (found.isEmpty()) {
            find(top().activity.getWindow().getDecorView(), id, found);
        }
        if (found.size() < nth) {
            throw new IllegalArgumentException("no shown view " + name + " on " + top().activity.getClass().getSimpleName());
        }
        return found.get(nth - 1);
    }

    private static void find(View v, int id, List<View> into) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            into.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                find(g.getChildAt(i), id, into);
            }
        }
    }

    private static EditText firstEditText(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = firstEditText(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void type(String name, String text) {
        View v = find(name);
        TextView field = v instanceof TextView ? (TextView) v : firstEditText(v);
        if (field == null) {
            throw new IllegalArgumentException(name + " takes no text");
        }
        field.requestFocus();
        field.setText(text);
    }

    private void click(String name) {
        View v = find(name);
        if (!v.isEnabled()) {
            say(name + " is disabled");
            return;
        }
        v.performClick();
    }

    private void back() {
        Dialog d = showingDialog();
        if (d != null) {
            d.onBackPressed();
        } else {
            top().activity.onBackPressed();
        }
    }

    private void js(String handler, String data) {
        Activity a = top().activity;
        if (!(a instanceof GameKitWebActivity)) {
            say("error: the top activity is " + a.getClass().getSimpleName() + ", no web page");
            return;
        }
        BridgeWebView web = a.findViewById(R.id.webView);
        web.dispatch(handler, data, answer -> say("js " + handler + " answered: " + answer));
    }

    private void shot(String file) throws Exception {
        View v = top().activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + file + " (" + v.getWidth() + "x" + v.getHeight() + ")");
    }

    private Dialog showingDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        return null;
    }

    // ---- the phone's part: looper, requests, activity stack, toasts, dialogs ----

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    private void settle() throws Exception {
        for (int round = 0; round < 100 && !stack.isEmpty(); round++) {
            idleUntilAnswered();
            boolean started = startActivities();
            boolean finished = finishActivities();
            if (!started && !finished) {
                break;
            }
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            Object text = ReflectionHelpers.getField(Shadow.extract(toasts.get(i)), "text");
            say("toast: " + text);
        }
        toastsSeen = toasts.size();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (dialogsSeen.add(d)) {
                List<String> texts = new ArrayList<>();
                texts(d.getWindow().getDecorView(), texts);
                say("dialog: " + String.join(" | ", texts));
            }
        }
    }

    private static void texts(View v, List<String> into) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            into.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), into);
            }
        }
    }

    private void idleUntilAnswered() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            main.idle();
            if (RestfulHttpClient.pendingRequests() == 0 && main.isIdle()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                say("error: no answer from the server after 30 s");
                return;
            }
            Thread.sleep(5);
        }
    }

    /** An activity the app starts is built and becomes the top one. */
    private boolean startActivities() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        while (!stack.isEmpty() && (next = shadowOf(top().activity).getNextStartedActivityForResult()) != null) {
            changed = true;
            Entry starter = top();
            Intent intent = next.intent;
            ComponentName component = intent.getComponent();
            if (component == null) {
                ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
                component = info == null ? null : new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
            Class<? extends Activity> cls = component == null ? null : activityClass(component.getClassName());
            // When no activity matches the intent, this only prints a line and, for a start with a
            // request code, gives the starter RESULT_CANCELED. On Android, startActivity and
            // startActivityForResult throw ActivityNotFoundException for such an intent instead.
            if (cls == null) {
                say("no activity here for " + intent);
                if (next.requestCode >= 0) {
                    shadowOf(starter.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
                }
                continue;
            }
            if (starter.resumed) {
                starter.controller.pause();
                starter.resumed = false;
            }
            stack.add(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent, next.requestCode, starter.activity));
            if (!starter.stopped) {
                starter.controller.stop();
                starter.stopped = true;
            }
            say("activity " + cls.getSimpleName() + " started");
        }
        return changed;
    }

    private Class<? extends Activity> activityClass(String name) {
        try {
            return Class.forName(name, false, getClass().getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }

    /**
     * A finishing activity is destroyed; the one below comes back, and gets the result when it
     * started the finished one for a result.
     */
    private boolean finishActivities() {
        boolean changed = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity.isFinishing()) {
                continue;
            }
            changed = true;
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (e.resumed) {
                e.controller.pause();
                e.resumed = false;
            }
            Entry below = wasTop && !stack.isEmpty() ? top() : null;
            if (below != null && below.stopped) {
                below.controller.restart();
                below.stopped = false;
            }
            if (e.requestCode >= 0 && e.starter != null && !e.starter.isDestroyed()) {
                ShadowActivity finished = shadowOf(e.activity);
                shadowOf(e.starter).receiveResult(e.intent, finished.getResultCode(), finished.getResultIntent());
            }
            if (below != null && !below.resumed) {
                below.controller.resume().postResume();
                below.resumed = true;
            }
            if (!e.stopped) {
                e.controller.stop();
            }
            e.controller.destroy();
            say("activity " + e.activity.getClass().getSimpleName() + " finished");
        }
        return changed;
    }

    private static void say(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }
}
