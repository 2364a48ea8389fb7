package com.landetor.android;

/**
 * Interface to manage encryption and decryption of files and strings
 */

public interface DataEncryption {

  /**
   * Creates SHA 256 hash of a string
   */
  public String sha256(String data);

  /**
   * Creates SHA 1 hash of a string
   */
  public String sha1(String data);

  /**
   * Encrypt a input file and saves as the output file
   */
  public long encryptFile(String outFile, String inFile, String passKey, Boolean deleteSource, String mode);

  /**
   * Decrypts  a input file and saves as the output file
   */
  public long decryptFile(String outFile, String inFile, String passKey, Boolean deleteSource, String mode);

  /***
   * Encrypts a plain text
   */
  public String encryptText(String plainText, String password, String mode);

  /***
   * Decrypts a cipher text
   */
  public String decryptText(String txt, final String key, String mode);

  public void setBlocksize(int size);

}
