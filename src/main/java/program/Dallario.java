package program;

import java.util.ArrayList;

/**
 * Liukuhihnan toiminta. Systeemiin syötetään kokonaislukuja työstettävä
 * rivi merkkijonomuodossa, ohjelma hakee lukuja, tekee niillä
 * jotain ja laittaa ne takaisin ulospäin. Sisällä ArrayList-listat.
 */
public class Dallario {
    
    private ArrayList<Integer> input  = new ArrayList<>();
    private ArrayList<Integer> output = new ArrayList<>();
    
    /**
     * Konstruktori, joka kääntää String-syötteen inputiksi.
     * Muuttaa sisääntulon listaksi, josta ohjelma lukee
     * arvoja metodeilla, ihan niin kuin liukuhihnalta.
     * 
     *          Constructor, which translates the String
     *          input to an ArrayList.
     * 
     * @param input Input string.
     */
    public Dallario(String input) {
        final String[] palat = input.split(" +"); // välilyönti (vähintään 1)
        for (String s: palat) {            
            try {
                // Parsitaan luvuksi:
                this.input.add(Integer.parseInt(s));
            } catch (NumberFormatException e) { // ei-numeeriset palat ohitetaan
            }
        }
    }
    
    /**
     * Haetaan kokonaisluku syöttöjärjestyksessä.
     * Palauttaa kokonaisluvun liukuhihnan edestä.
     * 
     *          Gets an integer value in input order. 
     *          Returns an integer value from the front of the "conveyor belt".
     * 
     * @return Returns an integer value from the front of the conveyor belt.
     */
    public int get() {
        final int c = input.get(0);
        input.remove(0);
        return c;
    }
    
    /**
     * Dallario-olioon pantava kokonaisluku.
     * Laitetaan luku aina perälle.
     * 
     *          Integer to be placed in the Dallario object. 
     *          Always puts number at the back of the conveyor belt.
     * 
     * @param c Given integer.
     */
    public void put(int c) { output.add(c); }
    
    /**
     * Muutetaan ArrayLista takaisin Stringiksi.
     * 
     *          Translates ArrayList to String.
     * 
     * @return Returns ArrayList as list of values.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String erotin = "";
        for (int luku: output) {
            sb.append(erotin).append(luku);
            erotin = " ";
        }
        return sb.toString();
    }
    
    /**
     * Onko kohteessa vielä syötettä jäljellä.
     * 
     * Return true if we have additional inputs to the conveyor.
     * 
     * @return True if ArrayList has values.
     */
    public boolean isInput() {
        if (input.size() != 0) return true;
        return false;
    }
    
    /**
     * Muutetaan input String-muotoon.
     * 
     *          Translates input to String.
     * 
     * @return Returns input as list of values.
     */
    public String inputToString() {
        StringBuilder sb = new StringBuilder();
        String erotin = "";
        for (int luku: input) {
            sb.append(erotin).append(luku);
            erotin = " ";
        }
        return sb.toString();
    }
    
    
}
