/*
 * Checks that the plugin XML built for registration id R42 decrypts with a password formed around
 * that id, shows the expected elements, and fails to decrypt with the password for R43.
 */
package com.miverel.esafemepro.utils;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.miverel.esafemepro.app.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.GeneralSecurityException;

@RunWith(RobolectricTestRunner.class)
public class AESCryptTest {

    @Test
    public void pluginXmlDecryptsWithTheRegistrationPasswordOnly() throws Exception {
        Preferences.setRegistrationId("R42");
        String encrypted = PluginXmlFormatter.get(true, false, false, false, true, false, false, "srv");

        // The password is "neo", then the registration id, then "safe". Changing only the id gives
        // a key that must fail.
        String xml = new AESCrypt("neoR42safe").decrypt(encrypted);
        assertTrue(xml, xml.contains("<xmlPLUGINS><Forms>1</Forms><Guard>0</Guard>") && xml.contains("<LoneWorker>1</LoneWorker>")
                && xml.contains("<server>srv</server>"));
        try {
            new AESCrypt("neoR43safe").decrypt(encrypted);
            fail("decrypted with another password");
        } catch (GeneralSecurityException expected) {
            // wrong password
        }
    }
}
