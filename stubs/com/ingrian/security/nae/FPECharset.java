// Stand-in for the key-manager client API's FPE alphabet (com.ingrian.security.nae.FPECharset).
// The characters of the charset are the digits of the FF1 radix, in the order given.
package com.ingrian.security.nae;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The alphabet a format-preserving cipher works over.
 */
public class FPECharset {

    private final char[] characters;

    /**
     * @param characters the characters of the alphabet; repeated characters count once
     */
    public FPECharset(String characters) {
        Set<Character> distinct = new LinkedHashSet<>();
        if (characters != null) {
            for (char c : characters.toCharArray()) {
                distinct.add(c);
            }
        }
        this.characters = new char[distinct.size()];
        int i = 0;
        for (Character c : distinct) {
            this.characters[i++] = c;
        }
    }

    char[] getCharacters() {
        return characters.clone();
    }
}
