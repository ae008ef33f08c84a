/*
 * Builds Program objects from short file-form or long text-form source and runs them on
 * space-separated input, with the output collected in StringBuilders. The tests check the report
 * texts from test runs, the messages for syntax and run errors, the command-line main, and saving
 * and reading program files. Files go to a TemporaryFolder that is new for each test.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import program.Program;
import program.Program.RunErrors;
import program.Program.RunResult;
import program.Program.SyntaxErrorException;
import program.Tiedosto;

/**
 * Ohjelman jäsennys, suoritus, testiajo ja komentorivitarkistin.
 */
public class ProgramTest {

    /**
     * Stores each input in cell 0, adds cell 0 to it and outputs the sum, so every value doubles:
     * 1, 2, -3 gives 2, 4, -6.
     */
    private static final String SILMUKKA = ". loop\ni\nt 0\na 0\no\nj loop\n";

    @Rule
    public TemporaryFolder kansio = new TemporaryFolder();

    private static Program ohjelma(String teksti) throws SyntaxErrorException {
        Program p = new Program();
        p.fromString(teksti);
        return p;
    }

    private static String aja(Program p, String input) {
        StringBuilder output = new StringBuilder();
        // Each call gets fresh memory, all zeros, and a separate errors builder that is thrown
        // away.
        p.run(input, new StringBuilder(), output, new int[Program.MUISTI], false);
        return output.toString();
    }

    @Test
    public void testFileAndTextFormRun() throws SyntaxErrorException {
        Program tiedosto = ohjelma(SILMUKKA);
        Program teksti = ohjelma("loop:\nINPUT\nCOPYTO(0)\nADD(0)\nOUTPUT\nJUMP(loop)\n");
        // Each form converts to the other exactly: toString gives the long form and toFileString
        // the short form.
        assertEquals("loop:\nINPUT\nCOPYTO(0)\nADD(0)\nOUTPUT\nJUMP(loop)\n", tiedosto.toString());
        assertEquals(SILMUKKA, teksti.toFileString());
        assertEquals("2 4 -6", aja(tiedosto, "1 2 -3"));
        assertEquals("2 4 -6", aja(teksti, "1 2 -3"));
    }

    @Test
    public void testRunTests() throws SyntaxErrorException {
        Program p = ohjelma("i\no\n");
        // The program echoes one value. A second arrow gives what should remain on the input belt,
        // as in case 5, where 9 was expected and 8 remained. Case 6 fails because 8 is left on
        // input when nothing should remain.
        String res = p.runTests("7 -> 7\n7 -> 8\n7\n7 8 -> 7 -> 8\n7 8 -> 7 -> 9\n7 8 -> 7\n", null);
        assertEquals("Oikeita 2. Vääriä 2. Ei tyhjiä: 1.\n"
                + "1: 7 -> 7. OK\n"
                + "2: 7 -> 8. Virhe!  Output-hihnalle tuli: 7!\n"
                + "3: 7 Virhe! Tulos puuttuu\n"
                + "4: 7 8 -> 7 -> 8. OK\n"
                + "5: 7 8 -> 7 -> 9. Virhe!  Input hihnalle jääneet eivät täsmää: 8 piti jäädä 9!\n"
                + "6: 7 8 -> 7. Virhe! Input-hihna ei ole tyhjä: 8!\n", res);
        // The extra true argument cuts the report down to the count of correct tests.
        assertEquals("Oikeita 2.", p.runTests("7 -> 7\n7 -> 8\n7 8 -> 7 -> 8\n", null, true));
    }

    @Test
    public void testSyntaxErrors() {
        // Each pair is a source line and the exact exception message it must give.
        String[][] virheet = { { "xyz", "Syntax error: xyz" }, { "t x", "Ei numeerinen: x" },
                { "a -1", "Negatiivinen: -1" }, { "COPYFROM(16)", "Liian iso: 16: COPYFROM(16)" },
                { "ADD", "Paramterejä pitäisi olla 1: ADD" } };
        for (String[] v : virheet) {
            try {
                new Program().parse(v[0]);
                fail(v[0]);
            } catch (SyntaxErrorException e) {
                assertEquals(v[1], e.getMessage());
            }
        }
    }

