/*
 * Parses a crypto configuration XML stream, creates each named crypto class by reflection,
 * initialises it from its child element values, and files it in one of four maps keyed by crypto
 * key and version. load drives the work: it walks every crypto element and hands each one to
 * addCrypto, which reads text through getText and numbers through getInt. Password hashes and data
 * hashes share the hash map. The maps are filled in place and handed out directly by the getters,
 * so callers see whatever load has added so far, and a second load adds to or overwrites entries
 * that have the same key name.
 */
package com.esri.secure.crypto.impl;

import com.esri.secure.crypto.AsymmetricCrypto;
import com.esri.secure.crypto.CannotPerformOperationException;
import com.esri.secure.crypto.CryptoToolkit;
import com.esri.secure.crypto.DataHashCrypto;
import com.esri.secure.crypto.HashCrypto;
import com.esri.secure.crypto.PasswordHashCrypto;
import com.esri.secure.crypto.SignatureCrypto;
import com.esri.secure.crypto.SymmetricCrypto;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 ** Reads the crypto toolkit configuration: each <crypto class="..."> element names the implementation class and holds
 ** the values its init method takes (crypto-key, version, algorithm-name, algorithm-transformation, key-bit-size,
 ** iv-byte-size, salt-byte-size, hash-byte-size, iterations).  The crypto is filed by the interface it implements.
 */
public class XMLDocumentConfigHandlerImpl implements CryptoToolkit.ConfigHandler
{
   /**
    * Joins crypto key and version into a map key; for example, key "gcm" and version "1" give
    * "gcm|1".
    */
   private static final String DELIMITER = "|";

   /**
    * The maps are never replaced, only filled by addCrypto, so references returned by the getters
    * stay live across later loads.
    */
   private final Map<String, SymmetricCrypto>  _symmetricMap = new HashMap<String, SymmetricCrypto>();
   private final Map<String, AsymmetricCrypto> _asymmetricMap = new HashMap<String, AsymmetricCrypto>();
   private final Map<String, HashCrypto>       _hashMap = new HashMap<String, HashCrypto>();
   private final Map<String, SignatureCrypto>  _signatureMap = new HashMap<String, SignatureCrypto>();


   @Override
   public Map<String, AsymmetricCrypto> getAsymmetricMap()
   {
      return _asymmetricMap;
   }

   @Override
   public Map<String, SymmetricCrypto> getSymmetricMap()
   {
      return _symmetricMap;
   }

   @Override
   public Map<String, HashCrypto> getHashMap()
   {
      return _hashMap;
   }

   @Override
   public Map<String, SignatureCrypto> getSignatureMap()
   {
      return _signatureMap;
   }


   @Override
   public String getKeyName( final String cryptoKey, final String version )
   {
      // String concatenation turns a null part into the text "null", so an element without a
      // version element is filed under a name such as "gcm|null".
      return cryptoKey + DELIMITER + version;
   }


   @Override
   public boolean load( final InputStream inputStream )
   {
      // Checked before parsing, so a missing stream gives IllegalArgumentException rather than a
      // wrapped parse failure.
      if ( inputStream == null ) {
         throw new IllegalArgumentException( "The parameter 'inputStream' must not be null." );
      }

      try {
         // The whole stream is parsed before any crypto is created, so malformed XML fails before
         // any map changes.
         final Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( inputStream );
         // getElementsByTagName searches all descendants in document order, so crypto elements are
         // found at any depth.
         final NodeList cryptoElements = document.getElementsByTagName( "crypto" );

         for ( int i = 0; i < cryptoElements.getLength(); i++ ) {
            // Cryptos filed before a failing element stay in the maps, because nothing is rolled
            // back.
            addCrypto( (Element) cryptoElements.item( i ) );
         }
      }
      catch ( ReflectiveOperationException | ParserConfigurationException | SAXException | IOException ex ) {
         throw new CannotPerformOperationException( "Error: In load, the crypto toolkit configuration could not be read.", ex );
      }

      // Every normal completion returns true; failures show up only as exceptions.
      return true;
   }


