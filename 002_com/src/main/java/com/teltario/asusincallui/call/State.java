/*
 * Enumerates call lifecycle states, each with a numeric code, and sorts them through membership
 * tests against fixed arrays.
 */
package com.teltario.asusincallui.call;

import kotlin.collections.ArraysKt;

public enum State {
  INVALID(0),
  NEW(1),
  IDLE(2),
  ACTIVE(3),
  INCOMING(4),
  DIALING(5),
  REDIALING(6),
  ONHOLD(7),
  DISCONNECTING(8),
  DISCONNECTED(9),
  CONFERENCED(10),
  SELECT_PHONE_ACCOUNT(11),
  CONNECTING(12),
  PHONE_ACCOUNT_JUST_SELECTED(13),
  PULLING(14);

  private final int code;

  State(final int code) {
    this.code = code;
  }

  /**
   * Outgoing states that have not yet connected; unlike isOutgoing, this excludes PULLING.
   */
  public final boolean isOutgoingPending() {
    return ArraysKt.contains(
        new State[]{PHONE_ACCOUNT_JUST_SELECTED, CONNECTING, DIALING, REDIALING}, this);
  }

  /**
   * INVALID, NEW, IDLE, SELECT_PHONE_ACCOUNT, DISCONNECTING and DISCONNECTED are the only states
   * that report false.
   */
  public final boolean isCallActive() {
    return ArraysKt.contains(
        new State[]{ACTIVE, INCOMING, CONNECTING, DIALING, PULLING, REDIALING, ONHOLD, CONFERENCED,
            PHONE_ACCOUNT_JUST_SELECTED}, this);
  }

  public final boolean isOutgoing() {
    return ArraysKt.contains(
        new State[]{DIALING, PULLING, REDIALING, CONNECTING, PHONE_ACCOUNT_JUST_SELECTED}, this);
  }

  @Override
  public String toString() {
    return this.name();
  }
}
