package com.esri.secure.crypto.impl;

import com.esri.secure.crypto.CannotPerformOperationException;
import com.esri.secure.crypto.CryptoToolkit;
import com.esri.secure.crypto.DataHashCrypto;
import com.esri.secure.crypto.InvalidHashException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The <code>MessageDigestCryptoImpl</code> defines methods to hash and
 * verify bytes using well known hashing algorithms: MD2, MD5, SHA1,
 * SHA256, etc.  (Any available implementation of <code>MessageDigest</code>).
 * 
 * This class executes the hashing function using the {@code MessageDigest}
 * class. Therefore, the algorithm name is a MessageDigest algorithm name
 * from <code>java.security.MessageDigest</code>.
 * 
 * <p>This generic implementation assumes the strength of the algorithms is NOT
 * specified or implied.
 * 
 * @see <code>com.esri.secure.crypto.CryptoToolkit</code>
 */
public class MessageDigestCryptoImpl implements DataHashCrypto
{
    // Blank Constructor
    public MessageDigestCryptoImpl()
    {
    }

    /**
     * The crypto algorithm parameters are set.
     * @param cryptoKey The crypto key, from the configuration file,
     *  that is used execute the hash.
     * @param version The version of crypto key.  This value will be stored
     *  before the crypto data.
     * @param algorithmTransformation The message digest algorithm applied by
     *  the crypto provider.
     * @exception IllegalArgumentException Exception is thrown if any of the
     *  parameters are not valid.
     */
    @Override
    public void init(final String cryptoKey,
                     final String version,
                     final String algorithmTransformation)
    {
        // Checks run in order and only the first failing parameter is reported; on any failure the
        // previous configuration, if any, is left unchanged.
        if (cryptoKey == null || cryptoKey.length() == 0)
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
     
        // Key and version are written into every payload header, so changing either in
        // configuration makes all earlier payloads fail the header checks in verify.
        _cryptoKey = cryptoKey;
        _version = version;
        _algorithmTransformation = algorithmTransformation;

        // Set last so a failed validation never leaves the object marked initialized.
        _isInitialized = true;
    }

    /**
     * Determine if the hash of the clear text matches the cipher hash.
     * 
     * @param clearTextBytes The clear text.
     * @param existingHashCipherBytes The previously stored hashed cipher data 
     * in the format: [key]|[version]|[hashcipher]
     * @return true if the clear text matches, otherwise, false.
     * @exception InvalidHashException The hash cipher data is malformed.
     * @exception CannotPerformOperationException The crypto key or version
     * of the hash cipher data is not supported.
     */
    @Override
    public boolean verify(final byte[] clearTextBytes,
                          final byte[] existingHashCipherBytes)
        throws InvalidHashException
    {
        // Validation order: state first, then clear text, then stored payload, so an uninitialized
        // object reports state even when arguments are also bad.
        if (!isInitialized())
        {
            throw new IllegalStateException("The crypto has not been initialized.  Call init(config).");
        }
        else if (clearTextBytes == null || clearTextBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'clearTextBytes' must not be null or empty.");
        }
        else if (existingHashCipherBytes == null || existingHashCipherBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'existingHashCipherBytes' must not be null or empty.");
        }

        // Split the string on the delimiter
        String existingHashCipherString = new String(existingHashCipherBytes);
        // The stored payload is split on a literal '|' (the regex escapes it); a key or version
        // that itself contains '|' yields more than three fields and every later verify rejects
        // it.
        String[] params = existingHashCipherString.split(DELIMITER_REGX);
        
        // Did we get the correct number of fields?
        if (params.length != HASH_SECTIONS)
        {
            throw new InvalidHashException("Fields are missing from the password hash.");
        }
        
        // Crypto key used to execute the hash is correct?
        if (!params[HASH_ALGORITHM_INDEX].equals(getCryptoKey()))
        {
            // A wrong key or version is raised as CannotPerformOperationException here, but as
            // InvalidHashException in getHashedBase64Value for the same input.
            throw new CannotPerformOperationException("Unsupported hash type.");
        }

        // Version of the crypto key used to execute the hash is correct?
        if (!params[HASH_VERSION_INDEX].equals(getVersion()))
        {
            throw new CannotPerformOperationException("Unsupported version number.");
        }
        
       
        // Base64 decode failure means a corrupt payload, so it is reported as InvalidHashException
        // rather than passed on as IllegalArgumentException.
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

        // Hash the clear data again for comparison.
        byte[] testHash = encode(clearTextBytes);

        // Arrays.equals also returns false when lengths differ, so a truncated stored hash simply
        // does not match.
        return Arrays.equals(hash, testHash);
    }

