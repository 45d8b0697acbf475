import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the text message of an s link on a thread of its own, then tells the MIDlet through
 * update(0) when sent or update(1) when it failed.
 */
public class TSms implements Runnable {
    private TBookMIDlet midlet;

    // link data: the number, a space, then the text
    private String data;

    public TSms(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    public void sendSms(String data) {
        this.data = data;
        new Thread(this).start();
    }

    public void run() {
        // Stays 1 unless send completes; any exception, a malformed data string included, ends in
        // update(1).
        int error = 1;
        try {
            // With no space sp is -1 and substring throws, which counts as a failure.
            int sp = data.indexOf(' ');
            MessageConnection conn = (MessageConnection) Connector.open("sms://" + data.substring(0, sp));
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(data.substring(sp + 1));
            conn.send(msg);
            conn.close();
            error = 0;
        } catch (Exception e) {
        }
        // Called on this sending thread, not on the event thread.
        midlet.update(error);
    }
}
