/*
 * Checks ChineseZodiac's sign lookup by birthday and by era plus year, the English name of a sign,
 * and the error codes for bad input. Birthday lookups change sign on the lunar new year day, not
 * on January 1.
 */
package com.teltario.date;

import static com.teltario.date.ChineseZodiac.getChineseZodiacByBirthday;
import static com.teltario.date.ChineseZodiac.getChineseZodiacByYear;
import static com.teltario.date.ChineseZodiac.getChineseZodiacEng;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChineseZodiacTest {

    @Test
    public void birthdayCountsFromChineseNewYearDay() {
        // 2024's new year fell on February 10: a month before, a day before, the day, a month after.
        assertEquals(ChineseZodiac.RABBIT, getChineseZodiacByBirthday(2024, 1, 31));
        assertEquals(ChineseZodiac.RABBIT, getChineseZodiacByBirthday(2024, 2, 9));
        // The switch happens on the new year day itself, so February 9 still gives the previous
        // year's sign.
        assertEquals(ChineseZodiac.DRAGON, getChineseZodiacByBirthday(2024, 2, 10));
        assertEquals(ChineseZodiac.DRAGON, getChineseZodiacByBirthday(2024, 3, 1));
    }

    @Test
    public void yearAndEnglishName() {
        assertEquals(ChineseZodiac.RAT, getChineseZodiacByYear(ChineseZodiac.YEAR_AD, 1912));
        // With no year zero, 1 BC sits directly before 1 AD; counting back from the rat year 4 AD
        // (1912 minus 159 twelve-year cycles) gives pig, dog, rooster, then monkey.
        assertEquals(ChineseZodiac.MONKEY, getChineseZodiacByYear(ChineseZodiac.YEAR_BC, 1));
        assertEquals("Dragon", getChineseZodiacEng(getChineseZodiacByYear(ChineseZodiac.YEAR_AD, 2024)));
    }

    @Test
    public void badInputGivesErrorCodesAndNoName() {
        // The table ends with 2056, and the year is checked before the other fields.
        assertEquals(ChineseZodiac.RAT, getChineseZodiacByBirthday(2056, 2, 15));
        // Month and day 0 are invalid too, yet the result is the YEAR code.
        assertEquals(ChineseZodiac.ERROR.YEAR, getChineseZodiacByBirthday(2057, 0, 0));
        assertEquals(ChineseZodiac.ERROR.MONTH, getChineseZodiacByBirthday(2000, 13, 1));
        assertEquals(ChineseZodiac.ERROR.DAY, getChineseZodiacByBirthday(2000, 1, 32));
        // A negative AD year is rejected with the YEAR code, not mapped by wrapping around.
        assertEquals(ChineseZodiac.ERROR.YEAR, getChineseZodiacByYear(ChineseZodiac.YEAR_AD, -1));
        // An error code passed in place of a sign gives "NONE" rather than throwing.
        assertEquals("NONE", getChineseZodiacEng(ChineseZodiac.ERROR.YEAR));
    }
}
