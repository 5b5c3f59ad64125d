/*
 * Encodes a string into lowercase letter pairs and back. Each char is XORed with a rolling key,
 * which starts at a random value in 1..255 and advances by 3 modulo 255, and is written as two
 * letters: the high nibble counted from 'a', the low nibble from 'c'. The starting key leads the
 * output as the first pair.
 */
package fr.norroto.library.utils;

import java.util.Random;

public class Crypto {
	public static String XEncode(String oriStr) {
		StringBuffer cryptStr = new StringBuffer();
		int j=new Random().nextInt(255)+1;

		// For example, key 200 becomes 'm' (12 above 'a') then 'k' (8 above 'c').
		cryptStr.append((char)(((j)/16) + 0x61));
		cryptStr.append((char)((j%16) + 0x63));

		for(int i=0, k=j; i < oriStr.length(); i++) {
			int x = oriStr.charAt(i)^k;

			cryptStr.append((char)((x/16) + 0x61));
			cryptStr.append((char)((x%16) + 0x63));

			k = (k+3) % 255;
		}

		return cryptStr.toString();
	}

	public static boolean XDecode(String cryptStr, StringBuffer oriStr) {
		int j = 0;
		
		if (cryptStr.length() < 2) {
			return false;
		}
		if (cryptStr.length()%2 == 1) {
			return false;
		}
		
		for(int i=0; i<cryptStr.length(); i+=2) {
			if (cryptStr.charAt(i) < 'a' || cryptStr.charAt(i) > 'p') {
				return false;
			}
			if (cryptStr.charAt(i+1) < 'c' || cryptStr.charAt(i+1) > 'r') {
				return false;
			}
		}
		
		j = (cryptStr.charAt(0)-0x61)*16 + (cryptStr.charAt(1)-0x63);

		oriStr.setLength(0);
		for(int i=2, k=j; i<cryptStr.length(); i+=2) {
			oriStr.append((char)((((cryptStr.charAt(i)-0x61)*16 + (cryptStr.charAt(i+1)-0x63)) ^ k)));
			k = (k+3) % 255;
		}

		return true;
	}
}
