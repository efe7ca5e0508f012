/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, in two separate schemes. Whole
 * files are streamed through a key derived by PBKDF2 from fixed parameters, and the same
 * derivation lets isEncryptedSqliteFile check whether a file decrypts to the expected header.
 * Short strings are handled by encrypt and decrypt with Base64 text, using a static key and IV
 * that only the constructor sets. A FileCipher must therefore be constructed before any string
 * call.
 */
package com.norvezo.tasknotes;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class FileCipher {
	/**
	 * Its bytes become the IV for the string methods, encoded with the platform default charset.
	 */
	private String ivText = "brzgks9392586147";
	/**
	 * Static, so each new FileCipher replaces the IV and key used by every caller of encrypt and
	 * decrypt.
	 */
	private static IvParameterSpec iv;
	private static SecretKeySpec key;
	
	/**
	 * The password bytes are used directly as the AES key with no derivation. An empty password
	 * makes SecretKeySpec throw IllegalArgumentException here, and a length AES does not accept
	 * fails later at Cipher.init. The context parameter is not read.
	 */
	public FileCipher(Context context, String password) {
		iv = new IvParameterSpec(ivText.getBytes());
		byte[] keyBytes = password.getBytes();
		key = new SecretKeySpec(keyBytes, "AES");
	}
	
	/**
	 * Returns true only when the whole file decrypted, including a valid final padding block.
	 */
	public static boolean decryptFile(String fromFile, String toFile)
	{
		FileInputStream fin = null;
		FileOutputStream fout = null;
		try {
			byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	        int iterations = 2;
            int keyStrength = 256;
            IvParameterSpec s = new IvParameterSpec("mqbezk3817835948".getBytes());
            char[] password = "pxrkme8293428157".toCharArray();
            // These derivation parameters and the IV must match encryptFile and
            // isEncryptedSqliteFile exactly, or decryption fails at doFinal with
            // BadPaddingException.
            Key k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password, salt, iterations, keyStrength));
            SecretKeySpec Skey = new SecretKeySpec(k.getEncoded(), "AES");
   		
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, Skey, s);
			
    		fin = new FileInputStream(fromFile);
    		fout = new FileOutputStream(toFile);
    		
    		int bufferSize = 64;
    		byte[] data = new byte[bufferSize];
        	int bytesRead;
        	
        	byte[] decryptedBytes;
        	// The cipher holds back any partial block and, when decrypting, the last block until
        	// doFinal can strip padding, so update may return null or an empty array.
        	while((bytesRead = fin.read(data)) != -1) {
            	decryptedBytes = c.update(data, 0, bytesRead);
            	
            	if (decryptedBytes != null)
            	fout.write(decryptedBytes);
        	}
        	
        	// Wrong key or corrupt input fails here, after earlier chunks have already been
        	// written to toFile.
        	decryptedBytes = c.doFinal();
        	if (decryptedBytes != null)
				fout.write(decryptedBytes);
        	
        	fin.close();
        	fout.flush();
        	fout.close(); 
        	
        	return true;
        } catch(IOException e) {
        	Utility.handleException(e);
        } catch(NoSuchAlgorithmException e) {
        	Utility.handleException(e);
        } catch(InvalidKeySpecException e) {
        	Utility.handleException(e);
        } catch(NoSuchPaddingException e) {
        	Utility.handleException(e);
        } catch(InvalidKeyException e) {
        	Utility.handleException(e);
        } catch(InvalidAlgorithmParameterException e) {
        	Utility.handleException(e);
        } catch(IllegalBlockSizeException e) {
        	Utility.handleException(e);
        } catch(BadPaddingException e) {
        	Utility.handleException(e);
        } catch(Exception e) {
        	Utility.handleException(e);
        } finally {
        	// Streams the try block already closed are closed again here, which has no effect on a
        	// FileInputStream. This also covers the paths that threw before those closes.
        	closeQuietly(fin);
        	closeQuietly(fout);
        }
        
        return false;
	}
	
	/**
	 * With 64-byte reads, a 100-byte input gives 64 bytes from the first update, 32 from the
	 * second while 4 are held, and 16 from doFinal, for 112 bytes of output. A length that is
	 * already a multiple of 16 gains one full padding block.
	 */
	public static boolean encryptFile(String fromFile, String toFile)
	{
		FileInputStream fis = null;
		FileOutputStream fous = null;
		try {
            fis = new FileInputStream(fromFile);
            
            byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	        int iterations = 2;
            int keyStrength = 256;
            char[] password = "pxrkme8293428157".toCharArray();
            Key k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password, salt, iterations, keyStrength));
            SecretKeySpec b = new SecretKeySpec(k.getEncoded(), "AES");
            IvParameterSpec s = new IvParameterSpec("mqbezk3817835948".getBytes());
   		
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, b, s);
			
			c.getParameters();
			
           
        	int read;
            int bufferSize = 64;         
            byte[] data = new byte[bufferSize];
            
            fous = new FileOutputStream(toFile);
             
            byte[] encryptedBytes;
            while((read = fis.read(data)) != -1) {
            	encryptedBytes = c.update(data, 0, read);
            	
            	if (encryptedBytes != null)
            	fous.write(encryptedBytes);
        	}
        	
        	encryptedBytes = c.doFinal();
        	if (encryptedBytes != null)
				fous.write(encryptedBytes);
        	
        	fis.close();
        	fous.flush();
        	fous.close();
        	
        	return true;
        } catch(IOException e) {
        	Utility.handleException(e);
        } catch(NoSuchAlgorithmException e) {
        	Utility.handleException(e);
        } catch(NoSuchPaddingException e) {
        	Utility.handleException(e);
        } catch(IllegalBlockSizeException e) {
        	Utility.handleException(e);
        } catch(BadPaddingException e) {
        	Utility.handleException(e);
        } catch(Exception e) {
        	Utility.handleException(e);
        } finally {
        	closeQuietly(fis);
        	closeQuietly(fous);
        }
		
		return false;
	}
	
	/**
	 * Lets the finally blocks close a stream that may never have been opened. A failing close is
	 * reported but not rethrown.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			Utility.handleException(e);
		}
	}
	
	/**
	 * Flag 0 is Base64.DEFAULT. On any failure, including a missing key because no FileCipher was
	 * built, this returns an empty string, which callers cannot tell from empty plaintext.
	 */
	public static String decrypt(String encryptedText) {
		try {
			return decryptBytes(Base64.decode(encryptedText, 0));
		} catch (Exception e) {
			Utility.handleException(e);
			return "";
		}
	}
	
	private static String decryptBytes(byte[] encryptedBytes)
	throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key, iv);
		byte[] decryptedBytes = c.doFinal(encryptedBytes);
		// Decodes with the platform default charset, matching the getBytes call in encryptBytes.
		return new String(decryptedBytes);
	}
	
	/**
	 * Failures are swallowed without being reported, and the empty string is returned.
	 */
	public static String encrypt(String text) {
		try {
			return Base64.encodeToString(encryptBytes(text), 0);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Encrypt the text using the pre-specified key and iv
	 * @param text The text to be encrypted
	 * @return The encrypted bytes
	 * @throws InvalidAlgorithmParameterException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws BadPaddingException
	 * @throws IllegalBlockSizeException
	 * @throws NoSuchPaddingException
	 */
	private static byte[] encryptBytes(String text)
	throws InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Uses the platform default charset, so text is only guaranteed to round-trip on the same
		// platform encoding.
		byte[] bytes = text.getBytes();
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key, iv);
		return c.doFinal(bytes);
	}
	
	/**
	 * Missing or unreadable files return false before any read is attempted.
	 */
	public static boolean isSqliteFile(String file) {
		File f = new File(file);
		if (!f.exists() || !f.canRead())
			return false;
		
		// Compare header to what one expects
	    byte[] sqliteDbFileHeader = {83, 81, 76, 105, 116, 101, 32, 102,
	    		111, 114, 109, 97, 116, 32, 51, 0};
		
		byte[] headerBuffer = new byte[16];
		try (InputStream sqliteDb = new FileInputStream(file)) {
			// A single read can return fewer than 16 bytes, and any file shorter than 16 bytes is
			// treated as not matching.
			int read = sqliteDb.read(headerBuffer);
			if (read != 16) {
				return false;
			}
			
			return Arrays.equals(sqliteDbFileHeader, headerBuffer);
		} catch (Exception e) {
			Utility.handleException(e);
		}
		
		return false;
	}
	
	/**
	 * Decrypts the whole file in one doFinal call with the file-stream key, then compares the
	 * first 16 plaintext bytes with the same header constant isSqliteFile uses.
	 */
	public static boolean isEncryptedSqliteFile(String file) {		
		try {
			// Read the rawContents
	        File f = new File(file);
	        // The entire file is buffered in memory, and a length past Integer.MAX_VALUE wraps
	        // when cast to int.
	        int size = (int)f.length();
	        byte[] rawContents = new byte[size];
	        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(f))) {
	            // A single read is not guaranteed to fill the buffer; any bytes left unread stay
	            // zero.
	            buf.read(rawContents, 0, rawContents.length);
	        } catch (Exception e) { return false; }
	
		    // Decrypt
		    byte[] sqliteDbFileHeader = {83, 81, 76, 105, 116, 101, 32, 102,
		    		111, 114, 109, 97, 116, 32, 51, 0};		   
			
			byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	        int iterations = 2;
            int keyStrength = 256;
            IvParameterSpec s = new IvParameterSpec("mqbezk3817835948".getBytes());
            char[] password = "pxrkme8293428157".toCharArray();
            Key k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(password, salt, iterations, keyStrength));
            SecretKeySpec Skey = new SecretKeySpec(k.getEncoded(), "AES");

		    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		    c.init(Cipher.DECRYPT_MODE, Skey, s);
		    
		    // Input whose length is not a multiple of 16, or that was made with other key
		    // material, throws here and the method returns false.
		    byte[] decryptedBytes = c.doFinal(rawContents);

		    // copyOfRange pads with zeros when the plaintext is shorter than 16 bytes, so the
		    // comparison still runs instead of throwing.
		    return Arrays.equals(sqliteDbFileHeader, Arrays.copyOfRange(decryptedBytes, 0, 16));
		} catch (Exception e) {
			Utility.handleException(e);
		}
		
		return false;
	}
}
