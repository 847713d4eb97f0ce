/*
 * Runs the app by hand under Robolectric, wrapped as a JUnit class so that the test runner sets up
 * Android. main runs the single test through JUnitCore and exits with 0 or 1. The test serves the
 * stubs/update folder and launches the app. It then reads standard input line by line and turns
 * each line into a back key, an SDK logout or a JS call into the engine. After each line it idles
 * the main looper and prints any new toast or showing dialog. Log output goes to standard out, so
 * the app's logs mix with the transcript.
 */
package sh.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.Toast;

import com.tanwan.gamesdk.TwAPI;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start (not a test): launches the app under Robolectric against the update stand-in in
 * stubs/update, then plays the game's JS from standard input, a line "interface message" each,
 * "back" for the back key or "logout" for the SDK user's own logout.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The last toast and dialog already printed, compared by identity so that each is printed only
     * once.
     */
    private Toast toast;
    private Dialog dialog;

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // A relative path, resolved from the working directory the program is started in.
        Host.serve(new File("stubs/update"));
        MainActivity app = Host.launch(0x20000).get();
        // Waits up to ten seconds and carries on reading input even if the game was not entered.
        boolean entered = Host.await(() -> Host.entered(app));
        System.out.println(entered ? "== in the game, version " + app.localVersion : "== the game was not entered");
        showNew();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Stops at end of input, which ends the test.
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println("> " + line);
            if (line.trim().equals("back")) {
                app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (line.trim().equals("logout")) {
                TwAPI.getInstance().logout();
            } else if (!line.isBlank()) {
                // Splits at the first space only, so the message may itself contain spaces. A line
                // with no space sends an empty message.
                String[] call = line.trim().split(" ", 2);
                app.nativeAndroid.callFromJS(call[0], call.length > 1 ? call[1] : "");
            }
            // Runs what the input posted, such as SDK answers and dialogs, before looking for new
            // output.
            shadowOf(Looper.getMainLooper()).idle();
            showNew();
        }
    }

    /** Prints the toast and the dialog that opened since the last look. */
    private void showNew() {
        if (ShadowToast.getLatestToast() != toast) {
            toast = ShadowToast.getLatestToast();
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        // Before any dialog has shown, both values are null and the check stops at the first test.
        // Dialogs that were shown and already closed are not printed.
        if (ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()) {
            dialog = ShadowDialog.getLatestDialog();
            AlertDialog alert = (AlertDialog) dialog;
            StringBuilder text = new StringBuilder("== dialog: " + shadowOf(alert).getTitle()
                    + " | " + shadowOf(alert).getMessage() + " |");
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = alert.getButton(which);
                // Only buttons with text are listed, in positive, neutral, negative order.
                if (button != null && button.getText().length() > 0) {
                    text.append(" [").append(button.getText()).append("]");
                }
            }
            System.out.println(text);
        }
    }
}
