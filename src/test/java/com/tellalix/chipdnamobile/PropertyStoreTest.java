/*
 * Robolectric tests of the library's persistent settings and transaction register. Each test
 * starts from initialiseLibrary and ends in tearDown, so state held through the static initialise
 * and dispose calls does not carry from one test to the next. The store opens first, then the
 * properties and session config are set up after it. The tests cover a setting surviving a close
 * and re-initialise, the refusal of a bad IPv4 address, the contact EMV file fallback, and a
 * register lookup by user reference.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's store and settings as the library starts them: PropertyStore.initialise,
 * ChipDnaMobileProperties.initialise, SessionConfig.init, over a fresh database each test.
 */
@RunWith(RobolectricTestRunner.class)
public class PropertyStoreTest {

    private Context context;

    @Before
    public void setUp() throws ChipDnaMobileException {
        // Robolectric's application context, used both to open the store and to locate its
        // database file.
        context = RuntimeEnvironment.getApplication();
        initialiseLibrary();
    }

    @After
    public void tearDown() {
        // Undoes initialiseLibrary: the database closes, then the properties and the session
        // config are released.
        PropertyStore.closeDatabase();
        ChipDnaMobileProperties.dispose();
        SessionConfig.reset();
    }

    private void initialiseLibrary() throws ChipDnaMobileException {
        // The store opens first, since the properties and session config initialised after it work
        // over its database.
        PropertyStore.initialise("store-password", context);
        ChipDnaMobileProperties.initialise();
        SessionConfig.init();
    }

    @Test
    public void savedSettingIsReadBackAfterANewInitialise() throws ChipDnaMobileException {
        assertTrue(PropertyStore.getDatabaseFile(context).exists());

        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        properties.setPinPadConnection("Miura 123", "TCPIP_CONNECTION_TYPE", "127.0.0.1", "20002");
        // The reload below sees only what saveSettings has written to the store.
        properties.saveSettings();

        // Closing, disposing and initialising again, as at a library restart, means the values
        // read next come from the database and not from the old instance.
        PropertyStore.closeDatabase();
        ChipDnaMobileProperties.dispose();
        initialiseLibrary();

        ChipDnaMobileProperties reloaded = ChipDnaMobileProperties.getInstance();
        assertEquals("Miura 123", reloaded.getPinpadNameValue());
        assertEquals("127.0.0.1", reloaded.getPinPadIpAddress());
        // The port passed as the string "20002" comes back as an int.
        assertEquals(20002, reloaded.getPinPadPort());
    }

    @Test
    public void pinPadAddressThatIsNotDottedIpv4IsRejected() throws ChipDnaMobileException {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        try {
            // 256 is out of range for an octet, so the address fails the dotted IPv4 check.
            properties.setPinPadConnection("Miura 123", "TCPIP_CONNECTION_TYPE", "127.0.0.256", "20002");
            fail("expected PinPadIpAddressInvalid");
        } catch (ChipDnaMobileException e) {
            assertSame(ChipDnaMobileErrorCode.PinPadIpAddressInvalid, e.getChipDnaMobileErrorCode());
        }
        // The failed call leaves the address empty, so none of the rejected values is kept.
        assertEquals("", properties.getPinPadIpAddress());
    }

    /** A terminal config with no contact EMV section takes the stored emv.cfg, as a disabled one does. */
    @Test
    public void contactEmvFileFallsBackToTheStoredFileWithoutAContactConfig() throws Throwable {
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        properties.setPinPadConnection("Miura 123", "TCPIP_CONNECTION_TYPE", "127.0.0.1", "20002");
        properties.setPoiInformation(new com.tellalix.PointOfInteraction("Miura", "M010", "1", "OS", "1"));
        // Stores a configuration file whose data is the Base64 of "stored", with version "7",
        // under the current pin pad type, so the generated file can be compared with it.
        properties.insertFile("emv.cfg", ChipDnaMobileProperties.FileCategory.Configuration,
                net.iharder.Base64.encodeBytes("stored".getBytes()), "7", "emv.cfg", properties.getPinPadType());
        // The only section is an enabled contactless EMV config, so no contact section exists.
        TerminalConfigParser contactlessOnly = TerminalConfigParser.parseWithoutSchemes(
                "<ConfigGroup><Config type=\"EMV\" interface=\"contactless\" state=\"enabled\"/></ConfigGroup>");

        ContactEmvConfigFile file = new ContactEmvConfigFile();
        assertTrue(file.generate(contactlessOnly, properties));
        assertEquals("stored", new String(file.fileData));
    }

    @Test
    public void registerEntryIsReadBackByUserReference() throws ChipDnaMobileException {
        PropertyStore store = PropertyStore.getInstance();
        store.insertTransactionRegisterEntry(entry("SALE-1", TransactionRegisterEntry.TransactionResult.Approved));

        TransactionRegisterEntry read = store.getTransactionRegisterEntry("SALE-1");

        assertEquals("SALE-1", read.getUserReference());
        assertEquals("1000", read.getAmount());
        assertEquals("GBP", read.getCurrency().getCharCode());
        assertSame(TransactionRegisterEntry.TransactionState.Confirmed, read.getState());
        assertSame(TransactionRegisterEntry.TransactionType.Sale, read.getType());
        assertSame(TransactionRegisterEntry.TransactionResult.Approved, read.getResult());
        // The registration time is set on insert; the entry built here leaves it unset.
        assertTrue(read.getRegisteredAt() > 0);
        // An unknown user reference gives null, not an exception.
        assertNull(store.getTransactionRegisterEntry("OTHER"));
    }

    private static TransactionRegisterEntry entry(String userReference, TransactionRegisterEntry.TransactionResult result) {
        TransactionRegisterEntry entry = new TransactionRegisterEntry();
        entry.setUserReference(userReference);
        entry.setAmount("1000");
        entry.setEnvironment("LIVE");
        entry.setCurrency(new Currency("826", "£", "GBP", 2));
        entry.setState(TransactionRegisterEntry.TransactionState.Confirmed);
        entry.setType(TransactionRegisterEntry.TransactionType.Sale);
        entry.setResult(result);
        // The error code field holds a UTC timestamp string; none of the read-back checks looks at
        // it.
        entry.setErrorCode(DateUtils2.formatUtc(new java.util.Date()));
        return entry;
    }
}
