/*
 * Computes hexadecimal SHA-1, SHA-256 and SHA-512 digests, either of a string's UTF-8 bytes or of
 * a file's contents with an optional salt string. String inputs go through the shared digestHex
 * helper, while each file method repeats the same steps: stream the file into the digest, add the
 * salt last, then zero-pad the hex result to the digest's full width. None of the methods throw;
 * every failure is printed and reported as null.
 */
package com.velvavik.util;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypto {

	/**
	 * Returns the lowercase hex digest of the input's UTF-8 bytes, or null if the algorithm is
	 * unknown or any other exception occurs.
	 */
	private static String digestHex(String input, String algorithm) {
		String resHex = null;

		try {
			final MessageDigest digest = MessageDigest.getInstance(algorithm);
			byte[] result = digest.digest(input.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : result)
				sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

			resHex = sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return resHex;
	}

	public static String getSha1FromFile(String filename) {
		return getSha1FromFile(filename, null);
	}

	/**
	 * The salt is hashed after the whole file, so the result equals the hash of the file bytes
	 * followed by the salt's UTF-8 bytes.
	 */
	public static String getSha1FromFile(String filename, String salt) {
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// If SHA-1 is unavailable, sha stays null and the method falls through to return null.
		if (sha != null) {
			try (FileInputStream fis = new FileInputStream(filename)) {
				byte[] data = new byte[8192];
				int read = 0;
				// The file is read in 8 KB chunks, so memory use does not grow with file size.
				while ((read = fis.read(data)) > 0) {
					sha.update(data, 0, read);
				}

				byte[] saltb = null;
				if (salt != null) {
					try {
						saltb = salt.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						// If encoding fails, saltb stays null and the unsalted digest is returned
						// instead.
						e.printStackTrace();
					}
				}

				byte[] hashib;
				if (saltb != null) {
					// digest(saltb) feeds the salt as a final update before finishing the hash.
					hashib = sha.digest(saltb);
				} else {
					hashib = sha.digest();
				}

				// Signum 1 makes the digest read as a positive number, so no minus sign appears in
				// the hex output.
				BigInteger hashInt = new BigInteger(1, hashib);
				String hashString = hashInt.toString(16); // leading 0s dropped
				// A 20-byte SHA-1 digest is 40 hex digits; padding restores the zeros that
				// BigInteger drops, e.g. a digest starting with 0x00 would otherwise give 38
				// characters.
				while (hashString.length() < 40) {
					hashString = "0" + hashString; // pad with leading 0s
				}

				return hashString;
			} catch (Exception e) {
				// A missing or unreadable file ends here and the method returns null.
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getSha256(String s) {
		return digestHex(s, "SHA-256");
	}

	public static String getSha256FromFile(String filename) {
		return getSha256FromFile(filename, null);
	}

	/**
	 * Follows the same steps as the SHA-1 variant, with SHA-256.
	 */
	public static String getSha256FromFile(String filename, String salt) {
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (sha != null) {
			try (FileInputStream fis = new FileInputStream(filename)) {
				byte[] data = new byte[8192];
				int read = 0;
				while ((read = fis.read(data)) > 0) {
					sha.update(data, 0, read);
				}

				byte[] saltb = null;
				if (salt != null) {
					try {
						saltb = salt.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				byte[] hashib;
				if (saltb != null) {
					hashib = sha.digest(saltb);
				} else {
					hashib = sha.digest();
				}

				BigInteger hashInt = new BigInteger(1, hashib);
				String hashString = hashInt.toString(16); // leading 0s
															// dropped
				while (hashString.length() < 64) {
					// 64 digits, from the 32-byte SHA-256 digest.
					hashString = "0" + hashString; // pad with leading 0s
				}

				return hashString;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getSha512(String s) {
		return digestHex(s, "SHA-512");
	}

	/**
	 * Follows the same steps with SHA-512; a null salt gives the unsalted hash.
	 */
	public static String getSha512FromFile(String filename, String salt) {
		MessageDigest sha = null;
		try {
			sha = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (sha != null) {
			try (FileInputStream fis = new FileInputStream(filename)) {
				byte[] data = new byte[8192];
				int read = 0;
				while ((read = fis.read(data)) > 0) {
					sha.update(data, 0, read);
				}

				byte[] saltb = null;
				if (salt != null) {
					try {
						saltb = salt.getBytes("UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}

				byte[] hashib;
				if (saltb != null) {
					hashib = sha.digest(saltb);
				} else {
					hashib = sha.digest();
				}

				BigInteger hashInt = new BigInteger(1, hashib);
				String hashString = hashInt.toString(16); // leading 0s
															// dropped
				while (hashString.length() < 128) {
					// 128 digits, from the 64-byte SHA-512 digest.
					hashString = "0" + hashString; // pad with leading 0s
				}

				return hashString;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
