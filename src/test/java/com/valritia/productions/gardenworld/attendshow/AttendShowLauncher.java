/*
 * Runs MainActivity under Robolectric for a set number of seconds against a real attendance
 * machine, or the one in stubs, and prints what a watcher would see and hear. The settings are
 * saved first, so the activity's own start-up connects. The test then answers the speech engine's
 * init and polls until time is up. Each pass drains the main looper, prints the status and display
 * lines only when they change, and prints only the spoken texts and tones not printed before. At
 * the end it prints every history row through the adapter's own views and takes the activity
 * through to destroy.
 */
package com.valritia.productions.gardenworld.attendshow;

import static com.valritia.productions.gardenworld.attendshow.MainActivityTest.text;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;
import java.util.Locale;

/**
 * Starts the app as a device would, under Robolectric (not a test; `mvn test` does not run it):
 * mvn test -Dtest=AttendShowLauncher -Dattend.port=PORT [-Dattend.host=...] [-Dattend.seconds=30]
 * Prints what the screen shows, what is spoken and played, and at the end the history rows.
 */
@RunWith(RobolectricTestRunner.class)
public class AttendShowLauncher {

    @Test public void run() throws Exception {
        String host = System.getProperty("attend.host", "127.0.0.1");
        // Port 0 is the default when attend.port is not given, and a saved port 0 makes the
        // activity show the set-first status without connecting, as job2 of MainActivityTest
        // expects.
        int port = Integer.parseInt(System.getProperty("attend.port", "0"));
        long seconds = Long.parseLong(System.getProperty("attend.seconds", "30"));
        // the user's saved settings, so the app's own auto-connect goes there
        MainActivityTest.saveSettings(host, port, true, true, true);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        String shown = screen(a);
        System.out.println(shown);
        // the device's speech engine answers its init with Chinese available
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test delivers the init result itself, and Chinese was made available just before, so
        // speech is used rather than the beep fallback that SpeechVoiceTest covers.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        int spoken = 0, tones = 0;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = screen(a);
            if (!now.equals(shown)) System.out.println(shown = now);
            List<String> said = shadowOf(tts).getSpokenTextList();
            // spoken and tones count the entries already printed, so each pass prints only what
            // the growing Robolectric lists gained since the last one.
            for (; spoken < said.size(); spoken++) System.out.println("spoken: " + said.get(spoken));
            List<ShadowToneGenerator.Tone> played = ShadowToneGenerator.getPlayedTones();
            for (; tones < played.size(); tones++) {
                System.out.println("tone: type " + played.get(tones).type()
                        + ", " + played.get(tones).duration().toMillis() + " ms");
            }
            Thread.sleep(50);
        }

        ListView lv = a.findViewById(R.id.lvHistory);
        System.out.println("history (" + lv.getAdapter().getCount() + " rows):");
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each index.
            View row = lv.getAdapter().getView(i, null, lv);
            System.out.println("  " + text(row, R.id.tvIndex) + ". " + text(row, R.id.tvCardId) + " | "
                    + text(row, R.id.tvName) + " | " + text(row, R.id.tvGrade) + " | " + text(row, R.id.tvTime));
        }
        controller.pause().stop().destroy();
    }

    private static String screen(MainActivity a) {
        return "status: " + text(a, R.id.lblStatus) + "\ndisplay: " + text(a, R.id.lblName)
                + " | " + text(a, R.id.lblGrade) + " | " + text(a, R.id.lblTime);
    }
}
