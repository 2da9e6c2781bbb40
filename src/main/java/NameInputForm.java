/*
 * Shows a one-field form for entering a name of up to 16 characters, with OK and Cancel. The first
 * command chosen records the result in enteredName and submitted, takes the form apart and returns
 * the display to the game canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class NameInputForm extends Form implements CommandListener {

    private TextField nameField;
    public String enteredName;
    private Command okCommand;   // OK command
    private Command cancelCommand;  // Cancel command
    public boolean submitted;
    public int stage;

    public NameInputForm() {
        super(GameSettings.strings.getLabel(2));

        nameField = new TextField(null, "", 16, TextField.ANY);
        append(nameField);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        stage = 0;
        submitted = false;

    }

    /**
     * OK with a blank or whitespace-only name still sets submitted but leaves enteredName null.
     * Cancel leaves submitted as it was. The field and both commands are removed here, so after
     * the first command the form is empty and offers nothing more.
     */
    public void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            submitted = true;
            if (nameField.getString().trim().length() > 0) {
                enteredName = nameField.getString();
            } else {
                enteredName = null;
            }
        } else {
            enteredName = null;
        }

        nameField = null;
        
        removeCommand(okCommand);
        removeCommand(cancelCommand);
        cancelCommand = null;
        okCommand = null;
        deleteAll();

        ((GameView) GameSettings.gameCanvas).clearInput();

        if (Display.getDisplay(GameSettings.midlet).getCurrent() != GameSettings.gameCanvas) {
            Display.getDisplay(GameSettings.midlet).setCurrent(GameSettings.gameCanvas);
        }

        stage = 0;
    }
    
}
