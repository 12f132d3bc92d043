/*
 * Maps a Gregorian birth date or a plain year to an index from 0 to 11 in the twelve-animal cycle,
 * and maps that index to an English animal name. getChineseZodiacByBirthday looks up that year's
 * new year date in a table covering 1912 through 2056. It uses the current year if the date is on
 * or after that day, and the previous year if it falls before. It then hands the chosen year to
 * getChineseZodiacByYear. Errors come back as large int codes rather than exceptions, and
 * getChineseZodiacEng turns any of them into "NONE" because they all lie above 11.
 */
package com.teltario.date;

public class ChineseZodiac {
    /**
     * Error codes returned in place of an index; each is far above 11, so a caller can tell them
     * from a valid index by checking the 0 to 11 range.
     */
    public static class ERROR {
        public static final int YEAR = 57345;
        public static final int MONTH = 57346;
        public static final int DAY = 57347;
        public static final int INDEX = 57348;
    }

    /**
     * Selects the formula in getChineseZodiacByYear: YEAR_AD uses the forward count, and any other
     * value, including YEAR_BC, falls through to the backward count.
     */
    public static final int YEAR_AD = 1;
    public static final int YEAR_BC = 2;
    /**
     * First year covered by CHINESE_NEW_YEAR_ARRAY; subtracting it from a year gives that year's
     * table slot, so 1912 maps to slot 0.
     */
    private static final int OFFSET = 1912;

    /**
     * The Gregorian month and day on which one year's new year begins, kept with its year so the
     * lookup can confirm it landed on the right entry.
     */
    static class ChineseNewYearDate {
        public int year;

        public int month;

        public int day;

        public ChineseNewYearDate(int yy, int mm, int dd) {
            year = yy;
            month = mm;
            day = dd;
        }
    }

