/*
 * Declares a public class that has no fields or methods.
 */
package ellatix.monitoring;

public class PhysicalLink
{
}
