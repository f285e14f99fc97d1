package com.jalrora.starkreloaded.core;

import android.net.VpnService;

/**
 * A factory to create new VPN Builders.
 */
interface BuilderFactory {
  /**
   * Returns a new VpnService.Builder each time it is called.
   */
  VpnService.Builder newBuilder();
}