    @Test
    public void testRunErrors() throws SyntaxErrorException {
        String[][] virheet = { { "o", "Käsi tyhjä: OUTPUT!" }, { "i\nj nowhere", "Hyppypaikkaa nowhere ei ole" },
                { ". a\nj a", "Ikuinen silmukka" }, { "f 1", "Muisti 1 on tyhjä: COPYFROM" } };
        for (String[] v : virheet) {
            StringBuilder errors = new StringBuilder();
            int[] muisti = new int[Program.MUISTI];
            // Cell 1 is set to Program.TYHJA so that "f 1" reads an empty cell; ". a\nj a" jumps
            // to itself with no end.
            muisti[1] = Program.TYHJA;
            RunResult r = ohjelma(v[0]).run("1", errors, new StringBuilder(), muisti, true);
            // v[0] is the assertion message, so a failure names the case that failed.
            assertEquals(v[0], v[1], errors.toString());
            assertEquals(RunErrors.error, r.result);
        }
    }

    private String main(String... args) {
        // main prints to System.out, so the output is captured and finally restores the old stream
        // even if main throws. Removing \r makes the line endings the same on every platform.
        PrintStream vanha = System.out;
        ByteArrayOutputStream tulos = new ByteArrayOutputStream();
        System.setOut(new PrintStream(tulos, true));
        try {
            Program.main(args);
        } finally {
            System.setOut(vanha);
        }
        return tulos.toString().replace("\r", "");
    }

    @Test
    public void testMain() throws Exception {
        String prg = new File(kansio.getRoot(), "k.prg").getPath();
        String tst = new File(kansio.getRoot(), "k.tst").getPath();
        String mem = new File(kansio.getRoot(), "k.mem").getPath();
        Tiedosto.saveTextFile(prg, "i\na 0\no\n");
        Tiedosto.saveTextFile(tst, "1 -> 6\n2 -> 2\n");
        // With cell 0 = 5, input 1 gives 6 and passes, while input 2 gives 7 and fails against 2.
        Tiedosto.saveTextFile(mem, "5,3\n");
        String res = main(prg, tst, mem);
        assertTrue(res, res.startsWith("Oikeita 1. Vääriä 1.\n1: 1 -> 6. OK\n2: 2 -> 2. Virhe!  Output-hihnalle tuli: 7!\n"));
        assertTrue(res, res.contains("\nTulkintaohje:\n"));
        // The extra "tiny" argument limits the output to the count line.
        assertEquals("Oikeita 1.\n", main(prg, tst, mem, "tiny"));
        // Without the memory file, cell 0 adds nothing, so input 1 outputs 1.
        assertTrue(main(prg, tst).startsWith("Oikeita 1. Vääriä 1.\n1: 1 -> 6. Virhe!  Output-hihnalle tuli: 1!"));
        Tiedosto.saveTextFile(prg, "o\n");
        assertTrue(main(prg, tst).endsWith("\nVirhe: Jonkin kommennon suorittamisen aikana käsi oli tyhjä!\n"));
        Tiedosto.saveTextFile(prg, "i\nq\n");
        // An unknown command gives only the syntax error; no tests are run.
        assertEquals("Syntax error: q\n", main(prg, tst));
    }

    @Test
    public void testSaveAndReadProgram() throws SyntaxErrorException {
        File prg = new File(kansio.getRoot(), "tallennus.prg");
        // The added lines use further commands; insert(1) adds an empty line so that it is part of
        // the round trip too.
        Program p = ohjelma(SILMUKKA + "Z loop\nN loop\nE loop\nh 3\ns 2\nf 1\n");
        p.insert(1);
        assertTrue(Program.saveProgram(prg, p));
        File puuttuva = new File(kansio.getRoot(), "puuttuu/tallennus.prg");
        // Saving fails and returns false when the parent folder is missing or the device is full.
        assertFalse(Program.saveProgram(puuttuva, p));
        assertFalse(Tiedosto.saveTextFile(puuttuva, "i\n"));
        assertFalse(Tiedosto.saveTextFile(new File("/dev/full"), "i\n"));
        Program luettu = new Program();
        Program.readProgram(prg, luettu);
        assertEquals(p.toFileString(), luettu.toFileString());
        // The test expects the same program after reading tallennus.txt, a file that was never
        // written.
        Program.readProgram(new File(kansio.getRoot(), "tallennus.txt"), luettu);
        assertEquals(p.toFileString(), luettu.toFileString());
    }
}
