package com.esri.secure.crypto.impl;

import com.esri.secure.crypto.CannotPerformOperationException;
import com.esri.secure.crypto.CryptoToolkit;
import com.esri.secure.crypto.InvalidHashException;
import com.esri.secure.crypto.PasswordHashCrypto;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * This hashing scheme verifies that a password matches a hash of the
 * correct password. It uses a password-based key derivation function
 * provided by the <code>javax.crypto.SecretKeyFactory</code> class.
 *
 * @see <code>com.esri.secure.crypto.CryptoToolkit</code>
 */
public class PBKDF2HashCryptoImpl implements PasswordHashCrypto
{
	// Blank Constructor
	public PBKDF2HashCryptoImpl()
	{
	}

    /**
     * The crypto algorithm parameters are set.
     * @param cryptoKey The crypto key, from the configuration file,
     *  that is used execute the hash.
     * @param version The version of crypto key.
     * @param algorithmTransformation The algorithm transformation to be applied.
     *  (@see javax.crypto.SecretKeyFactory)
     * @param saltByteSize The size of the salt in bytes that is stored in the
     *  bytes before the crypto data.
     * @param hashByteSize The size of the hash in bytes that is stored in the
     *  bytes before the crypto data.
     * @param iterations The number of iterations used by the key derivation
     *  function.
     * @exception IllegalArgumentException Exception is thrown if any of the
     *  parameters are not valid.
     * @see javax.crypto.SecretKeyFactory
     */
    @Override
    public void init(final String cryptoKey,
                     final String version,
                     final String algorithmTransformation,
                     final int saltByteSize,
                     final int hashByteSize,
                     final int iterations)
    {
        if (cryptoKey == null|| cryptoKey.length() == 0)
        {
            throw new IllegalArgumentException("The parameter 'cryptokey' must not be null or empty.");
        }
        else if (version == null || version.length() == 0)
        {
            throw new IllegalArgumentException("The parameter 'version' must not be null or empty.");
        } 
        else if (algorithmTransformation == null || algorithmTransformation.length() == 0)
        {
            throw new IllegalArgumentException("The parameter 'algorithmTransformation' must not be null or empty.");
        }

        else if (saltByteSize <= 0 || (saltByteSize % 8) != 0)
        {
            // Sizes are in bytes; encode multiplies by 8 for the bit length, e.g. 16 bytes gives a
            // 128-bit key spec.
            throw new IllegalArgumentException("The parameter 'saltByteSize' must be greater than zero (0) " +
                                               "and a value divisible by 8 - 8, 16, 32, 64, 128, etc.");
        }
        else if (hashByteSize <= 0 || (hashByteSize % 8) != 0)
        {
            throw new IllegalArgumentException("The parameter 'hashByteSize' must be greater than zero (0) " +
                                               "and a value divisible by 8 - 8, 16, 32, 64, 128, etc.");
        }
        else if (iterations <= 0)
        {
            throw new IllegalArgumentException("The parameter 'iterations' must must be greater than zero (0).");
        }

        _cryptoKey = cryptoKey;
        _version = version;
        _algorithmTransformation = algorithmTransformation;
        _saltByteSize = saltByteSize;
        _hashByteSize = hashByteSize;
        _iterations = iterations;

        // Set only after every parameter passed validation.
        _isInitialized = true;
    }

    /**
     * Hashes the clear text with a newly generated random salt, using the
     * configured <code>SecretKeyFactory</code> algorithm.
     *
     * @param clearTextBytes The sensitive text that needs to be hashed.
     * @return The cipher data.
     */
    @Override
    public byte[] hash(final byte[] clearTextBytes)
    {
        if (!isInitialized())
        {
            throw new IllegalStateException("The crypto has not been initialized.  Call init(config).");
        }
        else if (clearTextBytes == null || clearTextBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'clearTextBytes' must not be null or empty.");
        }

        // Generate a random salt
        SecureRandom random = new SecureRandom();

        // Create the salt
        byte[] saltBytes = new byte[_saltByteSize];

        // Generate the salt.
        random.nextBytes(saltBytes);

        // Delegates so that the random salt and a caller-supplied salt produce the same payload
        // layout.
        byte[] hashCipherPayLoad = hash(saltBytes, clearTextBytes);

        return hashCipherPayLoad;
    }
    	
