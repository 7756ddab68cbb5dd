// Stand-in for JSR 120's javax.wireless.messaging.Message, which no registry serves: only the type
// that GameUtil.sendSms uses.
package javax.wireless.messaging;

public interface Message {
}
