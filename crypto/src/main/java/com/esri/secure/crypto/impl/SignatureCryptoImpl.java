/*
 * Signs data with a PKCS#8-encoded private key and checks signatures against an X.509-encoded
 * public key. It uses java.security.Signature with the algorithm transformation and KeyFactory
 * with the algorithm name, both taken from the base class. sign returns a text payload of crypto
 * key, version and Base64 signature joined by pipes. verify splits that payload, requires the key
 * and version fields to equal this instance's values, then decodes and checks the signature. Both
 * public methods reject calls made before initialization, and checked security exceptions are
 * rethrown as CannotPerformOperationException.
 */
package com.esri.secure.crypto.impl;

import com.esri.secure.crypto.CannotPerformOperationException;
import com.esri.secure.crypto.CryptoToolkit;
import com.esri.secure.crypto.InvalidSignatureException;
import com.esri.secure.crypto.SignatureCrypto;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class SignatureCryptoImpl
        extends BaseCryptoImpl
        implements SignatureCrypto
{
    // Shared generator for secure random numbers
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Returns the bytes of "cryptoKey|version|Base64(signature)" rather than the raw signature,
     * which is the layout verify expects in its signatureBytes argument; with key "K" and version
     * "1" the payload begins "K|1|".
     */
    @Override
    public byte[] sign(final byte[] dataBytes,
                       final byte[] privateKeyBytes)
    {
        if (!isInitialized())
        {
            throw new IllegalStateException("The crypto has not been initialized.  Call init(config).");
        }
        else if (dataBytes == null || dataBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'dataBytes' must not be null or empty.");
        }
        else if (privateKeyBytes == null || privateKeyBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'privateKeyBytes' must not be null or empty.");
        }

        // The key is decoded before the try block, so a malformed key is reported by
        // generatePrivateKeyFromBytes with its own message rather than by the catch blocks below.
        PrivateKey privateKey = generatePrivateKeyFromBytes(privateKeyBytes);

        String algorithmTransformation = getAlgorithmTransformation();

        try
        {
            Signature signature = Signature.getInstance(algorithmTransformation);
            // The Signature must be initialized for signing before update and sign are called;
            // reordering these calls makes the Signature API throw.
            signature.initSign(privateKey, SECURE_RANDOM);
            signature.update(dataBytes);
            
            byte[] signedBytes = signature.sign();
            
            StringBuilder builder = new StringBuilder();
            builder.append(getCryptoKey());
            builder.append(DELIMITER);
            builder.append(getVersion());
            builder.append(DELIMITER);
            builder.append(CryptoToolkit.toBase64(signedBytes));
        
            // Converted with the platform default charset, which matches the new
            // String(signatureBytes) decoding in verify; both sides must run with the same default
            // for the split to line up.
            return(builder.toString().getBytes());
        }
        catch (InvalidKeyException ike)
        {
            throw new CannotPerformOperationException("Error - The private key is invalid.",
                                                      ike);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new CannotPerformOperationException("Error -  Not able to locate the signature algorithm - " + algorithmTransformation, nsae);
        }
        catch (SignatureException se)
        {
            throw new CannotPerformOperationException("Error - Not able to sign the data.", 
                                                      se);
        }
    }

    /**
     * The signatureBytes argument is the pipe-delimited payload produced by sign. A well-formed
     * payload whose signature does not match yields false, while a malformed payload or a foreign
     * key or version throws instead.
     */
    @Override
    public boolean verify(final byte[] dataBytes,
                          final byte[] signatureBytes,
                          final byte[] publicKeyBytes)
        throws InvalidSignatureException
    {
        if (!isInitialized())
        {
            throw new IllegalStateException("The crypto has not been initialized.");
        }
        else if (dataBytes == null || dataBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'dataBytes' must not be null or empty.");
        }
        else if (signatureBytes == null || signatureBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'signatureBytes' must not be null or empty.");
        }
        else if (publicKeyBytes == null || publicKeyBytes.length == 0)
        {
            throw new IllegalArgumentException("The parameter 'publicKeyBytes' must not be null or empty.");
        }
        
        
        // Split the signed data into three parts: 
        //
        // - String of the algorithm key
        // - String of the crypto key version
        // - Base64 string of the signed data
        String signedDataString = new String(signatureBytes);
        
        // String.split takes a regular expression, hence the escaped pipe. It also drops trailing
        // empty strings, so a payload like "K|1|" yields only two tokens and fails the count check
        // below.
        String[] tokens = signedDataString.split(DELIMITER_REGX);
        
        // Did we get the correct number of fields?
        if (tokens.length != SECTION_COUNT)
        {
            // A wrong field count raises InvalidSignatureException, whereas a key or version
            // mismatch below raises CannotPerformOperationException, letting callers tell a
            // malformed payload from one made by another key or version.
            throw new InvalidSignatureException("Fields are missing from the signature data.");
        }
        
        // Is it signed with the right crypto key
        String expectedCryptoKey = getCryptoKey();
        
        // is it signed with the same version
        String expectedVersion = getVersion();
        
        // Calling equals on the expected value keeps the comparison from dereferencing a token,
        // and the key is checked before the version, so a payload wrong in both reports the hash
        // type.
        if (!expectedCryptoKey.equals(tokens[ALGORITHM_INDEX]))
        {
            throw new CannotPerformOperationException("Unsupported hash type.");
        }

        if (!expectedVersion.equals(tokens[VERSION_INDEX]))
        {
            throw new CannotPerformOperationException("Unsupported version number.");
        }

        String algorithmTransformation = getAlgorithmTransformation();

        try
        {
            Signature signature = Signature.getInstance(algorithmTransformation);

            PublicKey publicKey = generatePublicKeyFromBytes(publicKeyBytes);
            signature.initVerify(publicKey);
            
            String signedB64Data = tokens[SIGN_INDEX];
            byte[] signedData = CryptoToolkit.fromBase64(signedB64Data);
            
            // The data must be fed after initVerify and before verify; the decoded signature is
            // passed to verify, not to update.
            signature.update(dataBytes);
            
            // A mismatched signature returns false, while a signature the algorithm cannot parse
            // raises SignatureException, which is rethrown below.
            boolean isVerified = signature.verify(signedData);
            return (isVerified);
            
        }
        catch (InvalidKeyException ike)
        {
            throw new CannotPerformOperationException("Error - The public key is invalid.",
                                                      ike);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new CannotPerformOperationException("Error -  Not able to locate the signature algorithm - " + algorithmTransformation, nsae);
        }
        catch (SignatureException se)
        {
            throw new CannotPerformOperationException("Error - Not able to verify the data.", 
                                                      se);
        }
    }
    
    /**
     * The asserts only run when assertions are enabled; the null and empty checks that always run
     * are the ones in sign. The KeyFactory uses the key algorithm name, which is kept apart from
     * the signature transformation used in sign.
     */
    private PrivateKey generatePrivateKeyFromBytes(final byte[] privateKeyBytes)
    {
        assert(privateKeyBytes != null) : "The parameter 'privateKeyBytes' should not be null.";
        assert(privateKeyBytes.length != 0) : "The parameter 'privateKeyBytes' should not be empty.";
        

        String algorithmName = getAlgorithmName();

        try 
        {
            KeyFactory kf = KeyFactory.getInstance(algorithmName);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(privateKeyBytes);
            
            PrivateKey privateKey = kf.generatePrivate(spec);
            return privateKey;
        } 
        catch (NoSuchAlgorithmException e)
        { 
            throw new CannotPerformOperationException("Error -  Not able to locate the privay key algorithm - " + algorithmName, e);
        } 
        catch (InvalidKeySpecException e)
        {
            throw new CannotPerformOperationException("Error - Bad Private key",
                                                      e);
        }
    }
    
    /**
     * Decodes an X.509 SubjectPublicKeyInfo encoding with the same key algorithm name used for
     * private keys, so a key pair must come from the one algorithm configured on this instance.
     */
    private PublicKey generatePublicKeyFromBytes(final byte[] publicKeyBytes)
    {
        assert(publicKeyBytes != null) : "The parameter 'publicKeyBytes' should not be null.";
        assert(publicKeyBytes.length != 0) : "The parameter 'publicKeyBytes' should not be empty.";
        

        String algorithmName = getAlgorithmName();

        try 
        {
            KeyFactory kf = KeyFactory.getInstance(algorithmName);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(publicKeyBytes);
            
            PublicKey publicKey = kf.generatePublic(spec);
            
            return (publicKey);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new CannotPerformOperationException("Error -  Not able to locate the privay key algorithm - " + algorithmName, e);
        } 
        catch (InvalidKeySpecException e)
        {
            throw new CannotPerformOperationException("Error - Bad Public key",
                                                      e);
        }
    }

    // The different sections in the payload
    private static final int SECTION_COUNT = 3;
    
    // Define the constants for indexes into the split data
    private static final int ALGORITHM_INDEX = 0;
    /**
     * Token positions match the append order in sign: crypto key, version, then signature.
     */
    private static final int VERSION_INDEX = 1;
    private static final int SIGN_INDEX = 2;
    
    /**
     * Used to build payloads in sign; it must name the same character that DELIMITER_REGX matches
     * when verify splits them.
     */
    private static final char DELIMITER = '|';
    /**
     * Escaped because a bare pipe is regex alternation of two empty patterns, which would split
     * the payload between every character.
     */
    private static final String DELIMITER_REGX = "\\|";

}
