/*
 * Starts the JavaFX window: loads the FXML layout, gives its controller a new Program and the
 * stage, adds the stylesheet and shows the window. Then each command-line argument is opened as a
 * program, tests, memory or everything, by its file extension. Any exception during start is
 * printed.
 */
package dallario;

import java.io.File;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import program.Program;

/**
 * Liukuhihnapohjan käynnistävä pääohjelma.
 *
 */
public class DallarioMain extends Application {
    
    @Override
    public void start(Stage primaryStage) {
        try {
            Program ohjelma = new Program();
            
            FXMLLoader ldr = new FXMLLoader(getClass().getResource("DallarioView.fxml"));
            final Pane root = ldr.load();
            final DallarioController dallarioCtrl = ldr.getController();

            // Program and stage are set on the controller before any argument file is opened
            // below.
            dallarioCtrl.setOhjelma(ohjelma);           // Ohjelma-luokka käyttöön kontrollerille
            dallarioCtrl.setStage(primaryStage);        // Stage-olio käyttöön kontrollerille
            final Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("dallario.css").toExternalForm());
            primaryStage.setScene(scene);
            primaryStage.setTitle("Dallario");
            primaryStage.show();
            
            // Tiedostojen avaaminen/lataaminen komentoriviltä:
            final List<String> params = getParameters().getRaw();
            for (int i = 0; i < params.size(); i++) {
                final File f = new File(params.get(i)); // File-olio parametrin perusteella
                final String name = f.getName();
                // The greedy match keeps the text after the last dot, so "ex.v1.prg" gives "prg";
                // a name with no dot doesn't match and stays whole, which the next line resets.
                // The test is case-sensitive: "DEMO.PRG" gives "PRG" and opens nothing.
                String ext = name.replaceAll("^.*\\.(.*)$", "$1"); // tiedostopääte (ei huomioi suur/pien-kirjaimia)
                if (name.indexOf('.') < 0) ext = "";
                if (ext.equals("prg")) dallarioCtrl.openProgram(f); // <tiedosto>.prg käyttäjän ohjelma
                if (ext.equals("txt")) dallarioCtrl.openProgram(f); // <tiedosto>.txt käyttäjän ohjelma
                if (ext.equals("tst")) dallarioCtrl.openTests(f);   // <tiedosto>.tst testit
                if (ext.equals("mem")) dallarioCtrl.openMemory(f);  // <tiedosto>.mem muisti
                // A name with no dot, or one ending in a dot such as "demo.", gets an empty
                // extension and opens all; unknown extensions are skipped.
                if (ext.equals(""))    dallarioCtrl.openAll(f);     // <tiedosto>     avaa kaikki
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * @param args Komentoriviparametrit.
     * 
     *          Launches the application.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
