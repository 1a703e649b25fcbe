/*
 * Checks that a wrong operator PIN ends signature verification. A TestReader is put into the
 * waiting state by hand, and a thread blocks in waitForSignatureVerification while holding the
 * reader's state lock. submitSignatureResult with the wrong PIN must wake that thread, leave the
 * transaction unapproved and record OperatorPinIncorrect.
 */
package com.tellalix.chipdnamobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PinPadPromptTest {

    @After
    public void tearDown() {
        ChipDnaMobile.dispose();
    }

    @Test
    public void wrongOperatorPinOnTheLastTryDeclinesTheSignatureAndReleasesTheWaiter() throws Throwable {
        Parameters init = new Parameters();
        init.add(ParameterKeys.Password, "test-password");
        ChipDnaMobile.initialize(RuntimeEnvironment.getApplication(), init);
        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        properties.setOperatorPin("1234");
        properties.setOperatorPinRequiredForVerification("Y,1");

        final TestReader reader = new TestReader(RuntimeEnvironment.getApplication(), properties);
        reader.startProcessing(properties);
        reader.awaitingSignatureVerification = true;
        Thread waiter = new Thread(() -> {
            synchronized (reader.stateLock) {
                reader.waitForSignatureVerification();
            }
        });
        waiter.start();

        // The signature is accepted, but 0000 does not match the operator PIN 1234 set above, so
        // the PIN check alone decides the outcome.
        reader.submitSignatureResult(true, "0000");

        waiter.join(5000);
        assertFalse(waiter.isAlive());
        assertFalse(reader.transactionApproved);
        assertTrue(reader.errors.contains(TransactionErrorCode.OperatorPinIncorrect));
    }
}
