package com.esri.secure.crypto;

import com.esri.secure.crypto.impl.XMLDocumentConfigHandlerImpl;

import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Provides the ability to interact with various types of cryptographic functionality.
 * The <code>com.esri.secure.crypto.CryptoToolkit</code> class uses a configuration
 * XML document for defining the cyphers and their associated configuration.
 * 
 * The <code>com.esri.secure.crypto.CryptoToolkit</code> class is implemented using
 * the 'singleton' design pattern.
 *
 */
public class CryptoToolkit {

	private final ConfigHandler _configHandler =
			new XMLDocumentConfigHandlerImpl();
	
	private static final String DELIMITER_REGX = "\\|";
	private static final List<String> SUPPORTED_PROVIDERS = new ArrayList<String>();
	private static final List<String> SUPPORTED_ALGORITHMS = new ArrayList<String>();

	private static volatile CryptoToolkit instance;

	private static final String DEFAULT_CONFIG_FILENAME = "crypto-toolkit.xml";

	public interface ConfigHandler {
		public Map<String,AsymmetricCrypto> getAsymmetricMap();
		public Map<String,SymmetricCrypto> getSymmetricMap();
		public Map<String,HashCrypto> getHashMap();
		public Map<String,SignatureCrypto> getSignatureMap();
		public boolean load( final InputStream inputStream );
		public String getKeyName( final String cryptoKey, final String version );
	}

	static {
		buildProviderAndAlgorithmLists();
	}

	private CryptoToolkit() { /* do nothing */ }

	/**
	 * Provides the ability to obtain the instance of the <code>CryptoToolkit</code>
	 * class using a default configuration file resource name.  This method will
	 * lazy initialize the instance reference of <code>CryptoToolkit</code> using
	 * the default configuration file name.  The default configuration file name
	 * is "crypto-toolkit.xml".
	 * 
	 * To load the configuration from another source, use
	 * <code>getInstance(InputStream)</code>.
	 * 
	 * @see {@link ClassLoader}
	 * @see #getInstance(InputStream)
	 * 
	 */
	public static CryptoToolkit getInstance() {
		if( instance == null ) {
			InputStream inputStream = null;
			try {
				final ClassLoader classLoader =
						CryptoToolkit.class.getClassLoader();
				inputStream = classLoader.getResourceAsStream(DEFAULT_CONFIG_FILENAME);
				return CryptoToolkit.getInstance(inputStream);
			} finally {
				if( inputStream != null ) {
					try { inputStream.close(); } catch(final IOException ex) { /* Ignored */ }
				}
			}
		}
		return instance;
	}

	public static CryptoToolkit getInstance( final InputStream inputStream ) {
		if( instance == null ) {
			synchronized (CryptoToolkit.class) { //instance will be created at request time
				if( instance == null ) {
					final CryptoToolkit toolkit = new CryptoToolkit();
					toolkit.load(inputStream);
					instance = toolkit; // published only once loaded
				}
			}
		}
		return instance;
	}
	
	private void load(final InputStream inputStream) {
		if( !_configHandler.load(inputStream) ) {
			throw new CannotPerformOperationException("The crypto toolkit configuration could not be loaded.");
		}
	}

	/**
	 * Provides the list of supported algorithms for the underlying JVM.
	 * 
	 * IMPORTANT NOTE:  The list of algorithms is dependent upon which security
	 * providers are installed for the underlying JVM.  Therefore, when deploying
	 * code using the crypto package, please ensure the supported algorithms on
	 * the host OS (JVM) match those used for writing and testing the code.
	 * 
	 * @return List of <code>java.lang.String</code> representing all of the
	 * 	supported cryptographic algorithms for the underlying (or deployed to)
	 * 	host OS.
	 */
	public List<String> getSupportedAlgorithms() {
		return new ArrayList<String>(SUPPORTED_ALGORITHMS);
	}

