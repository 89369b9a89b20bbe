/*
 * Checks that the god skin rewrites the wording exactly once, leaves text it has already rewritten
 * alone and passes null through, while another skin returns text unchanged.
 */
package com.taldedex.moshi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GodVoiceTest {
    @Test public void godSkinSpeaksOnceOtherSkinsAsIs() {
        String s = "你的配置我存好了，知道了";
        Theme.applySkin(Theme.SKIN_GOD);
        String once = GodVoice.text(s);
        assertEquals("汝之配置吾存好了，领旨", once);
        assertEquals(once, GodVoice.text(once));
        assertEquals(once, GodVoice.desc(once));
        assertNull(GodVoice.text(null));
        Theme.applySkin(Theme.SKIN_MACOS);
        assertEquals(s, GodVoice.desc(s));
        // Sets the god skin again at the end, so the MACOS skin doesn't stay in Theme's static
        // state for later tests.
        Theme.applySkin(Theme.SKIN_GOD);
    }
}