   /**
    * Builds one crypto from one element and chooses the init call by the first interface it
    * matches, in the order tested below.
    */
   private void addCrypto( final Element element ) throws ReflectiveOperationException
   {
      final String className = element.getAttribute( "class" );
      // A missing class attribute reads as an empty name, which fails with ClassNotFoundException;
      // a class without a no-argument constructor fails with NoSuchMethodException; load wraps
      // both.
      final Object crypto = Class.forName( className ).getDeclaredConstructor().newInstance();

      // Each value is null when its element is absent; only the init call for the matching type
      // uses it.
      final String cryptoKey = getText( element, "crypto-key" );
      final String version = getText( element, "version" );
      final String algorithmName = getText( element, "algorithm-name" );
      final String algorithmTransformation = getText( element, "algorithm-transformation" );
      final String keyName = getKeyName( cryptoKey, version );

      // The order matters: a class that implements several of these interfaces is filed only under
      // the first match, so one that is both SymmetricCrypto and SignatureCrypto lands only in the
      // symmetric map.
      if ( crypto instanceof SymmetricCrypto ) {
         final SymmetricCrypto symmetricCrypto = (SymmetricCrypto) crypto;
         // A missing key-bit-size or iv-byte-size element reaches init as 0 through getInt.
         symmetricCrypto.init( cryptoKey, version, algorithmName, algorithmTransformation,
                               getInt( element, "key-bit-size" ), getInt( element, "iv-byte-size" ) );
         _symmetricMap.put( keyName, symmetricCrypto );
      }
      else if ( crypto instanceof AsymmetricCrypto ) {
         final AsymmetricCrypto asymmetricCrypto = (AsymmetricCrypto) crypto;
         asymmetricCrypto.init( cryptoKey, version, algorithmName, algorithmTransformation, getInt( element, "key-bit-size" ) );
         _asymmetricMap.put( keyName, asymmetricCrypto );
      }
      else if ( crypto instanceof PasswordHashCrypto ) {
         final PasswordHashCrypto passwordHashCrypto = (PasswordHashCrypto) crypto;
         // Password hashes take no algorithm name; the transformation, salt size, hash size and
         // iteration count all come from the element.
         passwordHashCrypto.init( cryptoKey, version, algorithmTransformation, getInt( element, "salt-byte-size" ),
                                  getInt( element, "hash-byte-size" ), getInt( element, "iterations" ) );
         // Password and data hashes share one map, so two elements with the same key name keep
         // whichever comes last, whatever their kind.
         _hashMap.put( keyName, passwordHashCrypto );
      }
      else if ( crypto instanceof DataHashCrypto ) {
         final DataHashCrypto dataHashCrypto = (DataHashCrypto) crypto;
         dataHashCrypto.init( cryptoKey, version, algorithmTransformation );
         _hashMap.put( keyName, dataHashCrypto );
      }
      else if ( crypto instanceof SignatureCrypto ) {
         final SignatureCrypto signatureCrypto = (SignatureCrypto) crypto;
         signatureCrypto.init( cryptoKey, version, algorithmName, algorithmTransformation );
         _signatureMap.put( keyName, signatureCrypto );
      }
      else {
         // load does not catch this, so it reaches the caller after the earlier elements have
         // already been filed.
         throw new IllegalArgumentException( "The class '" + className + "' is not a crypto." );
      }
   }


   /**
    * Returns the trimmed text of the first descendant with the given tag, or null when there is
    * none.
    */
   private String getText( final Element element, final String name )
   {
      final NodeList nodes = element.getElementsByTagName( name );

      if ( nodes.getLength() == 0 ) {
         return null;
      }

      // Trimming lets values sit on their own indented lines; an empty element yields an empty
      // string, not null.
      return nodes.item( 0 ).getTextContent().trim();
   }


   private int getInt( final Element element, final String name )
   {
      final String text = getText( element, name );

      // An absent value becomes 0, while an empty or non-numeric value throws
      // NumberFormatException; for example, " 12 " is trimmed and read as 12, but "12.0" fails.
      return ( text == null ) ? 0 : Integer.parseInt( text );
   }
}
