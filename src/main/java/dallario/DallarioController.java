/*
 * Runs a JavaFX editor for programs built from one-key commands, kept in a Program, and executes
 * them against a Dallario input and a memory array. Programs, tests and memory are loaded from and
 * saved to .prg, .tst and .mem files, and a numbered Quick menu handles per-student task files.
 * The program is edited in a list or in a text tab, and the two views are synced whenever the tab
 * changes. It can run whole (run), a step at a time (onStep, through the shared stepdata), or
 * against every test line "input -> expected" (onRunTests). setOhjelma and setStage must be called
 * before any handler that uses ohjelma or stage.
 */
package dallario;

import static program.Program.getKomento;
import static program.Program.saveProgram;
import static program.Program.str;
import static program.Program.toInt;
import static program.Program.TYHJA;
import static program.Tiedosto.readTextFile;
import static program.Tiedosto.saveTextFile;

import fi.jyu.mit.fxgui.ListChooser;
import fi.jyu.mit.fxgui.StringGrid;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import program.Dallario;
import program.Program;
import program.Program.Data;
import program.Program.Komento;
import program.Program.Komento1Int;
import program.Program.Komento1String;
import program.Program.Nop;
import program.Program.RunErrors;
import program.Program.SyntaxErrorException;
import program.Tiedosto;

/**
 * The controller solution class
 */

public class DallarioController implements Initializable {

    /**
     * Montako muistipaikkaa
     */
    private final int MUISTIN_KOKO = Program.MUISTI;

    /**
     * initialize adds a Quick menu to this bar.
     */
    @FXML
    private MenuBar menuBar;

    /**
     * Rows come from ohjelma.toString() plus a trailing "-" row, so index ohjelma.size() selects
     * the empty slot after the last command.
     */
    @FXML
    private ListChooser<String> program;

    /**
     * Each available command, keyed by its name; a double-click inserts it through insertCommand.
     */
    @FXML
    private ListChooser<Komento> commands;

    /**
     * One grid row with MUISTIN_KOKO columns; naytaMuisti writes into row 0, and live edits are
     * copied back into muisti.
     */
    @FXML
    private StringGrid<Integer> memory;

    /**
     * Input for onRun and for the first onStep; openTests fills it from the first test line.
     */
    @FXML
    private TextField input;

    /**
     * Input that remains during a run or step, refreshed from dallario.inputToString().
     */
    @FXML
    private TextField inputRun;

    /**
     * Shows data.getKasi() after a run or a step.
     */
    @FXML
    private TextField kasi;

    /**
     * Shows dallario.toString(); onRunTests compares the trimmed text with each expected result.
     */
    @FXML
    private TextField output;

    /**
     * Cleared after onCommandUp appends a command, and focusCommand returns focus here.
     */
    @FXML
    private TextField command;

    /**
     * Text of parameter 0 for the selected command, applied by onParam and onParamUp.
     */
    @FXML
    private TextField param;

    /**
     * One test per line, written "input -> expected"; blank lines are skipped when the tests run.
     */
    @FXML
    private TextArea tests;

    /**
     * Receives the test summary, per-line messages and run or step error text.
     */
    @FXML
    private TextArea results;

    /**
     * Saved as the student's .cms file and reloaded by quick.
     */
    @FXML
    private TextArea comments;

    /**
     * Program as editable text, parsed back into ohjelma when the text tab is left.
     */
    @FXML
    private TextArea textProgram;

    /**
     * Visible only when the selected command takes a parameter (see tarkistaKomento).
     */
    @FXML
    private HBox params;

    /**
     * Decides whether onStep scrolls the list to the current command.
     */
    @FXML
    private CheckBox scrollStep;

    /**
     * Its selection listener in initialize keeps the list and text views in sync.
     */
    @FXML
    private TabPane progTabPane;
    
    @FXML
    private Tab tabList;
    
    @FXML
    private Tab tabText;
    
    /**
     * Name of the last opened or saved test file, used as the task name by onSaveStudent and
     * quick; null until a test file is opened or saved.
     */
    String lastTestFile = null;
    
    /**
     * File that onReOpen reloads; null until a program file is chosen.
     */
    File previousFile;

    /**
     * Viimeisin suoritus, mahdollistaa seuraavan askeleen suoraamisen
     */
    private Data stepdata = null;
    /**
     * Oletuskomento, kun ohjelmasta ei ole valittu komentoa
     */
    private Komento tempKohdalla = new Nop();

    /**
     * Viimeisin tähän mennessä kirjoitettu parametri.
     *
     * Pidetään talteen, kun siirrytään seuraavaan komentoon/koodin riviä
     * vaihdetaan niin voidaan sitten samaa parametria käyttää nopeaa korjaamisen
     * ja oikoteiden kirjoitusharjoittelun avuksi.
     */
    String lastStrParam = "???";
    /**
     * Kept apart from lastStrParam: onCommandUp applies the string value first and overwrites it
     * with this one when the command is also a Komento1Int.
     */
    String lastIntParam = "???";

