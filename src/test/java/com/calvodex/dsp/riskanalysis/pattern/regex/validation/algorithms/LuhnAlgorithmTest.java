package com.calvodex.dsp.riskanalysis.pattern.regex.validation.algorithms;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LuhnAlgorithmTest {

    private static final String CARD = "\\d{4}[ -]?\\d{4}[ -]?\\d{4}[ -]?\\d{4}";

    @Test
    public void findsOnlyNumbersThatPassTheCheckDigit() {
        LuhnAlgorithm finder = new LuhnAlgorithm(CARD);
        assertTrue(finder.findPattern("paid with 4111 1111 1111 1111 today".toCharArray()));
        assertFalse(finder.findPattern("paid with 4111 1111 1111 1112 today".toCharArray()));
        assertFalse(finder.findPattern("no digits here".toCharArray()));
    }

    @Test
    public void keepsSearchingAfterARejectedMatch() {
        LuhnAlgorithm finder = new LuhnAlgorithm(CARD);
        assertTrue(finder.findPattern("1234-5678-1234-5678 then 5500-0000-0000-0004".toCharArray()));
    }
}
