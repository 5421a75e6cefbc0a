package com.miririo.vsoa.tlschannel;

class TlsChannelError extends TlsBase {

  /**
   * Adds no members; all behaviour comes from TlsBase.
   */
  private static final long serialVersionUID = -1881728208118024998L;

}
