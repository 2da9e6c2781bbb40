/*
 * Checks the five bundled language resources two ways. First each one is read directly as exactly
 * 71 non-empty `readUTF` strings with no trailing bytes. Then each index 0 to 4 goes through
 * `LanguageStrings.setLanguage` to confirm it yields a distinct label 0 and never the
 * `"<ERROR|LANG>"` marker.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.InputStream;

import org.junit.Test;

public class LanguageFilesTest {

  private static final String[] FILES = { "/de.lang", "/gb.lang", "/fr.lang", "/it.lang", "/es.lang" };

  @Test
  public void eachLanguageFileHoldsExactly71Strings() throws Exception {
    for (int f = 0; f < FILES.length; f++) {
      InputStream is = getClass().getResourceAsStream(FILES[f]);
      assertNotNull(FILES[f], is);
      DataInputStream dis = new DataInputStream(is);
      for (int i = 0; i < 71; i++) {
        // `readUTF` reads a two-byte length and then that many bytes, so a file with fewer than 71
        // strings throws `EOFException` and fails the test.
        assertFalse(FILES[f] + " string " + i + " is empty", dis.readUTF().length() == 0);
      }
      // `read()` returns -1 only at end of stream, so a 72nd string or a single stray byte fails
      // here.
      assertEquals(FILES[f] + " has data after string 70", -1, dis.read());
      dis.close();
    }
  }

  @Test
  public void everyOfferedLanguageLoadsWithoutTheErrorMarker() {
    LanguageStrings strings = new LanguageStrings();
    String[] firstLabels = new String[FILES.length];
    for (int lang = 0; lang < FILES.length; lang++) {
      strings.setLanguage(lang);
      firstLabels[lang] = strings.getLabel(0);
      // Label 0 is compared with that of every earlier index, which catches two indices that load
      // the same file.
      for (int other = 0; other < lang; other++) {
        assertFalse("languages " + other + " and " + lang + " share label 0", firstLabels[other].equals(firstLabels[lang]));
      }
      for (int i = 0; i < 71; i++) {
        assertFalse("language " + lang + " label " + i, "<ERROR|LANG>".equals(strings.getLabel(i)));
      }
    }
    // An index the options screen never offers has no file, so every label reads the marker.
    strings.setLanguage(5);
    assertEquals("<ERROR|LANG>", strings.getLabel(0));
  }
}
