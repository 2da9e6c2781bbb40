/*
 * Base for buttons that the controller files in softButtons by type; press forwards to the
 * callback if there is one, and requestSwitch reads active.
 */
package Menu;

/**
 * Abstract base class for all button-like menu elements.
 */
public abstract class SoftButton extends Component {
		protected MenuCallback listener;
		public boolean active = false;
		public boolean mainMenuButton = false;
		public SoftButton(MenuCallback listener, short type) {
			this.listener = listener;
			this.type = type;
		}

		public void press() {
			if (listener != null)
				listener.onAction();
		}

		public short getType() {
			return type;
		}
}
