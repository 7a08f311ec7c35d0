/*
 * Checks app start-up under Robolectric: the splash screen tries a silent login against the
 * backend, then hands over to the home screen and finishes, and home shows its three service tiles
 * and the bottom menu.
 */
package com.welvivio;

import static org.junit.Assert.assertTrue;

import com.welvivio.ui.MainActivity;
import com.welvivio.ui.StartAcvitity;
import com.welvivio.widget.BottomMenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends ScreenTest {

    @Test
    public void splashTriesSilentLoginThenShowsHome() {
        StartAcvitity start = Robolectric.buildActivity(StartAcvitity.class).setup().get();
        // The silent login is shown by the recorded backend route, not by anything on screen.
        waitFor(() -> backend.calls.contains("POST /user/quickLogin"));
        pass(3000);
        MainActivity main = follow(start, MainActivity.class);
        assertTrue(start.isFinishing());
        String home = texts(main.getWindow().getDecorView());
        assertTrue(home, home.contains("法律咨询") && home.contains("合同起草") && home.contains("发律师函"));
        assertTrue(main.findViewById(R.id.menu_v) instanceof BottomMenuView);
    }
}