    /**
     * One entry per consecutive year from OFFSET onward, 145 entries ending at 2056; the order
     * matters because getChineseZodiacByBirthday indexes by year minus OFFSET, and the array
     * length sets the upper year limit.
     */
    private static final ChineseNewYearDate[] CHINESE_NEW_YEAR_ARRAY = {
            new ChineseNewYearDate(1912, 2, 18),
            new ChineseNewYearDate(1913, 2, 6),
            new ChineseNewYearDate(1914, 1, 26),
            new ChineseNewYearDate(1915, 2, 14),
            new ChineseNewYearDate(1916, 2, 3),
            new ChineseNewYearDate(1917, 1, 23),
            new ChineseNewYearDate(1918, 2, 11),
            new ChineseNewYearDate(1919, 2, 1),
            new ChineseNewYearDate(1920, 2, 20),
            new ChineseNewYearDate(1921, 2, 8),
            new ChineseNewYearDate(1922, 1, 28),
            new ChineseNewYearDate(1923, 2, 16),
            new ChineseNewYearDate(1924, 2, 5),
            new ChineseNewYearDate(1925, 1, 24),
            new ChineseNewYearDate(1926, 2, 13),
            new ChineseNewYearDate(1927, 2, 2),
            new ChineseNewYearDate(1928, 1, 23),
            new ChineseNewYearDate(1929, 2, 10),
            new ChineseNewYearDate(1930, 1, 30),
            new ChineseNewYearDate(1931, 2, 17),
            new ChineseNewYearDate(1932, 2, 6),
            new ChineseNewYearDate(1933, 1, 26),
            new ChineseNewYearDate(1934, 2, 14),
            new ChineseNewYearDate(1935, 2, 4),
            new ChineseNewYearDate(1936, 1, 24),
            new ChineseNewYearDate(1937, 2, 11),
            new ChineseNewYearDate(1938, 1, 31),
            new ChineseNewYearDate(1939, 2, 19),
            new ChineseNewYearDate(1940, 2, 8),
            new ChineseNewYearDate(1941, 1, 27),
            new ChineseNewYearDate(1942, 2, 15),
            new ChineseNewYearDate(1943, 2, 5),
            new ChineseNewYearDate(1944, 1, 25),
            new ChineseNewYearDate(1945, 2, 13),
            new ChineseNewYearDate(1946, 2, 2),
            new ChineseNewYearDate(1947, 1, 22),
            new ChineseNewYearDate(1948, 2, 10),
            new ChineseNewYearDate(1949, 1, 29),
            new ChineseNewYearDate(1950, 2, 17),
            new ChineseNewYearDate(1951, 2, 6),
            new ChineseNewYearDate(1952, 1, 27),
            new ChineseNewYearDate(1953, 2, 14),
            new ChineseNewYearDate(1954, 2, 3),
            new ChineseNewYearDate(1955, 1, 24),
            new ChineseNewYearDate(1956, 2, 12),
            new ChineseNewYearDate(1957, 1, 31),
            new ChineseNewYearDate(1958, 2, 18),
            new ChineseNewYearDate(1959, 2, 8),
            new ChineseNewYearDate(1960, 1, 28),
            new ChineseNewYearDate(1961, 2, 15),
            new ChineseNewYearDate(1962, 2, 5),
            new ChineseNewYearDate(1963, 1, 25),
            new ChineseNewYearDate(1964, 2, 13),
            new ChineseNewYearDate(1965, 2, 2),
            new ChineseNewYearDate(1966, 1, 21),
            new ChineseNewYearDate(1967, 2, 9),
            new ChineseNewYearDate(1968, 1, 30),
            new ChineseNewYearDate(1969, 2, 17),
            new ChineseNewYearDate(1970, 2, 6),
            new ChineseNewYearDate(1971, 1, 27),
            new ChineseNewYearDate(1972, 2, 15),
            new ChineseNewYearDate(1973, 2, 3),
            new ChineseNewYearDate(1974, 1, 23),
            new ChineseNewYearDate(1975, 2, 11),
            new ChineseNewYearDate(1976, 1, 31),
            new ChineseNewYearDate(1977, 2, 18),
            new ChineseNewYearDate(1978, 2, 7),
            new ChineseNewYearDate(1979, 1, 28),
            new ChineseNewYearDate(1980, 2, 16),
            new ChineseNewYearDate(1981, 2, 5),
            new ChineseNewYearDate(1982, 1, 25),
            new ChineseNewYearDate(1983, 2, 13),
            new ChineseNewYearDate(1984, 2, 2),
            new ChineseNewYearDate(1985, 2, 20),
            new ChineseNewYearDate(1986, 2, 9),
            new ChineseNewYearDate(1987, 1, 29),
            new ChineseNewYearDate(1988, 2, 17),
            new ChineseNewYearDate(1989, 2, 6),
            new ChineseNewYearDate(1990, 1, 27),
            new ChineseNewYearDate(1991, 2, 15),
            new ChineseNewYearDate(1992, 2, 4),
            new ChineseNewYearDate(1993, 1, 23),
            new ChineseNewYearDate(1994, 2, 10),
            new ChineseNewYearDate(1995, 1, 31),
            new ChineseNewYearDate(1996, 2, 19),
            new ChineseNewYearDate(1997, 2, 7),
            new ChineseNewYearDate(1998, 1, 28),
            new ChineseNewYearDate(1999, 2, 16),
            new ChineseNewYearDate(2000, 2, 5),
            new ChineseNewYearDate(2001, 1, 24),
            new ChineseNewYearDate(2002, 2, 12),
            new ChineseNewYearDate(2003, 2, 1),
            new ChineseNewYearDate(2004, 1, 22),
            new ChineseNewYearDate(2005, 2, 9),
            new ChineseNewYearDate(2006, 1, 29),
            new ChineseNewYearDate(2007, 2, 18),
            new ChineseNewYearDate(2008, 2, 7),
            new ChineseNewYearDate(2009, 1, 26),
            new ChineseNewYearDate(2010, 2, 14),
            new ChineseNewYearDate(2011, 2, 3),
            new ChineseNewYearDate(2012, 1, 23),
            new ChineseNewYearDate(2013, 2, 10),
            new ChineseNewYearDate(2014, 1, 31),
            new ChineseNewYearDate(2015, 2, 19),
            new ChineseNewYearDate(2016, 2, 8),
            new ChineseNewYearDate(2017, 1, 28),
            new ChineseNewYearDate(2018, 2, 16),
            new ChineseNewYearDate(2019, 2, 5),
            new ChineseNewYearDate(2020, 1, 25),
            new ChineseNewYearDate(2021, 2, 12),
            new ChineseNewYearDate(2022, 2, 1),
            new ChineseNewYearDate(2023, 1, 22),
            new ChineseNewYearDate(2024, 2, 10),
            new ChineseNewYearDate(2025, 1, 29),
            new ChineseNewYearDate(2026, 2, 17),
            new ChineseNewYearDate(2027, 2, 6),
            new ChineseNewYearDate(2028, 1, 26),
            new ChineseNewYearDate(2029, 2, 13),
            new ChineseNewYearDate(2030, 2, 3),
            new ChineseNewYearDate(2031, 1, 23),
            new ChineseNewYearDate(2032, 2, 11),
            new ChineseNewYearDate(2033, 1, 31),
            new ChineseNewYearDate(2034, 2, 19),
            new ChineseNewYearDate(2035, 2, 8),
            new ChineseNewYearDate(2036, 1, 28),
            new ChineseNewYearDate(2037, 2, 15),
            new ChineseNewYearDate(2038, 2, 4),
            new ChineseNewYearDate(2039, 1, 24),
            new ChineseNewYearDate(2040, 2, 12),
            new ChineseNewYearDate(2041, 2, 1),
            new ChineseNewYearDate(2042, 1, 22),
            new ChineseNewYearDate(2043, 2, 10),
            new ChineseNewYearDate(2044, 1, 30),
            new ChineseNewYearDate(2045, 2, 17),
            new ChineseNewYearDate(2046, 2, 6),
            new ChineseNewYearDate(2047, 1, 26),
            new ChineseNewYearDate(2048, 2, 14),
            new ChineseNewYearDate(2049, 2, 2),
            new ChineseNewYearDate(2050, 1, 23),
            new ChineseNewYearDate(2051, 2, 11),
            new ChineseNewYearDate(2052, 2, 1),
            new ChineseNewYearDate(2053, 2, 19),
            new ChineseNewYearDate(2054, 2, 8),
            new ChineseNewYearDate(2055, 1, 28),
            new ChineseNewYearDate(2056, 2, 15)
    };

