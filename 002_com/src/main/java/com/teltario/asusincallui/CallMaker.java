/*
 * Implemented by the hosting activity to place a call for a tapped row.
 */
package com.teltario.asusincallui;

public interface CallMaker {
  void callOnPhone(String name, String formattedNumber, String number, String lastNineDigitImsi);
}