	/**
	 * Provides the list of supported security providers for the underlying JVM.
	 * 
	 * IMPORTANT NOTE:  The list of providers is dependent upon which security
	 * providers and Java version are installed for the underlying JVM.  Therefore,
	 * when deploying code using the crypto package, please ensure the supported
	 * providers on the host OS (JVM) match those used for writing and testing the
	 * code.
	 * 
	 * @return List of <code>java.lang.String</code> representing all of the
	 * 	supported cryptographic providers for the underlying (or deployed to)
	 * 	host OS.
	 */
	public List<String> getSupportedProviders() {
		return new ArrayList<String>(SUPPORTED_PROVIDERS);
	}

	/**
	 * Provides the ability to get an instance of an symmetric-key cyphener.
	 * 
	 * @param cryptoKey A <code>java.lang.String</code> representing the configured
	 * 	"crypto-key" element.
	 * @param version A <code>java.lang.String</code> representing the configured
	 *  "version" element.
	 * @return An instance of <code>SymmetricCrypto</code> that has been initialized.
	 * 
	 */
	public SymmetricCrypto getSymmetricCrypto( final String cryptoKey, final String version ) {
	    if( cryptoKey == null || cryptoKey.length() == 0 ) {
			throw new IllegalArgumentException("The parameter 'cryptoKey' must not be null or empty.");
		}
	    if( version == null || version.length() == 0 ) {
			throw new IllegalArgumentException("The parameter 'version' must not be null or empty.");
		}	    
	    final String keyName = _configHandler.getKeyName(cryptoKey, version);
	    SymmetricCrypto crypto = _configHandler.getSymmetricMap().get(keyName);
		return crypto;
	}

	/**
	 * Provides the ability to get an instance of an asymmetric-key cyphener.
	 * 
	 * @param cryptoKey A <code>java.lang.String</code> representing the configured
	 * 	"crypto-key" element.
	 * @param version A <code>java.lang.String</code> representing the configured
	 *  "version" element.
	 * @return An instance of <code>AsymmetricCrypto</code> that has been initialized.
	 * 
	 */
	public AsymmetricCrypto getAsymmetricCrypto( final String cryptoKey, final String version ) {
	    if( cryptoKey == null || cryptoKey.length() == 0 ) {
			throw new IllegalArgumentException("The parameter 'cryptoKey' must not be null or empty.");
		}
	    if( version == null || version.length() == 0 ) {
			throw new IllegalArgumentException("The parameter 'version' must not be null or empty.");
		}	    
	    final String keyName = _configHandler.getKeyName(cryptoKey, version);
	    AsymmetricCrypto crypto = _configHandler.getAsymmetricMap().get(keyName);
		return crypto;
	}
	
	/**
	 * Provides the ability to get an instance of one-way hashing object.
	 * 
	 * @param cryptoKey A <code>java.lang.String</code> representing the configured
	 * 	"crypto-key" element.
	 * @param version A <code>java.lang.String</code> representing the configured
	 *  "version" element.
	 * @return An instance of <code>HashCrypto</code> that has been initialized.
	 * 
	 */
	public HashCrypto getHashCrypto( final String cryptoKey, final String version ) {
	    if( cryptoKey == null || cryptoKey.length() == 0 ) {
			throw new IllegalArgumentException("The parameter 'cryptoKey' must not be null or empty.");
		}
	    if( version == null || version.length() == 0 ) {
			throw new IllegalArgumentException("The parameter 'version' must not be null or empty.");
		}	    
	    final String keyName = _configHandler.getKeyName(cryptoKey, version);
	    HashCrypto crypto = _configHandler.getHashMap().get(keyName);
		return crypto;
	}
	
