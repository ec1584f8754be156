package com.fenridex.easy.component.jms;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Sends each command-line argument as a text message and receives it back by its correlation id,
 * on an ActiveMQ broker embedded in this JVM.
 */
public class JmsGatewayExample {

	public static void main(String[] args) throws Exception {
		QueueConnection connection = new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false")
				.createQueueConnection();
		// The gateway never starts the connection; without this a receive waits for ever.
		connection.start();
		try {
			JmsGateway gateway = new JmsGateway(connection);
			Queue queue = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE).createQueue("example");
			for (int i = 0; i < args.length; i++) {
				JmsGatewayDto sendDto = new JmsGatewayDto();
				sendDto.setFormat(JmsGatewayDto.FORMAT_TEXT);
				sendDto.setText(args[i]);
				sendDto.setCorrelationId("example-" + i);
				gateway.sendMessage(queue, sendDto);
			}
			for (int i = 0; i < args.length; i++) {
				JmsGatewayDto receiveDto = new JmsGatewayDto();
				receiveDto.setCorrelationId("example-" + i);
				receiveDto.setTimeout(5000);
				JmsGatewayDto received = gateway.receiveMessage(queue, receiveDto);
				System.out.println(received.getMessageId() + " " + received.getCorrelationId() + " "
						+ received.getFormat() + " " + received.getText());
			}
		} finally {
			connection.close();
		}
	}
}
