/*
 * Interprets a small register-machine language in which commands read and change a single hand
 * value (kasi), an integer memory, and the input and output held by a Dallario, while a step index
 * walks the command list. Source lines become commands either by a one-letter abbreviation with
 * space-separated parameters or by a full name with parenthesised parameters, tried against every
 * prototype in kaikkiKomennot. suorita repeatedly fetches the command at the step index and calls
 * its step, which moves the index itself and returns null to continue, an empty string to stop
 * quietly, or an error message. run wraps one execution, and runTests drives run over test lines
 * and builds the text report that main prints.
 */
package program;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Scanner;

public class Program {
	/**
	 * Marks a missing value: str renders it as an empty string, toInt returns it for unparsable
	 * text, and commands refuse to use a hand or memory cell holding it.
	 */
	public static final int TYHJA = -999;
	/**
	 * Memory size for Data's two-argument constructor and the exclusive upper bound for numeric
	 * parameters, so valid addresses are 0 to 15.
	 */
	public static final int MUISTI = 16;
	private static final int MUISTINALUSTUS = 0;

	/**
	 * run yields none, notEmpty or error; runTests changes the outcome to errorResult when the
	 * output or the leftover input does not match.
	 */
	public enum RunErrors { none, notEmpty, loopForEver, error, errorResult }

	public static class SyntaxErrorException extends Exception {
		private static final long serialVersionUID = 1L;
		public SyntaxErrorException(String msg) { super(msg); }
	}

	public static class RunResult {
		public RunErrors result;
		public Data data;

		public RunResult(RunErrors result, Data data) {
			this.result = result;
			this.data = data;
		}

		/**
		 * Returns the unread input, trimmed, or an empty string when no Data is attached.
		 */
		public String getInput() {
			if (data == null)
				return "";
			return data.getDallario().inputToString().trim();
		}

	}

	/**
	 * Example: str(5) gives "5", while str(TYHJA) gives an empty string.
	 */
	public static String str(int n) {
		if (n == TYHJA)
			return "";
		return "" + n;
	}

