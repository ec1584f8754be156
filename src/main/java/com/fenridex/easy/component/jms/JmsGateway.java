/*
 * Sends and receives text or bytes JMS messages on a queue, converting between a JmsGatewayDto and
 * a Message. Each call opens its own transacted session on the shared connection, commits after a
 * successful send or receive and closes the session in a finally block. Both directions end in
 * createResult, which copies the DTO and fills in the message id, correlation id and the
 * properties read back from the message. Unsupported formats, encodings and message types surface
 * as the unchecked JmsGatewayException.
 */
package com.fenridex.easy.component.jms;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TextMessage;

import junit.framework.Assert;

public class JmsGateway {

	/**
	 * Size of the read buffer in retrieveBytes; a received bytes message must be shorter than
	 * this, so at most 32768 bytes.
	 */
	private static final int MAX_MESSAGE_SIZE = 32769;

	private QueueConnection connection;

	public JmsGateway(QueueConnection connection) {
		this.connection = connection;
	}

	public JmsGatewayDto sendMessage(Queue queue, JmsGatewayDto sendDto) throws JMSException, JmsGatewayException {
		// With the first argument true the session is transacted, so the acknowledge mode is
		// ignored and nothing is delivered until commit.
		QueueSession session = connection.createQueueSession(true, QueueSession.CLIENT_ACKNOWLEDGE);
		try {
			QueueSender sender = session.createSender(queue);
			sender.setTimeToLive(sendDto.getTimeToLive());

			String text = sendDto.getText();
			String encoding = sendDto.getEncoding();
			String format = sendDto.getFormat();

			Message message;
			// Format must equal FORMAT_BYTES or FORMAT_TEXT; null or any other value throws before
			// sending, and the finally block still closes the session.
			if (JmsGatewayDto.FORMAT_BYTES.equals(format)) {
				message = buildBytes(session, text, encoding);
			} else if (JmsGatewayDto.FORMAT_TEXT.equals(format)) {
				message = buildText(session, text, encoding);
			} else {
				throw new JmsGatewayException("Unsupported format " + format);
			}
			// custom properties
			Map<String, String> properties = sendDto.getProperties();

			// String.valueOf turns a null value into the text "null" rather than failing.
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				message.setStringProperty(String.valueOf(entry.getKey()),
						String.valueOf(entry.getValue()));
			}
			// sets correlation id
			message.setJMSCorrelationID(sendDto.getCorrelationId());

			// sends and commits the message
			sendDto.setTimestamp(System.currentTimeMillis());
			sender.send(message);
			session.commit();

			// The returned DTO carries the message id the provider assigned during send.
			return createResult(message, sendDto);
		} finally {
			// closes JMS resources, also when building, sending or committing fails
			session.close();
		}
	}

	private JmsGatewayDto createResult(Message message, JmsGatewayDto dto) throws JMSException {
		// getProperties returns a new map, so properties added here go to the copy and not to the
		// caller's DTO.
		JmsGatewayDto result = new JmsGatewayDto(dto);
		result.setMessageId(message.getJMSMessageID());
		result.setCorrelationId(message.getJMSCorrelationID());
		Enumeration<String> propertyNames = message.getPropertyNames();
		while (propertyNames.hasMoreElements()) {
			String key = propertyNames.nextElement();
			result.addProperty(key, message.getStringProperty(key));
		}
		return result;
	}

	private Message buildText(QueueSession session, String text, String encoding)
			throws JMSException {
		TextMessage message = session.createTextMessage();
		if (encoding == null)
			message.setText(text);
		else
			try {
				// Round-trips the text through the encoding, so characters it cannot represent are
				// replaced, e.g. "é" with US-ASCII becomes "?".
				message.setText(new String(text.getBytes(encoding), encoding));
			} catch (UnsupportedEncodingException e) {
				throw new JmsGatewayException("Unsupported encoding " + encoding, e);
			}
		return message;
	}

	private Message buildBytes(QueueSession session, String text, String encoding)
			throws JMSException {
		BytesMessage message = session.createBytesMessage();
		byte[] bytes;
		if (encoding != null)
			try {
				bytes = text.getBytes(encoding);
			} catch (UnsupportedEncodingException e) {
				throw new JmsGatewayException("Unsupported encoding " + encoding, e);
			}
		else
			bytes = text.getBytes();
		message.writeBytes(bytes);
		return message;
	}

	public JmsGatewayDto receiveMessage(Queue queue, JmsGatewayDto receiveDto)
			throws JMSException, JmsGatewayException {
		QueueSession session = connection.createQueueSession(true, QueueSession.CLIENT_ACKNOWLEDGE);

		Message message;
		try {
			QueueReceiver receiver;
			String correlationId = receiveDto.getCorrelationId();
			// A null or empty correlation id receives whatever message comes next on the queue.
			if (correlationId != null && !"".equals(correlationId)) {
				// consumes only the message with this correlation id; quotes are doubled inside the literal
				String selector = "JMSCorrelationID = '" + correlationId.replace("'", "''") + "'";
				receiver = session.createReceiver(queue, selector);
			} else
				receiver = session.createReceiver(queue);
			// receive returns null when the timeout passes, and a timeout of zero waits without
			// limit.
			message = receiver.receive(receiveDto.getTimeout());
			receiveDto.setTimestamp(System.currentTimeMillis());
			// Returning here still runs the finally block, which closes the uncommitted session
			// and so rolls back the transaction.
			if (message == null) {
				return null;
			}
			session.commit();
		} finally {
			// closes JMS resources, also when receiving or committing fails
			session.close();
		}

		String textResult, formatResult;
		String encoding = receiveDto.getEncoding();
		String format = receiveDto.getFormat();

		// The format checks run after the commit, so a mismatch throws once the message is already
		// consumed; a null expected format accepts either type.
		if (message instanceof TextMessage) {
			formatResult = JmsGatewayDto.FORMAT_TEXT;
			if (format != null && !formatResult.equals(format))
				throw new JmsGatewayException("Wrong format, received text but expected " + format);
			textResult = retrieveText(message, encoding);
		} else if (message instanceof BytesMessage) {
			formatResult = JmsGatewayDto.FORMAT_BYTES;
			if (format != null && !formatResult.equals(format))
				throw new JmsGatewayException("Wrong format, received bytes but expected " + format);
			textResult = retrieveBytes(message, encoding);
		} else {
			throw new JmsGatewayException("Unsupported format " + message.getClass()
					+ ", expected " + format);
		}
		receiveDto.setText(textResult);
		receiveDto.setFormat(formatResult);

		return createResult(message, receiveDto);
	}

	private String retrieveBytes(Message msg, String encoding) throws JMSException {
		String result;
		byte[] bytes = new byte[MAX_MESSAGE_SIZE];
		int length = ((BytesMessage) msg).readBytes(bytes);
		// an empty message yields -1
		if (length < 0)
			length = 0;
		// readBytes copies at most the buffer's length, so a message of 32769 bytes or more fills
		// it and fails this junit assertion.
		Assert.assertTrue("bytes message size", length < MAX_MESSAGE_SIZE);
		if (encoding != null)
			try {
				result = new String(bytes, 0, length, encoding);
			} catch (UnsupportedEncodingException e) {
				throw new JmsGatewayException("Unsupported encoding " + encoding, e);
			}
		else
			result = new String(bytes, 0, length);
		return result;
	}

	private String retrieveText(Message msg, String encoding) throws JMSException {
		String result = ((TextMessage) msg).getText();
		if (encoding != null)
			try {
				// The same round trip as in buildText, applied to the received text.
				result = new String(result.getBytes(encoding), encoding);
			} catch (UnsupportedEncodingException e) {
				throw new JmsGatewayException("Unsupported encoding " + encoding, e);
			}
		return result;
	}
}
