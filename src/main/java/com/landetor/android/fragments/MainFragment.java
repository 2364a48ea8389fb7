/*
 * Encrypts and decrypts text with AES under a password kept in the SECURE_SMS shared preferences,
 * and moves text between two text views, the clipboard and a share chooser. onCreateView inflates
 * the layout into a static view and, when the pager shows the first page, display() wires the
 * buttons; setUserVisibleHint wires them again on later visits. Encrypt and decrypt each reread
 * the block cipher mode preference into CBCFlag, derive a key from the stored password (or from
 * the stored hex key in TEST mode), and write Base64 or hex output into the other view. The
 * password button's dialog writes the new password back into the same preferences that both
 * operations read.
 */
package com.landetor.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Base64;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.landetor.android.MainActivity;
import com.landetor.android.PasswordValidator;
import com.landetor.android.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds its layout and key material in static fields, so they are shared by all instances, and the
 * handlers of an older instance see whatever a newer onCreateView inflated.
 */
public class MainFragment extends Fragment {

	public static final int ENCRYPTION_PASSWORD = 1;
	public static final int EXIT_APP_ID = 3;

	int bitsAES = 256;
	final String welcomeScreenShownPref = "welcomeScreenShown";

	/**
	 * Rebuilt by each encrypt and decrypt from the current password and mode; being static, the
	 * last operation's key stays in place until the next one.
	 */
	private static SecretKeySpec secretKey;

	/**
	 * Raw key bytes: first the UTF-8 password, then its digest, or in TEST mode the parsed hex
	 * key.
	 */
	private static byte[] key;

	private final static String description = "Some Description About Your Admin";

	View topLevelLayout;

	private PasswordValidator passwordValidator;

	/**
	 * Block cipher mode name read from PREFERENCES_BLOCK_CIPHER_MODE; the handlers compare it with
	 * CBC, ECB, LEGACY and TEST, and any other value gets the SHA-1 key but matches no cipher
	 * branch, so nothing is written.
	 */
	String CBCFlag;
	int textlength = 0;

	String[] bits;
	/**
	 * Assigned in onCreateView; the encrypt button listener and encrypt() read the mode from it,
	 * so onCreateView must have run before those clicks.
	 */
	static SharedPreferences preferences;
	/**
	 * Static so that a re-created fragment can detach the previous layout from its old parent
	 * before inflating a new one.
	 */
	private static View view;

	public MainFragment() {
		// Only a starting value: each handler that uses CBCFlag first overwrites it from
		// preferences.
		CBCFlag = "CBC";
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		preferences = getActivity().getSharedPreferences("SECURE_SMS",
				Context.MODE_PRIVATE);
		ViewGroup parent;
		// Detach the layout left by an earlier creation from its parent before it is replaced.
		if (view != null) {
			parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		}
		// If inflation throws, view keeps the earlier layout.
		try {
			view = inflater.inflate(R.layout.main, container, false);
		} catch (InflateException e) {

		}

		// Buttons are wired only when the pager is on the first page; otherwise setUserVisibleHint
		// wires them once the page becomes visible.
		if (MainActivity.viewPager.getCurrentItem() == 0) {
			display();
			return view;
		} else
			return view;

	}

