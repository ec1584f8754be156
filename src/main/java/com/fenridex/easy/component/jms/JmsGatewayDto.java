package com.fenridex.easy.component.jms;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries both the request settings and the results. The gateway fills in the message ID, the
 * timestamp, and on receive the text and format.
 */
public class JmsGatewayDto {

	/**
	 * Text message format.
	 */
	public static final String FORMAT_TEXT = "text";

	/**
	 * Bytes message format.
	 */
	public static final String FORMAT_BYTES = "bytes";

	/**
	 * Starts empty rather than null, so sending without setText gives an empty body instead of a
	 * NullPointerException.
	 */
	private String text = "";
	private String messageId;
	private String correlationId;
	private String format;
	private Map<String, String> properties;
	private String encoding;
	/**
	 * Receive wait in milliseconds. The default 0 waits without limit.
	 */
	private long timeout;
	/**
	 * Passed to the sender. In JMS, 0 means the message never expires.
	 */
	private long timeToLive;
	/**
	 * Milliseconds, set just before send or just after receive returns, including on timeout.
	 */
	private long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public JmsGatewayDto() {
		properties = new HashMap<String, String>();
	}

	/**
	 * Copies every field. The property map is copied through getProperties, so later changes to
	 * either object do not affect the other.
	 */
	public JmsGatewayDto(JmsGatewayDto clone) {
		text = clone.getText();
		messageId = clone.getMessageId();
		correlationId = clone.getCorrelationId();
		format = clone.getFormat();
		properties = clone.getProperties();
		encoding = clone.getEncoding();
		timeout = clone.getTimeout();
		timeToLive = clone.getTimeToLive();
		timestamp = clone.getTimestamp();
	}

	/**
	 * Returns correlation id.
	 * 
	 * @return correlation id.
	 */
	public String getCorrelationId() {
		return correlationId;
	}

	/**
	 * Returns message id.
	 * 
	 * @return message id returned by JMS broker.
	 */
	public String getMessageId() {
		return messageId;
	}

	/**
	 * Returns message text.
	 * 
	 * @return message text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Adds a custom property to the message.
	 * 
	 * @param key
	 *            property key.
	 * @param value
	 *            property value.
	 */
	public void addProperty(String key, String value) {
		properties.put(key, value);
	}

	public void addProperties(Map<String, String> properties) {
		this.properties.putAll(properties);
	}

	/**
	 * Returns properties of this message.
	 * 
	 * @return properties of this message.
	 */
	public Map<String, String> getProperties() {
		// Returns a copy, so changes to it do not reach this object; use addProperty instead.
		return new HashMap<String, String>(properties);
	}

	/**
	 * Returns the value of the property associated with the key or null if not
	 * found.
	 * 
	 * @param key
	 *            property key.
	 * @return the value of the property associated with the key or null if not
	 *         found.
	 */
	public String getProperty(String key) {
		// Returns null both for a missing key and for a key stored with a null value.
		return properties.get(key);
	}

	/**
	 * Sets the correlation id for this message.
	 * 
	 * @param correlationId
	 *            correlation id.
	 */
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	/**
	 * Sets messageId.
	 * 
	 * @param messageId
	 *            this message id.
	 */
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	/**
	 * Sets the text of this message.
	 * 
	 * @param text
	 *            text of this message.
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Returns the format of this message.
	 * 
	 * @return the format of this message.
	 */
	public String getFormat() {
		return format;
	}

	/**
	 * Sets the format of this message.
	 * 
	 * @param format
	 *            the format of this message. Possible values are: "text" and
	 *            "bytes".
	 */
	public void setFormat(String format) {
		this.format = format;
	}

	/**
	 * Sets the encoding to use for byte <-to-> String conversion.
	 * 
	 * @param encoding
	 *            encoding to use for byte <-to-> String conversion.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * Returns the encoding to use for byte <-to-> String conversion.
	 * 
	 * @return encoding to use for byte <-to-> String conversion.
	 */
	public String getEncoding() {
		return encoding;
	}

	@Override
	public String toString() {
		// Shows only the correlation id.
		return "[correlationId = " + correlationId + "]";
	}

	public long getTimeout() {
		return timeout;
	}

	public long getTimeToLive() {
		return timeToLive;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public void setTimeToLive(long timeToLive) {
		this.timeToLive = timeToLive;
	}
}
