/*
 * Implements DataEncryption with AES, turning a password into a key by hashing it: SHA-256 for CBC
 * mode, and for other modes SHA-1 extended to 32 bytes. The text methods work in memory and
 * exchange Base64 strings, while the file methods stream data through cipher streams in mBlocksize
 * chunks and return the elapsed milliseconds. In CBC mode each encryption puts a random 16-byte
 * block in front of the data, so the decrypting side never needs the sender's IV. Files also carry
 * a random check block and its MD5 digest, which decryptFile compares before writing any output.
 * Encrypt and decrypt must get the same mode string, since it picks both the key derivation and
 * the layout.
 */
package com.landetor.android;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts file
 */

public class DataEncryptionCrypto implements DataEncryption {


  private String TAG = "DataEncryptionCrypto";
  /**
   * The chunk size read by both file loops; CBC header parsing counts reads, so the headers line
   * up only at the default of 16.
   */
  private int mBlocksize = 16;
  private SecretKey mKey = null;
  SharedPreferences preferences;
  SharedPreferences.Editor editor;

  public DataEncryptionCrypto() {
    try {
      mKey = KeyGenerator.getInstance("AES").generateKey();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }


  /**
   * Each byte is turned into two hex digits by adding 0x100 and dropping the first character: byte
   * 0x0a gives 266, which prints as "10a" and yields "0a". SHA-256 gives 32 bytes, so the result
   * is 64 uppercase hex characters.
   */
  @Override
  public String sha256(String data) {
    MessageDigest md = null;
    byte[] b = null;
    try {
      b = data.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    try {
      md = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    byte[] data_sha256 = md.digest(b);
    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < data_sha256.length; i++) {
      hexString.append(Integer.toString((data_sha256[i] & 0xff) + 0x100, 16).substring(1));
    }
    return hexString.toString().toUpperCase();
  }


  /**
   * Works the same way as sha256 but with SHA-1, so the result is 40 uppercase hex characters from
   * a 20-byte digest.
   */
  @Override
  public String sha1(String data) {
    MessageDigest md = null;
    byte[] b = null;
    try {
      b = data.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    try {
      md = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    byte[] data_sha1 = md.digest(b);
    StringBuffer hexString = new StringBuffer();
    for (int i = 0; i < data_sha1.length; i++) {
      hexString.append(Integer.toString((data_sha1[i] & 0xff) + 0x100, 16).substring(1));
    }
    return hexString.toString().toUpperCase();

  }

  /**
   * In CBC mode the 32-byte SHA-256 digest becomes an AES-256 key. Otherwise the 20-byte SHA-1
   * digest is padded with 12 zero bytes by Arrays.copyOf, which also gives 32 bytes. encryptText
   * and decryptText repeat this derivation inline, so all three must change together to stay
   * compatible.
   */
  public SecretKey passwordToKey(String password, String modeEncryption) {
    byte[] key = null;
    SecretKey secretKey = null;
    MessageDigest sha = null;
    try {
      key = password.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    try {

      if (modeEncryption.compareTo(Configuration.CBC) == 0)
        sha = MessageDigest.getInstance("SHA-256");
      else
        sha = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    if (modeEncryption.compareTo(Configuration.CBC) == 0)
      key = sha.digest(key);
    else
      key = Arrays.copyOf(sha.digest(key), 32);
    secretKey = new SecretKeySpec(key, "AES");
    return secretKey;
  }

  /**
   * Returns the milliseconds spent writing, or -1 if any caught exception stops it before the
   * timing step.
   */
  public long encryptFile(String outputFile, String inputFile, String passKey, Boolean deleteSource, String modeEncryption) {

    long time = -1;

    try {
      Log.d(TAG, "Crypto: Encrypting file:" + inputFile);
      OutputStream outputStream = null;
      FileInputStream fileInputStream = new FileInputStream(inputFile);
      File file = new File(outputFile);
      if (!file.exists()) {
        file.createNewFile();
      }
      FileOutputStream fileOutputStream = new FileOutputStream(file);
      Cipher cipher = null;

      //AES/CBC/PKCS5Padding means AES method with CBC block cipher mode and PKCS5Padding
      SecureRandom random = new SecureRandom();

      // CBC Mode
      if (modeEncryption.compareTo(Configuration.CBC) == 0) {
        // This IV is random and is not stored. Decryption can still work because the first
        // plaintext block written is a throwaway random block.
        IvParameterSpec ivParamSpecParameters = new IvParameterSpec(random.generateSeed(16));
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        try {
          cipher.init(Cipher.ENCRYPT_MODE, passwordToKey(passKey, modeEncryption), ivParamSpecParameters);
        } catch (InvalidAlgorithmParameterException e) {
          e.printStackTrace();
        }
        outputStream = new CipherOutputStream(fileOutputStream, cipher);
      }
      // Legacy mode
      else if (modeEncryption.compareTo(Configuration.LEGACY) == 0) {
        cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, this.passwordToKey(passKey, modeEncryption));
        outputStream = new CipherOutputStream(fileOutputStream, cipher);
      }

      long startTime = System.nanoTime();
      Log.d(TAG, String.valueOf(startTime));

      int length;
      byte[] buffer = new byte[mBlocksize];
      if (modeEncryption.compareTo(Configuration.CBC) == 0) {
        // leading random block, discarded on decryption
        outputStream.write(random.generateSeed(16), 0, 16);
        // The encrypted file carries 48 header bytes ahead of the content, so a 100-byte file
        // becomes 148 plaintext bytes, padded to 160 encrypted bytes.
        byte[] checkBlock = random.generateSeed(16);
        outputStream.write(checkBlock, 0, 16);
        // MD5 of the random block, checked on decryption
        byte[] hashMAC = MessageDigest.getInstance("MD5").digest(checkBlock);
        outputStream.write(hashMAC, 0, 16); //16 bytes
        while ((length = fileInputStream.read(buffer, 0, mBlocksize)) != -1) {
          outputStream.write(buffer, 0, length);
        }
      } else {
        while ((length = fileInputStream.read(buffer, 0, mBlocksize)) != -1) {
          outputStream.write(buffer, 0, length);
        }
      }
      // Closing the cipher stream writes the final padded block; without it the output would be
      // cut short and fail to decrypt.
      outputStream.close();
      long endTime = System.nanoTime();
      Log.d(TAG, String.valueOf(endTime));
      // Integer division turns nanoseconds into whole milliseconds: for example, 2,500,000 ns
      // gives 2.
      time = ((endTime - startTime) / 1000000);
      Log.d(TAG, String.valueOf(time));
      fileInputStream.close();

      // Reached only when no exception occurred, so the source is kept whenever writing the output
      // failed.
      if (deleteSource) {
        file = new File(inputFile);
        file.delete();
      }

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    }

    return time;
  }

  /**
   * Returns null for a null or empty password, and for any failure inside the cipher step, because
   * that exception is caught and dropped.
   */
  public String encryptText(String plainText, String passKey, String modeEncryption) {
    // Require a password
    if (passKey == null || passKey.length() <= 0) {
      return null;
    }
    // Prepare key
    byte[] key;
    MessageDigest sha = null;
    try {
      key = passKey.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      key = null;
    }

    try {
      if (modeEncryption.compareTo(Configuration.CBC) == 0)
        sha = MessageDigest.getInstance("SHA-256");
      else
        sha = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e1) {
      e1.printStackTrace();
    }
    if (modeEncryption.compareTo(Configuration.CBC) == 0)
      key = sha.digest(key);
    else
      key = Arrays.copyOf(sha.digest(key), 32);
    SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
    SecureRandom random = new SecureRandom();
    IvParameterSpec ivParamSpecParameters = new IvParameterSpec(random.generateSeed(16));
    Cipher cipher;
    try {
      // CBC mode
      if (modeEncryption.compareTo(Configuration.CBC) == 0) {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParamSpecParameters);

        // random first block; its ciphertext serves as IV for the rest on decryption
        byte[] plain_msg1 = plainText.getBytes("UTF-8");
        // For example, "hi" is 2 bytes, which becomes 18 with the random block. PKCS5 pads that to
        // 32 bytes of ciphertext, which Base64 encodes as 44 characters.
        byte[] plain_msg = new byte[plain_msg1.length + 16];
        for (int i = 0; i < plain_msg1.length; i++) {
          plain_msg[i + 16] = plain_msg1[i];
        }
        byte[] iv = random.generateSeed(16);
        for (int i = 0; i < iv.length; i++) {
          plain_msg[i] = iv[i];
        }

        byte[] cipherText = cipher.doFinal(plain_msg);
        // Return Base64 encoded string
        return Base64.encodeToString(cipherText, Base64.DEFAULT);
      }
      // Legacy mode
      else if (modeEncryption.compareTo(Configuration.LEGACY) == 0) {
        cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        // Return Base64 encoded string
        return Base64.encodeToString(cipherText, Base64.DEFAULT);
      }
    } catch (Exception e) {

    }


    return null;
  }

  /**
   * Returns the elapsed milliseconds, 0 when the CBC check block does not match, and -1 if a
   * caught exception occurs first.
   */
  public long decryptFile(String outputFile, String inputFile, String password, Boolean deleteSource, String modeEncryption) {

    long time = -1;
    Boolean checkMatched = true;


    try {
      Log.d(TAG, "Crypto: Decrypting file:" + inputFile);
      FileInputStream fis = new FileInputStream(inputFile);
      File file = new File(outputFile);
      FileOutputStream fos = null;
      // In LEGACY mode the output is opened right away. In CBC mode opening waits until the check
      // passes, so a wrong password does not overwrite an existing output file.
      if (modeEncryption.compareTo(Configuration.LEGACY) == 0) {
        if (!file.exists()) {
          file.createNewFile();
        }
        fos = new FileOutputStream(file);
      }

      InputStream is = null;
      Cipher cipher = null;

      //AES/CBC/PKCS5Padding means AES method with CBC block cipher mode and PKCS5Padding
      if (modeEncryption.compareTo(Configuration.CBC) == 0) {
        //CBC Mode
        SecureRandom random = new SecureRandom();
        // A random IV is enough here: in CBC a wrong IV changes only the first decrypted block,
        // and that block is the discarded random one.
        IvParameterSpec ivParamSpecParameters = new IvParameterSpec(random.generateSeed(16));
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        try {
          cipher.init(Cipher.DECRYPT_MODE, passwordToKey(password, modeEncryption), ivParamSpecParameters);
        } catch (InvalidAlgorithmParameterException e) {
          e.printStackTrace();
        }
        is = new CipherInputStream(fis, cipher);
      } else if (modeEncryption.compareTo(Configuration.LEGACY) == 0) {
        cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, this.passwordToKey(password, modeEncryption));
        is = new CipherInputStream(fis, cipher);
      }

      long startTime = System.nanoTime();
      Log.d(TAG, String.valueOf(startTime));

      int length;
      byte[] buffer = new byte[mBlocksize];

      if (modeEncryption.compareTo(Configuration.CBC) == 0) {
        // With 16-byte reads, block 0 is the random block, block 1 the check block, block 2 its
        // MD5 digest, and blocks 3 onward the original content.
        int block_number = 0;
        byte[] checkBlock = new byte[16];
        while ((length = is.read(buffer, 0, mBlocksize)) != -1) {

          if (block_number >= 3) {
            if (block_number == 3) {
              if (!file.exists()) {
                file.createNewFile();
              }
              fos = new FileOutputStream(file);
            }
            fos.write(buffer, 0, length);
          }

          if (block_number == 1)
            checkBlock = Arrays.copyOf(buffer, buffer.length);

          else if (block_number == 2) {
            byte[] hashMAC = MessageDigest.getInstance("MD5").digest(checkBlock);
            // A mismatch means the key or mode differs from the one used to encrypt, or the header
            // is damaged, so the loop stops before any content is written.
            if (Arrays.equals(buffer, hashMAC) == false) {
              checkMatched = false;
              break;
            }
          }
          block_number++;
        }
      } else {
        while ((length = is.read(buffer, 0, mBlocksize)) != -1) {
          fos.write(buffer, 0, length);
        }
      }

      // Closing the cipher stream also finishes the cipher, which removes the padding from the
      // last block read.
      is.close();
      long endTime = System.nanoTime();
      Log.d(TAG, String.valueOf(endTime));
      time = ((endTime - startTime) / 1000000);
      Log.d(TAG, String.valueOf(time));
      if ((modeEncryption.compareTo(Configuration.LEGACY) == 0) | checkMatched) {
        // an empty original has no block past the check, so its output is made here
        if (fos == null)
          fos = new FileOutputStream(file);
        fos.close();
      } else
        time = 0;

      // the source goes only once it has been decrypted
      if (deleteSource && checkMatched) {
        file = new File(inputFile);
        file.delete();
      }

    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (NoSuchPaddingException e) {
      e.printStackTrace();
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    }

    return time;
  }


  /**
   * Returns null for a null or empty key, for input that is not valid Base64, and for any cipher
   * failure, which is caught and dropped.
   */
  @Override
  public String decryptText(final String txt, final String key, String modeEncryption) {
    if (key == null || key.length() <= 0) {
      return null;
    }
    // Prepare text
    byte[] cipherText = null;
    try {
      cipherText = Base64.decode(txt, Base64.DEFAULT);
    } catch (IllegalArgumentException e1) {
      return null;
    }


    // Prepare key
    MessageDigest sha = null;
    byte[] keyBytes = null;
    try {
      keyBytes = key.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }


    try {
      if (modeEncryption.compareTo(Configuration.CBC) == 0)
        sha = MessageDigest.getInstance("SHA-256");
      else
        sha = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e1) {
      e1.printStackTrace();
    }
    if (modeEncryption.compareTo(Configuration.CBC) == 0)
      keyBytes = sha.digest(keyBytes);
    else
      keyBytes = Arrays.copyOf(sha.digest(keyBytes), 32);
    SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

    String decodedText;

    try {
      Cipher cipher = null;
      // CBC mode
      if (modeEncryption.compareTo(Configuration.CBC) == 0) {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        // The first ciphertext block is used as the IV for the rest. Because each CBC plaintext
        // block is the decrypted block XORed with the previous ciphertext block, this yields the
        // original text and leaves out the random first block that encryptText added.
        IvParameterSpec ivParamSpecParameters = new IvParameterSpec(Arrays.copyOfRange(cipherText, 0, 16));
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParamSpecParameters);
        cipherText = Arrays.copyOfRange(cipherText, 16, cipherText.length);
        byte[] decryptedText = cipher.doFinal(cipherText);
        // The String constructor uses the platform default charset, which on Android is UTF-8,
        // matching the UTF-8 bytes that encryptText took from the plain text.
        decodedText = new String(decryptedText);
        return decodedText;
      }
      // Legacy mode
      else if (modeEncryption.compareTo(Configuration.LEGACY) == 0) {
        cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.DECRYPT_MODE, keySpec);

        byte[] decryptedText = cipher.doFinal(cipherText);
        decodedText = new String(decryptedText);
        return decodedText;
      }

    } catch (Exception e) {

    }


    return null;
  }

  /**
   * Affects only the file methods; CBC files decrypt correctly only when the size is 16, matching
   * the 16-byte header blocks.
   */
  public void setBlocksize(int size) {
    this.mBlocksize = size;
  }
}
