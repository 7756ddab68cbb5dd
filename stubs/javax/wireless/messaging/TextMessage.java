// Stand-in for JSR 120's javax.wireless.messaging.TextMessage, which no registry serves: only the
// member that GameUtil.sendSms calls.
package javax.wireless.messaging;

public interface TextMessage extends Message {
  void setPayloadText(String text);
}
