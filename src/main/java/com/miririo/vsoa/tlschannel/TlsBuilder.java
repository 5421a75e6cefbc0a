package com.miririo.vsoa.tlschannel;

/**
 * What ChannelFactory.create returns.
 */
class TlsBuilder {
}