    /**
     * Hashes the clear text message.
     *
     * @param clearTextBytes The clear text message.
     * @return The hash cipher payload in the format:
     *  [key]|[version]|[Base64 hash]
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
     
        // The digest is computed before the header is built; a NoSuchAlgorithmException surfaces
        // here as CannotPerformOperationException.
        byte[] hash = encode(clearTextBytes);

        StringBuilder builder = new StringBuilder();
        builder.append(getCryptoKey());
        builder.append(DELIMITER);
        builder.append(getVersion());
        builder.append(DELIMITER);
        builder.append(CryptoToolkit.toBase64(hash));

        // Output is "key|version|base64", e.g. "MD|1|" followed by the encoded digest; verify and
        // getHashedBase64Value parse exactly this layout.
        return(builder.toString().getBytes());
    }

    /**
     * Executes the hashing algorithm that returns the cipher hash.
     *
     * @param data Input bytes that are hashed
     * @return The cipher data.
     * @exception CannotPerformOperationException if an error occurs when
     *   executing hashing algorithm.
     */
    protected byte[] encode(final byte[] data)
    {
        if (isInitialized())
        {
            try
            {
                String algorithmName = getAlgorithmTransformation();
                // A new MessageDigest is obtained per call, so no digest state is shared between
                // calls.
                MessageDigest digest = MessageDigest.getInstance(algorithmName);
 
                byte[] hash = digest.digest(data);

                return hash;

            }
            catch(NoSuchAlgorithmException ex)
            {
                throw new CannotPerformOperationException("Hash algorithm not supported.", 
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
     * @return The crypto key corresponding to the algorithm.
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
     * Determines if the crypto has been initialized.
     * @return Returns {@code true} if the crypto has been initialized.
     * Otherwise, returns {@code false}.
     */
    private boolean isInitialized()
    {
        return (_isInitialized);
    }


    /**
     * Get hashed bytes from an encoded hash cipher payload.
     * 
     * @param existingHashCipherBytes The hash cipher payload containing
     *   hashed data and header data.
     * @return The hashed data.
     * @exception InvalidHashException The hash cipher data is malformed or
     * does not match this crypto.
     */
    @Override
    public byte[] getHashedValue(byte[] existingHashCipherBytes)
        throws InvalidHashException
    {
        // Header checks and field count are enforced by getHashedBase64Value before decoding.
        byte[] hashedBase64DataBytes = getHashedBase64Value(existingHashCipherBytes);

        // Decode the Base64 encoded hashed data.
        byte[] hashedDataBytes = CryptoToolkit.fromBase64(new String(hashedBase64DataBytes));

        // Return the hash cipher data.
        return (hashedDataBytes);
    }


    /**
     * Get the Base64 encoded hashed string from existing hash cipher data
     * 
     * @param existingHashCipherBytes The hash cipher payload containing
     *   hashed data and header data.
     * @return The Base64 encoded hashed data.
     * @exception InvalidHashException The hash cipher data is malformed or
     * does not match this crypto.
     */
    @Override
    public byte[] getHashedBase64Value(byte[] existingHashCipherBytes)
        throws InvalidHashException
    {
        // Split the string on the delimiter
        String existingHashCipherString = new String(existingHashCipherBytes);
        
        // Unlike verify, this method does not null-check its argument or the initialized state
        // before splitting; getCryptoKey still throws IllegalStateException when uninitialized.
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
        
        // Base64 encoded hashed data.
        byte[] hashedB64DataBytes = params[HASHED_DATA_INDEX].getBytes();

        // return the encoded data.
        return (hashedB64DataBytes);
    }

    /**
     * Field count of "key|version|hash"; must match the number of DELIMITER appends in hash().
     */
    private static final int HASH_SECTIONS = 3;
    
    // Define the constants for indexes into the split data
    private static final int HASH_ALGORITHM_INDEX = 0;
    private static final int HASH_VERSION_INDEX = 1;
    private static final int HASHED_DATA_INDEX = 2;
    
    /**
     * DELIMITER and DELIMITER_REGX must name the same character: one builds the payload, the other
     * splits it.
     */
    private static final char DELIMITER = '|';
    private static final String DELIMITER_REGX = "\\|";
    
    // Determine if the algorithm, for key, has been initialized.
    private boolean _isInitialized = false;
    private String _cryptoKey;
    private String _version;
    private String _algorithmTransformation;
}