    /**
     * Hashes the clear text with the given salt, using the configured
     * <code>SecretKeyFactory</code> algorithm:
     * <code>javax.crypto.SecretKeyFactory#generateSecret(KeySpec)</code> and
     * <code>javax.crypto.spec.PBEKeySpec</code>.
     *
     * @param saltBytes The salt bytes that will be used to hash the data.
     * @param clearTextBytes The sensitive text that needs to be hashed.
     * @return The cipher data.
     * @exception CannotPerformOperationException Exception is thrown when there
     *  is an encoding problem.
     */
    @Override
    public byte[] hash(final byte[] saltBytes, final byte[] clearTextBytes)
    {
        if (!isInitialized())
        {
            throw new IllegalStateException("The crypto has not been initialized.  Call init(config).");
        }
        else if (saltBytes == null || saltBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'saltBytes' must not be null or empty.");
        }
        else if (clearTextBytes == null || clearTextBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'clearTextBytes' must not be null or empty.");
        }

        // Derive the hash from the clear text and salt
        byte[] hash = encode(new String(clearTextBytes).toCharArray(),
                             saltBytes,
                             _iterations,
                             _hashByteSize);

        StringBuilder builder = new StringBuilder();
        builder.append(getCryptoKey());
        builder.append(DELIMITER);
        builder.append(getVersion());
        builder.append(DELIMITER);
        builder.append(CryptoToolkit.toBase64(saltBytes));
        builder.append(DELIMITER);
        builder.append(CryptoToolkit.toBase64(hash));

        // Output is "key|version|base64salt|base64hash"; verify and splitAndValidate expect
        // exactly four fields in this order.
        return(builder.toString().getBytes());
    }
    
    /**
     * Determine if the hash of the clear text matches the cipher hash.
     *
     * @param clearTextBytes The text.
     * @param hashCipherBytes The previously stored hashed cipher data
     * in the format: [key]|[version]|[salt]|[hashcipher]
     * @return true if the clear text matches, otherwise, false.
     * @exception InvalidHashException The hash cipher data is malformed.
     * @exception CannotPerformOperationException The crypto key or version
     * of the hash cipher data is not supported.
     */
    @Override
    public boolean verify(final byte[] clearTextBytes,
                          final byte[] hashCipherBytes)
        throws InvalidHashException
    {
        if (!isInitialized())
        {
            throw new IllegalStateException("The crypto has not been initialized.  Call init(config).");
        }
        else if (clearTextBytes == null || clearTextBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'clearTextBytes' must not be null or empty.");
        }
        else if (hashCipherBytes == null || hashCipherBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'hashCipherBytes' must not be null or empty.");
        }

        // Split the string on the delimiter
        String hashCipherString = new String(hashCipherBytes);
        String[] params = hashCipherString.split(DELIMITER_REGX);
        
        // Did we get the correct number of fields?
        if (params.length != HASH_SECTIONS)
        {
            throw new InvalidHashException("Fields are missing from the password hash.");
        }
        
        // Crypto key used to execute the hash is correct?
        if (!params[HASH_ALGORITHM_INDEX].equals(getCryptoKey()))
        {
            throw new CannotPerformOperationException("Unsupported hash type.");
        }

        // Version of the crypto key used to execute the hash is correct?
        if (!params[HASH_VERSION_INDEX].equals(getVersion()))
        {
            throw new CannotPerformOperationException("Unsupported version number.");
        }

        // Iterations and hash size come from current configuration, not from the payload, so
        // changing either without changing version makes old payloads fail.
        int iterations = _iterations;

        byte[] salt = null;
        try
        {
            // Decode the saved salt.
            salt = CryptoToolkit.fromBase64(params[SALT_INDEX]);
        }
        catch (IllegalArgumentException ex)
        {
            throw new InvalidHashException("Base64 decoding of salt failed.",
                                           ex);
        }

        byte[] hash = null;
        try
        {
            // Decode the saved hash.
            hash = CryptoToolkit.fromBase64(params[HASHED_DATA_INDEX]);
        }
        catch (IllegalArgumentException ex)
        {
            throw new InvalidHashException("Base64 decoding of pbkdf2 output failed.",
                                           ex);
        }

        int storedHashSize = _hashByteSize;
        // Rejects a stored hash whose decoded length differs from the configured size before any
        // derivation work is done.
        if (storedHashSize != hash.length)
        {
            throw new InvalidHashException("Hash length doesn't match stored hash length.");
        }

        // Derive the hash from the clear text and the saved salt
        byte[] testHash = encode(new String(clearTextBytes).toCharArray(), salt, iterations, hash.length);
        // Compare two byte arrays in length - constant time.
        return(slowEquals(hash, testHash));
    }
    