	/**
	 * Integer.parseInt does not trim, so " 5" as well as "x" becomes TYHJA here.
	 */
	public static int toInt(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			return TYHJA;
		}
	}

	/**
	 * Execution state for one run: the shared command list, the Dallario, memory, the index of the
	 * next command and the hand. In both constructors step starts at 0 and the hand starts as
	 * TYHJA.
	 */
	public static class Data {
		private Komennot komennot;
		private Dallario dallario;
		private int muisti[] = new int[MUISTI];
		private int step = 0;
		private int kasi = TYHJA;

		public Data(Komennot komennot, Dallario dallario) {
			this.komennot = komennot;
			this.dallario = dallario;
			for (int i = 0; i < muisti.length; i++)
				muisti[i] = MUISTINALUSTUS;
		}

		/**
		 * Copies element by element, so writes during a run do not reach the caller's array, and
		 * memory takes that array's length rather than MUISTI.
		 */
		public Data(Komennot komennot, Dallario dallario, int[] muisti) {
			this.komennot = komennot;
			this.dallario = dallario;
			this.muisti = new int[muisti.length];
			for (int i = 0; i < muisti.length; i++) {
				this.muisti[i] = muisti[i];
			}
		}

		public Dallario getDallario() {
			return dallario;
		}

		/**
		 * Null once step passes the last command, which suorita treats as a normal end.
		 */
		public Komento getKomento() {
			if (step >= komennot.size())
				return null;
			return komennot.get(step);
		}

		/**
		 * Sets step to the Label's own index; that Label's step then advances, so execution
		 * continues after it. Returns null on success, or a message naming the label, which ends
		 * suorita with that error.
		 */
		public String jumpLabel(String nimi) {
			int i = komennot.paikka(nimi);
			if (i < 0)
				return "Hyppypaikkaa " + nimi + " ei ole";
			step = i;
			return null;
		}

		/**
		 * No bounds check; indexes come from Komento1Int parameters, which setParam limits to
		 * 0..MUISTI-1.
		 */
		public void  set(int arvo, int index) {
			muisti[index] = arvo;
		}

		public int get(int index) {
			return muisti[index];
		}

		public void nextStep() {
			step++;
		}

		public int getKasi() {
			return kasi;
		}

		public void setKasi(int arvo) {
			kasi = arvo;
		}

		public int getStep() {
			return step;
		}

		public int[] getMuisti() {
			return muisti;
		}

		public void setStep(int i) {
			step = i;
		}
	}

	/**
	 * Holds the abbreviation and the upper-cased name and parses the full-name syntax. Subclasses
	 * override paramCount, setParam and getParam to take parameters, and luo to create a fresh
	 * instance of the same command.
	 */
	public abstract static class PerusKomento implements Komento {
		char lyhenne;
		String nimi;

		public PerusKomento(char lyhenne, String nimi) {
			this.lyhenne = lyhenne;
			this.nimi = nimi.toUpperCase();
		}

		public String getNimi() {
			return nimi;
		}

		@Override
		public String toString() {
			return getNimi();
		}

		@Override
		public boolean onkoLyhenne(char c) {
			// Case-insensitive: 'A' and 'a' both select ADD, and JumpIfZero's 'Z' also matches
			// 'z'.
			if (Character.toLowerCase(lyhenne) == Character.toLowerCase(c))
				return true;
			return false;
		}

		@Override
		public Komento luoSama(String s) throws SyntaxErrorException {
			// Parentheses and commas become spaces, so "add(3)" and "ADD 3" both split into "add"
			// and "3".
			String s1 = s.replaceAll("[\\(,\\)]", " ").trim();
			String[] params = s1.split(" +");
			// Returning null lets getKomento(String) try the next prototype; only a matching name
			// can raise a parameter-count error.
			if (!params[0].trim().equalsIgnoreCase(nimi))
				return null;
			Komento uusi = luo();
			if (params.length == 1) {
				if (paramCount() == 0)
					return uusi;
				throw new SyntaxErrorException("Paramterejä pitäisi olla " + paramCount() + ": " + s);
			}
			if (params.length - 1 != paramCount())
				throw new SyntaxErrorException("Paramterejä pitäisi olla " + paramCount() + ": " + s);
			for (int i = 1; i < params.length; i++) {
				String p = params[i].trim();
				try {
					// Indexes here start at 1, while parse starts at 0; the one-parameter
					// subclasses ignore the index.
					uusi.setParam(i, p);
				} catch (SyntaxErrorException e) {
					// Appends the whole source line so the message shows which line failed.
					throw new SyntaxErrorException(e.getMessage() + ": " + s);
				}
			}
			return uusi;
		}

		public int paramCount() {
			return 0;
		}

		public void setParam(int index, String param) throws SyntaxErrorException {
		}

		public String getParam(int index) { return ""; }

		@Override
		public String toFileString() {
			// Abbreviation followed by each parameter, e.g. ADD with 3 gives "a 3" and a label
			// gives ". name", both of which parse reads back through its one-letter path.
			StringBuilder sb = new StringBuilder("" + lyhenne);
			for (int i = 0; i < paramCount(); i++)
				sb.append(" " + getParam(i));
			return sb.toString();
		}

		@Override
		public String toHelpString() {
			StringBuilder sb = new StringBuilder(lyhenne + " " + nimi);
			if (paramCount() > 0)
				sb.append("(param)");
			return sb.toString();
		}
	}

	/**
	 * Not registered in kaikkiKomennot, so parsing never produces it; when run it only advances.
	 */
	public static class Nop extends PerusKomento {
		public Nop() {
			super(' ', "");
		}
		@Override
		public Komento luo() { return new Nop(); }
		@Override
		public String step(Data data) {
			data.nextStep();
			return null;
		}
	}

	public static class Input extends PerusKomento {
		public Input() {
			super('i', "INPUT");
		}
		@Override
		public Komento luo() { return new Input(); }
		@Override
		public String step(Data data) {
			// With nothing left to read it returns an empty string, which suorita takes as a quiet
			// stop rather than an error; otherwise the next value goes into the hand and execution
			// advances.
			if (!data.getDallario().isInput())
				return "";
			else
				data.setKasi(data.getDallario().get());
				data.nextStep();
			return null;
		}
	}

	public static class Output extends PerusKomento {
		public Output() {
			super('o', "OUTPUT");
		}
		@Override
		public Komento luo() { return new Output(); }
		@Override
		public String step(Data data) {
			// Outputs the hand and then empties it, so a second OUTPUT without refilling the hand
			// fails.
			int k = data.getKasi();
			if (k == TYHJA)
				return "Käsi tyhjä: " + getNimi() + "!";
			data.getDallario().put(k);
			data.nextStep();
			data.setKasi(TYHJA);
			return null;
		}

		@Override
		public int paramCount() { return 0; }
	}

	/**
	 * Base for commands whose single parameter is a memory address or small number.
	 */
	public static abstract class Komento1Int extends PerusKomento {
		private int param;
		public Komento1Int(char lyhenne, String nimi) {
			super(lyhenne, nimi);
		}

		@Override
		public String step(Data data) {
			data.getDallario().put(data.getKasi());
			data.nextStep();
			return null;
		}

		@Override
		public int paramCount() { return 1; }
		@Override
		public void setParam(int index, String param) throws SyntaxErrorException {
			// Range errors thrown inside the try are not NumberFormatException, so they pass the
			// catch unchanged; e.g. "16" and "-1" are rejected, "abc" is reported as non-numeric.
			try {
				int p = Integer.parseInt(param);
				if (p < 0)
					throw new SyntaxErrorException("Negatiivinen: " + p);
				if (p >= Program.MUISTI)
					throw new SyntaxErrorException("Liian iso: " + p);
				this.param = p;
			} catch (NumberFormatException ex) {
				throw new SyntaxErrorException("Ei numeerinen: " + param);
			}
		}
		public int getParam() { return param; }
		@Override
		public String getParam(int index) { return "" + param; }
		@Override
		public String toString() {
			return getNimi() + "(" + getParam() + ")";
		}
	}

	public static class Add extends Komento1Int {
		public Add() {
			super('a', "ADD");
		}
		@Override
		public Komento luo() { return new Add(); }

		/**
		 * Hand 5 with memory[2] holding 3 and ADD(2) leaves 8 in the hand; int addition wraps
		 * silently on overflow.
		 */
		@Override
		public String step(Data data) {
			int k = data.getKasi();
			int m = data.get(getParam());
			if (k == TYHJA)
				return "Käsi tyhjä: " + getNimi();
			if (m == TYHJA)
				return "Muisti " + getParam() + " on tyhjä: " + getNimi();
			data.setKasi(k + m);
			data.nextStep();
			return null;
		}
	}

	public static class Sub extends Komento1Int {
		public Sub() {
			super('s', "SUB");
		}
		@Override
		public Komento luo() { return new Sub(); }

		/**
		 * Subtracts memory from the hand: hand 5, memory[2] 3, SUB(2) leaves 2.
		 */
		@Override
		public String step(Data data) {
			int k = data.getKasi();
			int m = data.get(getParam());
			if (k == TYHJA)
				return "Käsi tyhjä: " + getNimi();
			if (m == TYHJA)
				return "Muisti " + getParam() + " on tyhjä: " + getNimi();
			data.setKasi(k - m);
			data.nextStep();
			return null;
		}
	}

	public static class CopyTo extends Komento1Int {
		public CopyTo() {
			super('t', "COPYTO");
		}
		@Override
		public Komento luo() { return new CopyTo(); }

		/**
		 * Copies the hand into memory and keeps the hand filled, so it can be used again.
		 */
		@Override
		public String step(Data data) {
			int k = data.getKasi();
			if (k == TYHJA)
				return "Käsi tyhjä: " + getNimi();
			data.set(k, getParam());
			data.nextStep();
			return null;
		}
	}

	public static class CopyFrom extends Komento1Int {
		public CopyFrom() {
			super('f', "COPYFROM");
		}
		@Override
		public Komento luo() { return new CopyFrom(); }

		/**
		 * A cell holding TYHJA, as openMemory gives for non-numeric entries, stops the run with an
		 * error.
		 */
		@Override
		public String step(Data data) {
			int m = data.get(getParam());
			if (m == TYHJA)
				return "Muisti " + getParam() + " on tyhjä: " + getNimi();
			data.setKasi(m);
			data.nextStep();
			return null;
		}
	}

	public static class Hand extends Komento1Int {
		public Hand() {
			super('h', "HAND");
		}
		@Override
		public Komento luo() { return new Hand(); }

		/**
		 * Loads the parameter itself, not memory content, so values are limited to 0..MUISTI-1 by
		 * the shared validation.
		 */
		@Override
		public String step(Data data) {
			data.setKasi(getParam());
			data.nextStep();
			return null;
		}
	}

	/**
	 * Base for label-named commands; setParam stores any text unchecked.
	 */
	public static abstract class Komento1String extends PerusKomento {
		private String param = "???";
		public Komento1String(char lyhenne, String nimi) {
			super(lyhenne, nimi);
		}

		@Override
		public int paramCount() { return 1; }
		@Override
		public void setParam(int index, String param) {
		  this.param = param;
		}
		public String getParam() { return param; }
		public String getParam(int index) { return param; }
		@Override
		public String toString() {
			return getNimi() + "(" + getParam() + ")";
		}
	}

	public static class Label extends Komento1String {
		public Label() {
			super('.', "LABEL");
		}

		@Override
		public String step(Data data) {
			data.nextStep();
			return null;
		}
		@Override
		public Komento luo() { return new Label(); }

		@Override
		public Komento luoSama(String s) throws SyntaxErrorException {
			int i = s.indexOf(":");
			if (i < 0)
				return null;
			if (i == 0)
				throw new SyntaxErrorException("Nimi puuttuu " + paramCount() + ": " + s);
			Komento uusi = luo();
			uusi.setParam(0, s.substring(0, i));
			return uusi;
		}

		/**
		 * Same "name:" form that luoSama accepts, so Program.toString output can be read back by
		 * fromString.
		 */
		@Override
		public String toString() {
			return getParam() + ":";
		}

	}

	public static class Jump extends Komento1String {
		public Jump() {
			super('j', "JUMP");
		}

		@Override
		public String step(Data data) {
			// Passes on jumpLabel's result: null after moving step, or the missing-label message.
			return data.jumpLabel(getParam());
		}
		@Override
		public Komento luo() { return new Jump(); }
	}

	public static class JumpIfZero extends Komento1String {
		public JumpIfZero() {
			super('Z', "JUMPIFZERO");
		}

		@Override
		public String step(Data data) {
			int k = data.getKasi();
			if (k == TYHJA)
				return "Käsi tyhjä " + "JIFZ";
			if (k == 0)
				return data.jumpLabel(getParam());
			data.nextStep();
			return null;
		}
		@Override
		public Komento luo() { return new JumpIfZero(); }
	}

	public static class JumpIfNeg extends Komento1String {
		public JumpIfNeg() {
			super('N', "JUMPIFNEG");
		}

		@Override
		public String step(Data data) {
			int k = data.getKasi();
			if (k == TYHJA)
				return "Käsi tyhjä " + "JIFN";
			if (k < 0)
				return data.jumpLabel(getParam());
			data.nextStep();
			return null;
		}
		@Override
		public Komento luo() { return new JumpIfNeg(); }
	}

	public static class JumpIfEmpty extends Komento1String {
		public JumpIfEmpty() {
			super('E', "JUMPIFEMPTY");
		}

		@Override
		public String step(Data data) {
			if (!data.getDallario().isInput())
				return data.jumpLabel(getParam());
			else {
				data.nextStep();
				return null;
			}
		}

		@Override
		public Komento luo() { return new JumpIfEmpty(); }
	}

	public static class Komennot extends ArrayList<Komento> {
		private static final long serialVersionUID = 1L;

		/**
		 * Linear, case-sensitive search for the first Label with this name; with duplicates the
		 * earliest wins, and -1 means not found.
		 */
		public int paikka(String nimi) {
			for (int i = 0; i < size(); i++) {
				Komento k = get(i);
				if (k instanceof Label
						&& k.getParam(0).equals(nimi))
					return i;
			}
			return -1;
		}
	}

	private Komennot komennot = new Komennot();

	/**
	 * Prototypes for getKomento and toHelpString; order matters because getKomento(String) returns
	 * the first prototype whose luoSama accepts the text.
	 */
	private static Komennot kaikkiKomennot = new Komennot();

	static {
		kaikkiKomennot.add(new Input());
		kaikkiKomennot.add(new Output());
		kaikkiKomennot.add(new Add());
		kaikkiKomennot.add(new Sub());
		kaikkiKomennot.add(new CopyTo());
		kaikkiKomennot.add(new CopyFrom());
		kaikkiKomennot.add(new Label());
		kaikkiKomennot.add(new Jump());
		kaikkiKomennot.add(new JumpIfZero());
		kaikkiKomennot.add(new JumpIfNeg());
		kaikkiKomennot.add(new Hand());
		kaikkiKomennot.add(new JumpIfEmpty());
	}

	public static Komennot getKomennot() { return kaikkiKomennot; }

	/**
	 * Returns a fresh instance, so setting parameters on it leaves the prototype untouched.
	 */
	public static Komento getKomento(char lyhenne)  {
		for (Komento k : kaikkiKomennot)
			if (k.onkoLyhenne(lyhenne))
				return k.luo();
		return null;
	}

	public static Komento getKomento(String s) throws SyntaxErrorException {
		for (Komento k : kaikkiKomennot) {
			Komento uusi = k.luoSama(s);
			if (uusi != null)
				return uusi;
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Komento k : komennot)
			sb.append(k.toString() + "\n");
		return sb.toString();
	}

	public String toFileString() {
			StringBuilder sb = new StringBuilder();
			for (Komento k : komennot) {
				if (k instanceof Nop)
					continue;  // ei tallenneta
				sb.append(k.toFileString() + "\n");
			}
			return sb.toString();
		}

	// syntaksiohje
	public static String toHelpString() {
		StringBuilder sb = new StringBuilder();
		for (Komento k : kaikkiKomennot) {
		if (k instanceof Nop)
				continue;
			sb.append(k.toHelpString() + "\n");
		}
		return sb.toString();
	}

	public void parse(String s) throws SyntaxErrorException {
		// Text after '#' or '/' is dropped. A single-character first word is tried as an
		// abbreviation with space-separated parameters, where missing ones stay unset and extras
		// are ignored, e.g. "a" alone yields ADD(0). An unknown single character and longer words
		// go to the full-name parsers, and text none accepts is a syntax error.
		String[] p1 = s.split("[#/]");
		String kom = p1[0].trim();
		String[] palat = kom.split(" ");
		if (palat[0].length() == 0)
			return;
		if (palat[0].length() == 1) {
			char c = palat[0].charAt(0);
			Komento k = getKomento(c);
			if (k != null) {
				for (int i = 0; i < k.paramCount() && i + 1 < palat.length; i++) {
					k.setParam(i, palat[i + 1]);
				}
				lisaa(k);
				return;
			}
		}
		Komento k = getKomento(kom);
		if (k == null)
			throw new SyntaxErrorException("Syntax error: " + kom);
		lisaa(k);
	}

	public void lisaa(Komento komento) {
		komennot.add(komento);
	}

	public String suorita(Data data) {
		// Counts successful steps; more than 1000 stops the run with an error message, so a long
		// finite program hits the limit too.
		int steps = 0;
		while (true) {
			Komento k = data.getKomento();
			if (k == null)
				return null;  // loppu
			String virhe = k.step(data);
			if (virhe == null) {
				if (++steps > 1000)
					return "Ikuinen silmukka";
				continue;
			}
			if (!virhe.isEmpty()) {
				return virhe;
			} else
				return null;  // tyhjä virhe: input loppui
		}
	}

	public Data luoData(Dallario dallario) {
		return new Data(komennot, dallario);
	}

	public Data luoData(Dallario dallario, int[] muisti) {
		return new Data(komennot, dallario, muisti);
	}

	public Komento getKomento(int i) {
		if (i >= komennot.size())
			return null;
		return komennot.get(i);
	}

	/**
	 * Inserts only before an existing index, so appending is done with lisaa; returns the new Nop
	 * for the caller to replace, or null when out of range.
	 */
	public Komento insert(int i) {
		if (i < 0)
			return null;
		if (i >= komennot.size())
			return null;
		Komento k = new Nop();
		komennot.add(i, k);
		return k;
	}

	/**
	 * Out-of-range indexes are ignored silently.
	 */
	public void delete(int i) {
		if (i < 0)
			return;
		if (i >= komennot.size())
			return;
		komennot.remove(i);
	}

	public void clear() {
		komennot.clear();
	}

	public int size() {
		return komennot.size();
	}

	/**
	 * No range check here; ArrayList throws IndexOutOfBoundsException for a bad index.
	 */
	public void setKomento(int i, Komento k) {
		komennot.set(i, k);
	}

	/**
	 * Writes the abbreviation form to the file and the readable toString form to a path in which
	 * each ".prg" becomes ".txt". Returns true for a null file and false on any write or path
	 * error.
	 */
	public static boolean saveProgram(File file, Program ohjelma) {
		if (file == null)
			return true;
		try {
			try (PrintStream fo = new PrintStream(new FileOutputStream(file.getCanonicalPath(), false))) {
				fo.print(ohjelma.toFileString());
				if (fo.checkError())
					return false;
			}
			File fileTxt = new File(file.getCanonicalPath().replaceAll("\\.prg", ".txt"));
			try (PrintStream fo = new PrintStream(new FileOutputStream(fileTxt.getCanonicalPath(), false))) {
				fo.print(ohjelma.toString());
				return !fo.checkError();
			}
		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Clears first and parses line by line, so a syntax error leaves the earlier lines loaded; a
	 * missing file leaves the program empty and still returns null.
	 */
	public static String readProgram(File file, Program ohjelma) throws SyntaxErrorException {
		ohjelma.clear();
		try (Scanner fi = new Scanner(new FileInputStream(file))) {
			while (fi.hasNext()) {
				String rivi = fi.nextLine();
				ohjelma.parse(rivi);
			}
		} catch (FileNotFoundException ex) {
		}
		return null;
	}

	/**
	 * Reads text in the format toString produces, one command per line.
	 */
	public void fromString(String text) throws SyntaxErrorException {
		clear();
		for (String s : text.split("\n"))
			parse(s.trim());
	}

  /**
   * Starts from muistinKoko zeros; with a file, its trimmed text is split on commas into leading
   * cells, untrimmed, so "3,x,5" gives 3, TYHJA, 5 and "3, 5" gives 3, TYHJA. Values beyond
   * muistinKoko are dropped.
   */
  public static int[] openMemory(File file, int muistinKoko) {
		int[] muisti = new int[muistinKoko];
		for (int i = 0; i < muistinKoko; i++)
			muisti[i] = 0;
		if (file == null)
			return muisti;
	  String rivi = Tiedosto.readTextFile(file).trim();
		String[] palat = rivi.split(",");
		for (int i = 0; i < Math.min(palat.length, muistinKoko); i++)
			muisti[i] = toInt(palat[i]);
		return muisti;
  }

	/**
	 * Clears and refills output with the Dallario's text even after an error, while errors is only
	 * appended to. Leftover input gives notEmpty unless allowNonEmpty is set.
	 */
	public RunResult run(String inputText, StringBuilder errors, StringBuilder output, int[] muisti, boolean allowNonEmpty) {
		Dallario dallario = new Dallario(inputText);
		Data data = luoData(dallario, muisti);
		String virhe = suorita(data);
		output.delete(0, output.length());
		output.append(dallario.toString());
		if (virhe != null) {
			errors.append(virhe);
			return new RunResult(RunErrors.error, data);
		}
		String lh = data.getDallario().inputToString().trim();
		if (!lh.equals("") && !allowNonEmpty) {
			errors.append("Input-hihna ei ole tyhjä: " + lh);
			return new RunResult(RunErrors.notEmpty, data);
		}
		return new RunResult(RunErrors.none, data);
	}

	public String runTests(String tests, File muistiFile) {
		return runTests(tests, muistiFile, false);
	}

	/**
	 * Each non-blank line is "input -> expected output", optionally "-> regex for leftover input";
	 * memory is reloaded with 100 cells for each test. Example: "1 2 -> 3" runs with input "1 2"
	 * and expects output "3".
	 */
	public String runTests(String tests, File muistiFile, boolean tiny) {
		if (size() == 0)
			return "";
		String[] testSet = tests.split("\n");
		int ok = 0;
		int notEmpty = 0;
		int testcount = 0;
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < testSet.length; i++) {
			StringBuilder output = new StringBuilder();
			int[] muisti = openMemory(muistiFile, 100);
			String ts = testSet[i].trim();
			if (ts.length() == 0)
				continue;
			String[] tc = testSet[i].split("->");
			int n = i + 1;
			StringBuilder errors = new StringBuilder();
			RunResult runResult = run(tc[0].trim(), errors, output, muisti, tc.length > 2);
			RunErrors result = runResult.result;
			boolean tarkista = result == RunErrors.none || result == RunErrors.notEmpty;
			// A line without an expected output is not counted; the report notes it and the line
			// is extended with the actual output, "_" when empty. "1 2 ->" also lands here,
			// because split drops trailing empty parts, so no second arrow is added.
			if (tc.length < 2) {
				res.append(n + ": " + ts + " Virhe! Tulos puuttuu\n");
				String tulos = output.toString().trim();
				if (tulos.equals(""))
					tulos = "_";
				String nuoli = "->";
				if (testSet[i].indexOf(nuoli) >= 0)
					nuoli = "";
				testSet[i] += " " + nuoli + " " + tulos;
				continue;
			}
			testcount++;
			String outp = output.toString().trim();
			String error = errors.toString();
			if (!error.isEmpty())
				error += "!";
			// The whole leftover input must match the regex, with empty leftover compared as "_".
			if (tarkista && tc.length > 2) {
				String input = runResult.getInput();
				if (input.length() == 0)
					input = "_";
				String inputReg = tc[2].trim();
				if (!input.matches(inputReg)) {
					error += " Input hihnalle jääneet eivät täsmää: " + input + " piti jäädä " + inputReg + "!";
					result = RunErrors.errorResult;
				}
			}
			// '_' in the expected text becomes a space before trimming, so "_" alone expects empty
			// output. notEmpty and ok are counted only when the output matches.
			if (!outp.equals(tc[1].replace('_', ' ').trim())) {
				if (outp.trim().length() == 0)
					outp = "(tyhjä)";
				error += " Output-hihnalle tuli: " + outp + "!";
				result = RunErrors.errorResult;
			} else if (result == RunErrors.notEmpty)
				notEmpty++;
			else if (result == RunErrors.none ) {
				ok++;
				res.append(n + ": " + ts + ". OK\n");
			}
			if (error.isEmpty())
				error = errors.toString();
			if (!error.isEmpty())
				res.append(n + ": " + ts + ". Virhe! " + error + "\n");
		}
		String ne = "";
		if (notEmpty > 0)
			ne = " Ei tyhjiä: " + notEmpty + ".";
		// tiny reports only the number passed.
		if (tiny)
			return "Oikeita " + ok + ".";
		// Wrong means counted tests minus ok and notEmpty, so error and errorResult outcomes both
		// count as wrong.
		return "Oikeita " + ok + ". Vääriä " + (testcount - ok - notEmpty) + "." + ne + "\n" + res.toString();
	}
	
	/**
	 * Arguments: program file, test file, optional memory file and optional "tiny". Extra hints
	 * follow when the report contains an output mismatch or a hand-empty error.
	 */
	public static void main(String[] args) {
		Program ohjelma = new Program();
		try {
			Program.readProgram(new File(args[0]), ohjelma);
		} catch (SyntaxErrorException e) {
			System.out.println(e.getMessage());
			return;
		}
		String tests = Tiedosto.readTextFile(args[1]);
		File muistiFile = null;
		if (args.length > 2)
			muistiFile = new File(args[2]);
		boolean tiny = false;
		if (args.length > 3)
			tiny = args[3].equals("tiny");
		String res = ohjelma.runTests(tests, muistiFile, tiny);
		System.out.println(res);
		if (res.indexOf("tuli:") > 0) {
			System.out.println("\nTulkintaohje:");
			System.out.println("Testinro: Input-hihnan sisältö -> Output-hihnan odotettu sisältö. Testiajon tulos.");
		}
		if (res.indexOf("Käsi tyhjä") > 0) {
			System.out.println("Virhe: Jonkin kommennon suorittamisen aikana käsi oli tyhjä!");
		}
	}

	/**
	 * step must advance or set Data's step index itself and return null to continue, an empty
	 * string to stop quietly, or an error message. luo returns a new instance, and luoSama returns
	 * null when the text names another command.
	 */
	public interface Komento {
		@Override
		String toString();

		String getNimi();

		String step(Data data);

		boolean onkoLyhenne(char c);

		Komento luo();

		Komento luoSama(String s) throws SyntaxErrorException;

		int paramCount();

		void setParam(int index, String param) throws SyntaxErrorException;

		String getParam(int index);

		String toFileString();

		String toHelpString();
	}

}
