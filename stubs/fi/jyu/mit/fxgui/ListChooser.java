// Korvike fi.jyu.mit.fxgui-kontrollikirjaston ListChooserille (stand-in for the
// fxgui controls library): vain DallarioControllerin kutsumat jäsenet, ListView-pohjalta.
package fi.jyu.mit.fxgui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.scene.control.ListView;

/**
 * Lista, jonka riveihin voi liittää olion.
 * @param <T> riviin liitetyn olion tyyppi
 */
public class ListChooser<T> extends ListView<String> {

    private final List<T> objects = new ArrayList<>();

    /**
     * Korvaa rivit tekstin riveillä, yksi rivi kutakin tekstin riviä kohti.
     * @param rivit rivit \n-merkein erotettuna
     */
    public void setRivit(String rivit) {
        objects.clear();
        String[] palat = rivit.split("\n");
        for (int i = 0; i < palat.length; i++) objects.add(null);
        getItems().setAll(palat);
    }

    /**
     * Lisää rivin ja siihen liitetyn olion.
     * @param text rivin teksti
     * @param object riviin liitetty olio
     */
    public void add(String text, T object) {
        objects.add(object);
        getItems().add(text);
    }

    /** @return valittuun riviin liitetty olio tai null */
    public T getSelectedObject() {
        int i = getSelectedIndex();
        if (i < 0) return null;
        return objects.get(i);
    }

    /** @return valitun rivin indeksi tai -1 */
    public int getSelectedIndex() {
        return getSelectionModel().getSelectedIndex();
    }

    /** @param i valittavan rivin indeksi, alueen ulkopuolella valinta poistuu */
    public void setSelectedIndex(int i) {
        getSelectionModel().clearAndSelect(i);
    }

    /** @param listener kutsutaan valitun rivin tekstillä, kun valinta muuttuu */
    public void addSelectionListener(Consumer<String> listener) {
        getSelectionModel().selectedIndexProperty().addListener(
                (o, vanha, uusi) -> listener.accept(getSelectionModel().getSelectedItem()));
    }
}