    /**
     * A slow version of an equality check between two arrays
     *
     * @param left One array
     * @param right The other array.
     * @return true if the arrays are equal, otherwise, false.
     */
    protected boolean slowEquals(byte[] left, byte[] right)
    {
        if (isInitialized())
        {
            // Starting diff with the XOR of lengths makes unequal lengths fail while the loop
            // still runs over the shorter array without an early exit.
            int diff = left.length ^ right.length;
            for (int i = 0; i < left.length && i < right.length; i++)
            {
                // Accumulates every byte difference instead of returning on the first mismatch, so
                // run time does not depend on where the arrays differ.
                diff |= left[i] ^ right[i];
            }

            return (diff == 0);
        }
        else
        {
            throw new IllegalStateException("The crypto has not been initialized.  Call init(config).");
        }
    }
    
    /**
     * Uses the configured <code>SecretKeyFactory</code>
     * to generate a secret key from a password:
     * <code>javax.crypto.SecretKeyFactory#generateSecret(KeySpec)</code>,
     * <code>javax.crypto.spec.PBEKeySpec</code>, and, the
     * <code>algorithmTransformation</code>.
     *
     * @param password The clear text password.
     * @param salt The salt.
     * @param iterations The number of iterations.
     * @param bytes The number of bytes.
     * @return The cipher data.
     * @exception CannotPerformOperationException Exception is thrown when there
     *  is an encoding problem.
     */
    protected byte[] encode(char[] password,
                            byte[] salt,
                            int iterations,
                            int bytes)
    {
        if (isInitialized())
        {
            try
            {
                // PBEKeySpec takes the key length in bits, hence bytes * 8; e.g. 32 bytes requests
                // 256 bits.
                PBEKeySpec spec = new PBEKeySpec(password,
                                                 salt,
                                                 iterations,
                                                 (bytes * 8));
                String algorithmName = getAlgorithmTransformation();
                // The factory is looked up per call; an unknown name raises
                // CannotPerformOperationException on first use, not at init.
                SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithmName);

                return skf.generateSecret(spec).getEncoded();

            }
            catch(NoSuchAlgorithmException ex)
            {
                throw new CannotPerformOperationException("Hash algorithm not supported.",
                                                          ex);

            }
            catch(InvalidKeySpecException ex)
            {
                throw new CannotPerformOperationException("Invalid key spec.",
                                                          ex);
            }
        }
        else
        {
            throw new IllegalStateException("The crypto has not been initialized.  Call init(config).");
        }
    }

    /**
     * Returns the crypto key corresponding to the Hash implementation.
     * 
     * @return The crypto key.
     */
    @Override
    public String getCryptoKey()
    {
        if (!_isInitialized)
        {
            throw new IllegalStateException("This crypto has not been initialized.  Call init(config).");
        }

        return _cryptoKey;
    }
    
    /**
     * Returns the version associated with the crypto key.
     *
     * @return The version associated with the crypto key.
     */
    @Override
    public String getVersion()
    {
        if (!_isInitialized)
        {
            throw new IllegalStateException("This crypto has not been initialized.  Call init(config).");
        }

        return _version;
    }
    
    /**
     * Returns the algorithm transformation applied to the crypto provider.
     * 
     * @return The algorithm transformation corresponding to the crypto.
     */
    @Override
    public String getAlgorithmTransformation()
    {
        if (!_isInitialized)
        {
            throw new IllegalStateException("The crypto has not been initialized.  Call init(config).");
        }

        return _algorithmTransformation;
    }

    /**
     * Determine's if the crypto has been initialized.
     * @return Return true if the crypto has been initialized, otherwise false.
     */
    private boolean isInitialized()
    {
        return (_isInitialized);
    }


    /**
     * Get salt bytes from an encoded hash cipher payload.
     * 
     * @param existingHashCipherBytes The hash cipher payload containing
     *   hashed data, salt data, and header data.
     * @return The salt bytes.
     * @exception InvalidHashException The hash cipher data is malformed or
     * does not match this crypto.
     */
    @Override
    public byte[] getSaltedValue(byte[] existingHashCipherBytes)
        throws InvalidHashException
    {
        byte[] saltedBase64DataBytes = getSaltedBase64Value(existingHashCipherBytes);

        // Decode the Base64 encoded salt.
        byte[] saltedBytes = CryptoToolkit.fromBase64(new String(saltedBase64DataBytes));

        // Return the salt bytes.
        return (saltedBytes);
    }


    /**
     * Get hashed bytes from an encoded hash cipher payload.
     * 
     * @param existingHashCipherBytes The hash cipher payload containing
     *   hashed data, salt data, and header data.
     * @return The hashed data.
     * @exception InvalidHashException The hash cipher data is malformed or
     * does not match this crypto.
     */
    @Override
    public byte[] getHashedValue(byte[] existingHashCipherBytes)
        throws InvalidHashException
    {
        byte[] hashedBase64DataBytes = getHashedBase64Value(existingHashCipherBytes);

        // Decode the Base64 encoded hashed data.
        byte[] hashedBytes = CryptoToolkit.fromBase64(new String(hashedBase64DataBytes));

        // Return the hashed bytes.
        return (hashedBytes);
    }

    /**
     * Validate and split a hash cipher byte payload
     * 
     * @param existingHashCipherBytes The hash cipher payload containing
     *   hashed data, salt data, and header data.
     * @return a split list of the existing hash data
     * @exception InvalidHashException The hash cipher data is malformed or
     * does not match this crypto.
     */
    private final String[] splitAndValidate(byte[] existingHashCipherBytes)
    	throws InvalidHashException
	{
        // Split the string on the delimiter
        String existingHashCipherString = new String(existingHashCipherBytes);
        
        // Shared by the salt and hash getters so both apply the same field-count and header
        // checks, all reported as InvalidHashException.
        String[] params = existingHashCipherString.split(DELIMITER_REGX);
        
        // Did we get the correct number of fields?
        if (params.length != HASH_SECTIONS)
        {
            throw new InvalidHashException("Fields are missing from the password hash.");
        }
        
        // Crypto key used to execute the hash is correct?
        if (!params[HASH_ALGORITHM_INDEX].equals(getCryptoKey()))
        {
            throw new InvalidHashException("Unsupported hash type.");
        }

        // Version of the crypto key used to execute the hash is correct?
        if (!params[HASH_VERSION_INDEX].equals(getVersion()))
        {
            throw new InvalidHashException("Unsupported version number.");
        }
		return params;
	}


    /**
     * Get the Base64 encoded salt string from existing hash cipher data
     * 
     * @param existingHashCipherBytes The hash cipher payload containing
     *   hashed data, salt data, and header data.
     * @return The Base64 encoded salt data.
     * @exception InvalidHashException The hash cipher data is malformed or
     * does not match this crypto.
     */
    @Override
    public byte[] getSaltedBase64Value(byte[] existingHashCipherBytes)
        throws InvalidHashException
    {
		String[] params = splitAndValidate(existingHashCipherBytes);
        
        // Base64 encoded salt.
        byte[] saltedBase64DataBytes = params[SALT_INDEX].getBytes();

        // return the encoded data.
        return (saltedBase64DataBytes);
    }


    /**
     * Get the Base64 encoded hashed string from existing hash cipher data
     * 
     * @param existingHashCipherBytes The hash cipher payload containing
     *   hashed data, salt data, and header data.
     * @return The Base64 encoded hashed data.
     * @exception InvalidHashException The hash cipher data is malformed or
     * does not match this crypto.
     */
    @Override
    public byte[] getHashedBase64Value(byte[] existingHashCipherBytes)
        throws InvalidHashException
    {
		String[] params = splitAndValidate(existingHashCipherBytes);
        
        // Base64 encoded hashed data.
        byte[] hashedB64DataBytes = params[HASHED_DATA_INDEX].getBytes();

        // return the encoded data.
        return (hashedB64DataBytes);
    }
    
    // Salt length, in bytes, used with PBE
    private int _saltByteSize;
    // PBE Hash length, in bytes
    private int _hashByteSize;
    // PBE iterations
    private int _iterations;

    // Determine if the algorithm, for key, has been initialized.  
    private boolean _isInitialized = false;
    private String _cryptoKey;
    private String _version;
    private String _algorithmTransformation;

    
    /**
     * Four fields: key, version, salt, hash; the index constants below must stay consistent with
     * hash(byte[], byte[]).
     */
    private static final int HASH_SECTIONS = 4;
    
    // Define the constants for indexes into the split data
    private static final int HASH_ALGORITHM_INDEX = 0;
    private static final int HASH_VERSION_INDEX = 1;
    private static final int SALT_INDEX = 2;
    private static final int HASHED_DATA_INDEX = 3;
    
    private static final char DELIMITER = '|';
    private static final String DELIMITER_REGX = "\\|";
}