	/**
	 * Provides the ability to verify the contents of "clear-text" bytes against the contents
	 * of hashed "cipher-text" bytes.
	 * 
	 * @param clearTextBytes byte[] representing the original (clear-text) bytes to be validated.
	 * @param hashCipherBytes byte[] representing the hashed cipher-text to be compared.
	 * @return true if the original contents match (verify the cipher contents).
	 * 
	 * @exception InvalidHashException - error that is thrown if there's a format problem with the
	 * 	hashed cipher-text.
	 * 
	 */
	public boolean verifyHash(final byte[] clearTextBytes, final byte[] hashCipherBytes) throws InvalidHashException {
	    if( clearTextBytes == null || clearTextBytes.length == 0 ) {
			throw new IllegalArgumentException("The parameter 'clearTextBytes' must not be null or empty.");
		}
	    if( hashCipherBytes == null || hashCipherBytes.length == 0 ) {
			throw new IllegalArgumentException("The parameter 'hashCipherBytes' must not be null or empty.");
		}	    
	    
	    // have to determine which algorithm was used to create this hash first and get the hash object
	    final String hashCipherString = new String(hashCipherBytes);

	    final String [] tokens = hashCipherString.split(DELIMITER_REGX);
	    
	    boolean isVerified = false;
	    if( tokens.length >= 2 ) {
	    	final String cryptoKey = tokens[0];
	    	final String version = tokens[1];	    	
	    	HashCrypto hashCrypto = getHashCrypto(cryptoKey, version);
	    	isVerified = hashCrypto != null && hashCrypto.verify(clearTextBytes, hashCipherBytes);
	    }
	    return isVerified;

	}

	/**
	 * Provides the ability to obtain a signature object based upon the configed 
	 * algorithm combinations.
	 * 
	 * @param cryptoKey A <code>java.langString</code> object representing the
	 * 	configured crypto-key.
	 * @param version A <code>java.langString</code> object representing the
	 * 	configured version.
	 * @return A <code>SignatureCrypto</code> object that has been initialized.
	 * 
	 */
	public SignatureCrypto getSignatureCrypto( final String cryptoKey, final String version ) {
	    if( cryptoKey == null || cryptoKey.length() == 0 ) {
			throw new IllegalArgumentException("The parameter 'cryptoKey' must not be null or empty.");
		}
	    if( version == null || version.length() == 0 ) {
			throw new IllegalArgumentException("The parameter 'version' must not be null or empty.");
		}	    
	    final String keyName = _configHandler.getKeyName(cryptoKey, version);
	    SignatureCrypto crypto = _configHandler.getSignatureMap().get(keyName);
		return crypto;
	}

	/**
	 * Decodes a URL-safe Base64 string using <code>java.util.Base64</code>.
	 * 
	 * @param base64String the URL-safe Base64 text to decode.
	 * @return the decoded bytes.
	 */
	public static byte[] fromBase64( final String base64String ) {
		if( base64String == null || base64String.length() == 0 ) {
			throw new IllegalArgumentException("The parameter 'base64String' must not be null or empty.");
		}

		  // Decoding base64 into a byte array
		    final Base64.Decoder base64 = Base64.getUrlDecoder();
		    return base64.decode(base64String);
	}

	/**
	 * Encodes bytes as a URL-safe Base64 string using <code>java.util.Base64</code>.
	 * 
	 * @param byteArray the bytes to encode.
	 * @return the URL-safe Base64 text.
	 */
	public static String toBase64( final byte [] byteArray ) {
		if( byteArray == null || byteArray.length == 0 ) {
			throw new IllegalArgumentException("The parameter 'byteArray' must not be null or empty.");
		}
		// Encoding byte array into base64
	    final Base64.Encoder base64 = Base64.getUrlEncoder();
	    return base64.encodeToString(byteArray);
	}

	static private void buildProviderAndAlgorithmLists() {
		final List<String> algorithms = new ArrayList<String>();
		final Provider [] providers = Security.getProviders();
		for( final Provider provider : providers ) {
			SUPPORTED_PROVIDERS.add(provider.toString());
			final StringBuilder builder = new StringBuilder();
			builder.append(provider.getName());
			builder.append(" :[ ");			
			final java.util.Set<Provider.Service> services =
					provider.getServices();
			for( final Provider.Service service : services ) {
				final String algorithm = service.getAlgorithm();
				if( !algorithms.contains(algorithm) ) {
					algorithms.add(algorithm); // only yank the algorithms not previously added
					builder.append(algorithm);
					builder.append(' ');
				}
			}
			builder.append("]");
			SUPPORTED_ALGORITHMS.add(builder.toString());
			algorithms.clear();
		}
	}
	
}
