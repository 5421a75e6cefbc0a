package com.miririo.vsoa.tlschannel;

/**
 * The serializable exception base of RunnableTask and TlsChannelError.
 */
class TlsBase extends Exception {

  private static final long serialVersionUID = 1L;
}
