package com.zenlavex.smartpoint.ap.model;

/**
 * The module's network settings as read back when leaving AT command mode (ATCommandListener.onExitCMDMode).
 * The setup in WifiActivity ends with a reset instead, so it reads none of them.
 */
public class NetworkProtocol {
}
