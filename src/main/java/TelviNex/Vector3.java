/*
 * Declares apply and isActive, the two methods ChaseCamera implements.
 */
package TelviNex;

public interface Vector3 {
    void apply();
    boolean isActive();
}
