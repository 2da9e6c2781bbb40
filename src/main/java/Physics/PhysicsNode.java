/*
 * Abstract base for singly linked physics nodes chained through next.
 */
package Physics;

public abstract class PhysicsNode
{
  public PhysicsNode next = null;
  private Visitor world = null;
}
