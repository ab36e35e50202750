package com.esri.secure.crypto.impl;

import com.esri.secure.crypto.AsymmetricCrypto;
import com.esri.secure.crypto.CannotPerformOperationException;
import com.esri.secure.crypto.CryptoToolkit;
import com.esri.secure.crypto.InvalidEncryptionException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/*
 ** The asymmetric crypto uses the combination of a public key and private key to encrypt and decrypt data.
 */
public class AsymmetricCryptoImpl extends BaseCryptoImpl implements AsymmetricCrypto {

   //Index in the encrypted text where the crypto-key is located
   private static final int CRYPTO_KEY_INDEX = 0;

   //Index in the encrypted text where the version is located
   private static final int VERSION_INDEX = 1;

   //Index in the encrypted text where the encrypted data is located
   private static final int DATA_INDEX = 2;



   private static final String DELIMITER = "|";
   private static final String DELIMITER_REGX = "\\|";


   private int _keyBitSize;


   @Override
   public void init( final String cryptoKey,
                     final String version,
                     final String algorithmName,
                     final String algorithmTransformation,
                     final int keyBitSize )
   {
      //The key size must be a multiple of 8; it is used as the key size of the key pair generator
      if ( ( keyBitSize % 8 ) != 0 ) {
         throw new IllegalArgumentException( "The 'keyByteSize' must be a value divisible by 8 - 8, 16, 32, 64, 128, etc." );
      }


      super.init( cryptoKey, version, algorithmName, algorithmTransformation );

      _keyBitSize = keyBitSize;
   }



