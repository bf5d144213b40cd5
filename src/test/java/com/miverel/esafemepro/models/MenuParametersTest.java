/*
 * Checks that MenuParameters loads menu.xml, tells its listeners with its own class, and turns
 * each item element into an Item for the menu and the badge lists. The XML holds one enabled SOS
 * item with a colour, an intention and click kind 3, and one item whose menu is disabled, so only
 * the first reaches the lists. The SOS item's long click is then followed into the broadcast it
 * sends, read back from Robolectric's record of the application's broadcasts.
 */
package com.miverel.esafemepro.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import com.miverel.esafemepro.utils.SettingsManageable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuParametersTest {

    /**
     * The second item has menu enable 0 and no intention, so the expected menu size of 1 shows
     * that disabled items are left out. Only the first item has a badge section.
     */
    private static final String MENU = "<xmlMENU><ptiName>PTI</ptiName><applications>0</applications>"
            + "<item><title color=\"#FF0000\">SOS</title><descriptor>Call for help</descriptor>"
            + "<intention><action>com.miverel.esafeme.loneworker.SOS</action><data>d1</data></intention>"
            + "<menu><enable>1</enable><click>3</click></menu><badge><enable>1</enable></badge></item>"
            + "<item><title>Hidden</title><menu><enable>0</enable></menu></item>"
            + "</xmlMENU>";

    @Test
    public void loadedMenuGivesItemsAndTellsListeners() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        try (FileWriter writer = new FileWriter(new File(app.getFilesDir(), "menu.xml"))) {
            writer.write(MENU);
        }
        List<Class<?>> heard = new ArrayList<>();
        // A method reference that collects the Class each notification carries, so the test can
        // check both how many notifications came and which settings class sent them.
        SettingsManageable.ISettingsListener listener = heard::add;
        MenuParameters menu = MenuParameters.getInstance();
        menu.addListener(listener);
        // On the main thread, the listeners have heard it when load() returns
        menu.load();
        // Removed before the asserts so the listener does not stay registered for later loads.
        menu.removeListener(listener);
        assertEquals(1, heard.size());
        assertEquals(MenuParameters.class, heard.get(0));

        assertTrue(menu.exists());
        assertEquals("PTI", menu.getPtiName());
        assertFalse(menu.getApplications());
        // suspend is not in the XML, so 5000 is its default, and applications 0 reads as false.
        assertEquals(5000, menu.getSuspend());

        List<Item> items = menu.getItemsMenu(app);
        assertEquals(1, items.size());
        Item sos = items.get(0);
        assertEquals("SOS", sos.getTitle().getText());
        // The title's colour attribute #FF0000 parses to the same int as Color.RED.
        assertEquals(Color.RED, sos.getTitle().getColor());
        assertTrue(sos.isSos());
        // Click kind 3: only a long click acts, and it broadcasts the menu SOS.
        assertFalse(sos.onClick());
        assertTrue(sos.onLongClick());
        // The last intent is taken because the list holds every broadcast the application has sent
        // during this test.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent intent = sent.get(sent.size() - 1);
        assertEquals(MenuParameters.ACTION_MENU_SOS, intent.getAction());
        // The extras carry the item's data element and its title text.
        assertEquals("d1", intent.getStringExtra("data"));
        assertEquals("SOS", intent.getStringExtra("title"));

        assertEquals(1, menu.getItemsBadge(app).size());
    }
}
