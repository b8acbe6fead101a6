/*
 * Encrypts and decrypts strings with DES under one secret key. Plaintext becomes UTF-8 bytes,
 * which are ciphered and wrapped in MIME Base64 text, and decryption reverses those steps. Both
 * ciphers are set up once in the constructor and reused for every call. Encrypt and decrypt return
 * null instead of throwing on padding, block-size or encoding errors. The main method round-trips
 * a sample message with a freshly generated key.
 */
package com.obnotra.karmadbi.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class Crypt {

    private Cipher ecipher;

    private Cipher dcipher;

    public Crypt( SecretKey key ) {


        try {
            // Each direction keeps its own cipher so it stays initialised in its own mode. A
            // missing algorithm becomes IllegalStateException and a rejected key becomes
            // IllegalArgumentException.
            ecipher = Cipher.getInstance( "DES" );
            dcipher = Cipher.getInstance( "DES" );
            ecipher.init( Cipher.ENCRYPT_MODE, key );
            dcipher.init( Cipher.DECRYPT_MODE, key );

        } catch ( NoSuchPaddingException l ) {
            throw new IllegalStateException( l );
        } catch ( NoSuchAlgorithmException l ) {
            throw new IllegalStateException( l );
        } catch ( InvalidKeyException  iv ) {
            throw new IllegalArgumentException( iv );
        }

    }

    public String encrypt( String text ) {
        // Encode the string into bytes using utf-8
        try {
            byte[] utf8 = text.getBytes( "UTF8" );

            // Encrypt
            byte[] enc = ecipher.doFinal( utf8 );

            // Encode bytes to base64 to get a string

            java.util.Base64.Encoder encoder = java.util.Base64.getMimeEncoder();
            // The MIME encoder breaks its output into lines of at most 76 characters, which the
            // matching MIME decoder in decrypt skips over.
            return encoder.encodeToString( enc );
        } catch ( BadPaddingException lw ) {

        } catch ( IllegalBlockSizeException ilb ) {
        } catch ( UnsupportedEncodingException bas64 ) {
        }

        return null;
    }

    public String decrypt( String text ) {
        try {
            // Decode base64 to get bytes

            java.util.Base64.Decoder decoder = java.util.Base64.getMimeDecoder();
            byte[] dec = decoder.decode( text );

            // Decrypt
            byte[] utf8 = dcipher.doFinal( dec );


            // Decode using utf-8
            return new String( utf8, "UTF8" );
        } catch ( BadPaddingException badpad ) {
        } catch ( IllegalBlockSizeException blocksize ) {
        } catch ( UnsupportedEncodingException encode ) {
        }
        // Reached when the cipher rejects the input, for example a length that is not a multiple
        // of the block size or padding that does not check out.
        return null;
    }


    public static void main( String[] args ) {

        try {

            SecretKey keyo = KeyGenerator.getInstance( "DES" ).generateKey();

            MyKey key= new MyKey();
            key.setEncoded( keyo.getEncoded());
            System.out.println( "Key: " + key.getFormat() );
            System.out.println( "Key: " + key.getAlgorithm()  );
            System.out.println( "Key: " + new String( key.getEncoded()) );

            Crypt encrypter = new Crypt( key );


            // Encrypt
            String encrypted = encrypter.encrypt( "Don't tell anybody!" );

            // Decrypt
            System.out.println( "En: " + encrypted );
			String decrypted  = encrypter.decrypt( encrypted );
			System.out.println( "De: " + decrypted );

			// A second instance built from the same key decrypts the text, showing that the key
			// alone is enough to reverse it.
			Crypt dencrypter = new Crypt(  key );
			System.out.println( "De: " + dencrypter.decrypt( encrypted ) );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

}
