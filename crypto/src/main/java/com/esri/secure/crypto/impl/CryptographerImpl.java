/*
 * Performs password-based symmetric encryption where the key comes from fixed password, salt and
 * iteration values held by the class, not from the key bytes callers pass. init must run first: it
 * records the base settings and derives the shared key and parameter spec that encrypt and decrypt
 * both read. encrypt returns the ciphertext as base64 text bytes, and decrypt expects that same
 * form. generateSecretKeyBytes returns the bytes of a random UUID string, which nothing else here
 * consumes.
 */
package com.esri.secure.crypto.impl;

import com.esri.secure.crypto.SymmetricCrypto;

import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class CryptographerImpl extends BaseCryptoImpl implements SymmetricCrypto
{
   // Salt
   private final byte[] _salt = { 0x00, 0x00, 0x00, 0x00, 0x00,
      0x00, 0x00, 0x00 };

   // Iteration count
   private final int _iterations = 1023;

   // Password used to derive the secret key
   private final char[]   _pass = "PLACEHOLDER_PASSWORD".toCharArray();

   private final String _algorithmName = "PBEWithMD5AndDES";
   /**
    * Built from the name, then handed to the base class so getAlgorithmTransformation returns it
    * for Cipher.getInstance.
    */
   private final String _algorithmTransformation = _algorithmName + "/CBC/PKCS5Padding";

   /**
    * Both are assigned only in init and reused by every encrypt and decrypt call.
    */
   private PBEParameterSpec _ps;
   private SecretKey        _key;

   public CryptographerImpl()
   {}


   /*
    ** The algorithm name, transformation, key size and IV size parameters are ignored; this crypto uses its own fixed values.
    */
   @Override
   public void init( final String cryptoKey,
                     final String version,
                     final String algorithmName,
                     final String algorithmTransformation,
                     final int keyBitSize,
                     final int ivByteSize )
   {
      // Passes this class's own fixed name and transformation so the base getters report them; the
      // base call also rejects an empty cryptoKey or version and sets the initialized flag.
      super.init( cryptoKey, version, _algorithmName, _algorithmTransformation );

      try {
         _ps = new PBEParameterSpec( _salt, _iterations );

         SecretKeyFactory kf = SecretKeyFactory.getInstance( _algorithmName );
         _key = kf.generateSecret( new PBEKeySpec( _pass ) );
      }
      catch ( Exception e ) {
         // Any checked failure from key derivation is rethrown as an unchecked SecurityException
         // carrying only the message text.
         throw new SecurityException( "Could not initialize Cryptographer: " + e.getMessage() );
      }
   }


   /*
    ** The encrypted bytes are the base64 encoded encrypted data.
    ** The secret key parameter is not used.
    */
   @Override
   public byte[] encrypt( final byte[] clearBytes, final byte[] secretKeyBytes )
   {
      final boolean isInitialized = isInitialized();

      if ( !isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized.  Call init(...)." );
      }


      if ( ( clearBytes == null ) || ( clearBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The parameter 'clearBytes' must not be null or empty." );
      }

      try {
         // A new Cipher is created for each call, so concurrent calls share no cipher state.
         final Cipher encryptCipher = Cipher.getInstance( getAlgorithmTransformation() );

         encryptCipher.init( Cipher.ENCRYPT_MODE, _key, _ps );

         // Encrypt
         final byte[] encryptedBytes = encryptCipher.doFinal( clearBytes );

         // Encode bytes to base64 to get a string
         final byte[] encodedBytes = Base64.encode( encryptedBytes );


         // Each encoded byte is widened to a char and then re-encoded with the platform charset;
         // for ASCII base64 output this leaves the bytes unchanged.
         final StringBuffer sb = new StringBuffer( encodedBytes.length );

         for ( int i = 0; i < encodedBytes.length; i++ ) {
            sb.append( (char) encodedBytes[ i ] );
         }

         return sb.toString().getBytes();
      }
      catch ( Exception e ) {
         throw new SecurityException( "Could not encrypt: " + e.getMessage() );
      }
   }


   /*
    ** The encryptedBytes must be the base64 encoded encrypted data.
    ** The secret key parameter is not used.
    */
   @Override
   public byte[] decrypt( final byte[] encryptedBytes, final byte[] secretKeyBytes )
   {
      final boolean isInitialized = isInitialized();

      if ( !isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized.  Call init(...)." );
      }


      if ( ( encryptedBytes == null ) || ( encryptedBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The parameter 'encryptedBytes' must not be null or empty." );
      }


      try {
         final Cipher decryptCipher = Cipher.getInstance( getAlgorithmTransformation() );

         decryptCipher.init( Cipher.DECRYPT_MODE, _key, _ps );

         // Decode base64 to get bytes
         final byte[] decodedBytes = Base64.decode( encryptedBytes );


         // Decrypt
         final byte[] utf8 = decryptCipher.doFinal( decodedBytes );

         // The decrypted bytes are returned as is, with no charset decoding.
         return utf8;
      }
      catch ( Exception e ) {
         // A wrong key, corrupted ciphertext or bad padding all surface here as SecurityException.
         throw new SecurityException( "Could not decrypt: " + e.getMessage() );
      }
   }


   @Override
   public byte[] generateSecretKeyBytes()
   {
      final boolean isInitialized = isInitialized();

      if ( !isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized." );
      }


      // A UUID string is 36 ASCII characters, so this yields 36 bytes.
      final String uuidString = UUID.randomUUID().toString();

      final byte[] uuidBytes = uuidString.getBytes();

      return uuidBytes;
   }
}
