/*
 * Checks every MESSAGE constant: its text must not be blank, and because the texts are collected
 * in a set, a set smaller than the number of constants means two codes share a text.
 */
package utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TCCertUtilTest {

    @Test
    void everyCodeHasItsOwnText() {
        Set<String> texts = new HashSet<>();
        for (MESSAGE message : MESSAGE.values()) {
            assertFalse(TCCertUtil.getMessage(message).isBlank());
            texts.add(TCCertUtil.getMessage(message));
        }
        assertEquals(MESSAGE.values().length, texts.size());
    }
}
