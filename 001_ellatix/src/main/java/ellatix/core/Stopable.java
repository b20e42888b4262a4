/*
 * Anything that can be told to stop through its stop method.
 */
package ellatix.core;

public interface Stopable {

    public void stop();
}
