/*
 * Supplies text by index; TextItem fetches its label on each enter.
 */
package Menu;

public interface LabelSource {

    String getLabel(int i);
}