    /**
     * Muistipaikkojen sisällöt
     */
    int[] muisti;

    /**
     * Opiskelijan tunniste.
     */
    private String studentId = "";

    /**
     * Muokattava ohjelma
     */
    private Program ohjelma;

    /**
     * Pääikkuna
     */
    private Stage stage;

    /**
     * Avaa tiedosto-dialogin ja palauttaa valitun tiedoston tai null.
     */
    private File openFileDialog(String otsikko, String txt, String ext) {
        // The dialog starts in the working directory and offers the given filter plus an all-files
        // filter.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(otsikko);
        fileChooser.setInitialDirectory(new File("."));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(txt, ext),
                new FileChooser.ExtensionFilter("Kaikki", "*.*"));

        // Returns null when the user cancels; each caller checks for null before using the result.
        return fileChooser.showOpenDialog(null);
    }

    /**
     * Avaa file dialog, ja valittu tiedosto TEST -formaatissa ladataan
     * tests -kenttään.
     */
    @FXML
    private void onOpenTests() {
        // Cancelling leaves the current tests untouched.
        File file = openFileDialog("Avaa testi", "TEST", "*.tst");
        if ( file == null ) return;
        openTests(file);
    }

    /**
     * Opens a .mem file and replaces the memory contents with it.
     */
    @FXML
    private void onOpenMemory() {
        File file = openFileDialog("Avaa muisti", "MEM", "*.mem");
        if ( file == null ) return;
        openMemory(file);
    }

    /**
     * Stored before parsing, so onReOpen can retry the same file even when openProgram stopped on
     * a syntax error.
     */
    @FXML
    private void onOpenProgram() {
        File file = openFileDialog("Avaa ohjelma", "PRG", "*.prg");
        if ( file == null ) return;
        previousFile = file;
        openProgram(file);
    }

    /**
     * Replaces the test text, sets the window title to the file name and clears the old results.
     */
    public void openTests(File file) {
        tests.clear();
        lastTestFile = file.getName();
        stage.setTitle(lastTestFile);
        String test = readTextFile(file);
        tests.setText(test);
        String[] lines = test.split("\n");
        results.setText("");
        // An empty file stops here, with the tests and results already cleared and input left
        // unchanged.
        if(test.isEmpty() )return;
        

        // Only the part before the first "->" goes to input, untrimmed: "abc -> xyz" gives "abc ".
        String[] palat = lines[0].split("->");
        input.setText(palat[0]);
    }

    /**
     * Resets every slot to TYHJA before filling, so slots not listed in the file do not keep old
     * values.
     */
    public void openMemory(File file) {
        muisti = new int[MUISTIN_KOKO];
        for (int i = 0; i < MUISTIN_KOKO; i++) {
            muisti[i] = TYHJA;
        }

        String rivi = readTextFile(file).trim();
        String[] palat = rivi.split(",");
        // Values past MUISTIN_KOKO are ignored; "5,7" sets slots 0 and 1 and leaves the rest
        // TYHJA.
        for (int i = 0; i < Math.min(palat.length, MUISTIN_KOKO); i++) {
            muisti[i] = toInt(palat[i]);
        }
        naytaMuisti(muisti);
    }

    /**
     * openProgram returns at once when previousFile is still null.
     */
    @FXML
    private void onReOpen() {
        openProgram(previousFile);
    }

    /**
     * Modal information box; showAndWait blocks until the user closes it.
     */
    private void message(String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(msg);

        alert.showAndWait();
    }

    /**
     * Lukee ohjelman tiedostosta ja näyttää sen.
     * @param file luettava tiedosto
     */
    public void openProgram(File file) {
        // Null comes from a cancelled dialog or from onReOpen before any file was chosen.
        if ( file == null ) return;
        try {
            // ohjelma is passed as the target to be filled; a syntax error is shown and the rest
            // of the method is skipped.
            Program.readProgram(file, ohjelma);
        } catch (SyntaxErrorException e) {
            message("Virhe", e.getMessage());
            return;
        }
        // Updated only after a successful read.
        previousFile = file;
        paivitaNaytto();
        // Selects the trailing "-" row, so the next command typed goes to the end.
        programSet(ohjelma.size());
    }

    /**
     * Avaa tehtävän kaikki tiedostot kerralla.
     */
    @FXML
    private void onOpenAll() {
        // Picking any file of a task loads all three files that share its base name.
        File file = openFileDialog("Open all", "ALL", "*.tst");
        openAll(file);
    }

    /**
     * Strips the last extension from the final path segment: "/d/k3.tst" becomes "/d/k3", and
     * "/d.x/k3" is left as is because the regex text after the dot may contain no slash or
     * backslash.
     */
    private String getFileName(String path) {
        if ( path == null ) return null;
        return path.replaceFirst("[.][^./\\\\]+$", "");
    }

    /**
     * Opens the program first, then the tests, which set the window title, then the memory.
     */
    public void openAll(File file) {
        if ( file == null ) return;
        String name = getFileName(file.getAbsolutePath());
        openProgram(new File(name+".prg"));
        openTests(new File(name+".tst"));
        openMemory(new File(name+".mem"));
    }

    /**
     * Like openAll, but starts from an empty program instead of loading a .prg file.
     */
    public void openTestsAndMem(File file) {
        if ( file == null ) return;
        String name = getFileName(file.getAbsolutePath());
        ohjelma.clear();
        paivitaNaytto();
        openTests(new File(name+".tst"));
        openMemory(new File(name+".mem"));
    }


    /**
     * Avaa tallennusdialogin ja palauttaa valitun tiedoston tai null.
     */
    private File saveFileDialog(String otsikko, String txt, String ext) {
        // Same setup as openFileDialog, but the dialog asks for a file name to write.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(otsikko);
        fileChooser.setInitialDirectory(new File("."));
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(txt, ext),
                new FileChooser.ExtensionFilter("Kaikki", "*.*"));

        return fileChooser.showSaveDialog(null);
    }

    /**
     * Tallentaa testit tiedoston.
     * Avaa ensin filen dialogin, ja jos
     * sieltä tulee ulos filen nimi, niin
     * tallennetaan sisältä.
     */
    @FXML
    private void onSaveTests() {
        File file = saveFileDialog("Tallenna testit", "TEST", "*.tst");
        if ( file == null ) return;
        
        // Kept as the task name even when the save fails.
        lastTestFile = file.getName();
        stage.setTitle(lastTestFile);

        if (!saveTextFile(file, tests.getText())) message("Virhe", "Tallennus ei onnistunut: " + file);
    }

    @FXML
    private void onSaveProgram() {
        // Saves the current program in the chosen PRG file and shows an error when saving fails.
        File file = saveFileDialog("Tallenna ohjelma", "PRG", "*.prg");
        if (!saveProgram(file, ohjelma)) message("Virhe", "Tallennus ei onnistunut: " + file);
    }

    /**
     * Reads the student id stored by saveLastStudent, from the working directory.
     */
    private String getLastStudent() {
        return readTextFile("lastStudent.txt");
    }

    /**
     * Also sets studentId; a non-empty id makes onRunTests move focus to comments and lets quick
     * save on its own.
     */
    private void saveLastStudent(String id) {
        saveTextFile("lastStudent.txt", id);
        this.studentId = id;
    }

    /**
     * Prefills the dialog with id and shows the task in the header; returns null when the dialog
     * is cancelled.
     */
    private String askStudentId(String id, String task) {
        TextInputDialog dialog = new TextInputDialog(id);
        dialog.setTitle("Opiskelijan tunniste");
        dialog.setHeaderText("Teht\u00e4v\u00e4: " + task);
        dialog.setContentText("Opiskelijan tunniste");

        Optional<String> answer = dialog.showAndWait();
        if (!answer.isPresent()) return null;
        return answer.get();
    }

    /**
     * Base name for the student's files, e.g. id "abc" and task "k3" give "abc_k3".
     */
    private String getStudentFileName(String id, String task) {
        return id+"_"+task;
    }

    /**
     * Tallentaa opiskelijan ohjelman, tulokset ja kommentit.
     * @param saveEmptyFiles true = tallennetaan tyhjät filet
     */
    private void saveStudentProgram(String id, String task, boolean saveEmptyFiles) {
        // The .prg file is written only when saveEmptyFiles is true or the program has commands;
        // the flag is also passed to the .res and .cms saves.
        String name = getStudentFileName(id, task);
        boolean ok = true;
        if ( saveEmptyFiles || ohjelma.size() > 0 ) {
            ok = saveProgram(new File(name+".prg"), ohjelma);
        }
        // The &= operator does not short-circuit, so every file is tried even after one fails, and
        // a single message names the base file name.
        ok &= saveTextFile(name+".res", results.getText(), saveEmptyFiles);
        ok &= saveTextFile(name+".cms", comments.getText(), saveEmptyFiles);
        if (!ok) message("Virhe", "Tallennus ei onnistunut: " + name);
    }

    /**
     * Tallentaa opiskelijan ohjelman, tulokset ja kommentit PRG, RES ja CMS -tiedostoihin.
     * Häneltä ensin pyytään opiskelijan tunnistin
     */
    @FXML
    private void onSaveStudent() {
        // Task name from the test file, e.g. "k4.tst" becomes "k4"; with no test file opened it is
        // empty.
        String task = lastTestFile;
        if (task == null) task = "";
        task = task.replaceAll("\\.tst", "");
        String id = getLastStudent();

        id = askStudentId(id, task);
        if ( id == null ) return;
        // The id is stored only after it is confirmed.
        saveLastStudent(id);

        // Here saveEmptyFiles is true, so all three files are written even when empty.
        saveStudentProgram(id, task, true);
    }

    @FXML
    private void onSaveMuisti() {
        // Saves the memory slots as one comma-separated line in the chosen MEM file.
        File file = saveFileDialog("Tallenna muisti", "MEM", "*.mem");
        if ( file == null ) return;

        StringBuilder mem = new StringBuilder();
        String erotin = "";
        // Jätetään lopun tyhjät muistipaikat tallentamatta
        int viim = muisti.length-1;
        // Finds the last non-empty slot: for 5,7 followed only by TYHJA, viim ends at 1; an
        // all-empty memory gives -1 and an empty file.
        for ( ; viim >= 0 && muisti[viim] == TYHJA; viim--);

        for ( int i = 0; i <= viim; i++ ) {
            // erotin is empty only before the first value, so commas go between values only.
            mem.append(erotin+str(muisti[i]));
            erotin = ",";
        }
        if (!saveTextFile(file, mem.toString())) message("Virhe", "Tallennus ei onnistunut: " + file);
    }


    /**
     * Lisää testeihin rivin: syöte -> tulos.
     */
    @FXML
    private void onAddTest() {
        // Uses the output of the last run, so the program should be run with this input first.
        append(tests, input.getText() + " -> " +output.getText());
    }

    /**
     * Suorittaa testit. Riveille, joilta tulos puuttuu, lisätään
     * ajon tuottama tulos.
     */
    @FXML
    private void onRunTests() {
        // With an empty program nothing runs and results stay blank.
        results.setText("");
        if (ohjelma.size() == 0) {
            return;
        }

        String[] testSet = tests.getText().split("\n");
        // ok counts passing tests, notEmpty counts matching output with input left over, testcount
        // counts lines with an expected part, counted counts lines that get a result filled in.
        int ok = 0, notEmpty = 0, testcount = 0, counted = 0;
        StringBuilder res = new StringBuilder();
        for (int i = 0; i < testSet.length; i++) {
            String ts = testSet[i].trim();
            // n below still counts skipped lines, so reported numbers match the line positions in
            // tests.
            if (ts.length() == 0) continue;
            
            // tc[0] is the input and tc[1] the expected output; "abc ->" also gives a single part,
            // because split drops trailing empty strings.
            String[] tc = testSet[i].split("->");
            int n = i+1;
            StringBuilder errors = new StringBuilder();
            // Each test is a separate call to run, which also refreshes the displayed fields and
            // stepdata.
            RunErrors runResult = run(tc[0].trim(), errors);
            // Output is compared only when the run had no error or only left input behind; other
            // runs report their error text below.
            boolean tarkista = (runResult == RunErrors.none || runResult == RunErrors.notEmpty);
            // A line without an expected part gets the actual output added: "abc" becomes "abc ->
            // xyz", and an empty output is written as "_".
            if (tc.length < 2) {
                res.append(n + ": " + ts + " Virhe! Tulos puuttuu\n");
                String tulos = output.getText().trim();
                if (tulos.equals("")) {
                    tulos = "_";
                }
                String nuoli = "->";
                // A line that already holds an arrow, such as "abc ->", gets only the result
                // appended.
                if (testSet[i].indexOf(nuoli) >= 0) {
                    nuoli = "";
                }
                testSet[i] += " " + nuoli + " " + tulos;
                ++counted;
            } else {
                ++testcount;
                String outp = output.getText().trim();
                String error = "";
                if (tarkista) {
                    // In the expected text '_' stands for a space before trimming, so "_" matches
                    // an empty output and "a_b" matches "a b".
                    if (!outp.equals(tc[1].replace('_', ' ').trim())) {
                        error += " Virhe! Tuli: " + outp + " ";
                        runResult = RunErrors.errorResult;
                    } else if (runResult == RunErrors.notEmpty) {
                        ++notEmpty;
                    } else {
                        ok++;
                        res.append(n + ": " + ts + " OK\n");
                    }
                }

                // With no mismatch, the run's own error text is shown instead, if there is any.
                if (error.isEmpty()) error = errors.toString();
                if (!error.isEmpty()) {
                    res.append(n + ": " + ts + " " + error + "\n");
                }
            }
        }
        String ne = "";
        if (notEmpty > 0) ne = " Ei tyhji\u00e4: " + notEmpty + ".";
        // Wrong = testcount - ok - notEmpty, e.g. 5 tests with 3 OK and 1 not-empty give 1 wrong;
        // runs that ended in an error count as wrong.
        results.setText("Oikeita "+ok+". V\u00e4\u00e4ri\u00e4 " +(testcount - ok - notEmpty) + "."
                +ne+"\n" +res.toString());
        if (counted >= 0) {
            // Writes the tests back with any filled-in results, one per line plus a final newline.
            tests.setText(String.join("\n",testSet) + "\n");
        }

        if (!studentId.isEmpty()) {
            focusComment();
        }
    }

    /**
     * Lisää tyhjän komennon valittuun kohtaan.
     */
    @FXML
    private void onInsert() {
        
        // Inserts at the selected row and keeps that index selected after the list is redrawn.
        int i = program.getSelectedIndex();
        ohjelma.insert(i);
        paivitaNaytto();
        programSet(i);
    }

    @FXML
    private void onDelete() {
        // Deletes the command at the selected row and keeps the same index selected.
        int i = program.getSelectedIndex();
        ohjelma.delete(i);
        paivitaNaytto();
        programSet(i);
    }

    @FXML
    private void onFocusComment() {
        focusComment();
    }

    /**
     * Poistaa ohjelman viimeisen komennon
     */
    @FXML
    private void onDeleteLast() {
        // After the delete, index i-1 equals the new size, so the trailing "-" row is selected.
        int i = ohjelma.size();
        if ( i < 1 ) return;

        ohjelma.delete(i-1);
        paivitaNaytto();
        programSet(i-1);

        // The parameter box is hidden and focus returns to the command field for the next key.
        params.setVisible(false);
        focusCommand();
    }

    /**
     * Tyhjentää ohjelman
     */
    @FXML
    private void onClear() { 
        // Index -1 clears the selection after the program is emptied.
        ohjelma.clear();
        paivitaNaytto();
        programSet(-1);
        focusCommand();
    }

    /**
     * Suorittaa ohjelman annetulla inputilla
     */
    @FXML
    private void onRun() {
        // Any error or leftover-input message from run goes to results.
        results.clear();
        StringBuilder errors = new StringBuilder();
        run(input.getText(), errors);
        results.setText(errors.toString());
    }

    /**
     * Lopettaa ohjelman
     */
    @FXML
    private void onClose() {
        Platform.exit();
    }

    @FXML
    private void onHelp() {
        // Opens the user guide in the system browser; a malformed URI or a browser failure is
        // caught and nothing is shown.
        Desktop desktop = Desktop.getDesktop();
        try {
            URI uri = new URI("https://tim.jyu.fi/view/kurssit/tie/valintakokeet/dallario/kayttoohje");
            desktop.browse(uri);
        } catch (URISyntaxException e) {
        } catch (IOException e) {
        }
    }

    @FXML
    private void onCommandHelp() {
        // AlertType.NONE has no default buttons, so the single cancel-type Close button is what
        // lets the dialog close; the help text uses a monospace font.
        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.getDialogPane().setStyle("-fx-font-family: monospace;");
        alert.setTitle("Commands");
        alert.setContentText(Program.toHelpString());
        ButtonType buttonTypeCancel = new ButtonType("Close", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(buttonTypeCancel);
        alert.showAndWait();
    }

    /**
     * Lisää tekstialueen loppuun rivin.
     */
    private void append(TextArea area, String s) {
        // Inserting at getLength() appends after the existing text without replacing it.
        area.insertText(area.getLength(), s + "\n");
    }

    private void select(Tab tab) {
        progTabPane.getSelectionModel().select(tab);
    }


    /**
     * Suorittaa testin annetulla inputilla, ja palauttaa resultin
     */
    private RunErrors run(String inputText, StringBuilder errors) {
        // Switching to the list tab first makes the tab listener parse any edits in textProgram,
        // so the run uses the current text.
        select(tabList);
        inputRun.setText(inputText);
        // The input passes through inputRun, so the display shows the same text the run starts
        // from.
        Dallario dallario = new Dallario(inputRun.getText());
        Data data = ohjelma.luoData(dallario, muisti);
        // suorita returns an error message, or null when the program finished normally.
        String virhe = ohjelma.suorita(data);
        // The display is refreshed before the error check, so the state at the point of failure
        // stays visible.
        inputRun.setText(dallario.inputToString());
        kasi.setText(str(data.getKasi()));
        output.setText(dallario.toString());
        paivitaMuisti(data);
        programSet(data.getStep());

        // Varmistetaan, että suorituksesta on kyky palata seuraavaan stepiin
        stepdata = data;

        if ( virhe != null ) {
            errors.append(virhe);
            return RunErrors.error;
        }

        // Varmistetaan, että ohjelman suorituksen jälkeen liukuhihnaan ei jäänyt mitään
        String lh = data.getDallario().inputToString().trim();
        if ( !lh.equals("")) {
            errors.append("Dallario ei ole tyhj\u00e4: " + lh);
            return RunErrors.notEmpty;
        }

        return RunErrors.none;
    }

    /**
     * Clears the run fields when stepping ends or restarts.
     */
    private void pyyhiData() {
        inputRun.setText("");
        kasi.setText("");
        output.setText("");   
    }     

    /**
     * Päivittää ohjelman muistin näytölle
     * @param data ohjelman ja sen muistin datat
     */
    private void paivitaMuisti(Data data) {
        naytaMuisti(data.getMuisti());
    }

    /**
     * Näyttää muistin sisältö gridissä
     * @param m muistin sisällöt
     */
    private void naytaMuisti(int[] m) {
        // Writes TYHJA into every column first, so a shorter array leaves no stale values; entries
        // past MUISTIN_KOKO are ignored.
        for ( int i = 0; i < MUISTIN_KOKO; i++) {
            memory.set(str(TYHJA), 0, i);
        }
        for ( int i = 0; i < Math.min(m.length, MUISTIN_KOKO); i++) {
            memory.set(str(m[i]), 0, i);
        }
    }


    /**
     * Suorittaa 1 komennon liukuhihnasta
     */
    @FXML
    private void onStep() {
        // The first press only builds new Data from input and muisti and shows the start state;
        // each later press runs one command.
        results.setText("");
        if (stepdata == null) {
            inputRun.setText(input.getText());
            output.setText("");

            Dallario dallario = new Dallario(inputRun.getText());
            stepdata = ohjelma.luoData(dallario, muisti);
            programSet(stepdata.getStep(), scrollStep);

            paivitaMuisti(stepdata);

            return;
        }

        Dallario dallario = stepdata.getDallario();
        Komento k = stepdata.getKomento();

        // No command at the current step means execution has ended; stepping resets, and the next
        // press starts again.
        if ( k == null ) {
            programSet(0);
            stepdata = null;
            pyyhiData();
            return;
        }

        // step returns an error text or null; an error resets stepping just as the end of the
        // program does.
        String virhe = k.step(stepdata);
        if ( virhe != null ) {
            results.appendText(virhe+"\n");
            programSet(0);
            stepdata = null;
            pyyhiData();
            return;
        }

        // Scrolls to the new step only when scrollStep is ticked.
        programSet(stepdata.getStep(), scrollStep);

        inputRun.setText(dallario.inputToString());
        kasi.setText(str(stepdata.getKasi()));
        output.setText(dallario.toString());
        paivitaMuisti(stepdata);
    }

    /**
     * Never returns null: with nothing selected, or when getKomento gives null for the row (such
     * as the trailing "-" row), it returns the Nop in tempKohdalla.
     */
    private Komento getKohdalla() {
        int i = program.getSelectedIndex();
        if (i < 0) return tempKohdalla;

        Komento k = ohjelma.getKomento(i);
        if ( k == null ) return tempKohdalla;
        return k;
    }

    /**
     * Palauttaa painetun merkin, jos se on tavallinen komentonäppäin.
     * Ctrl-yhdistelmät suorittavat pikatoiminnot ja palauttavat null.
     */
    private String isSpecial(KeyEvent event) {
        // Key names are lowercased and "period" becomes "."; any other name longer than one
        // character, such as "enter", returns null.
        String c = event.getCode().getName().toLowerCase();
        if (c.equals("period")) c = ".";
        if (c.length() != 1) return null;
        // Ctrl+Z deletes the last command, whatever field has focus.
        if (event.isControlDown() && c.equals("z")) {
            onDeleteLast();
            return null;
        }
        // With neither Ctrl nor Meta held, the key is returned only when Alt, Shortcut and Shift
        // are also up.
        if (!event.isControlDown() && !event.isMetaDown() ) {
            if (event.isAltDown()) return null;
            if (event.isShortcutDown()) return null;
            if (event.isShiftDown()) return null;
            return c;
        }
        // With Ctrl or Meta held, q runs the tests, r runs the program and p steps; other letters
        // do nothing.
        if (c.equals("q")) {
            onRunTests();
            return null;
        }
        if (c.equals("r")) {
            onRun();
            return null;
        }
        if (c.equals("p")) {
            onStep();
            return null;
        }
        return null;
    }

    private void focusCommand() {
        // runLater defers the focus request until the current event handler has returned.
        Platform.runLater(() -> command.requestFocus());
    }

    private void focusComment() {
        Platform.runLater(() -> comments.requestFocus());
    }

    private void focusProgramText() {
        Platform.runLater(() -> textProgram.requestFocus());
    }

    @FXML
    private void onFocusCommand() {
        focusCommand();
    }

    /**
     * Lisää painettua näppäintä vastaavan komennon ohjelman loppuun.
     */
    @FXML
    private void onCommandUp(KeyEvent event) {
        // Only plain single-character keys reach the command lookup.
        String c = isSpecial(event);
        if (c == null) return;

        // Keys that map to no command are ignored.
        Komento k = getKomento(c.charAt(0));
        if (k == null) return;

        // New parameter commands start with the last parameter typed, so the same value can be
        // reused without typing it again.
        if ( k instanceof Komento1String ) {
            try {
                k.setParam(0, lastStrParam);
                if (k instanceof Komento1Int) {
                    k.setParam(0, lastIntParam);
                }
            } catch (SyntaxErrorException e) {
                message("virhe", e.getMessage());
                return;
            }
        }
        // Appends, redraws the list with its trailing "-" row, then selects the new last command.
        ohjelma.lisaa(k);
        program.setRivit(ohjelma.toString()+"-");
        programSet(ohjelma.size()-1);

        command.setText("");
    }

    @FXML
    private void onParamUp(KeyEvent event) {
        // Every plain key release writes the param text into the selected command, so the list
        // updates while typing; unlike onParam, it does not store the last parameter.
        String c = isSpecial(event);
        if (c == null) return;

        String p = param.getText();
        try {
            getKohdalla().setParam(0, p);
        } catch (SyntaxErrorException e) {
            message("virhe", e.getMessage());
            return;
        }
        paivitaNaytto();
    }

    @FXML
    private void onParam() {
        // Applies the parameter and stores it as the default for later commands of the same kind.
        String p = param.getText();
        Komento k = getKohdalla();
        try {
            k.setParam(0, p);
        } catch (SyntaxErrorException e) {
            message("virhe", e.getMessage());
            return;
        }
        if ( k instanceof Komento1String ) {
            lastStrParam = p;
        }
        if ( k instanceof Komento1Int ) {
            lastIntParam = p;
        }

        // Moves the selection to the next row; after the last command this is the trailing "-"
        // row.
        int i = program.getSelectedIndex();
        paivitaNaytto();
        programSet(i+1);

        focusCommand();
        // Queued after focusCommand's request, so tarkistaKomento runs after the focus request and
        // does not see param as the focus owner.
        Platform.runLater(() -> tarkistaKomento());

    }

    /**
     * Tarkistaa mitä komento ohjelmoijan valinnalta vaatii, ja
     * muuttaa komponentteja sen mukaisesti.
     */
    private void tarkistaKomento() {
        // Does nothing while param has focus, so getParam never overwrites text that is being
        // typed.
        Scene scene = param.getScene();   
        Node focus = scene.focusOwnerProperty().get();
        if ( focus == param ) return;
        
        Komento k = getKohdalla();
        // For a command with parameters, param 0 is loaded into the field; focus moves there
        // unless the program list holds it.
        if ( k.paramCount() > 0) {
            params.setVisible(true);
            param.setText(k.getParam(0));
            if ( focus != program ) {
                Platform.runLater(() -> param.requestFocus());
            }
        } else {
            params.setVisible(false);
        }
    }

    /**
     * Alustaa käyttöliittymän komponentit.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        // Builds the one-row memory grid, fills the command list, wires the mouse, tab and grid
        // handlers and adds the Quick menu.
        focusCommand();
        params.setVisible(false);

        // Column headings are the slot numbers 0 to MUISTIN_KOKO-1.
        String[] headings = new String[MUISTIN_KOKO];
        for (int i = 0; i < MUISTIN_KOKO; i++) {
            headings[i] = "" + i;
        }
        memory.initTable(headings);
        // One row of blanks is added, giving naytaMuisti a row 0 to write into.
        String[] nollat = new String[MUISTIN_KOKO];
        for (int i = 0; i < MUISTIN_KOKO; i++) {
            nollat[i] = " ";
        }

        for (int i = 0; i < MUISTIN_KOKO; i++) {
            memory.setAlignment(i, 0);
        }
        memory.setColumnWidth(-1, 28);
        memory.setSortable(-1, false);
        memory.disableColumnReOrder();
        memory.add(nollat);

        program.addSelectionListener(e -> {
            tarkistaKomento();
        });

        // Every slot starts as TYHJA until a memory file is opened.
        muisti = new int[100];
        for (int i = 0; i < muisti.length; i++) {
            muisti[i] = TYHJA;
        }

        memory.setEditable(true);
        // Edits outside the grid's cells, or beyond muisti, are not stored and return ""; any
        // other edit stores toInt of the value in the edited column and keeps the text.
        memory.setOnGridLiveEdit((grid, value, defValue, row, gridColumn, edit) -> {

            if (row < 0) return "";
            if (gridColumn < 0) return "";
            if (gridColumn >= muisti.length) return "";
            muisti[gridColumn] = toInt(defValue);

            return defValue;
        });

        for (Komento k : Program.getKomennot()) {
            commands.add(k.getNimi(), k);
        }

        // A click in the list moves the next step of an ongoing execution (see setStep).
        program.setOnMouseClicked(e -> {
            setStep();
        });

        commands.setOnMouseClicked( e -> {
            if (e.getClickCount() >= 2) {
                insertCommand();
            }
        });

        // Items Task 3 to Task 10, each on Ctrl plus a digit; i % 10 maps 10 to key 0, and "1_0"
        // puts the mnemonic on the 0.
        Menu menuQuick = new Menu("_Quick");
        menuQuick.setMnemonicParsing(true);
        menuBar.getMenus().add(menuQuick);
        menuBar.setUseSystemMenuBar(true);
        for ( int i = 3; i <= 10; i++) {
            String label = "_"+i;
            if ( i == 10) label = "1_0";
            MenuItem item = new MenuItem("Task "+label);
            item.setMnemonicParsing(true);

            KeyCode kc = KeyCode.getKeyCode(""+(i % 10));

            item.setAccelerator(new KeyCodeCombination(kc, KeyCombination.CONTROL_DOWN));
            // A final copy of i for the lambda, because the loop variable changes.
            final int n = i;
            item.setOnAction(e -> quick(n));
            menuQuick.getItems().add(item);
        }

        // Tabien reagoiminen
        progTabPane.getSelectionModel().selectedItemProperty()  
            .addListener((ov, oldTab, newTab) -> {
                // Leaving the list copies the program into the text area; leaving the text parses
                // it back, and a syntax error is shown without redrawing the list.
                if ( oldTab == tabList ) {
                    textProgram.setText(ohjelma.toString());
                    focusProgramText();
                }
                if ( oldTab == tabText ) {
                    try {
                        ohjelma.fromString(textProgram.getText());
                    } catch (SyntaxErrorException e) {
                        message("Virhe", e.getMessage());
                        return;
                    }
                    paivitaNaytto();
                }
            });



    }

    /**
     * Pikavalinta tehtävälle n: tallentaa edellisen tehtävän
     * ja avaa tehtävän n tiedostot.
     */
    private void quick(int n) {
        // Saves the previous task's student files, skipping empty ones, when a student id is
        // known.
        String task = getFileName(lastTestFile);
        if (! studentId.isEmpty() && task != null) {
            saveStudentProgram(studentId, task, false);
        }

        // For n = 4 the task is "k4": k4.tst, k4.mem, then the student's id_k4.prg and id_k4.cms
        // are loaded.
        task = "k"+n;
        // Only task 3 asks for the student id; cancelling aborts before any file is opened.
        if ( n == 3 ) {
            String id = studentId;
            if (id == "") {
                id = getLastStudent();
            }
            id = askStudentId(id, task);
            if (id == null) {
                return;
            }
            studentId = id;
            saveLastStudent(id);
        }

        // A path with no extension passes through getFileName unchanged, so "k4" gives k4.tst and
        // k4.mem.
        openTestsAndMem(new File(task));

        String name = getStudentFileName(studentId, task);
        openProgram(new File(name+".prg"));

        comments.setText(readTextFile(new File(name+".cms")));
        stage.setTitle(""+lastTestFile+" / student "+studentId);
        // Runs the tests at once when a saved program was found.
        if ( ohjelma.size() > 0 ) {
            onRunTests();
        }
        focusCommand();
    }

    /**
     * Asettaa seuraavan suoritettavan komennon
     */
    private void setStep() {
        // Selecting row 0 resets stepping; any other row becomes the next step of an ongoing
        // execution, and with no execution in progress nothing happens.
        if (program.getSelectedIndex() == 0) {
            stepdata = null;
            pyyhiData();
            return;
        }
        int i = program.getSelectedIndex();
        if (stepdata == null) return;
        stepdata.setStep(i);
    }

    /**
     * Lisää valitun komennon ohjelman valittuun kohtaan, tai jos
     * kohdassa on jo komento, korvaa sen säilyttäen parametrin.
     */
    private void insertCommand() {
        // Appends when nothing is selected; otherwise replaces the selected command, carrying over
        // its parameter 0.
        Komento k = commands.getSelectedObject();
        if ( k == null ) return;
        int i = program.getSelectedIndex();
        if ( i < 0 ) i = ohjelma.size();

        Komento oldk = ohjelma.getKomento(i);
        // luo creates a new command, so the template held in commands is not placed into the
        // program.
        k = k.luo();
        if ( oldk == null ) {
            ohjelma.lisaa(k);
        } else {
            try {
                // A parameter the new command rejects shows an error and leaves the program
                // unchanged.
                k.setParam(0, oldk.getParam(0));
            } catch (SyntaxErrorException e) {
                message("virhe", e.getMessage());
                return;
            }
            ohjelma.setKomento(i, k);
        }

        paivitaNaytto();
    }

    /**
     * Base overload: the other two either always scroll or scroll as the checkbox says.
     */
    private void programSet(int i, boolean scroll) {
        program.setSelectedIndex(i);
        if ( scroll ) program.scrollTo(i);
    }

    private void programSet(int i) {
        programSet(i, true);
    }

    private void programSet(int i, CheckBox cb) {
        programSet(i, cb.isSelected());
    }

    /**
     * Redraws the rows from ohjelma and restores the previous selection index.
     */
    private void paivitaNaytto() {
        int i = program.getSelectedIndex();
        program.setRivit(ohjelma.toString()+"-");
        programSet(i);
    }

    /**
     * Must be called before any handler runs, since nearly all of them use ohjelma.
     */
    public void setOhjelma(Program ohjelma) {
        this.ohjelma = ohjelma;
    }

    /**
     * Needed before a test file is opened, since opening or saving tests sets the title.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Näyttää ohjelman listana.
     */
    @FXML
    private void onSelectList() {
        // Also returns focus to the command field, ready for key input.
        select(tabList);
        focusCommand();
    }

    /**
     * Näyttää ohjelman tekstinä.
     */
    @FXML
    private void onSelectText() {
        // The tab listener copies the program into the text area.
        select(tabText);
    }
}
