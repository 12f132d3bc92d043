/*
 * Callback a fragment uses to request a larger list, by total count.
 */
package com.teltario.asusincallui;

public interface CallLogLoader {
  void loadMoreCallLog(int count);
  void loadMoreVipCallLog(int count);
}
