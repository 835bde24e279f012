package javax.wireless.messaging;

/**
 * Stand-in for the phone's wireless messaging API (JSR 120), which this host lacks. GameScreen
 * only probes that the API is there; sending goes through the Messenger stand-in, which sends
 * nothing and answers unpaid.
 */
public interface Message
{
}
