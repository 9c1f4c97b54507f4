/*
 * Keeps one process-wide 2048-bit RSA key pair and uses it to encrypt with the public key and
 * decrypt with the private key. Each key is stored in its own file as two serialized BigIntegers,
 * the modulus and then the exponent. init or testInit must run first. They set the file locations
 * and call getKeyPair, which loads both files or has generateKeyPair write fresh ones if either
 * file is missing or unreadable. The synchronized methods that use the stored pair call
 * expirationCheck first, and it regenerates the pair once the private key file is more than seven
 * days old.
 */
package dalveza.portfolio.util;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.KeySpecification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class PKEUtils
{

    // the file name of the public key file
    private static final String PUBLIC_KEY_FILE_NAME = "public.key";

    // the file name of the private key file
    private static final String PRIVATE_KEY_FILE_NAME = "private.key";

    /**
     * Set by init from the manifest's data directory and null until init runs.
     */
    private static File PUBLIC_KEY_FILE;

    private static File PRIVATE_KEY_FILE;

    /**
     * Files in the JVM temp directory; after testInit, expirationCheck watches these instead of
     * the data-directory files.
     */
    private static final File TEST_PUBLIC_KEY_FILE;
    private static final File TEST_PRIVATE_KEY_FILE;

    // how many bits for the key
    private static final int KEY_LENGTH = 2048;

    // how long to keep a key pair, in millis
    private static final long KEY_PAIR_LIFE_DURATION_MILLIS = 604800000L; // 7
                                                                          // days

    static
    {
        // When the temp-directory property is absent, the test key files are placed in the root
        // directory.
        String tmpDir = System.getProperty("java.io.tmpdir");

        if (null == tmpDir) tmpDir = "/";

        TEST_PUBLIC_KEY_FILE = new File(tmpDir, PUBLIC_KEY_FILE_NAME);
        TEST_PRIVATE_KEY_FILE = new File(tmpDir, PRIVATE_KEY_FILE_NAME);
    }

    // flag if we're in test mode
    private static boolean IS_TEST = false;

    // the current public/private key pair
    private static KeyPair KEY_PAIR;

    // the current key spec data for transport to the client
    private static KeySpecification KEY_SPEC_DATA;

    // NON-API METHODS

    public static final synchronized void init()
    {
        // Both locations must be set before getKeyPair, which throws if either file is null.
        PUBLIC_KEY_FILE = new File(Manifest.getDataDirectory(), PUBLIC_KEY_FILE_NAME);
        PRIVATE_KEY_FILE = new File(Manifest.getDataDirectory(), PRIVATE_KEY_FILE_NAME);

        // load or create the key pair
        getKeyPair();
    }

    /**
     * Loads or creates the pair in the temp-directory files, then sets IS_TEST so later expiration
     * checks age and regenerate those files.
     */
    public static final synchronized void testInit()
    {
        // load or create the key pair
        getKeyPair(TEST_PUBLIC_KEY_FILE, TEST_PRIVATE_KEY_FILE);

        IS_TEST = true;
    }

    /**
     * Only the files are removed; KEY_PAIR and IS_TEST stay as they are. The next expiration check
     * then gets a lastModified of 0 for the missing file and regenerates the pair.
     */
    public static final synchronized void testCleanup()
    {

        if (TEST_PUBLIC_KEY_FILE.exists()) TEST_PUBLIC_KEY_FILE.delete();
        if (TEST_PRIVATE_KEY_FILE.exists()) TEST_PRIVATE_KEY_FILE.delete();
    }

    // API METHODS

    public static synchronized KeySpecification getPublicKeySpecification()
    {
        // This check may replace KEY_SPEC_DATA with data for a new pair before it is returned.
        expirationCheck();

        // Holds the modulus in base 16 and the public exponent in base 10, the same strings
        // readPublicKeyFromDisk parses back.
        return KEY_SPEC_DATA;
    }

    public static synchronized byte[] decrypt(String cipherData)
    {
        try
        {
            return encrypt(cipherData.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static synchronized byte[] decrypt(byte[] cipherData) throws DamEspException
    {
        expirationCheck();

        try
        {
            // Plain "RSA" uses the provider's default mode and padding; the encrypt methods
            // request the same transformation so their output can be decrypted here.
            Cipher cipher = Cipher.getInstance("RSA");

            cipher.init(Cipher.DECRYPT_MODE, KEY_PAIR.getPrivate());

            return cipher.doFinal(cipherData);
        }
        catch (NoSuchPaddingException | InvalidKeyException | NoSuchAlgorithmException e)
        {
            // A missing algorithm or padding, or an unusable key, is a setup failure and goes
            // through DamEspException's factory method.
            throw DamEspException.damEspExceptionForException(e);
        }
        catch (BadPaddingException | IllegalBlockSizeException e)
        {
            // A padding or block-size failure means the input was not produced under the current
            // public key, for example data encrypted under a pair that has since been regenerated.
            // It is reported as invalid credentials, not as an internal error.
            throw new DamEspException(FaultCode.InvalidCredentials, FaultCode.InvalidCredentials.name());
        }
    }

    public static synchronized byte[] encrypt(String src)
    {
        try
        {
            return encrypt(src.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * With a 2048-bit key the input must fit in one RSA block, which is smaller than the 256-byte
     * modulus once padding is added. Longer input fails in doFinal and comes back as a
     * RuntimeException.
     */
    public static synchronized byte[] encrypt(byte[] src)
    {

        expirationCheck();

        try
        {
            Cipher cipher = Cipher.getInstance("RSA");

            cipher.init(Cipher.ENCRYPT_MODE, KEY_PAIR.getPublic());

            return cipher.doFinal(src);
        }
        catch (Exception e)
        {
            throw new RuntimeException("error encrypting cipher data: ", e);
        }
    }

    /**
     * Encrypts under a caller-supplied key. It does not touch the stored pair or its expiration
     * check, so it needs no class lock.
     */
    public static byte[] encrypt(PublicKey pk, String src)
    {
        try
        {
            return encrypt(pk, src.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        }
    }

    public static byte[] encrypt(PublicKey pk, byte[] src)
    {

        try
        {
            Cipher cipher = Cipher.getInstance("RSA");

            cipher.init(Cipher.ENCRYPT_MODE, pk);

            return cipher.doFinal(src);
        }
        catch (Exception e)
        {
            throw new RuntimeException("error encrypting cipher data: ", e);
        }
    }

    // PRIVATE HELPER METHODS

    private static void getKeyPair()
    {
        getKeyPair(PUBLIC_KEY_FILE, PRIVATE_KEY_FILE);
    }

    private static void getKeyPair(File publicKeyFile, File privateKeyFile)
    {

        // Both files are required because the pair is always loaded or written as a unit.
        if (null == publicKeyFile || null == privateKeyFile) throw new RuntimeException("A file for both the public and private key must be specified");

        // there are a series of possible steps here:
        // 1) both files exist and both contain valid keys - grab the keys and pass them along
        // 2) both files exist, but one or both don't contain valid keys - create a new key pair
        // 3) either or both files don't exist - create a new key pair

        if (publicKeyFile.exists() && privateKeyFile.exists())
        {
            // the keys already exist. Let's try to read them both

            PublicKey pubKey = null;
            PrivateKey priKey = null;

            try
            {
                // Either read throws RuntimeException on a missing or malformed file, and the
                // catch below turns that into regeneration.
                pubKey = readPublicKeyFromDisk(publicKeyFile);
                priKey = readPrivateKeyFromDisk(privateKeyFile);

                // KEY_SPEC_DATA is rebuilt by reading the public key file a second time. A failure
                // there also leads to regeneration, which overwrites this KEY_PAIR.
                KEY_PAIR = new KeyPair(pubKey, priKey);

                // we should be OK here
                KEY_SPEC_DATA = readKeySpecificationFromFile(publicKeyFile);
            }
            catch (RuntimeException e)
            {
                // keys don't exist or they're corrupted. Regenerate

                generateKeyPair(publicKeyFile, privateKeyFile);
            }
        }
        else
        {
            // One or both of the files is missing.
            // Regardless of what else is kicking around,
            // we need to regenerate

            generateKeyPair(publicKeyFile, privateKeyFile);
        }
    }

    /**
     * Deletes any old files, then creates a pair and writes each half as modulus and exponent. It
     * then rebuilds the key objects from those same specs so the in-memory pair matches what is on
     * disk.
     */
    private static void generateKeyPair(File publicKeyFile, File privateKeyFile)
    {

        if (null == publicKeyFile || null == privateKeyFile) throw new RuntimeException("A file for both the public and private key must be specified");

        // if any previous keys exist, delete 'em

        if (publicKeyFile.exists() && !publicKeyFile.delete()) throw new RuntimeException("cannot delete old public key file.");
        if (privateKeyFile.exists() && !privateKeyFile.delete()) throw new RuntimeException("cannot delete old private key file.");

        // success becomes true only after both files are written and the pair is rebuilt. On any
        // earlier failure the finally block deletes both files, so the next load regenerates
        // instead of reading half a pair.
        boolean success = false;

        try
        {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");

            kpg.initialize(KEY_LENGTH);

            KeyPair kp = kpg.genKeyPair();

            KeyFactory fact = KeyFactory.getInstance("RSA");

            // Only the modulus and one exponent of each key are kept, so the private key file
            // holds the modulus and private exponent without CRT values.
            RSAPublicKeySpec pub = fact.getKeySpec(kp.getPublic(), RSAPublicKeySpec.class);
            RSAPrivateKeySpec priv = fact.getKeySpec(kp.getPrivate(), RSAPrivateKeySpec.class);

            writeKeyToFile(publicKeyFile, pub.getModulus(), pub.getPublicExponent());
            writeKeyToFile(privateKeyFile, priv.getModulus(), priv.getPrivateExponent());

            KeyPair keyPair = new KeyPair(fact.generatePublic(pub), fact.generatePrivate(priv));

            success = true;

            // save this data
            KEY_SPEC_DATA = new KeySpecification(pub.getModulus().toString(16), pub.getPublicExponent().toString());

            // KEY_PAIR is replaced only after both files and the spec data are in place.
            KEY_PAIR = keyPair;
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error generating keypair: ", e);
        }
        finally
        {
            if (!success)
            {
                // clean up old keys
                publicKeyFile.delete();
                privateKeyFile.delete();
            }
        }
    }

    /**
     * Writes the modulus and then the exponent, the order readKeySpecificationFromFile reads them
     * back in.
     */
    private static void writeKeyToFile(File f, BigInteger modulus, BigInteger exponent)
    {
        ObjectOutputStream oOut = null;

        try
        {
            oOut = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(f)));

            oOut.writeObject(modulus);
            oOut.writeObject(exponent);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error writing key to file: " + f.getAbsolutePath(), e);
        }
        finally
        {
            try
            {
                // Closing also flushes the buffered stream, so the file is complete only once this
                // runs. Any exception from close is ignored.
                oOut.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    private static PublicKey readPublicKeyFromDisk(File keyFile)
    {

        if (null == keyFile) throw new RuntimeException("A file for the public key must be specified");

        try
        {
            KeySpecification ksd = readKeySpecificationFromFile(keyFile);

            // The modulus is parsed from base 16 and the exponent from base 10, matching the
            // strings readKeySpecificationFromFile produces.
            RSAPublicKeySpec keySpec = new RSAPublicKeySpec(new BigInteger(ksd.getModulusBase16(), 16), new BigInteger(ksd.getExponent()));

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            return keyFactory.generatePublic(keySpec);

        }
        catch (Exception e)
        {
            throw new RuntimeException("Error retrieving public key from disk", e);
        }
    }

    private static PrivateKey readPrivateKeyFromDisk(File keyFile)
    {

        if (null == keyFile) throw new RuntimeException("A file for the private key must be specified");

        try
        {
            KeySpecification ksd = readKeySpecificationFromFile(keyFile);

            // The private key file has the same layout as the public one, so the exponent read
            // here is the private exponent.
            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(new BigInteger(ksd.getModulusBase16(), 16), new BigInteger(ksd.getExponent()));

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            return keyFactory.generatePrivate(keySpec);

        }
        catch (Exception e)
        {
            throw new RuntimeException("Error retrieving private key from disk", e);
        }
    }

    /**
     * Serves both key files. For the private file, the returned exponent field holds the private
     * exponent.
     */
    private static KeySpecification readKeySpecificationFromFile(File f)
    {
        ObjectInputStream oIn = null;

        try
        {
            oIn = new ObjectInputStream(new BufferedInputStream(new FileInputStream(f)));

            // A file that does not hold two BigIntegers in this order fails the read or the cast.
            // That failure is rethrown as a RuntimeException, which getKeyPair treats as a corrupt
            // key.
            BigInteger modulus = (BigInteger) oIn.readObject();
            BigInteger exponent = (BigInteger) oIn.readObject();

            return new KeySpecification(modulus.toString(16), exponent.toString());
        }
        catch (Exception e)
        {
            throw new RuntimeException("Error retrieving key from file: " + f.getAbsolutePath(), e);
        }
        finally
        {
            try
            {
                oIn.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * The private key file's modification time stands for the pair's age. A missing file reports
     * 0, which is always older than the seven-day limit.
     */
    private static void expirationCheck()
    {

        long now = System.currentTimeMillis();

        long lastMod;

        if (IS_TEST)
        {
            lastMod = TEST_PRIVATE_KEY_FILE.lastModified();
        }
        else
        {
            lastMod = PRIVATE_KEY_FILE.lastModified();
        }

        // Example: a file written at time T is still used at T + 604800000 ms and is regenerated
        // on the first call after that.
        if (lastMod + KEY_PAIR_LIFE_DURATION_MILLIS < now)
        {

            // regenerate the key

            if (IS_TEST)
            {
                // Both files are deleted before re-initialising, so getKeyPair finds them missing
                // and generates a new pair instead of reloading the old one.
                TEST_PUBLIC_KEY_FILE.delete();
                TEST_PRIVATE_KEY_FILE.delete();
                testInit();
            }
            else
            {
                PUBLIC_KEY_FILE.delete();
                PRIVATE_KEY_FILE.delete();
                init();
            }
        }
    }
}
