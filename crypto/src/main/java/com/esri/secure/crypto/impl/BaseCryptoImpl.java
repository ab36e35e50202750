package com.esri.secure.crypto.impl;

import com.esri.secure.crypto.CannotPerformOperationException;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public abstract class BaseCryptoImpl {

   private String _cryptoKey;
   private String _version;
   private String _algorithmTransformation;

   private boolean _isInitialized = false;
   private String _algorithmName;



   protected BaseCryptoImpl()
   {}


   /**
    * Initialize the crypto with a crypto-key to identify the calling application, the version of the crypto the application expects to
    * use, the algorithm name, and the algorithm transformation.
    * <p>
    * The crypto-key is embedded within the encrypted data produced by the subclasses that use it.  Only a crypto with the same
    * crypto-key that was used to encrypt the data can decrypt the data.
    * <p>
    * The version is embedded the same way, so data encrypted with one version cannot be decrypted by a crypto using another version.
    *
    *
    * @param cryptoKey
    *           <i>Required</i> The crypto-key is used to identify the calling application when embedding the crypto-key within the
    *           encrypted data.  This value cannot be null or empty.
    * @param version
    *           <i>Required</i> The version that the crypto uses.  Only the same version can decrypt data encrypted by that version.
    *           This value cannot be null or empty.
    * @param algorithmName
    *           The algorithm name used to encrypt and decrypt.  Only the same algorithm can be used to decrypt data that
    *           was encrypted using the same algorithm.
    * @param algorithmTransformation
    *           <i>Required</i> The algorithm transformation used to encrypt and decrypt.  Only the same transformation can be used to
    *           decrypt data that was encrypted using the same transformation.  This value cannot be null or empty.
    */
   public void init( final String cryptoKey,
                     final String version,
                     final String algorithmName,
                     final String algorithmTransformation )
   {
      if ( ( cryptoKey == null ) || ( cryptoKey.length() == 0 ) ) {
         throw new IllegalArgumentException( "The parameter 'cryptoKey' must not be null or empty." );
      }

      if ( ( version == null ) || ( version.length() == 0 ) ) {
         throw new IllegalArgumentException( "The parameter 'version' must not be null or empty." );
      }

      if ( ( algorithmTransformation == null ) || ( algorithmTransformation.length() == 0 ) ) {
         throw new IllegalArgumentException( "The parameter 'algorithmName' must not be null or empty." );
      }


      _cryptoKey = cryptoKey;
      _version = version;
      _algorithmName = algorithmName;
      _algorithmTransformation = algorithmTransformation;

      _isInitialized = true;
   }


   protected boolean isInitialized()
   {
      return _isInitialized;
   }


   public String getCryptoKey()
   {
      if ( !_isInitialized ) {
         throw new IllegalStateException( "This crypto has not been initialized.  Call init(config)." );
      }


      return _cryptoKey;
   }

   public String getVersion()
   {
      if ( !_isInitialized ) {
         throw new IllegalStateException( "This crypto has not been initialized.  Call init(config)." );
      }


      return _version;
   }


   public String getAlgorithmTransformation()
   {
      if ( !_isInitialized ) {
         throw new IllegalStateException( "The crypto has not been initialized.  Call init(config)." );
      }


      return _algorithmTransformation;
   }



   /*
    ** Wipe the contents of this sensitive byte array on a best effort basis.
    */
   protected void wipeByteArray( final byte[] data )
   {
      final int length = data.length;

      for ( int i = 0; i < length; i++ ) {
         data[ i ] = 0;
      }
   }



   public String getAlgorithmName()
   {
      return _algorithmName;
   }





   protected Cipher getCipher()
   {
      final String cipherTransformationName = getAlgorithmTransformation();

      Cipher cipher;

      try {
         cipher = Cipher.getInstance( cipherTransformationName );
      }
      catch ( NoSuchAlgorithmException | NoSuchPaddingException ex ) {
         throw new CannotPerformOperationException( "Error: In getCipher, Cipher.getInstance resulted in error.", ex );
      }


      return cipher;
   }
}
