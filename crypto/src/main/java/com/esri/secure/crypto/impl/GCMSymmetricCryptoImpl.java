package com.esri.secure.crypto.impl;

import com.esri.secure.crypto.CannotPerformOperationException;
import com.esri.secure.crypto.CryptoToolkit;
import com.esri.secure.crypto.InvalidEncryptionException;
import com.esri.secure.crypto.SymmetricCrypto;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GCMSymmetricCryptoImpl extends BaseCryptoImpl implements SymmetricCrypto
{
   private static final SecureRandom SECURE_RANDOM = new SecureRandom();

   private static final int SECTION_COUNT = 4;

   //Index in the encrypted text where the crypto-key is located
   private static final int CRYPTO_KEY_INDEX = 0;

   //Index in the encrypted text where the version is located
   private static final int VERSION_INDEX = 1;

   //Index in the encrypted text where the iv data is located
   private static final int IV_INDEX = 2;

   //Index in the encrypted text where the data is located
   private static final int DATA_INDEX = 3;

   private static final String DELIMITER = "|";
   private static final String DELIMITER_REGX = "\\|";


   private int _keyBitSize;
   private int _ivByteSize;


   private static final int GCM_TAG_BIT_LENGTH = 128;


   @Override
   public void init( final String cryptoKey,
                     final String version,
                     final String algorithmName,
                     final String algorithmTransformation,
                     final int keyBitSize,
                     final int ivByteSize )
   {
      if ( ( keyBitSize <= 0 ) || ( ( keyBitSize % 8 ) != 0 ) ) {
         throw new IllegalArgumentException( "The 'keyByteSize' must be a value divisible by 8 - 8, 16, 32, 64, 128, etc." );
      }

      super.init( cryptoKey, version, algorithmName, algorithmTransformation );

      _keyBitSize = keyBitSize;
      _ivByteSize = ivByteSize;
   }



   /*
    ** The encrypted bytes will have the form:
    **    (cryptoKey) | (version) | (iv data - base 64 encoded) | (encrypted data - base 64 encoded)
    */
   @Override
   public byte[] encrypt( final byte[] clearBytes,
                          final byte[] secretKeyBytes )
   {
      final boolean isInitialized = isInitialized();

      if ( !isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized." );
      }

      if ( ( clearBytes == null ) || ( clearBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The param 'clearBytes' must not be null or empty." );
      }

      if ( ( secretKeyBytes == null ) || ( secretKeyBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The param 'secretKeyText' must not be null or empty." );
      }


      //Create an array with the IV size requested at init.
      final byte ivDataBytes[] = new byte[ _ivByteSize ];

      //Fill the IV from the secure random generator; an IV must not be reused with the same key.
      SECURE_RANDOM.nextBytes( ivDataBytes );

      final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec( GCM_TAG_BIT_LENGTH, ivDataBytes );


      //Create the secret key from the bytes provided using the configured algorithm.
      final SecretKey secretKey = new SecretKeySpec( secretKeyBytes, getAlgorithmName() );


      //Get the cipher for the configured transformation
      final Cipher cipher;


      try {
         cipher = Cipher.getInstance( getAlgorithmTransformation() );
      }
      catch ( NoSuchAlgorithmException | NoSuchPaddingException ex ) {
         throw new CannotPerformOperationException( "Error: In encrypt, Cipher.getInstance resulted in error.", ex );
      }


      //init this cipher for a encrypt cipher with the secret key
      try {
         cipher.init( Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec );
      }
      catch ( InvalidKeyException | InvalidAlgorithmParameterException ex ) {
         throw new CannotPerformOperationException( "Error: In encrypt, Cipher.init resulted in error.", ex );
      }



      //Encrypt the clear bytes
      byte[] encryptedDataBytes;

      try {
         encryptedDataBytes = cipher.doFinal( clearBytes );
      }
      catch ( IllegalBlockSizeException | BadPaddingException ex ) {
         throw new CannotPerformOperationException( "Error: In encrypt, Cipher.doFinal resulted in error.", ex );
      }


      /*
       ** The encrypted bytes will have the form:
       **    (cryptoKey) | (version) | (iv data - base 64 encoded) | (encrypted data - base 64 encoded)
       ** The crypto-key, version, IV, and encrypted data positions will be used to verify and decrypt data.
       */
      StringBuilder builder = new StringBuilder();

      builder.append( getCryptoKey() );
      builder.append( DELIMITER );
      builder.append( getVersion() );
      builder.append( DELIMITER );
      builder.append( CryptoToolkit.toBase64( ivDataBytes ) );
      builder.append( DELIMITER );
      builder.append( CryptoToolkit.toBase64( encryptedDataBytes ) );

      final byte[] encryptedData = builder.toString().getBytes();


      //The encrypted data includes the crypto-key, version, IV data and encrypted data
      return encryptedData;
   }


   /*
    ** The encrypted bytes must be in the form:
    **    (cryptoKey) | (version) | (iv data - base 64 encoded) | (encrypted data - base 64 encoded)
    */
   @Override
   public byte[] decrypt( final byte[] encryptedBytes,
                          final byte[] secretKeyBytes )
      throws InvalidEncryptionException
   {
      final boolean isInitialized = isInitialized();

      if ( !isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized." );
      }

      if ( ( encryptedBytes == null ) || ( encryptedBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The param 'encryptedBytes' must not be null or empty." );
      }

      if ( ( secretKeyBytes == null ) || ( secretKeyBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The param 'secretKeyBytes' must not be null or empty." );
      }



      /*
       ** The encrypted bytes must be in the form:
       **    (cryptoKey) | (version) | (iv data - base 64 encoded) | (encrypted data - base 64 encoded)
       */
      String encryptedText = new String( encryptedBytes );

      /*
       ** Split the encrypted data into sections.
       ** The first section is the crypto-key, the second is the version, the third is the IV data, and the fourth is the data.
       */
      String tokens[] = encryptedText.split( DELIMITER_REGX );

      if ( tokens.length != SECTION_COUNT ) {
         //Too few arguments.
         throw new InvalidEncryptionException( "Invalid encryption: too few arguments" );
      }


      //Verify that the expected cryptoKey matches the decrypted cryptoKey
      String expectedCryptoKey = getCryptoKey();
      String cryptoKey = tokens[ CRYPTO_KEY_INDEX ];

      if ( !expectedCryptoKey.equals( cryptoKey ) ) {
         throw new InvalidEncryptionException( "Invalid encryption: invalid crypto-key" );
      }



      //Verify that the expected version matches the decrypted version
      String expectedVersion = getVersion();
      String version = tokens[ VERSION_INDEX ];

      if ( !expectedVersion.equals( version ) ) {
         throw new InvalidEncryptionException( "Invalid encryption: invalid version" );
      }


      //Create the secret key from the bytes provided using the configured algorithm.
      final SecretKey secretKey = new SecretKeySpec( secretKeyBytes, getAlgorithmName() );


      /*
       ** The iv data index location contains the GCM initialization vector bytes that was encoded into base
       ** 64 so is a string.  Now convert back to the IV bytes.
       */
      byte ivDataBytes[] = CryptoToolkit.fromBase64( tokens[ IV_INDEX ] );

      final GCMParameterSpec gcmParameterSpec = new GCMParameterSpec( GCM_TAG_BIT_LENGTH, ivDataBytes );


      //Get the cipher for the configured transformation
      final Cipher cipher;

      try {
         cipher = Cipher.getInstance( getAlgorithmTransformation() );
      }
      catch ( NoSuchAlgorithmException | NoSuchPaddingException ex ) {
         throw new CannotPerformOperationException( "Error: In encrypt, Cipher.getInstance resulted in error.", ex );
      }


      //init this cipher for a decrypt cipher with the secret key
      try {
         cipher.init( Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec );
      }
      catch ( InvalidKeyException | InvalidAlgorithmParameterException ex ) {
         throw new CannotPerformOperationException( "Error: In decrypt, Cipher.init resulted in error.", ex );
      }



      /*
       ** The data index location contains the encrypted clear text that was encoded into
       ** base 64.  Now convert back to the encrypted clear text bytes.
       */
      byte[] encryptedDataBytes = CryptoToolkit.fromBase64( tokens[ DATA_INDEX ] );


      //Decrypt the data
      byte[] clearBytes;

      try {
         clearBytes = cipher.doFinal( encryptedDataBytes );
      }
      catch ( IllegalBlockSizeException | BadPaddingException ex ) {
         throw new CannotPerformOperationException( "Error: In decrypt, Cipher.doFinal resulted in error.", ex );
      }


      return clearBytes;
   }


   @Override
   public byte[] generateSecretKeyBytes()
   {
      final boolean isInitialized = isInitialized();

      if ( !isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized." );
      }


      final String keyName = getAlgorithmName();

      KeyGenerator keyGen;

      try {
         keyGen = KeyGenerator.getInstance( keyName );
      }
      catch ( NoSuchAlgorithmException ex ) {
         throw new CannotPerformOperationException( "Error: In generateSecretKeyBytes, KeyGenerator.getInstance resulted in error.", ex );
      }


      keyGen.init( _keyBitSize );


      SecretKey secKey = keyGen.generateKey();

      byte[] secKeyBytes = secKey.getEncoded();

      return secKeyBytes;
   }
}
