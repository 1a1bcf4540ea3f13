/*
 * Encrypts and decrypts whole files with AES in CBC mode, a fixed zero IV and zero-byte padding,
 * taking the key straight from the password string's bytes in the platform default charset.
 * Encryption reads a file or a caller's stream and writes ciphertext to a file; decryption writes
 * plaintext to a file or returns it in memory. Because the settings match, output of either
 * encrypt method decrypts with the default decrypt and the same password. The password must give
 * 16, 24 or 32 bytes, or cipher init throws InvalidKeyException.
 */
package com.alnelia.publi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FileCrypt {
	/* Key of the book content (chapters, TOC) that Zip encrypts on unpacking and the reader decrypts */
	static final String CONTENT_KEY = "YOUR_16_BYTE_KEY";
	
	/**
	 * Streams input through the cipher in 512 KiB reads; both files are closed in finally even
	 * when a crypto exception is thrown.
	 */
	static void encrypt(String password, File input, File output) throws 
		IOException,
		NoSuchAlgorithmException, 
		NoSuchPaddingException, 
	    InvalidKeyException, 
	    InvalidAlgorithmParameterException {	
		
        FileInputStream inputStream = new FileInputStream(input );
        FileOutputStream outputStream = new FileOutputStream(output); 
        try {

        // zero IV, as decrypt(String, File) expects
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[16]);
        SecretKeySpec secretKeySpec= new SecretKeySpec(password.getBytes(), "AES");
        
        // Zero-byte padding fills the last block with 0x00, so a 20-byte file becomes 32 bytes;
        // decryption strips trailing zero bytes, so plaintext ending in 0x00 does not come back
        // byte for byte.
        Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
        
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        
        byte[] buffer = new byte[1024 * 512];
        int readBytes;
        
        while((readBytes = inputStream.read(buffer)) != -1) {
            cipherOutputStream.write(buffer, 0, readBytes);
        }

        cipherOutputStream.flush();
        // Closing the cipher stream writes the final padded block and closes the file stream too;
        // without it the last block is never written.
        cipherOutputStream.close();
        } finally {
        	inputStream.close();
        	outputStream.close();
        }
	}
	
	/**
	 * Same as the file variant, except that it reads the caller's stream and closes it when done,
	 * so the caller cannot reuse it.
	 */
	public static void encrypt(String password, InputStream inputStream, File output) throws 
	IOException,
	NoSuchAlgorithmException, 
	NoSuchPaddingException, 
    InvalidKeyException, 
    InvalidAlgorithmParameterException {	
	
    FileOutputStream outputStream = new FileOutputStream(output); 
    try {

    byte[] iv = new byte[16];
    Arrays.fill(iv, (byte) 0);

    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
    
    SecretKeySpec secretKeySpec = new SecretKeySpec(password.getBytes(), "AES");
    
    Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
    cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
    
    CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
    
    byte[] buffer = new byte[1024 * 512];
    int readBytes;
    
    while((readBytes = inputStream.read(buffer)) != -1) {
        cipherOutputStream.write(buffer, 0, readBytes);
    }

    cipherOutputStream.flush();
    cipherOutputStream.close();
    } finally {
    	inputStream.close();
    	outputStream.close();
    }
	}
	
	static void decrypt(String password, File input, File output) throws
		IOException, 
		NoSuchAlgorithmException,
		NoSuchPaddingException,
		InvalidKeyException,
		InvalidAlgorithmParameterException,
		NoSuchProviderException,
		InvalidKeySpecException {

		// Defaults to the transformation both encrypt methods use.
		FileCrypt.decrypt(password, input, output, "AES/CBC/ZeroBytePadding");
	}
	
	/**
	 * Decrypts with any AES transformation string, keeping the key derivation and streaming fixed;
	 * "AES/ECB/PKCS5Padding", for example, gets null parameters, while "AES/CBC/ZeroBytePadding"
	 * gets the 16-byte IV.
	 */
	static void decrypt(String password, File input, File output, String algorithm) throws
	IOException, 
	NoSuchAlgorithmException,
	NoSuchPaddingException,
	InvalidKeyException,
	InvalidAlgorithmParameterException,
	NoSuchProviderException,
	InvalidKeySpecException {

	FileInputStream inputStream = new FileInputStream(input);
    FileOutputStream outputStream = new FileOutputStream(output);
    try {
    
    SecretKeySpec secretKeySpec = new SecretKeySpec(password.getBytes(), "AES");
    
    Cipher cipher = Cipher.getInstance(algorithm);
    // CBC takes the zero IV that encrypt writes with; ECB takes none
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, algorithm.contains("/CBC/") ? new IvParameterSpec(new byte[16]) : null);
    
    CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
    
    byte[] buffer = new byte[1024 * 512];
    int readBytes;
    
    while((readBytes = cipherInputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, readBytes);
    }

    outputStream.flush();
    outputStream.close();
    cipherInputStream.close();
    } finally {
    	inputStream.close();
    	outputStream.close();
    }
	}
	
	/**
	 * Holds the whole plaintext in memory; closing a ByteArrayOutputStream has no effect, so
	 * toByteArray still works on the returned buffer.
	 */
	public static ByteArrayOutputStream decrypt(String password, File input) throws
	IOException, 
	NoSuchAlgorithmException,
	NoSuchPaddingException,
	InvalidKeyException,
	InvalidAlgorithmParameterException,
	NoSuchProviderException {

	FileInputStream inputStream = new FileInputStream(input);
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	try {

    byte[] iv = new byte[16];
    Arrays.fill(iv, (byte) 0);

    IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
    
    SecretKeySpec secretKeySpec = new SecretKeySpec(password.getBytes(), "AES");
    
    Cipher cipher = Cipher.getInstance("AES/CBC/ZeroBytePadding");
    cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
    
    CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
    
    byte[] buffer = new byte[1024 * 512];
    int readBytes;
    
    while((readBytes = cipherInputStream.read(buffer)) != -1) {
        outputStream.write(buffer, 0, readBytes);
    }

    outputStream.flush();
    outputStream.close();
    cipherInputStream.close();
	} finally {
		inputStream.close();
	}
    
    return outputStream;
	}
	
	/**
	 * Fits a key string to 16 bytes: a 20-byte UTF-8 key keeps its first 16, and a 10-byte key is
	 * followed by 6 zero bytes.
	 */
	private static byte[] getKeyBytes(String key) throws UnsupportedEncodingException{
        byte[] keyBytes= new byte[16];
        byte[] parameterKeyBytes= key.getBytes("UTF-8");
        System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
        return keyBytes;
    }
}
