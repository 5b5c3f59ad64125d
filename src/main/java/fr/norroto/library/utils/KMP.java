package fr.norroto.library.utils;

public class KMP {

	/**
	 * Searches for the next occurrence of the pattern in the source,
	 * starting from the specified index using the Knuth-Morris-Pratt
	 * algorithm.
	 *
	 * @param source     The source bytes to be searched.
	 * @param sourceOffset Offset of the source bytes.
	 * @param pattern    The pattern.
	 * @return The index at which the pattern was found,
	 * -1 if no such index exists.
	 */
	public static int indexOf(byte[] source, int sourceOffset, byte[] pattern) {
		// The failure table is rebuilt on every call.
		int[] failure = computeFailure(pattern);
		int j = 0;

		// A sourceOffset at or past the end returns -1.
		for (int i = sourceOffset; i < source.length; i++) {
			// The same as j = failure[j - 1]: on a mismatch, fall back to the longest prefix of
			// the pattern that is also a suffix of the part matched so far.
			while (j > 0 && pattern[j] != source[i]) {
				j--;
				j = failure[j];
			}
			if (pattern[j] == source[i]) {
				j++;
			}
			if (j == pattern.length) {
				return i - pattern.length + 1;
			}
		}
		return -1;
	}

	/**
	 * Computes the failure function using a boot-strapping process,
	 * where the pattern is matched against itself.
	 *
	 * @param pattern the pattern.
	 * @return Failure array.
	 */
	private static int[] computeFailure(byte[] pattern) {
		// failure[i] is the length of the longest proper prefix of pattern[0..i] that is also its
		// suffix; for "abab" it is [0, 0, 1, 2].
		int[] failure = new int[pattern.length];
		int j = 0;
		for (int i = 1; i < pattern.length; i++) {
			while (j > 0 && pattern[j] != pattern[i]) {
				j--;
				j = failure[j];
			}
			if (pattern[j] == pattern[i]) {
				j++;
			}
			failure[i] = j;
		}
		return failure;
	}

}
