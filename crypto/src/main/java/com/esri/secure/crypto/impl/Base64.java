package com.esri.secure.crypto.impl;

/*
 ** Standard Base64 (alphabet with '+', '/' and '=' padding), bytes in and bytes out.
 */
public final class Base64
{
   private Base64()
   {}


   public static byte[] encode( final byte[] data )
   {
      return java.util.Base64.getEncoder().encode( data );
   }


   public static byte[] decode( final byte[] data )
   {
      return java.util.Base64.getDecoder().decode( data );
   }
}
