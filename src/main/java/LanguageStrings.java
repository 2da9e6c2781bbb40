/*
 * Loads the text for one language from a bundled resource and serves it by index through getLabel.
 * setLanguage picks a resource from index 0 to 7 and reads exactly 71 UTF strings in order into a
 * static array shared by every instance. getLabel returns array entries, so its entries are null
 * until setLanguage has run.
 */
import Velrador.GameState;

import Menu.LabelSource;

import java.io.DataInputStream;
import java.io.InputStream;

public class LanguageStrings implements LabelSource {
  
  /**
   * The array is fixed at 71 entries. A resource holding fewer strings makes readUTF fail, and the
   * catch then fills every slot with the error text.
   */
  private static String[] languageStrings = new String[71];
  private static int languageIndex = 0;
  
  
  public void setLanguage(int anIndex) {
    
    // The index is stored before loading, so getLanguage reports the new index even if loading
    // fails.
    languageIndex = anIndex;
    
    DataInputStream dis;
    InputStream is = null;
    try {
      switch (languageIndex) {
      
        case 0:
          is = getClass().getResourceAsStream("/de.lang");
          break;
        case 1:
          is = getClass().getResourceAsStream("/gb.lang");
          break;
        case 2:
          is = getClass().getResourceAsStream("/fr.lang");
          break;
        case 3:
          is = getClass().getResourceAsStream("/it.lang");
          break;
        case 4:
          is = getClass().getResourceAsStream("/es.lang");
          break;
        case 5:
          is = getClass().getResourceAsStream("/tu.lang");
          break;
        case 6:
          is = getClass().getResourceAsStream("/cz.lang");
          break;
        case 7:
          is = getClass().getResourceAsStream("/ru.lang");
          break;
      }
      // An index outside 0 to 7 leaves is null, so the first read throws and every entry becomes
      // the error text.
      dis = new DataInputStream(is);
      
      for (int i = 0; i < languageStrings.length; i++) {
        languageStrings[i] = dis.readUTF();
        // Entries 17 and 69 are replaced after reading with a fixed English touch-control help
        // text, whatever the language.
        if (i == 17 || i == 69) {
          GameState.log("replacing " + languageStrings[i]);
          languageStrings[i] = "\nAUTOGAS\nThe car automatically accelerates.\n\nRIGHT\nTouch the right side of the screen\n\nLEFT\nTouch the left side of the screen\n\nPAUSE\nTap the pause Icon\n";
          GameState.log("with " + languageStrings[i]);
        }
      }
      
      dis.close();
      
    } catch (Exception e) {
      // Any failure, even one partway through, overwrites all 71 entries, so the strings read
      // before the error are lost as well.
      for (int i = 0; i < languageStrings.length; i++) {
        languageStrings[i] = "<ERROR|LANG>";
      }
    }
  }
  
  
  public String getLabel(int anIndex) {
    return languageStrings[anIndex];
  }
  
  
  public int getLanguage() {
    return languageIndex;
  }
}
