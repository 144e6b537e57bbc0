package org.cocos2dx.javascript;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Stand-in for the game's script: the host runner. Starts AppActivity under Robolectric and makes
// the bridge calls listed in the file named by -Dcalls=<path> on androidSdk's static methods, as
// the engine's reflection bridge does; the engine stand-in prints every script the game sends.
// Run: mvn test -Dtest=GameHost -Dcalls=examples/calls.txt
//
// Calls file, one call a line: the method name, then its arguments separated by spaces.
// 'text' is taken as it is; "text" may hold \" and \\; ${key} becomes the last non-empty value of
// that key in a JSON result the script received (e.g. ${userId}, ${uuid}, ${fileId}). A bare ;
// separates calls made one after the other without waiting between them. "!dialog positive" (or
// negative) presses that button of the dialog on screen; "!set name value" sets a system property
// (e.g. taptap.login cancel), "!set name" clears it. Lines starting with # are comments.
// After each line the runner waits for the game, then prints what else happened: activities
// started, dialogs shown, the vibrator, the game's own log lines (tags Tap*), the activity
// finishing.
@RunWith(RobolectricTestRunner.class)
public class GameHost {
    /** Each script the game sent since capture(), as "method payload". */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, String> values = new ConcurrentHashMap<>();
    private static final Pattern SCRIPT = Pattern.compile("NativeCallBack\\((\".*\",\".*\")\\);}$");
    private static final Pattern VALUE = Pattern.compile("\"(\\w+)\":\"([^\"]+)\"");
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");
    private static boolean capturing;

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        assertNotNull("name the calls file with -Dcalls=<path>", calls);
        capture();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        AlertDialog shown = null;
        boolean finishing = false;
        int logged = 0;
        settle();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.startsWith("!set ")) {
                List<String> words = split(line);
                if (words.size() > 2) System.setProperty(words.get(1), words.get(2));
                else System.clearProperty(words.get(1));
            } else if (line.startsWith("!dialog ")) {
                ShadowAlertDialog.getLatestAlertDialog().getButton(line.endsWith("positive")
                    ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            } else {
                List<String> words = split(line);
                for (int start = 0, i = 0; i <= words.size(); i++) {
                    if (i < words.size() && words.get(i) != null) continue;
                    call(words.subList(start, i));
                    start = i + 1;
                }
            }
            if (shadowOf(vibrator).isVibrating()) {
                System.out.println("[vibrator] on for " + shadowOf(vibrator).getMilliseconds() + " ms");
            }
            settle();
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                String data = intent.getData() != null ? intent.getDataString() : intent.getStringExtra(Intent.EXTRA_TEXT);
                System.out.println("[started] " + intent.getAction() + " " + data);
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
                System.out.println("[dialog] " + shadowOf(dialog).getTitle()
                    + (items == null ? "" : " " + Arrays.toString(items)));
                shown = dialog;
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (; logged < logs.size(); logged++) {
                if (logs.get(logged).tag.startsWith("Tap")) {
                    System.out.println("[log] " + logs.get(logged).tag + ": " + logs.get(logged).msg);
                }
            }
            if (activity.isFinishing() && !finishing) System.out.println("[activity] finishing");
            finishing = activity.isFinishing();
        }
    }

    /** From now on keeps each script the engine stand-in prints in scripts (and its values). */
    public static synchronized void capture() {
        if (capturing) return;
        capturing = true;
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                Matcher script = SCRIPT.matcher(line == null ? "" : line);
                if (script.find()) {
                    try {
                        JSONArray call = new JSONArray("[" + script.group(1) + "]");
                        scripts.add(call.getString(0) + " " + call.getString(1));
                        Matcher value = VALUE.matcher(call.getString(1));
                        while (value.find()) values.put(value.group(1), value.group(2));
                    } catch (Exception error) {
                        scripts.add(line);
                    }
                }
                super.println(line);
            }
        });
    }

    /**
     * Runs the main looper until it has been idle, and the other threads have used next to no CPU,
     * for 250 ms (real time, at most 20 s in all); then lets delayed main-looper work due within
     * 5 s run the same way.
     */
    public static void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 20000;
        long cpu = otherThreadsCpuNanos();
        int quiet = 0;
        while (System.currentTimeMillis() < deadline) {
            if (!main.isIdle()) {
                main.idle();
                quiet = 0;
            } else if (++quiet < 25) {
                Thread.sleep(10);
                long now = otherThreadsCpuNanos();
                if (now - cpu > 1_000_000) quiet = 0;
                cpu = now;
            } else {
                Duration next = main.getNextScheduledTaskTime();
                long wait = next.toMillis() - SystemClock.uptimeMillis();
                if (next.isZero() || wait > 5000) return;
                main.idleFor(Duration.ofMillis(Math.max(wait, 0)));
                quiet = 0;
            }
        }
    }

    private static long otherThreadsCpuNanos() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        if (!threads.isThreadCpuTimeSupported()) return 0;
        long sum = 0;
        for (long id : threads.getAllThreadIds()) {
            if (id != Thread.currentThread().getId()) sum += Math.max(threads.getThreadCpuTime(id), 0);
        }
        return sum;
    }

    private static void call(List<String> words) throws Exception {
        if (words.isEmpty()) return;
        int count = words.size() - 1;
        for (Method method : androidSdk.class.getMethods()) {
            if (!method.getName().equals(words.get(0)) || method.getParameterCount() != count
                || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++) args[i] = convert(substitute(words.get(i + 1)), types[i]);
            try {
                Object result = method.invoke(null, args);
                if (method.getReturnType() != void.class) System.out.println("= " + result);
            } catch (InvocationTargetException error) {
                System.out.println("! " + error.getCause());
            }
            return;
        }
        System.out.println("! no bridge method " + words.get(0) + " taking " + count + " arguments");
    }

    private static String substitute(String word) {
        Matcher variable = VARIABLE.matcher(word);
        StringBuffer out = new StringBuffer();
        while (variable.find()) {
            variable.appendReplacement(out, Matcher.quoteReplacement(values.getOrDefault(variable.group(1), "")));
        }
        return variable.appendTail(out).toString();
    }

    private static Object convert(String word, Class<?> type) {
        if (type == int.class) return Integer.parseInt(word);
        if (type == long.class) return Long.parseLong(word);
        if (type == boolean.class) return Boolean.parseBoolean(word);
        if (type == float.class) return Float.parseFloat(word);
        if (type == double.class) return Double.parseDouble(word);
        return word;
    }

    /** The words of a line; null stands for a bare ; between calls. */
    static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ') {
                if (word != null) words.add(word.toString());
                word = null;
                continue;
            }
            if (word == null) word = new StringBuilder();
            if (c == '\'') {
                int end = line.indexOf('\'', i + 1);
                if (end < 0) throw new IllegalArgumentException("unclosed ' in: " + line);
                word.append(line, i + 1, end);
                i = end;
            } else if (c == '"') {
                for (i++; i < line.length() && line.charAt(i) != '"'; i++) {
                    if (line.charAt(i) == '\\') i++;
                    word.append(line.charAt(i));
                }
            } else if (c == ';' && word.length() == 0 && (i + 1 == line.length() || line.charAt(i + 1) == ' ')) {
                words.add(null);
                word = null;
            } else {
                word.append(c);
            }
        }
        if (word != null) words.add(word.toString());
        return words;
    }
}
