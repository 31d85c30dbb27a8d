/*
 * Drives a restarted phone through its opening scenes with frames and key presses, asserting the
 * scene index after each step.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptSplashTitleThenMenu() throws Exception {
        Phone phone = Phone.start().restart();
        assertEquals(0, phone.scene());
        // Answering the sound prompt with the right soft key leaves sound disabled.
        phone.frames(2).key(Phone.RIGHT_SOFT);
        assertEquals(1, phone.scene());
        assertEquals(false, SoundEffects.isSoundEnabled());
        phone.frames(40);
        assertEquals(2, phone.scene());
        phone.key('5');
        assertEquals(3, phone.scene());
        assertEquals(0, phone.menu().mode);
    }
}