    /**
     * Indices returned by the lookups and accepted by getChineseZodiacEng; their values must match
     * the positions in ZODIAC_NAME_ARRAY.
     */
    public static final int RAT = 0;
    public static final int OX = 1;
    public static final int TIGER = 2;
    public static final int RABBIT = 3;
    public static final int DRAGON = 4;
    public static final int SNAKE = 5;
    public static final int HORSE = 6;
    public static final int GOAT = 7;
    public static final int MONKEY = 8;
    public static final int ROOSTER = 9;
    public static final int DOG = 10;
    public static final int PIG = 11;

    public static final String RAT_NAME = "Rat";
    public static final String OX_NAME = "Ox";
    public static final String TIGER_NAME = "Tiger";
    public static final String RABBIT_NAME = "Rabbit";
    public static final String DRAGON_NAME = "Dragon";
    public static final String SNAKE_NAME = "Snake";
    public static final String HORSE_NAME = "Horse";
    public static final String GOAT_NAME = "Goat";
    public static final String MONKEY_NAME = "Monkey";
    public static final String ROOSTER_NAME = "Rooster";
    public static final String DOG_NAME = "Dog";
    public static final String PIG_NAME = "Pig";

    /**
     * Ordered so that position i holds the name for index constant i, e.g. slot 4 is "Dragon".
     */
    private static final String[] ZODIAC_NAME_ARRAY = {
            RAT_NAME, OX_NAME, TIGER_NAME, RABBIT_NAME,
            DRAGON_NAME, SNAKE_NAME, HORSE_NAME, GOAT_NAME,
            MONKEY_NAME, ROOSTER_NAME, DOG_NAME, PIG_NAME};

