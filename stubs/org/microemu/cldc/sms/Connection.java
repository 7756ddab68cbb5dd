// Stand-in for the operator's SMS billing. MicroEmulator opens "sms://" through this class. send()
// refuses every message with an IOException unless a test's own call to setDelivering(true) lets it
// deliver; it then keeps the number and text of each message delivered. No start, setting or file
// makes it deliver.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
  private static boolean delivering;
  /** The messages delivered, each {number, text}. */
  public static final Vector delivered = new Vector();
  private String number;

  public static void setDelivering(boolean deliver) {
    delivering = deliver;
  }

  public javax.microedition.io.Connection open(String name) throws IOException {
    number = name.substring(name.indexOf("://") + 3);
    return this;
  }

  public Message newMessage(String type) {
    return new Text();
  }

  public void send(Message message) throws IOException {
    if (!delivering) throw new IOException("refused by the operator");
    delivered.addElement(new String[] {number, ((Text) message).text});
  }

  public void close() {
  }

  private static final class Text implements TextMessage {
    String text;

    public void setPayloadText(String text) {
      this.text = text;
    }
  }
}
