import Menu.MenuCallback;

public class BluetoothMenuHandler implements MenuCallback {
  /**
   * Sets startState to 1 before switching the menu to the screen in screens[3].
   */
  public void onAction() {
    GameSettings.startState = 1;
    GameSettings.stateManager.setState(GameSettings.screens[3]);
  }
  
  /**
   * Reflects only the value cached in bluetoothAvailable, which is set by
   * GameSettings.isBluetoothAvailable.
   */
  public boolean canAct() {
    return GameSettings.bluetoothAvailable;
  }
}
