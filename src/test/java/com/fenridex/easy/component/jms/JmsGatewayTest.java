/*
 * Tests JmsGateway against an ActiveMQ broker running inside this JVM, one fresh connection and
 * gateway per test. Each test sends DTOs through the send helper, then reads them back through the
 * receive helper. Those read-backs check the text, format, correlation id, properties, timeouts,
 * expiry and the errors for bad formats or encodings. Timeouts are in milliseconds; the receive
 * helper returns null when nothing arrives in time.
 */
package com.fenridex.easy.component.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;

import junit.framework.AssertionFailedError;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.jmx.BrokerView;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

public class JmsGatewayTest {

	@Rule
	public TestName name = new TestName();

	private QueueConnection connection;
	private JmsGateway gateway;
	private Queue queue;

	/**
	 * The connection is started before any receive, so messages can be delivered to consumers
	 * created later by the gateway.
	 */
	@Before
	public void setUp() throws JMSException {
		connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false").createQueueConnection();
		connection.start();
		gateway = new JmsGateway(connection);
		// a queue of its own, so no test sees another's messages
		queue = new ActiveMQQueue(name.getMethodName());
	}

	@After
	public void tearDown() throws JMSException {
		connection.close();
	}

	/**
	 * Any argument may be null, which leaves that field unset on the DTO.
	 */
	private JmsGatewayDto dto(String format, String text, String encoding, String correlationId) {
		JmsGatewayDto dto = new JmsGatewayDto();
		dto.setFormat(format);
		dto.setText(text);
		dto.setEncoding(encoding);
		dto.setCorrelationId(correlationId);
		return dto;
	}

	private JmsGatewayDto send(String format, String text, String encoding, String correlationId)
			throws JMSException {
		return gateway.sendMessage(queue, dto(format, text, encoding, correlationId));
	}

	/**
	 * Text is always null here because a receive request only describes what to expect: format,
	 * encoding, correlation id and how long to wait.
	 */
	private JmsGatewayDto receive(String format, String encoding, String correlationId, long timeout)
			throws JMSException {
		JmsGatewayDto dto = dto(format, null, encoding, correlationId);
		dto.setTimeout(timeout);
		return gateway.receiveMessage(queue, dto);
	}

	@Test
	public void sendsAndReceivesText() throws JMSException {
		JmsGatewayDto sendDto = dto(JmsGatewayDto.FORMAT_TEXT, "hello", null, "c-1");
		sendDto.addProperty("a", "1");
		sendDto.addProperty("b", "2");
		// Taken before sending so the stamped timestamp can be bounded on both sides.
		long before = System.currentTimeMillis();
		JmsGatewayDto sent = gateway.sendMessage(queue, sendDto);
		assertNotNull(sent.getMessageId());
		assertEquals("1", sent.getProperty("a"));
		assertEquals("2", sent.getProperty("b"));
		assertTrue(sent.getTimestamp() >= before && sent.getTimestamp() <= System.currentTimeMillis());

		JmsGatewayDto received = receive(JmsGatewayDto.FORMAT_TEXT, null, null, 5000);
		assertEquals("hello", received.getText());
		assertEquals(JmsGatewayDto.FORMAT_TEXT, received.getFormat());
		assertEquals(sent.getMessageId(), received.getMessageId());
		assertEquals("c-1", received.getCorrelationId());
		assertEquals("1", received.getProperty("a"));
		assertEquals("2", received.getProperty("b"));
	}

	@Test
	public void sendsAndReceivesInAnEncoding() throws JMSException {
		// Both sides name ISO-8859-2, so the bytes are decoded with the same charset they were
		// encoded with.
		send(JmsGatewayDto.FORMAT_BYTES, "Grüße, Kraków", "ISO-8859-2", null);
		// A null format accepts any message; the result still reports BYTES as its format.
		JmsGatewayDto received = receive(null, "ISO-8859-2", null, 5000);
		assertEquals("Grüße, Kraków", received.getText());
		assertEquals(JmsGatewayDto.FORMAT_BYTES, received.getFormat());
		// a text body keeps its characters, whichever side names the encoding
		send(JmsGatewayDto.FORMAT_TEXT, "Grüße, Kraków", "ISO-8859-2", null);
		assertEquals("Grüße, Kraków", receive(null, null, null, 5000).getText());
		send(JmsGatewayDto.FORMAT_TEXT, "Grüße, Kraków", null, null);
		assertEquals("Grüße, Kraków", receive(null, "ISO-8859-2", null, 5000).getText());
	}