	public void display() {

		// In LEGACY or ECB mode (LEGACY is the default when the preference is unset) a caution
		// dialog runs first, and its buttons decide whether encrypt() uses the current mode or
		// CBC.
		TextView.OnClickListener encryptOnClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				if ((preferences.getString("PREFERENCES_BLOCK_CIPHER_MODE",
						"LEGACY").compareTo("LEGACY") == 0)
						|| (preferences.getString(
								"PREFERENCES_BLOCK_CIPHER_MODE", "LEGACY")
								.compareTo("ECB") == 0)) {

					String alertMessage = "Block Cipher Mode selected is Electronic Code Book (ECB). ECB is a mode of operation for a block cipher, with the characteristic that each possible block of plaintext has a defined corresponding ciphertext value and vice versa. In other words, the same plaintext value will always result in the same ciphertext value.The problem with ECB mode is that if a cryptanalyst has the plain text and cipher text for several messages, he can start to compile a code book without knowing the key.ECB should only be used for few words in a sentence which are unrelated. It is recommended to change to Cipher Block Chaining(CBC). Note that a message encrypted using CBC/ECB can only be decrypted when in the same mode. ";
					// Tint the whole message cyan and enlarge it by 5 percent.
					SpannableStringBuilder sb = new SpannableStringBuilder(
							alertMessage);
					int length = alertMessage.length();
					sb.setSpan(new RelativeSizeSpan(1.05f), 0, length, 0);
					sb.setSpan(new ForegroundColorSpan(Color.CYAN), 0, length, 0);
					Dialog dialog = new AlertDialog.Builder(getActivity())
							.setTitle("Caution").setMessage(sb)
							.setPositiveButton("Continue",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											encrypt();
										}
									})
							.setNegativeButton("Change to CBC",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// The new mode is committed before encrypt(), which
											// rereads PREFERENCES_BLOCK_CIPHER_MODE and therefore
											// encrypts in CBC.
											Editor editor = getActivity()
													.getSharedPreferences(
															"SECURE_SMS",
															Context.MODE_PRIVATE)
													.edit();
											editor.putString(
													"PREFERENCES_BLOCK_CIPHER_MODE",
													"CBC");
											editor.commit();
											encrypt();
										}
									}).create();
					dialog.show();
				} else {
					encrypt();
				}
			}

		};

		((Button) view.findViewById(R.id.btnencrypt))
				.setOnClickListener(encryptOnClickListener);

		((Button) view.findViewById(R.id.btndecrypt))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// Read afresh on each click, so a mode change in settings applies to the
						// next decryption.
						CBCFlag = preferences.getString(
								"PREFERENCES_BLOCK_CIPHER_MODE", "LEGACY");
						TextView decoded = (TextView) MainFragment.this.view
								.findViewById(R.id.tvdecoded);
						TextView encoded = (TextView) MainFragment.this.view
								.findViewById(R.id.tvencoded);
						String cipherText = encoded.getText().toString();

						decoded.setText("");
						SharedPreferences password_SP = getActivity()
								.getSharedPreferences("SECURE_SMS",
										Context.MODE_PRIVATE);
						String password = password_SP.getString(
								"PASSWORD_TEXT", "ChangeMePlease30#");
						// The non-empty default keeps this true unless an empty string was stored;
						// in that case only the warning dialog below is shown.
						if (password != null && (password.length() > 0)) {
							try {
								// Base64 decoding throws IllegalArgumentException on malformed
								// input, which the outer catch reports as invalid cipher text.
								byte[] cipherBytes = Base64
										.decode(cipherText, Base64.DEFAULT);

								try {
									key = password.getBytes("UTF-8");
								} catch (final UnsupportedEncodingException e) {
									e.printStackTrace();
								}

								// key size = 256 bits (32 bytes)
								MessageDigest messageDigest = null;
								try {
									// CBC and ECB hash the password with SHA-256; LEGACY, TEST and
									// any other mode use SHA-1.
									if ((CBCFlag.compareTo("CBC") != 0)
											&& (CBCFlag.compareTo("ECB") != 0)) {
										messageDigest = MessageDigest
												.getInstance("SHA-1");
									} else {
										messageDigest = MessageDigest
												.getInstance("SHA-256");
									}
								} catch (NoSuchAlgorithmException e) {
									e.printStackTrace();
								}

								if ((CBCFlag.compareTo("CBC") != 0)
										&& (CBCFlag.compareTo("ECB") != 0)) {
									// use SHA-1 for legacy and Test mode
									key = messageDigest.digest(key);
									// SHA-1 yields 20 bytes, and copyOf appends 12 zero bytes to
									// reach a 32-byte AES-256 key: digest bytes d0..d19 become
									// d0..d19 followed by twelve zeros.
									key = Arrays.copyOf(key, 32);
								} else {
									// SHA-256 already gives exactly 32 bytes.
									key = messageDigest.digest(key);
								}

								secretKey = new SecretKeySpec(key, "AES");

								// TEST drops the derived key and uses the stored hex key; 64 hex
								// digits give 32 bytes. A malformed stored value throws here,
								// before the inner try, so the outer catch's invalid cipher text
								// toast appears.
								if (CBCFlag.compareTo("TEST") == 0) {
									String hexPassword = password_SP
											.getString(
													"PASSWORD_HEX",
													"000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
									key = parseHexBinary(hexPassword);
									secretKey = new SecretKeySpec(key, "AES");
									CBCFlag = "TEST";
								}
								try {

									Cipher cipher;
									// The first 16 Base64-decoded bytes serve as the IV and the
									// rest is decrypted. Because encrypt() prepends a random block
									// before encrypting, the first cipher block is exactly the
									// chaining value for the second, so the output begins at the
									// real message.
									if (CBCFlag.compareTo("CBC") == 0) {
										cipher = Cipher
												.getInstance("AES/CBC/PKCS5Padding");
										IvParameterSpec iv = new IvParameterSpec(
												Arrays.copyOfRange(cipherBytes, 0, 16));
										cipher.init(Cipher.DECRYPT_MODE, secretKey,
												iv);
										final byte[] ptByteText = cipher
												.doFinal(Arrays.copyOfRange(cipherBytes,
														16, cipherBytes.length));
										decoded.setText(new String(ptByteText));
									} else if (CBCFlag.compareTo("ECB") == 0) {
										// Only "AES" is named, so mode and padding come from the
										// provider defaults, while encrypt() names
										// AES/ECB/PKCS5Padding for both ECB and LEGACY; those two
										// modes differ only in the key digest.
										cipher = Cipher.getInstance("AES");
										cipher.init(Cipher.DECRYPT_MODE, secretKey);
										final byte[] ptByteText = cipher
												.doFinal(cipherBytes);
										decoded.setText(new String(ptByteText));

									} else if (CBCFlag.compareTo("LEGACY") == 0) {
										cipher = Cipher.getInstance("AES");
										cipher.init(Cipher.DECRYPT_MODE, secretKey);
										final byte[] ptByteText = cipher
												.doFinal(cipherBytes);
										decoded.setText(new String(ptByteText));
									} else if (CBCFlag.compareTo("TEST") == 0) {
										cipher = Cipher
												.getInstance("AES/ECB/NoPadding");
										cipher.init(Cipher.DECRYPT_MODE, secretKey);
										final byte[] ptByteText = cipher
												.doFinal(parseHexBinary(encoded
														.getText().toString()));

										// Each byte becomes two lowercase hex digits: adding 0x100
										// forces three digits and substring(1) drops the leading
										// 1, so 0x0a gives 266, "10a", then "0a".
										StringBuffer sb = new StringBuffer();
										for (int i = 0; i < ptByteText.length; ++i) {
											sb.append(Integer.toString(
													(ptByteText[i] & 0xff) + 0x100,
													16).substring(1));
										}
										decoded.setText(sb.toString());
									}
								} catch (final Exception e) {
									Toast.makeText(
											MainFragment.this.getActivity(),
											"Cipher Text is invalid or Password is incorrect",
											Toast.LENGTH_SHORT).show();
								}
							} catch (IllegalArgumentException e) {
								Toast.makeText(MainFragment.this.getActivity(),
										"Cipher Text is invalid", Toast.LENGTH_SHORT).show();
							}

						} else {
							Dialog dialog = new AlertDialog.Builder(
									getActivity())
									.setMessage(R.string.alert_weak_password)
									.setPositiveButton(
											R.string.alert_dialog_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											}).create();
							dialog.show();

						}
					}
				});

		((Button) view.findViewById(R.id.btnPlainCopy))
				.setOnClickListener(new View.OnClickListener() {
					// Copies the plain text field through the older android.text.ClipboardManager
					// interface.
					@Override
					public void onClick(final View view) {
						TextView decoded = (TextView) MainFragment.this.view
								.findViewById(R.id.tvdecoded);
						((android.text.ClipboardManager) MainFragment.this
								.getActivity().getSystemService(
										Context.CLIPBOARD_SERVICE))
								.setText(decoded.getText().toString());

					}

				});
		((Button) view.findViewById(R.id.btnPlainPaste))
				.setOnClickListener(new View.OnClickListener() {
					// Replaces the plain text field with the clipboard's current text.
					@Override
					public void onClick(final View view) {
						TextView decoded = (TextView) MainFragment.this.view
								.findViewById(R.id.tvdecoded);
						decoded.setText(((android.text.ClipboardManager) MainFragment.this
								.getActivity().getSystemService(
										Context.CLIPBOARD_SERVICE)).getText());

					}

				});

		((Button) view.findViewById(R.id.btnCipherCopy))
				.setOnClickListener(new View.OnClickListener() {
					// Copies the cipher text field to the clipboard.
					@Override
					public void onClick(final View view) {
						TextView encoded = (TextView) MainFragment.this.view
								.findViewById(R.id.tvencoded);
						((android.text.ClipboardManager) MainFragment.this
								.getActivity().getSystemService(
										Context.CLIPBOARD_SERVICE))
								.setText(encoded.getText().toString());

					}

				});
		((Button) view.findViewById(R.id.btnCipherPaste))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						TextView encoded = (TextView) MainFragment.this.view
								.findViewById(R.id.tvencoded);
						// Replaces the cipher text field with the clipboard's current text.
						encoded.setText(((android.text.ClipboardManager) MainFragment.this
								.getActivity().getSystemService(
										Context.CLIPBOARD_SERVICE)).getText());

					}

				});
		((Button) view.findViewById(R.id.btnClearAll))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						TextView encoded = (TextView) MainFragment.this.view
								.findViewById(R.id.tvencoded);
						TextView decoded = (TextView) MainFragment.this.view
								.findViewById(R.id.tvdecoded);
						// Clears both fields; the stored password and mode are untouched.
						encoded.setText("");
						decoded.setText("");
					}

				});

		((Button) view.findViewById(R.id.btnPassword))
				.setOnClickListener(new View.OnClickListener() {
					// The mode is read when the dialog opens, and the OK handler later tests that
					// same CBCFlag value.
					@Override
					public void onClick(final View view) {

						LayoutInflater factory = LayoutInflater
								.from(MainFragment.this.getActivity());
						View entryView = factory.inflate(R.layout.password,
								null);
						final TextView passwordLabel = (TextView) entryView
								.findViewById(R.id.password_text);
						final EditText password_edit = (EditText) entryView
								.findViewById(R.id.password_edit);
						final TextView hex_edit = (TextView) entryView
								.findViewById(R.id.hex_edit);
						password_edit
								.setTransformationMethod(new PasswordTransformationMethod());
						hex_edit.setTransformationMethod(new PasswordTransformationMethod());

						SharedPreferences password_SP = MainFragment.this
								.getActivity()
								.getSharedPreferences("SECURE_SMS",
										Context.MODE_PRIVATE);
						String password = password_SP.getString(
								"PASSWORD_TEXT", "ChangeMePlease30#");
						String hexPassword = password_SP
								.getString(
										"PASSWORD_HEX",
										"000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");

						CBCFlag = password_SP.getString(
								"PREFERENCES_BLOCK_CIPHER_MODE", "LEGACY");
						// In TEST mode only the hex key field is shown, and OK saves nothing.
						if (CBCFlag.compareTo("TEST") == 0) {
							passwordLabel.setVisibility(View.GONE);
							password_edit.setVisibility(View.GONE);
							hex_edit.setText(hexPassword);
						} else {
							password_edit.setText(password);
							hex_edit.setText(hexPassword);
							// The hex field set above is overwritten with the uppercase SHA-256 of
							// the password, 64 hex digits, which is the key CBC and ECB modes
							// derive from it.
							try {
								// Show the SHA-256 hash of the password as hex
								MessageDigest md = MessageDigest
										.getInstance("SHA-256");
								byte[] messageDigest = md.digest(password
										.getBytes("UTF-8"));
								StringBuffer sb = new StringBuffer();
								for (int i = 0; i < messageDigest.length; ++i) {
									sb.append(Integer
											.toString(
													(messageDigest[i] & 0xff) + 0x100,
													16).substring(1));
								}
								hex_edit.setText(sb.toString().toUpperCase());
							} catch (NoSuchAlgorithmException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
						}
						// Checking the box unmasks both fields; unchecking masks them again.
						final CheckBox showPassword = (CheckBox) entryView
								.findViewById(R.id.show_password);
						showPassword
								.setOnClickListener(new CheckBox.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (showPassword.isChecked()) {

											password_edit
													.setTransformationMethod(null);
											hex_edit.setTransformationMethod(null);
										} else {
											password_edit
													.setTransformationMethod(new PasswordTransformationMethod());
											hex_edit.setTransformationMethod(new PasswordTransformationMethod());
										}
									}
								});
						Dialog dialog = new AlertDialog.Builder(MainFragment.this.getActivity())
								.setTitle("Change Text Encryption Password")
								.setView(entryView)
								.setPositiveButton(
										R.string.alert_dialog_ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Non-empty input is stored whether or not
												// PasswordValidator accepts it; a rejection only
												// adds a warning dialog before the same commit.
												if (CBCFlag.compareTo("TEST") != 0) {
													String password_new_text = password_edit
															.getText()
															.toString();
													if (password_new_text != null
															&& password_new_text
																	.length() > 0) {
														passwordValidator = new PasswordValidator();
														if (passwordValidator
																.validate(password_new_text)) {
															Editor editor = MainFragment.this
																	.getActivity()
																	.getSharedPreferences(
																			"SECURE_SMS",
																			Context.MODE_PRIVATE)
																	.edit();
															editor.putString(
																	"PASSWORD_TEXT",
																	password_new_text);
															editor.commit();
														} else {
															Dialog weak_dialog = new AlertDialog.Builder(
																	getActivity())
																	.setTitle(
																			"Weak Password !!!")
																	.setMessage(
																			R.string.alert_weak_password)
																	.setPositiveButton(
																			R.string.alert_dialog_ok,
																			new DialogInterface.OnClickListener() {
																				@Override
																				public void onClick(
																						DialogInterface dialog,
																						int which) {

																				}
																			})
																	.create();
															weak_dialog.show();
															Editor editor = MainFragment.this
																	.getActivity()
																	.getSharedPreferences(
																			"SECURE_SMS",
																			Context.MODE_PRIVATE)
																	.edit();
															editor.putString(
																	"PASSWORD_TEXT",
																	password_new_text);
															editor.commit();
														}

													} else {
														// Empty input leaves the stored password unchanged
														// and shows a notice.
														Dialog noPassEnter_dialog = new AlertDialog.Builder(
																getActivity())
																.setTitle(
																		"Password Not Set")
																.setMessage(
																		R.string.alert_weak_password)
																.setPositiveButton(
																		R.string.alert_dialog_ok,
																		new DialogInterface.OnClickListener() {
																			@Override
																			public void onClick(
																					DialogInterface dialog,
																					int which) {

																			}
																		})
																.create();
														noPassEnter_dialog
																.show();
													}

												}
											}
										})
								.setNegativeButton(
										R.string.alert_dialog_cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

											}
										}).create();
						dialog.show();
					}

				});

		((Button) view.findViewById(R.id.btnSendTo))
				.setOnClickListener(new View.OnClickListener() {

					// Here view resolves to the fragment's static layout, because the click
					// parameter is named v; the current cipher text goes to a share chooser.
					@Override
					public void onClick(View v) {

						Intent shareIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent
								.putExtra(
										android.content.Intent.EXTRA_TEXT,
										((TextView) view
												.findViewById(R.id.tvencoded))
												.getText().toString());
						MainFragment.this.startActivity(Intent.createChooser(
								shareIntent, "Send Encrypted Text via"));
					}

				});

	}

	/**
	 * Sets no arguments; all settings come from shared preferences.
	 */
	public static Fragment newInstance() {
		MainFragment fragment = new MainFragment();
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Each time the page becomes visible, display() runs again and replaces the listeners on the
	 * static layout; before the activity or layout exists it does nothing.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			// Refresh tab data:
			if (getActivity() != null && view != null) {
				display();
			}
		}
	}

	protected void encrypt() {
		// Read again here so that a CBC switch just committed from the caution dialog takes
		// effect.
		CBCFlag = preferences.getString("PREFERENCES_BLOCK_CIPHER_MODE",
				"LEGACY");
		TextView decoded = (TextView) MainFragment.view
				.findViewById(R.id.tvdecoded);
		TextView encoded = (TextView) view.findViewById(R.id.tvencoded);

		String clearText = decoded.getText().toString();
		// The cipher field is cleared first, so it stays empty whenever the code below writes no
		// result.
		encoded.setText("");
		SharedPreferences password_SP = getActivity().getSharedPreferences(
				"SECURE_SMS", Context.MODE_PRIVATE);
		String password = password_SP.getString("PASSWORD_TEXT",
				"ChangeMePlease30#");
		if (password != null && (password.length() > 0)) {
			try {
				key = password.getBytes("UTF-8");
			} catch (final UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// key size = 256 bits (32 bytes)
			MessageDigest messageDigest = null;
			try {
				// Key derivation must match the decrypt listener exactly: SHA-256 for CBC and ECB,
				// zero-extended SHA-1 for the rest, the stored hex key for TEST; changing one side
				// alone stops earlier text from decrypting.
				if ((CBCFlag.compareTo("CBC") != 0)
						&& (CBCFlag.compareTo("ECB") != 0)) {
					messageDigest = MessageDigest.getInstance("SHA-1");
				} else {
					messageDigest = MessageDigest.getInstance("SHA-256");
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			if ((CBCFlag.compareTo("CBC") != 0)
					&& (CBCFlag.compareTo("ECB") != 0)) {
				// use SHA-1 for legacy and Test mode
				key = Arrays.copyOf(messageDigest.digest(key), 32);
			} else {
				key = messageDigest.digest(key);
			}

			secretKey = new SecretKeySpec(key, "AES");
			if (CBCFlag.compareTo("TEST") == 0) {
				String hexKey = password_SP
						.getString("PASSWORD_HEX",
								"000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
				key = parseHexBinary(hexKey);
				secretKey = new SecretKeySpec(key, "AES");
			}

			// The IV passed to init is random and is not stored; the CBC branch instead prepends a
			// separate random 16-byte block, so the decryptor can use the first cipher block as
			// its IV.
			SecureRandom secRandom = new SecureRandom();
			IvParameterSpec iv = new IvParameterSpec(secRandom.generateSeed(16));
			try {
				Cipher cipher;
				if (CBCFlag.compareTo("CBC") == 0) {
					cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
					byte[] plaintext = clearText.getBytes("UTF-8");
					// a random first block is prepended; decryption uses it as IV
					byte[] textInBytes = new byte[plaintext.length
							+ iv.getIV().length];
					for (int i = 0; i < plaintext.length; i++) {
						textInBytes[i + iv.getIV().length] = plaintext[i];
					}
					byte[] iv_Bytes = secRandom.generateSeed(16);
					for (int i = 0; i < iv_Bytes.length; i++) {
						textInBytes[i] = iv_Bytes[i];
					}
					final byte[] cText = cipher.doFinal(textInBytes);
					encoded.setText(Base64.encodeToString(cText, Base64.DEFAULT));
				} else if (CBCFlag.compareTo("ECB") == 0
						|| CBCFlag.compareTo("LEGACY") == 0) {
					// ECB and LEGACY share this algorithm and differ only in the key digest chosen
					// above.
					cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
					final byte[] cText = cipher.doFinal(clearText
							.getBytes("UTF-8"));
					encoded.setText(Base64.encodeToString(cText, Base64.DEFAULT));
				} else if (CBCFlag.compareTo("TEST") == 0) {
					// TEST reads the plain text field as hex, rewrites it as lowercase hex, and
					// writes the cipher text as hex; the input must be a multiple of 16 bytes (32
					// hex digits) for NoPadding.
					cipher = Cipher.getInstance("AES/ECB/NoPadding");
					cipher.init(Cipher.ENCRYPT_MODE, secretKey);
					byte[] plainText = parseHexBinary(decoded.getText().toString());
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < plainText.length; ++i) {
						sb.append(Integer.toString((plainText[i] & 0xff) + 0x100, 16)
								.substring(1));
					}
					// Rewritten before doFinal, so the lowercase hex stays in the field even if
					// encryption then fails.
					decoded.setText(sb.toString());
					final byte[] cText = cipher.doFinal(plainText);

					StringBuffer ssb = new StringBuffer();
					for (int i = 0; i < cText.length; ++i) {
						ssb.append(Integer.toString((cText[i] & 0xff) + 0x100, 16)
								.substring(1));
					}
					encoded.setText(ssb.toString());
				}

			} catch (final Exception e) {
				// Any failure inside the try, such as bad hex input or a key of the wrong size,
				// shows this toast and leaves the cipher field empty.
				Toast.makeText(getActivity(), "AES encryption error", Toast.LENGTH_SHORT).show();
			}
		} else {
			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setMessage(R.string.alert_weak_password)
					.setPositiveButton(R.string.alert_dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {

								}
							}).create();
			dialog.show();
		}
	}

	/**
	 * Converts an even-length hex string to bytes, two digits per byte with the high digit first:
	 * "0aFF" gives {10, -1}, since 0xFF wraps to -1 as a byte. An empty string gives an empty
	 * array, and an odd length or a non-hex character throws IllegalArgumentException.
	 */
	public byte[] parseHexBinary(String s) {
		final int len = s.length();

		// "111" is entirely invalid.
		if (len % 2 != 0)
			throw new IllegalArgumentException("hexBinary needs to be even-length: " + s);

		byte[] out = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			int h = hexToBin(s.charAt(i));
			int l = hexToBin(s.charAt(i + 1));
			if (h == -1 || l == -1)
				throw new IllegalArgumentException("contains illegal character for hexBinary: " + s);

			out[i / 2] = (byte) (h * 16 + l);
		}

		return out;
	}

	/**
	 * Maps one hex digit of either case to 0..15 and anything else to -1, which the caller
	 * rejects.
	 */
	private static int hexToBin(char ch) {
		if ('0' <= ch && ch <= '9')
			return ch - '0';
		if ('A' <= ch && ch <= 'F')
			return ch - 'A' + 10;
		if ('a' <= ch && ch <= 'f')
			return ch - 'a' + 10;
		return -1;
	}

}
