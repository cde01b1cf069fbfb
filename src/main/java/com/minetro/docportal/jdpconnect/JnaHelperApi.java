/*
 * Passes the native connector's helper functions through to Java: the library's build time and
 * revision come back as UTF-8 pointers and are decoded to strings, the wrapper's own build data
 * comes from BuildInformation, and log messages are sent as UTF-8 with the LOGLEVEL ordinal as the
 * level.
 */
package com.minetro.docportal.jdpconnect;

public final class JnaHelperApi implements IHelperApi {
	
	private JnaConnector.ConnectorLibrary library = null;

	protected JnaHelperApi(JnaConnector.ConnectorLibrary library) {
		this.library = library;
	}
	
	@Override
	public String getConnectorBuildTime() {
		return UTF8Converter.fromUTF8(library.dphelper_getConnectorBuildTime());
	}

	@Override
	public String getConnectorBuildRevision() {
		return UTF8Converter.fromUTF8(library.dphelper_getConnectorBuildRevision());
	}

	@Override
	public String getWrapperBuildTime() {
		return BuildInformation.buildTime;
	}

	@Override
	public String getWrapperBuildRevision() {
		return BuildInformation.buildRevision;
	}

	@Override
	public void logMessage(String sender, String function, LOGLEVEL level, String message) {
		library.dphelper_logMessage(UTF8Converter.toUTF8(sender), UTF8Converter.toUTF8(function), level.ordinal(), UTF8Converter.toUTF8(message));
	}

}
