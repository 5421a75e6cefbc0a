package com.miririo.vsoa.tlschannel;

class ChannelFactory {

  /**
   * Returns a new TlsBuilder; the class argument is not used.
   */
  public static TlsBuilder create(Class<?> clazz) {
    // Returns a fresh builder on every call; nothing is cached.
    return new TlsBuilder();
  }
}
