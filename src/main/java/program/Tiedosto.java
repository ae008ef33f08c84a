package program;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Scanner;

/**
 * Tiedostonkäsittelyluokka.
 *
 */
public class Tiedosto {
    
    // Tekstitiedosto kokonaisuudessaan stringiksi ja takaisin:

    /**
     * Tallentaa tekstin tekstitiedostoon. Luo tiedoston, jos sitä ei ole.
     * Korvaa aikaisemman tiedostonsisällön.
     * 
     * @param file Tiedostonimi, johon teksti kirjoitetaan.
     * @param text Teksti, joka tallennetaan tiedostoon.
     * @return false, jos tiedostoa ei voitu kirjoittaa
     * 
     *          Saves text into file. Creates file if needed.
     *          Replaces otherwise the contents of the file.
     */
    public static boolean saveTextFile(File file, String text) {
        // false truncates an existing file instead of appending to it.
        try (PrintStream fo = new PrintStream(
                new FileOutputStream(file.getCanonicalPath(), false))) {
            fo.print(text);
            // PrintStream swallows write errors; checkError flushes and reports whether any
            // occurred.
            return !fo.checkError();
        } catch (FileNotFoundException ex) {
            // A missing directory or an unwritable file ends up here.
            return false;
        } catch (IOException ex) {
            // getCanonicalPath can throw an IOException before the file is opened.
            return false;
        }
    }
    
    /**
     * Tallennetaan teksti tekstitiedostoon
     *
     * @param nimi Nimi, johon tekstitiedosto kirjoitetaan.
     * @param text Teksti, joka tallennetaan tiedostoon.
     * @return false, jos tiedostoa ei voitu kirjoittaa
     * 
     *          Saves text into file. Creates file if needed.
     *          Replaces otherwise the contents of the file.
     */
    public static boolean saveTextFile(String nimi, String text) {
        return saveTextFile(new File(nimi), text);
    }
    
    /**
     * Tiedoston tallennus ilman tyhjiä tiedostoja
     *
     * @param nimi Nimi, johon tekstitiedosto kirjoitetaan.
     * @param text Teksti, joka tallennetaan tiedostoon.
     * @param saveEmpty Tyhjän merkkijonon tallennus.
     * @return false, jos tiedostoa ei voitu kirjoittaa
     * 
     *          Save text without empty files.
     */
    public static boolean saveTextFile(String nimi, String text, boolean saveEmpty) {
        // Whitespace-only text is not written and still counts as success, so an existing file
        // keeps its old contents.
        if (!saveEmpty && text.trim().isEmpty()) return true;
        return saveTextFile(nimi, text);
    }
    
    /**
     * Lukee tekstin tekstitiedostosta ja palauttaa tekstin.
     *
     * @param file Tiedostonimi, josta teksti luetaan.
     * @return Teksti
     * 
     *          Reads text from file.
     */
    public static String readTextFile(File file) {
        final StringBuilder sb = new StringBuilder();
        try (Scanner fi = new Scanner(new FileInputStream(file))) {
            // hasNext looks for a token, so trailing lines holding only whitespace are dropped;
            // every kept line gets "\n", so "a\nb" reads back as "a\nb\n".
            while (fi.hasNext()) {
                final String rivi = fi.nextLine();
                sb.append(rivi).append("\n");
            }
        } catch (FileNotFoundException ex) {
        }
        // A missing file gives an empty string, the same as an empty file.
        return sb.toString();
    }
    
    /**
     * Lukee tekstin tekstitiedostosta ja palauttaa tekstin.
     * 
     * @param nimi Tiedoston nimi.
     * @return Teksti
     * 
     *          Reads text from file.
     */
    public static String readTextFile(String nimi) {
        return readTextFile(new File(nimi));
    }    
    

}