	@Test
	public void receivesByCorrelationId() throws JMSException {
		send(JmsGatewayDto.FORMAT_TEXT, "first", null, "a");
		send(JmsGatewayDto.FORMAT_TEXT, "second", null, "it's");
		send(JmsGatewayDto.FORMAT_TEXT, "third", null, "c");
		// Taking "c" first, out of send order, shows selection is by correlation id, and "it's"
		// shows an id containing a quote still matches.
		assertEquals("third", receive(null, null, "c", 5000).getText());
		assertEquals("second", receive(null, null, "it's", 5000).getText());
	}

	@Test
	public void receiveTimesOutWithNull() throws JMSException {
		assertNull(receive(null, null, null, 100));
	}

	@Test
	public void wrongExpectedFormatThrowsAndConsumesTheMessage() throws JMSException {
		send(JmsGatewayDto.FORMAT_TEXT, "text", null, null);
		send(JmsGatewayDto.FORMAT_BYTES, "bytes", null, null);
		// The queue holds text then bytes, so expecting BYTES meets the text message and expecting
		// TEXT then meets the bytes one, and each mismatch must throw.
		for (String expected : Arrays.asList(JmsGatewayDto.FORMAT_BYTES, JmsGatewayDto.FORMAT_TEXT)) {
			try {
				receive(expected, null, null, 5000);
				fail("expected " + expected + " accepted another format");
			} catch (JmsGatewayException e) {
				// consumed all the same
			}
		}
		// A 100 ms wait returning null proves both mismatched messages were removed from the
		// queue.
		assertNull(receive(null, null, null, 100));
	}

	@Test
	public void sendRefusesUnknownFormatAndEncoding() throws Exception {
		String[][] cases = { { "xml", null }, { JmsGatewayDto.FORMAT_TEXT, "no-such-encoding" },
				{ JmsGatewayDto.FORMAT_BYTES, "no-such-encoding" } };
		for (String[] c : cases) {
			try {
				send(c[0], "x", c[1], null);
				fail(c[0] + " with " + c[1] + " was sent");
			} catch (JmsGatewayException e) {
				// refused before sending
			}
		}
		// each refused send closed its session, and with it its sender; the broker hears of it shortly
		BrokerView broker = BrokerRegistry.getInstance().lookup("localhost").getAdminView();
		// Polls at most 50 times, 10 ms apart, about half a second in all, stopping as soon as the
		// count reaches zero.
		for (int i = 0; i < 50 && broker.getTotalProducerCount() > 0; i++)
			Thread.sleep(10);
		assertEquals(0, broker.getTotalProducerCount());
	}

	@Test
	public void bytesBodyIsLimitedTo32768Bytes() throws JMSException {
		// One char more than the limit, filled with 'x', which the test counts as one byte each,
		// so the first 32768 chars sit exactly at the limit.
		char[] body = new char[32769];
		Arrays.fill(body, 'x');
		send(JmsGatewayDto.FORMAT_BYTES, new String(body, 0, 32768), null, null);
		assertEquals(32768, receive(null, null, null, 5000).getText().length());
		// An empty body must come back as an empty string, not null.
		send(JmsGatewayDto.FORMAT_BYTES, "", null, null);
		assertEquals("", receive(null, null, null, 5000).getText());
		send(JmsGatewayDto.FORMAT_BYTES, new String(body), null, null);
		try {
			receive(null, null, null, 5000);
			fail("a body of 32769 bytes was accepted");
		} catch (AssertionFailedError e) {
			// over the limit
		}
	}

	@Test
	public void expiredMessageIsNotReceived() throws Exception {
		JmsGatewayDto sendDto = dto(JmsGatewayDto.FORMAT_TEXT, "short-lived", null, null);
		// A 1 ms time to live followed by a 50 ms sleep leaves the message expired before the
		// receive starts, and the 500 ms wait would give it time to arrive if it were still
		// delivered.
		sendDto.setTimeToLive(1);
		gateway.sendMessage(queue, sendDto);
		Thread.sleep(50);
		assertNull(receive(null, null, null, 500));
	}
}
