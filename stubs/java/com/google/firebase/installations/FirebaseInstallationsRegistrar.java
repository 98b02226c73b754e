package com.google.firebase.installations;

import com.google.firebase.components.ComponentContainer;

import java.util.UUID;

/**
 * Stand-in for the component factory of Google's installations registrar: the installation id of
 * this app process, made once at random.
 */
public final class FirebaseInstallationsRegistrar {
  /**
   * A new random id is made for each process here, while the real Firebase installation id is kept
   * on the device across app restarts.
   */
  private static final String ID = UUID.randomUUID().toString();

  private FirebaseInstallationsRegistrar() {}

  public static Object a(ComponentContainer container) {
    return ID;
  }
}
