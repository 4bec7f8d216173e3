package org.norlevan.ngn.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.Normalizer;

public abstract class NgnStringUtils {

	/**
	 * Two nulls count as equal. A null and a non-null never do.
	 */
	public static boolean equalsIgnoreCaseIf(final String input1,final String input2,final boolean ignoreCase) {
		boolean result = false;
		if (input1 != null && input2 != null) {
			if (ignoreCase) {
				result = input1.equalsIgnoreCase(input2);	
			} else {
				result = input1.equals(input2);
			}
		} else {
			result = input1 == null && input2 == null;
		}
		return result;
	}

	private static java.security.MessageDigest md5Digest;

	/**
	 * Computes the MD5 hash of the given input
	 * 
	 * @param input
	 *            the input string
	 * @return the MD5 hex-encoded hash, or {@code null} if {@code input} is
	 *         {@code null} or if failed to parse the input
	 */
	public static String md5(final String input) {
		if (input != null) {
			try {
				// MessageDigest keeps state between calls, so the digest is reset and used only
				// while holding its lock.
				if (md5Digest == null) {
					md5Digest = MessageDigest.getInstance("MD5");
				}
				String md5;
				synchronized (md5Digest) {
					md5Digest.reset();
					final BigInteger bi = new BigInteger(1, md5Digest.digest(input.getBytes("UTF-8")));
					md5 = bi.toString(16);
				}
				// BigInteger drops leading zeros. A hash whose first byte is below 0x10 gives 31
				// characters or fewer, so it is padded back to 32.
				while (md5.length() < 32) {
					md5 = "0" + md5;
				}
				return md5;
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static boolean isNullOrEmpty(final String arg){
		return arg==null || "".equals(arg);
	}

	/**
	 * Removes all non-digit characters from the input phone number.
	 */
	public static String extractDigits(final String number) {
		// A null number throws. For example, "(555) 012" becomes "555012".
		String digitsOnly = number.replaceAll("\\D+", "");
		digitsOnly.trim();
		// Drops a single leading zero
		if (digitsOnly.startsWith("0") && digitsOnly.length() > 1) {
			digitsOnly = digitsOnly.substring(1);
		}
		return digitsOnly;
	}

	public static boolean isMd5Hex(final String input) {
		if (input != null) {
			// An MD5 hex string has exactly 32 characters
			if (input.length() != 32) {
				return false;
			}
			try {
				// if we failed to parse the input, it will throw an exception
				// and will return false
				new BigInteger(input, 16);
				return true;
			} catch (final Exception e) {
				
			}
		}
		return false;
	}
	
	 /**
     * Removes the given prefix from both the front and the end of the given value,
     * if the value starts and ends with it.
     *
     * @param value  non-nullable
     * @param prefix nullable
     */
    public static String removeSurrounding(String value,  final String prefix) {
    	if (isNullOrEmpty(value) || isNullOrEmpty(prefix)) {
    		return value;
        }

    	// The length check stops the front and back from overlapping. With prefix "'", the value
    	// "'" stays unchanged and "''" becomes "".
    	if (value.length() >= 2 * prefix.length() && value.startsWith(prefix) && value.endsWith(prefix)) {
    		value = value.substring(prefix.length(), value.length() - prefix.length());
        }

        return value;
    }

	public static boolean equals(final String input1, final String input2, final boolean ignoreCase) {
		return equalsIgnoreCaseIf(input1, input2, ignoreCase);
	}

	public static boolean isEmpty(final String arg) {
		return isNullOrEmpty(arg);
	}

	public static boolean isEmptyString(final String arg) {
		return isNullOrEmpty(arg);
	}

	public static boolean isBlank(final String arg) {
		return arg == null || arg.trim().isEmpty();
	}

	/** The MD5 hex of the input, as the server expects for hashed secrets and keys. */
	public static String hash(final String input) {
		return md5(input);
	}

	public static String digest(final String input) {
		return md5(input);
	}

	/** A file-name-safe key for any name. */
	public static String toFileKey(final String name) {
		return md5(name);
	}

	/** Unicode NFC form, so equal texts compare equal. */
	public static String normalize(final String input) {
		return Normalizer.normalize(input, Normalizer.Form.NFC);
	}

	public static boolean isNormalized(final String input) {
		return Normalizer.isNormalized(input, Normalizer.Form.NFC);
	}

	public static String normalizeNumber(final String number) {
		return extractDigits(number);
	}

}
