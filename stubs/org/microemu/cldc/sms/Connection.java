/*
 * Stand-in for the phone's SMS service: the emulator's own "sms" connection is empty. Standing
 * ahead of the emulator's WMA jar on the class path, it is what Connector.open("sms://...")
 * opens; send prints the address and the text to standard output instead of sending them.
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        Text msg = new Text();
        msg.setAddress(address);
        return msg;
    }

    /**
     * Always 1, whatever the text length.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    /**
     * Returns null at once, where the real receive blocks until a message arrives.
     */
    public Message receive() {
        return null;
    }

    public void send(Message msg) {
        System.out.println("SMS to " + msg.getAddress() + ": " + ((TextMessage) msg).getPayloadText());
    }

    public void setMessageListener(MessageListener listener) {
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        private String address;

        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
