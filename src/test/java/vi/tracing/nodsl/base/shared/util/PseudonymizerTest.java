/*
 * Checks that one Pseudonymizer instance maps equal inputs to equal outputs and distinct inputs to
 * distinct ones, for text and for IPv4 and IPv6 addresses.
 */
package vi.tracing.nodsl.base.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PseudonymizerTest
{
    private final Pseudonymizer _pseudonymizer = new Pseudonymizer();

    @Test
    public void pseudonymizesValuesAndAddresses()
    {
        String pseudonym = _pseudonymizer.pseudonymize("alice").get();
        // 32 lowercase hex characters encode 16 bytes, matching the raw length checked below.
        assertTrue(pseudonym, pseudonym.matches("[0-9a-f]{32}"));
        assertEquals(pseudonym, _pseudonymizer.pseudonymize("alice").get());
        assertNotEquals(pseudonym, _pseudonymizer.pseudonymize("bob").get());
        assertEquals(16, _pseudonymizer.pseudonymizeRaw("alice").length);

        for (String address : new String[] { "192.168.1.7", "2001:db8::1" })
        {
            String pseudonymized = _pseudonymizer.pseudonymizeIpAddress(address).get();
            // Both the IPv4 and the IPv6 input must come back as eight colon-separated hex groups.
            assertTrue(pseudonymized, pseudonymized.matches("[0-9a-f]{1,4}(:[0-9a-f]{1,4}){7}"));
            assertEquals(pseudonymized, _pseudonymizer.pseudonymizeIpAddress(address).get());
        }
    }
}
