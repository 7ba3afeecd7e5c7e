/*
 * Checks SpeechVoice's fallback when the engine offers no Chinese voice. The status callback
 * reports the switch to beeps, and each speak call plays a tone instead of speaking, a longer tone
 * for a teacher than for a student.
 */
package com.valritia.productions.gardenworld.attendshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.valritia.productions.gardenworld.attendshow.speech.SpeechVoice;
import com.valritia.productions.gardenworld.attendshow.util.BeepUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class SpeechVoiceTest {

    @Test public void withoutChineseVoiceTeacherAndStudentBeepDifferently() throws Exception {
        String[] status = new String[1];
        // A one-element array lets the lambda store the callback's detail, since a lambda cannot
        // assign a local variable.
        SpeechVoice v = new SpeechVoice(RuntimeEnvironment.getApplication(), (engine, detail) -> status[0] = detail);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(status[0], status[0].contains("已切换蜂鸣提示"));

        // The second argument picks the tone: 1 gives TONE_TEACHER for 440 ms and 0 gives
        // TONE_STUDENT for 120 ms, as asserted below.
        v.speak("大一班 张老师", 1);
        // Each tone is waited for before the next speak call, so the played list holds them in
        // call order.
        MainActivityTest.idleUntil(() -> ShadowToneGenerator.getPlayedTones().size() == 1);
        v.speak("大一班 王小明", 0);
        MainActivityTest.idleUntil(() -> ShadowToneGenerator.getPlayedTones().size() == 2);

        ShadowToneGenerator.Tone teacher = ShadowToneGenerator.getPlayedTones().get(0);
        ShadowToneGenerator.Tone student = ShadowToneGenerator.getPlayedTones().get(1);
        assertEquals(BeepUtil.TONE_TEACHER, teacher.type());
        assertEquals(440, teacher.duration().toMillis());
        assertEquals(BeepUtil.TONE_STUDENT, student.type());
        assertEquals(120, student.duration().toMillis());
        assertTrue(shadowOf(tts).getSpokenTextList().isEmpty());
        v.shutdown();
    }
}
