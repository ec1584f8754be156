/*
 * Unchecked exception the gateway throws for unsupported formats, encodings and message types.
 */
package com.fenridex.easy.component.jms;

public class JmsGatewayException extends RuntimeException {

	public JmsGatewayException(String message) {
		super(message);
	}

	public JmsGatewayException(String message, Throwable cause) {
		super(message, cause);
	}
}
