// Korvike fi.jyu.mit.fxgui-kontrollikirjaston StringGridille (stand-in for the
// fxgui controls library): vain DallarioControllerin kutsumat jäsenet, TableView-pohjalta.
package fi.jyu.mit.fxgui;

import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.TextFieldTableCell;

/**
 * Merkkijonotaulukko, jonka soluja voi muokata.
 * @param <T> taulukkoon liittyvän tiedon tyyppi
 */
public class StringGrid<T> extends TableView<String[]> {

    /**
     * Käsittelijä, jota kutsutaan, kun solun muokkaus hyväksytään.
     * @param <T> taulukkoon liittyvän tiedon tyyppi
     */
    public interface GridLiveEditHandler<T> {
        /**
         * @param grid taulukko
         * @param value solun vanha arvo
         * @param defValue soluun kirjoitettu arvo
         * @param row rivi
         * @param column sarake
         * @param edit muokkaustapahtuma
         * @return teksti, joka jää soluun
         */
        String edit(StringGrid<T> grid, String value, String defValue, int row, int column,
                TableColumn.CellEditEvent<String[], String> edit);
    }

    private GridLiveEditHandler<T> liveEdit;

    /** @param headings sarakkeiden otsikot */
    public void initTable(String[] headings) {
        getColumns().clear();
        for (int i = 0; i < headings.length; i++) {
            final int sarake = i;
            TableColumn<String[], String> col = new TableColumn<>(headings[i]);
            col.setCellValueFactory(c -> new SimpleStringProperty(c.getValue()[sarake]));
            col.setCellFactory(TextFieldTableCell.forTableColumn());
            col.setOnEditCommit(e -> {
                int row = e.getTablePosition().getRow();
                String arvo = e.getNewValue();
                if (liveEdit != null) arvo = liveEdit.edit(this, e.getOldValue(), arvo, row, sarake, e);
                set(arvo, row, sarake);
            });
            getColumns().add(col);
        }
    }

    /** @param row lisättävän rivin solut */
    public void add(String[] row) {
        getItems().add(row.clone());
    }

    /**
     * @param value solun uusi teksti
     * @param row rivi
     * @param column sarake
     */
    public void set(String value, int row, int column) {
        getItems().get(row)[column] = value;
        refresh();
    }

    /**
     * @param column sarake
     * @param alignment 0 keskitetty, negatiivinen vasen, positiivinen oikea
     */
    public void setAlignment(int column, int alignment) {
        String paikka = alignment == 0 ? "CENTER" : alignment < 0 ? "CENTER-LEFT" : "CENTER-RIGHT";
        getColumns().get(column).setStyle("-fx-alignment: " + paikka + ";");
    }

    /**
     * @param column sarake, -1 = kaikki
     * @param width leveys
     */
    public void setColumnWidth(int column, double width) {
        for (TableColumn<String[], ?> col : columns(column)) col.setPrefWidth(width);
    }

    /**
     * @param column sarake, -1 = kaikki
     * @param sortable voiko sarakkeen mukaan lajitella
     */
    public void setSortable(int column, boolean sortable) {
        for (TableColumn<String[], ?> col : columns(column)) col.setSortable(sortable);
    }

    /** Estää sarakkeiden siirtelyn. */
    public void disableColumnReOrder() {
        for (TableColumn<String[], ?> col : getColumns()) col.setReorderable(false);
    }

    /** @param handler kutsutaan, kun solun muokkaus hyväksytään */
    public void setOnGridLiveEdit(GridLiveEditHandler<T> handler) {
        liveEdit = handler;
    }

    private List<TableColumn<String[], ?>> columns(int column) {
        if (column < 0) return getColumns();
        return getColumns().subList(column, column + 1);
    }
}
