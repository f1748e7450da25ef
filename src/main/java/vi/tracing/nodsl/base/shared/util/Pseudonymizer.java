/*
 * Turns strings into salted MD5 digests, returned as lowercase hex, as raw bytes, or as an IP
 * address string built from the digest bytes. Each thread lazily gets its own DigestAlgorithm
 * through a ThreadLocal, so one Pseudonymizer can be shared without two threads using the same
 * MessageDigest at once. The hashing happens in rawDigest, which wraps the input in a fixed prefix
 * and suffix before digesting it.
 */
package vi.tracing.nodsl.base.shared.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;

/**
 * Obfuscates identifying information using MD5 and a combination of salt.
 *
 */
public class Pseudonymizer
{
    private static final int IP6_ADDRESS_SIZE = 16;
    
    /**
     * MessageDigest keeps internal state between updates, so each thread gets its own instance,
     * created on that thread's first call.
     */
    private final ThreadLocal<DigestAlgorithm> _algorithm = ThreadLocal.withInitial(() -> getAlgorithm());
    
    /** Method that pseudonymizes an IP. */
    public Optional<String> pseudonymizeIpAddress(String ipAddress)
    {
        byte[] bytes = pseudonymizeRaw(ipAddress);
        try
        {
            // An MD5 digest is 16 bytes and becomes an IPv6 address; getByAddress accepts only 4
            // or 16 bytes and throws UnknownHostException for any other length, which ends in an
            // empty Optional.
            if (bytes.length > IP6_ADDRESS_SIZE)
            {
                bytes = Arrays.copyOf(bytes, IP6_ADDRESS_SIZE);
            }
            InetAddress address = InetAddress.getByAddress(bytes);
            return Optional.of(address.getHostAddress());
        }
        catch (UnknownHostException e)
        {
            return Optional.empty();
        }
    }
    
    /** Method that pseudonymizes data. */
    public Optional<String> pseudonymize(String value)
    {
        return Optional.of(_algorithm.get().digest(value));
    }
    
    /** Method that pseudonymizes data and returns raw data. */
    public byte[] pseudonymizeRaw(String value)
    {
        return _algorithm.get().rawDigest(value);
    }
    
    
    /**
     * If MD5 is unavailable, a DigestAlgorithm with a null digest is returned instead of failing,
     * and its methods check for that null first.
     */
    private static DigestAlgorithm getAlgorithm()
    {
        try
        {
            return new DigestAlgorithm(MessageDigest.getInstance("MD5"));
        }
        catch (NoSuchAlgorithmException e)
        {
            return new DigestAlgorithm(null);
        }
    }

    private static final class DigestAlgorithm
    {
        private final MessageDigest _messageDigest;
        //DON'T TOUCH: characters split, so that the string don't get obvious in output...
        private final String _saltPrefix = new String(new char[] {
                'S', 'A', 'L', 'T', '_', 'P', 'R', 'E', 'F', 'I', 'X', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R',
        });
        private final String _saltSuffix = new String(new char[] {
                'S', 'A', 'L', 'T', '_', 'S', 'U', 'F', 'F', 'I', 'X', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R',
        });
        
        public DigestAlgorithm(MessageDigest messageDigest) {
            _messageDigest = messageDigest;
        }
        
        public String digest(String value)
        {
            if (_messageDigest == null)
            {
                return value;
            }
            byte[] digest = rawDigest(value);

            StringBuilder hexDigest = new StringBuilder();
            // %02x prints each byte as two lowercase hex digits, treating negatives as unsigned:
            // (byte)-1 gives ff and 10 gives 0a, so 16 MD5 bytes give 32 characters.
            for (byte b : digest)
            {
                hexDigest.append(String.format("%02x", b));
            }

            return hexDigest.toString();
        }
        
        public byte[] rawDigest(String value)
        {
            if (_messageDigest == null)
            {
                return value.getBytes(StandardCharsets.UTF_8);
            }
            
            value = prepareValue(value);
            
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            try
            {
                return _messageDigest.digest(bytes);
            }
            finally
            {
                // Resetting in finally leaves this thread's digest empty for the next call even if
                // hashing throws.
                _messageDigest.reset();
            }
        }

        private String prepareValue(String value)
        {
            String actual = "";
            // A null value is salted as if it were empty, so null and the empty string give the
            // same digest.
            if (value != null)
            {
                actual = value;
            }
            return new StringBuilder().append(_saltPrefix).append(actual).append(_saltSuffix).toString();
        }
    }
}