   /*
    ** The encrypted bytes will have the form:
    **    (cryptoKey) | (version) | encrypted data
    */
   @Override
   public byte[] encrypt( final byte[] clearBytes,
                          final byte[] publicKeyBytes )
   {
      final boolean isInitialized = isInitialized();


      if ( !isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized." );
      }

      if ( ( clearBytes == null ) || ( clearBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The param 'inpBytes' must not be null or empty." );
      }

      if ( ( publicKeyBytes == null ) || ( publicKeyBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The param 'publicKeyBytes' must not be null or empty." );
      }

      final PublicKey publicKey = generatePublicKeyFromBytes( publicKeyBytes );


      if ( !getAlgorithmName().equals( publicKey.getAlgorithm() ) ) {
         throw new IllegalArgumentException( "The param 'publicKeyText' must use the RSA algorithm not " + publicKey.getAlgorithm() );
      }


      //The returned cipher is not thread safe
      final Cipher cipher = getCipher();


      //Initialize the encryption
      try {
         cipher.init( Cipher.ENCRYPT_MODE, publicKey );
      }
      catch ( InvalidKeyException ex ) {
         throw new CannotPerformOperationException( "Error: In decrypt, Cipher.init resulted in error.", ex );
      }



      //Encrypt the clear bytes
      byte[] encryptedBytes;

      try {
         encryptedBytes = cipher.doFinal( clearBytes );
      }
      catch ( IllegalBlockSizeException | BadPaddingException ex ) {
         throw new CannotPerformOperationException( "Error: In decrypt, Cipher.doFinal resulted in error.", ex );
      }



      //Base64 encode the encrypted bytes so they can be embedded in the text form
      final String base64EncryptedData = CryptoToolkit.toBase64( encryptedBytes );



      /*
       ** The encrypted bytes will have the form:
       **    (cryptoKey) | (version) | encrypted data
       */
      final StringBuilder builder = new StringBuilder();

      builder.append( getCryptoKey() );
      builder.append( DELIMITER );
      builder.append( getVersion() );
      builder.append( DELIMITER );
      builder.append( base64EncryptedData );

      final byte[] encryptedData = builder.toString().getBytes();



      wipeByteArray( encryptedBytes );


      //The encrypted data includes the crypto-key, version, and data
      return encryptedData;
   }



   @Override
   public byte[] decrypt( final byte[] encryptedBytes,
                          final byte[] privateKeyBytes )
      throws InvalidEncryptionException
   {
      final boolean isInitialized = isInitialized();

      final PrivateKey privateKey = generatePrivateKeyFromBytes( privateKeyBytes );


      if ( !isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized." );
      }

      if ( ( encryptedBytes == null ) || ( encryptedBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The param 'encryptedBytes' must not be null or empty." );
      }

      if ( ( privateKeyBytes == null ) || ( privateKeyBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The param 'privateKeyBytes' must not be null." );
      }


      if ( !getAlgorithmName().equals( privateKey.getAlgorithm() ) ) {
         throw new IllegalArgumentException( "The param 'privateKeyText' must use the RSA algorithm not " + privateKey.getAlgorithm() );
      }


      /*
       ** The encrypted bytes will have the form:
       **    (cryptoKey) | (version) | encrypted data
       */
      final String encryptedText = new String( encryptedBytes );

      /*
       ** Split the encrypted data into sections.
       ** The first section is the crypto-key, the second is the version, and the third is the data.
       */
      final String tokens[] = encryptedText.split( DELIMITER_REGX );

      if ( tokens.length != 3 ) {
         //Too few arguments.
         throw new InvalidEncryptionException( "Invalid encryption: too few arguments" );
      }


      //Verify that the expected cryptoKey matches the decrypted cryptoKey
      final String cryptoKey = tokens[ CRYPTO_KEY_INDEX ];

      if ( !cryptoKey.equals( getCryptoKey() ) ) {
         throw new InvalidEncryptionException( "Invalid encryption: invalid crypto-key" );
      }



      //Verify that the expected version matches the decrypted version
      final String version = tokens[ VERSION_INDEX ];

      if ( !version.equals( getVersion() ) ) {
         throw new InvalidEncryptionException( "Invalid encryption: invalid version" );
      }



      /*
       ** The data index location contains the encrypted clear text that was encoded into
       ** base 64.  Now convert back to the encrypted bytes.
       */
      final String base64EncryptedData = tokens[ DATA_INDEX ];

      final byte[] encryptedDataBytes = CryptoToolkit.fromBase64( base64EncryptedData );


      assert ( ( tokens != null ) && ( tokens.length == 3 ) ) : "The created tokens are empty or not equal to 3 items.";


      //The returned cipher is not thread safe
      final Cipher cipher = getCipher();


      //Initialize the decryption
      try {
         cipher.init( Cipher.DECRYPT_MODE, privateKey );
      }
      catch ( InvalidKeyException ex ) {
         throw new CannotPerformOperationException( "Error: In decrypt, Cipher.init resulted in error.", ex );
      }



      //Decrypt the data
      byte[] clearBytes;

      try {
         clearBytes = cipher.doFinal( encryptedDataBytes );

      }
      catch ( IllegalBlockSizeException | BadPaddingException ex ) {
         throw new CannotPerformOperationException( "Error: In decrypt, Cipher.doFinal resulted in error.", ex );
      }


      wipeByteArray( encryptedDataBytes );


      return clearBytes;
   }



   @Override
   public AsymmetricCrypto.CryptoKeyPair generateKeyPair()
   {
      final boolean isInitialized = isInitialized();

      if ( !isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized." );
      }


      final AsymmetricCrypto.CryptoKeyPair keyPair = new CryptoKeyPairImpl( getAlgorithmName(), _keyBitSize );

      return keyPair;
   }



   /*
    ** Use in decryption of text:
    **    Create the private key from the bytes.  First convert the private key bytes into a
    **    PKCS8EncodedKeySpec.  Then use the spec in the KeyFactory to generate the private key.
    */
   private PrivateKey generatePrivateKeyFromBytes( final byte[] privateKeyBytes )
   {
      if ( ( privateKeyBytes == null ) || ( privateKeyBytes.length == 0 ) ) {
         throw new IllegalArgumentException( "The param 'privateKeyBytes' must not be null." );
      }


      KeyFactory kf;

      try {
         kf = KeyFactory.getInstance( getAlgorithmName() );
      }
      catch ( NoSuchAlgorithmException ex ) {
         throw new CannotPerformOperationException( "Error: In generatePrivateKeyFromBytes, KeyFactory.getInstance resulted in error.", ex );
      }



      //Construct the PKCS8 encoded key from the bytes.
      final PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec( privateKeyBytes );


      PrivateKey privateKey;

      //Generate the private key from the encoded key spec
      try {
         privateKey = kf.generatePrivate( spec );
      }
      catch ( InvalidKeySpecException ex ) {
         throw new CannotPerformOperationException( "Error: In generatePrivateKeyFromBytes, KeyFactory.generatePrivate resulted in error.", ex );
      }



      //Wipe the private key bytes in a best effort to clear them from heap
      wipeByteArray( privateKeyBytes );


      return privateKey;
   }



   /*
    ** Use in encryption of text:
    **    Create the public key from the bytes.  First convert the public key bytes into an
    **    X509EncodedKeySpec.  Then use the spec in the KeyFactory to generate the public key.
    */
   private PublicKey generatePublicKeyFromBytes( final byte[] publicKeyBytes )
   {
      KeyFactory kf;

      try {
         kf = KeyFactory.getInstance( getAlgorithmName() );
      }
      catch ( NoSuchAlgorithmException ex ) {
         throw new CannotPerformOperationException( "Error: In generatePublicKeyFromBytes, KeyFactory.getInstance resulted in error.", ex );
      }


      //Construct X509 encoded key from the bytes.
      final X509EncodedKeySpec spec = new X509EncodedKeySpec( publicKeyBytes );


      PublicKey publicKey;

      //Generate the public key from the encoded key spec
      try {
         publicKey = kf.generatePublic( spec );
      }
      catch ( InvalidKeySpecException ex ) {
         throw new CannotPerformOperationException( "Error: In generatePublicKeyFromBytes, KeyFactory.generatePublic resulted in error.", ex );
      }


      return publicKey;
   }



   private class CryptoKeyPairImpl implements AsymmetricCrypto.CryptoKeyPair
   {
      private final PrivateKey _privateKey;
      private final PublicKey  _publicKey;

      //Generate a key pair for use in asymmetric crypto
      private CryptoKeyPairImpl( final String algorithmName, final int keySize )
      {
         KeyPairGenerator keyPairGen;

         try {
            keyPairGen = KeyPairGenerator.getInstance( algorithmName );
         }
         catch ( NoSuchAlgorithmException ex ) {
            throw new CannotPerformOperationException( "Error: In CryptoKeyPair, KeyPairGenerator.getInstance resulted in error.", ex );
         }


         keyPairGen.initialize( keySize );


         final KeyPair keyPair = keyPairGen.generateKeyPair();

         _privateKey = keyPair.getPrivate();
         _publicKey = keyPair.getPublic();
      }


      @Override
      public byte[] getPrivateKeyBytes()
      {
         return _privateKey.getEncoded();
      }

      @Override
      public byte[] getPublicKeyBytes()
      {
         return _publicKey.getEncoded();
      }
   }
}
