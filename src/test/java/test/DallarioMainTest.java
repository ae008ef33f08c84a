/*
 * Starts the JavaFX application once, on its own thread, with the task path as its argument, and
 * then drives the shown window the way a user would. Each helper routes its work through fx, which
 * runs it on the FX thread and waits until that work and any follow-up queued after it have
 * finished, so the assertions see a settled UI. All tests share one stage and run in name order,
 * test1 to test7. Later tests therefore start with "Reopen program" or "Clear" to undo the program
 * edits left by earlier ones.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import dallario.DallarioMain;
import fi.jyu.mit.fxgui.ListChooser;
import fi.jyu.mit.fxgui.StringGrid;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import program.Tiedosto;

/**
 * Pääikkuna käynnistettynä kuten käyttäjä sen käynnistää: tehtävän nimi
 * parametrina kansiossa, jonka polussa on piste.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DallarioMainTest {

    /**
     * Set once, to the first window that is showing; every helper reads the scene from it.
     */
    private static Stage stage;

    @BeforeClass
    public static void kaynnista() throws Exception {
        File kansio = Files.createTempDirectory("dallario.test").toFile();
        // The program uses the short file form. With cell 0 = 5 from k3.mem, each input comes out
        // 5 larger, so 1 gives 6 and 2 gives 7, which matches the test line "1 2 -> 6 7".
        Tiedosto.saveTextFile(new File(kansio, "k3.prg"), ". loop\ni\na 0\no\nj loop\n");
        Tiedosto.saveTextFile(new File(kansio, "k3.tst"), "1 2 -> 6 7\n");
        Tiedosto.saveTextFile(new File(kansio, "k3.mem"), "5\n");
        // The task name is passed without an extension, and test1 expects all three k3 files to be
        // loaded from it.
        String tehtava = new File(kansio, "k3").getPath();
        // Application.launch blocks until the application exits, so it needs its own thread; as a
        // daemon thread it does not keep the JVM alive after the tests.
        Thread t = new Thread(() -> Application.launch(DallarioMain.class, tehtava));
        t.setDaemon(true);
        t.start();
        // Polls every 100 ms, up to 200 times (about 20 seconds), until a window is showing.
        for (int i = 0; i < 200 && stage == null; i++) {
            Thread.sleep(100);
            try {
                // Platform.runLater throws IllegalStateException until the toolkit is started, so
                // early rounds land in the catch and retry.
                stage = fx(() -> (Stage) Window.getWindows().stream().filter(w -> w.isShowing()).findFirst().orElse(null));
            } catch (IllegalStateException e) { // FX ei vielä käynnissä
            }
        }
        // One more round trip lets startup work queued with runLater finish before the first test
        // reads the UI.
        fx(() -> null);
    }

    /**
     * Runs c on the FX thread and returns its result; task.get throws ExecutionException if c
     * throws, and TimeoutException after 10 seconds.
     */
    private static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        T tulos = task.get(10, TimeUnit.SECONDS);
        // runLater runs tasks in order, so work that c's handlers deferred with runLater has run
        // by the time this task completes.
        FutureTask<T> tyhja = new FutureTask<>(() -> null); // odotetaan runLater-jonon käsittely
        Platform.runLater(tyhja);
        tyhja.get(10, TimeUnit.SECONDS);
        return tulos;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T node(String id) {
        // The lookup uses a CSS id selector and must run on the FX thread. The unchecked cast
        // means a wrong node type only fails where the node is used.
        return (T) stage.getScene().lookup("#" + id);
    }

    private static String teksti(String id) throws Exception {
        return fx(() -> ((TextInputControl) node(id)).getText());
    }

    private static void aseta(String id, String text) throws Exception {
        fx(() -> { ((TextInputControl) node(id)).setText(text); return null; });
    }

    /**
     * Searches only the direct items of each top-level menu and fires the first one whose text
     * matches exactly. The AssertionError reaches the test wrapped in an ExecutionException.
     */
    private static void valikko(String text) throws Exception {
        fx(() -> {
            MenuBar bar = node("menuBar");
            for (Menu m : bar.getMenus())
                for (MenuItem item : m.getItems())
                    if (item.getText().equals(text)) { item.fire(); return null; }
            throw new AssertionError("Ei valikossa: " + text);
        });
    }

    private static void nappain(String id, KeyCode code, boolean ctrl) throws Exception {
        fx(() -> {
            // Only KEY_RELEASED is sent, with ctrl as the only modifier, so the command field must
            // react to key release.
            Event.fireEvent(node(id), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, false, ctrl, false, false));
            return null;
        });
    }

    private static List<String> ohjelma() throws Exception {
        // Copies the items into an array, so later edits to the list do not change the returned
        // list.
        return fx(() -> Arrays.asList(((ListChooser<?>) node("program")).getItems().toArray(new String[0])));
    }

    private static String muisti(int sarake) throws Exception {
        // Reads the first row of the memory grid; the column index is the memory cell number.
        return fx(() -> ((StringGrid<?>) node("memory")).getItems().get(0)[sarake]);
    }

    @Test
    public void test1ArgumentOpensTask() throws Exception {
        assertEquals("k3.tst", fx(() -> stage.getTitle()));
        // The list shows the label as "loop:" and ends with a "-" marker after the last
        // instruction.
        assertEquals(Arrays.asList("loop:", "INPUT", "ADD(0)", "OUTPUT", "JUMP(loop)", "-"), ohjelma());
        assertEquals("1 2 -> 6 7\n", teksti("tests"));
        assertEquals("1 2 ", teksti("input"));
        assertEquals("5", muisti(0));
        // Cell 1 has no value in k3.mem and shows as an empty string.
        assertEquals("", muisti(1));
    }

    @Test
    public void test2CommandKeys() throws Exception {
        valikko("Clear");
        nappain("command", KeyCode.I, false);
        nappain("command", KeyCode.T, false);
        assertTrue(fx(() -> node("params").isVisible()));
        assertEquals("0", teksti("param"));
        aseta("param", "3");
        // Firing the action confirms the parameter 3, giving COPYTO(3).
        fx(() -> { Event.fireEvent(node("param"), new ActionEvent()); return null; });
        nappain("command", KeyCode.O, false);
        assertEquals(Arrays.asList("INPUT", "COPYTO(3)", "OUTPUT", "-"), ohjelma());
        // Ctrl+Z undoes the last command added, OUTPUT.
        nappain("command", KeyCode.Z, true);
        assertEquals(Arrays.asList("INPUT", "COPYTO(3)", "-"), ohjelma());
    }

    @Test
    public void test3TextTab() throws Exception {
        // Reloads k3.prg and drops test2's edits; the text form keeps the label but has no "-"
        // marker.
        valikko("Reopen program");
        valikko("Program as text");
        assertEquals("loop:\nINPUT\nADD(0)\nOUTPUT\nJUMP(loop)\n", teksti("textProgram"));
        aseta("textProgram", "INPUT\nOUTPUT\n");
        // Going back to the list parses the edited text.
        valikko("Program as list");
        assertEquals(Arrays.asList("INPUT", "OUTPUT", "-"), ohjelma());
    }

    @Test
    public void test4RunAndStep() throws Exception {
        valikko("Reopen program");
        aseta("input", "1 2");
        // Ctrl+R runs input "1 2" against cell 0 = 5: 1+5=6 and 2+5=7; results stays empty because
        // no tests were run.
        nappain("command", KeyCode.R, true);
        assertEquals("6 7", teksti("output"));
        assertEquals("", teksti("results"));
        valikko("Step");                         // edellinen ajo loppuu
        nappain("command", KeyCode.P, true);     // uusi ajo alkuun
        assertEquals("1 2", teksti("inputRun"));
        valikko("Step");
        valikko("Step");
        // Trace: the first two steps reach INPUT, which takes 1 into the hand and leaves 2. The
        // next two steps add 5 and output 6.
        assertEquals("1", teksti("kasi"));
        assertEquals("2", teksti("inputRun"));
        valikko("Step");
        valikko("Step");
        assertEquals("6", teksti("output"));
    }

    @Test
    public void test5RunTestsAndAddTest() throws Exception {
        valikko("Reopen program");
        aseta("tests", "1 2 -> 6 7\n3 -> 0\n4\n");
        nappain("command", KeyCode.Q, true);
        assertEquals("Oikeita 1. Vääriä 1.\n1: 1 2 -> 6 7 OK\n2: 3 -> 0  Virhe! Tuli: 8 \n3: 4 Virhe! Tulos puuttuu\n",
                teksti("results"));
        assertEquals("1 2 -> 6 7\n3 -> 0\n4 -> 9\n", teksti("tests"));
        aseta("input", "5");
        valikko("Run");
        valikko("Add test");
        // Add test appends the last run's input and output: 5 -> 10.
        assertEquals("1 2 -> 6 7\n3 -> 0\n4 -> 9\n5 -> 10\n", teksti("tests"));
        valikko("Run tests");
        assertTrue(teksti("results").startsWith("Oikeita 3. Vääriä 1."));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void test6MemoryEdit() throws Exception {
        valikko("Reopen program");
        // Fires the edit commit straight on column 0, so it goes through the column's commit
        // handler without typing into a cell.
        fx(() -> {
            StringGrid<?> grid = node("memory");
            TableColumn<String[], String> col = (TableColumn<String[], String>) grid.getColumns().get(0);
            Event.fireEvent(col, new TableColumn.CellEditEvent<>(grid, new TablePosition<>(grid, 0, col),
                    TableColumn.editCommitEvent(), "10"));
            return null;
        });
        aseta("input", "1");
        valikko("Run");
        // Input 1 plus the new cell value 10 gives 11, which shows the edit reached the program's
        // memory.
        assertEquals("11", teksti("output"));
        assertEquals("10", muisti(0));
    }

    @Test
    public void test7EditProgram() throws Exception {
        valikko("Reopen program");
        // Index 1 is INPUT, so Insert puts an empty line before it; index 3 is then ADD(0), which
        // Delete removes.
        fx(() -> { ((ListChooser<?>) node("program")).setSelectedIndex(1); return null; });
        valikko("Insert");
        assertEquals(Arrays.asList("loop:", "", "INPUT", "ADD(0)", "OUTPUT", "JUMP(loop)", "-"), ohjelma());
        fx(() -> { ((ListChooser<?>) node("program")).setSelectedIndex(3); return null; });
        valikko("Delete");
        assertEquals(Arrays.asList("loop:", "", "INPUT", "OUTPUT", "JUMP(loop)", "-"), ohjelma());
        valikko("Delete last");
        // Delete last removes JUMP(loop), and after Clear only the "-" marker is left.
        assertEquals(Arrays.asList("loop:", "", "INPUT", "OUTPUT", "-"), ohjelma());
        valikko("Clear");
        assertEquals(Arrays.asList("-"), ohjelma());
    }
}
