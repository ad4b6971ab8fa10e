/*
 * Tests ShareActionProvider's submenu against six fake share targets registered with Robolectric's
 * package manager for a text/plain send intent. Each prepared call builds a fresh submenu through
 * onPrepareSubMenu, so it reflects the choices made before it. Invoking an item starts the target
 * with the shared text, unless a listener that handles the choice is set, in which case nothing
 * starts. The named history file keeps the choices that set the order.
 */
package com.mivorio.dev245803.app338311;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.internal.view.menu.MenuItemImpl;
import com.actionbarsherlock.view.SubMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareActionProviderTest {
    private Activity activity;
    private ShareActionProvider provider;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host's part: six apps that take shared text are installed.
        for (int i = 1; i <= 6; i++) {
            // Each target needs package and class names for the launched component and an
            // application package. nonLocalizedLabel supplies the title shown in the menu.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.target" + i;
            info.activityInfo.name = "com.example.target" + i + ".Share";
            info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
            info.nonLocalizedLabel = "Target " + i;
            // Each target is registered against a fresh share() intent. The provider's own intent
            // adds only the extra text.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(share(), info);
        }
        provider = new ShareActionProvider(activity);
        // A test-only history file keeps these choices apart, and the listener test uses a name of
        // its own.
        provider.setHistoryFileName("test_share_history.xml");
        provider.setIntent(share().putExtra(Intent.EXTRA_TEXT, "Listening to Night music"));
    }

    private static Intent share() {
        return new Intent(Intent.ACTION_SEND).setType("text/plain");
    }

    private SubMenu prepared() {
        // A throwaway MenuBuilder holds the submenu, so each call starts empty.
        SubMenu subMenu = new MenuBuilder(activity).addSubMenu("Share");
        provider.onPrepareSubMenu(subMenu);
        return subMenu;
    }

    private static List<String> titles(SubMenu menu) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) titles.add(String.valueOf(menu.getItem(i).getTitle()));
        return titles;
    }

    @Test
    public void theSubmenuListsFourTargetsInlineAndEveryOneUnderSeeAll() {
        SubMenu subMenu = prepared();
        // With no history, the first four targets appear in install order, then "See all", whose
        // submenu holds all six.
        assertEquals("[Target 1, Target 2, Target 3, Target 4, See all]", titles(subMenu).toString());
        assertEquals(6, subMenu.getItem(4).getSubMenu().size());
    }

    @Test
    public void aChosenTargetGetsTheSharedTextAndComesFirstFromThenOn() {
        ((MenuItemImpl) prepared().getItem(2)).invoke();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.target3", started.getComponent().getPackageName());
        assertEquals("Listening to Night music", started.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("[Target 3, Target 1, Target 2, Target 4, See all]", titles(prepared()).toString());
        ((MenuItemImpl) prepared().getItem(4).getSubMenu().getItem(5)).invoke();
        assertEquals("Target 6", String.valueOf(prepared().getItem(1).getTitle()));
        ((MenuItemImpl) prepared().getItem(1)).invoke();
        assertEquals("[Target 6, Target 3, Target 1, Target 2, See all]", titles(prepared()).toString());
    }

    @Test
    public void aShareTargetListenerThatHandlesTheChoiceStopsTheLaunch() {
        // A separate history file and a fresh intent keep this test's choice apart from the
        // others.
        provider.setHistoryFileName("handled_share_history.xml");
        provider.setIntent(share().putExtra(Intent.EXTRA_TEXT, "Listening to Night music"));
        final int[] calls = {0};
        provider.setShareTargetListener(new ShareActionProvider.ShareTargetListener() {
            @Override
            public boolean onShareTarget() {
                calls[0]++;
                // Returning true marks the choice as handled, so no activity may start.
                return true;
            }
        });
        ((MenuItemImpl) prepared().getItem(0)).invoke();
        assertEquals(1, calls[0]);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
