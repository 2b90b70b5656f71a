/*
 * Accepts text messages one at a time; MessageDialog appends each one to its log.
 */
package app.license;

public interface MessageSink {
   void addMessage(String mensaje);
}