    /**
     * Chinese zodiac is calculated according to Chinese new year
     *
     * @param year:
     *            yyyy
     * @param month:
     *            1-12
     * @param day:
     *            1-31
     * @return ERROR_YEAR, ERROR_MONTH, ERROR_DAY OR chinese zodiac index value
     */
    public static int getChineseZodiacByBirthday(int year, int month, int day) {
        // Accepts only years with a table entry, 1912 to 1912 + 145 - 1 = 2056; a year outside
        // that range returns ERROR.YEAR before the month or day is looked at.
        if (year < OFFSET || year > (OFFSET + CHINESE_NEW_YEAR_ARRAY.length - 1)) {
            return ERROR.YEAR;
        }
        // The checks run in year, month, day order, so the first bad field decides which error
        // code is returned.
        if (month <= 0 || month > 12) {
            return ERROR.MONTH;
        }
        // Only the 1 to 31 range is checked, whatever the month; the day is used only for
        // comparison against the new year day.
        if (day <= 0 || day > 31) {
            return ERROR.DAY;
        }

        // The year check keeps this index within the array: 2024 gives slot 112, the entry for
        // 2024-02-10.
        ChineseNewYearDate cnyd = CHINESE_NEW_YEAR_ARRAY[year - OFFSET];
        // Holds while the table has exactly one entry per consecutive year; a gap or reordering
        // would make it fail and lead to ERROR.INDEX.
        if (year == cnyd.year) {
            // In the new year's own month the day decides: for 2024, February 10 onward counts as
            // 2024, and February 1 to 9 as 2023.
            if (month == cnyd.month) {
                if (day >= cnyd.day) {
                    // For February 10, 2024 this yields (2024 + 8) % 12 = 4, Dragon.
                    return getChineseZodiacByYear(YEAR_AD, year);
                }
                // For February 9, 2024 the previous year is used: (2023 + 8) % 12 = 3, Rabbit.
                return getChineseZodiacByYear(YEAR_AD, year - 1);
            } else if (month > cnyd.month) {
                return getChineseZodiacByYear(YEAR_AD, year);
            }
            // Months before the new year's month still belong to the previous zodiac year
            return getChineseZodiacByYear(YEAR_AD, year - 1);
        }

        // Reached only if the table entry's year differs from the requested year.
        return ERROR.INDEX;
    }

    /**
     * Converts a year number to a zodiac index by modular arithmetic alone, with no table, so it
     * is not bounded by 1912 to 2056; negative years return ERROR.YEAR.
     */
    public static int getChineseZodiacByYear(int yearType, int year) {
        if (year < 0) {
            return ERROR.YEAR;
        }

        if (yearType == YEAR_AD) {
            // Forward count with an offset of 8 so that 1912 lands on 0: (1912 + 8) % 12 = 0, Rat,
            // while 1911 gives 11, Pig.
            return ((year + 8) % 12);
        }
        // Any yearType other than YEAR_AD counts backward: year 1 gives 11 - (3 % 12) = 8, Monkey,
        // and year 2 gives 11 - 4 = 7, Goat.
        return (11 - (year + 2) % 12);
    }

    /**
     * Turns an index from the lookup methods into its English name.
     */
    public static String getChineseZodiacEng(int index) {
        // Error codes and any other value outside 0 to 11 return "NONE" rather than indexing past
        // the array.
        if (index < 0 || index >= 12) {
            return "NONE";
        }
        return ZODIAC_NAME_ARRAY[index];
    }

}
