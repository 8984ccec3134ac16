/*
 * Checks FacebookLink.getInitialURL: it resolves null when no deferred app link exists, and
 * resolves the link's URI once the SDK's deferred-link system property holds one.
 */
package fit.cure.android.FacebookLink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.applinks.AppLinkData;

import fit.cure.android.JsSide;
import fit.cure.android.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookLinkModuleTest {

    @After
    public void clearLink() {
        // The property is process-wide, so it is cleared after each test to keep a link from
        // reaching later tests.
        System.clearProperty(AppLinkData.DEFERRED_LINK_PROPERTY);
    }

    @Test
    public void deferredLinkResolvesItsUriAndNoneResolvesNull() {
        Robolectric.buildActivity(MainActivity.class).setup();
        JsSide js = new JsSide();

        JsSide.Answer none = js.call("FacebookLink", "getInitialURL");
        // With no link the promise is resolved with null, not rejected.
        assertTrue(none.resolved);
        assertNull(none.value);

        System.setProperty(AppLinkData.DEFERRED_LINK_PROPERTY, "curefit://classes/42?from=ad");
        assertEquals("curefit://classes/42?from=ad", js.call("FacebookLink", "getInitialURL").value);
    }
}
