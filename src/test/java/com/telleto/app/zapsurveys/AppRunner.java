package com.telleto.app.zapsurveys;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortafen.m2m.internal.webview.M2MWebView;
import com.nortafen.m2m.server.M2MServerStandIn;
import com.nortafen.notouch.altbeacon.beacon.BeaconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The start command: runs the app in Robolectric as Android starts it (launcher activity of the
 * manifest, through MyApplication) with the stand-in servers running, and drives it with the
 * commands in the file named by -Dapp.script, one a line as they arrive (a named pipe drives it live).
 * After each command it prints the current activity and its shown text and clickable views (id name
 * and text). Not a test: surefire's patterns skip this name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    interface Command {
        void run(AppDriver d, String[] args) throws Exception;
    }

    /** The commands, by name; args holds the words after the name (the last one takes the rest of the line). */
    static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    static {
        // The words are joined again, so labels with spaces work.
        COMMANDS.put("tap", (d, a) -> d.tap(String.join(" ", a)));
        // a[1] is the rest of the line, spaces included. With no text, the field is cleared.
        COMMANDS.put("type", (d, a) -> d.type(a[0], a.length > 1 ? a[1] : ""));
        COMMANDS.put("back", (d, a) -> d.back());
        COMMANDS.put("wait", AppRunner::waitFor);
        COMMANDS.put("shot", AppRunner::shot);
        COMMANDS.put("grant", (d, a) -> d.answerPermissions(true));
        COMMANDS.put("deny", (d, a) -> d.answerPermissions(false));
        COMMANDS.put("beacon", AppRunner::beacon);
        COMMANDS.put("location", AppRunner::location);
    }

    @Test
    public void run() throws Exception {
        String script = System.getProperty("app.script");
        // Without the property the run does nothing and passes, so normal test runs don't block.
        if (script == null) return;
        M2MServerStandIn.start();
        // The device's Bluetooth is on, so the beacon command's adverts can be heard.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        AppDriver d = AppDriver.launch();
        print(d);
        BufferedReader commands = Files.newBufferedReader(Paths.get(script));
        // readLine blocks until a line arrives, which suits a named pipe. The loop ends at end of
        // file.
        for (String line; (line = commands.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // A limit of 3 gives: name, first argument, rest of line.
            String[] words = line.split("\\s+", 3);
            Command command = COMMANDS.get(words[0]);
            try {
                if (command == null) throw new IllegalArgumentException("unknown command; known: " + COMMANDS.keySet());
                command.run(d, Arrays.copyOfRange(words, 1, words.length));
            } catch (Exception e) {
                System.out.println("! " + e.getMessage());
            }
            print(d);
        }
    }

    /**
     * Plain: runs the work that is due now. With a number of seconds: that much time passes, on the
     * main looper's clock and in real time, while posted and background work runs.
     */
    private static void waitFor(AppDriver d, String[] args) throws InterruptedException {
        int seconds = args.length == 0 ? 0 : Integer.parseInt(args[0]);
        // Each second jumps the looper clock by 1 s at once, then spends 1 real second settling so
        // background threads keep pace.
        for (int i = 0; i < seconds; i++) {
            long end = System.currentTimeMillis() + 1000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            while (System.currentTimeMillis() < end) {
                d.settle();
                finishPages();
                Thread.sleep(20);
            }
        }
        // Repeats while a page was newly reported, since reporting it may post more work.
        do {
            d.waitForWork();
        } while (finishPages());
    }

    private static M2MWebView reportedWeb;
    private static String reportedUrl;

    /**
     * Does the web view's part that Robolectric's WebView lacks: when the SDK's web view has loaded
     * an http(s) page that was not yet reported, reports it finished to the page's own client.
     */
    private static boolean finishPages() {
        M2MWebView web = ReflectionHelpers.getStaticField(M2MWebView.class, "webView");
        String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
        // && binds tighter than ||, so only the same web view with the same url counts as already
        // reported. Urls not starting with "http" are never reported.
        if (url == null || !url.startsWith("http") || web == reportedWeb && url.equals(reportedUrl)) return false;
        reportedWeb = web;
        reportedUrl = url;
        web.getWebViewClient().onPageFinished(web, url);
        return true;
    }

    private static void shot(AppDriver d, String[] args) throws Exception {
        View root = d.current().getWindow().getDecorView();
        // The decor view must already be laid out: a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(args[0])) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (saved " + args[0] + ")");
    }

    /** Hands an iBeacon advert (uuid, major, minor) heard at rssi to the beacon stand-in's radio. */
    private static void beacon(AppDriver d, String[] args) {
        // Expects uuid, major, minor and rssi, separated by spaces.
        String[] a = String.join(" ", args).split("\\s+");
        // The 9 header bytes plus 16 uuid, 2 major, 2 minor and 1 more byte fill exactly 30 bytes.
        ByteBuffer advert = ByteBuffer.allocate(30).put(new byte[]{2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15});
        UUID uuid = UUID.fromString(a[0]);
        advert.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
        // Major and minor keep their low 16 bits, so 0..65535 fit and larger values wrap.
        advert.putShort((short) Integer.parseInt(a[1])).putShort((short) Integer.parseInt(a[2])).put((byte) -59);
        // Every advert comes from the same fixed device address.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        if (!BeaconManager.playAdvert(advert.array(), Integer.parseInt(a[3]), device)) System.out.println("  (not scanning)");
        d.settle();
    }

    /** Feeds a GPS fix to Android's LocationManager. */
    private static void location(AppDriver d, String[] args) {
        String[] a = String.join(" ", args).split("\\s+");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(a[0]));
        fix.setLongitude(Double.parseDouble(a[1]));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) d.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        d.settle();
    }

    private String lastToast;
    private Intent lastOutside;

    private void print(AppDriver d) {
        System.out.println(d.current() == null ? "(no activity)" : d.current().getClass().getSimpleName());
        if (d.current() != null) printViews(d.current().getWindow().getDecorView());
        String toast = ShadowToast.getTextOfLatestToast();
        // A toast is printed only when its text differs from the last one, so the same text twice
        // in a row shows once.
        if (toast != null && !toast.equals(lastToast)) System.out.println("  toast: " + toast);
        lastToast = toast;
        Intent outside = d.lastOutside();
        // Compared by reference, so only a newly handed intent is printed.
        if (outside != null && outside != lastOutside) System.out.println("  handed to another app (back returns): " + outside);
        lastOutside = outside;
    }

    private static void printViews(View v) {
        // Hidden views and everything under them are skipped.
        if (!v.isShown()) return;
        boolean named = v.getId() != View.NO_ID;
        boolean text = v instanceof TextView && (named || ((TextView) v).length() > 0);
        // Printed: a text view with an id or some text, or an image or clickable view with an id.
        if (text || named && (v instanceof ImageView || v.isClickable())) {
            // A view with no id is printed by its text alone.
            StringBuilder line = new StringBuilder("  ");
            // Ids above 0xffff are printed by resource entry name, smaller ones as "#" plus the
            // number.
            if (named) line.append(v.getId() > 0xffff ? v.getResources().getResourceEntryName(v.getId()) : "#" + v.getId());
            if (text) line.append(named ? " \"" : "\"").append(((TextView) v).getText()).append('"');
            if (v instanceof CompoundButton) line.append(((CompoundButton) v).isChecked() ? " [x]" : " [ ]");
            if (v instanceof TextView && ((TextView) v).getError() != null) line.append(" error: ").append(((TextView) v).getError());
            if (!v.isEnabled()) line.append(" (disabled)");
            System.out.println(line);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printViews(((ViewGroup) v).getChildAt(i));
        }
    }
}
