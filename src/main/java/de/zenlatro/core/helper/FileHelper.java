/*
 * Static file-system helpers for copying, renaming, deleting, creating directories, listing by
 * suffix, making temp files under the install temp directory, and reading or writing text. Several
 * operations report failure through a boolean or ignore it; copy, temp creation and the writers
 * throw IOException. Recursive deletion runs through ClearDir and DeleteDir, which call each
 * other, and the writers create the parent directory before opening the file.
 */
package de.zenlatro.core.helper;

import de.zenlatro.config.local.Config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileHelper
{
	public static void copyFile(String quelle, String ziel) throws IOException {
		copyFile(new File(quelle), new File(ziel));
	}

	public static void copyFile(File quelle, File ziel) throws IOException {
		// An existing target file is overwritten.
		Files.copy(quelle.toPath(), ziel.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean RenameFile(String alt, String neu) {
		// File.renameTo returns false rather than throwing when the move fails.
		return new File(alt).renameTo(new File(neu));
	}

	public static boolean DeleteFile(File datei) {
		return datei.delete();
	}

	public static void DeleteDir(String dir) {
		ClearDir(dir);
		// Removing the directory itself only succeeds once ClearDir has emptied it; a failure is
		// ignored.
		new File(dir).delete();
	}

	/**
	 * Löscht den Inhalt des Verzeichnisses, das Verzeichnis bleibt.
	 */
	public static void ClearDir(String dir) {
		File[] dateien = new File(dir).listFiles();
		// listFiles gives null when dir is missing or not a directory, and then nothing happens.
		if (dateien == null) return;
		for (File datei : dateien) {
			if (datei.isDirectory()) {
				// Subdirectories go through DeleteDir, which clears them first, so the tree is
				// removed bottom-up.
				DeleteDir(datei.getPath());
			} else {
				datei.delete();
			}
		}
	}

	public static void MakeDir(String dir) {
		new File(dir).mkdirs();
	}

	/**
	 * true, wenn das Verzeichnis danach existiert.
	 */
	public static boolean CreateDir(String dir) {
		File file = new File(dir);
		// mkdirs returns false when the directory already exists, so the isDirectory check turns
		// that case into true.
		return file.mkdirs() || file.isDirectory();
	}

	public static boolean IsDirectory(String dir) {
		return new File(dir).isDirectory();
	}

	public static boolean IsEmptyDir(String dir) {
		String[] inhalt = new File(dir).list();
		// A missing path also counts as empty, because list returns null for it.
		return inhalt == null || inhalt.length == 0;
	}

	/**
	 * Dateien des Verzeichnisses, deren Endung (ab dem ersten Punkt) gleich suffix ist.
	 */
	public static List<File> GetFileList(String dir, String suffix) {
		List<File> liste = new ArrayList<File>();
		// Matching ignores case but compares the full suffix, so with suffix "xml" the file
		// a.xml.zip (suffix "xml.zip") is not listed.
		File[] dateien = new File(dir).listFiles(f -> f.isFile() && suffix.equalsIgnoreCase(GetSuffix(f)));
		if (dateien != null) {
			// Sorted by name so callers get a stable order.
			Arrays.sort(dateien, Comparator.comparing(File::getName));
			liste.addAll(Arrays.asList(dateien));
		}
		return liste;
	}

	/**
	 * "a.xml.zip" -> "xml.zip", "a.xml" -> "xml"; ohne Punkt "".
	 */
	public static String GetSuffix(File datei) {
		String name = datei.getName();
		// The search starts at index 1, so a leading dot is not a separator: ".profile" has suffix
		// "" and ".a.b" gives "b".
		int punkt = name.indexOf('.', 1);
		return punkt < 0 ? "" : name.substring(punkt + 1).toLowerCase();
	}

	public static String GetAllowedFilename(String name) {
		// Each character in the bracket set is replaced by an underscore, so "a/b:c" becomes
		// "a_b_c".
		return name.replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	public static String GetUniqueTempDir(String prefix) throws IOException {
		// GetTempDir creates the temp directory itself before the unique one is made inside it.
		return Files.createTempDirectory(new File(Config.GetTempDir()).toPath(), prefix).toString();
	}

	public static File GetUniqueTempFile(String prefix, String suffix) throws IOException {
		// The dot is added here, so suffix is passed without one, for example "pdf".
		return Files.createTempFile(new File(Config.GetTempDir()).toPath(), prefix, "." + suffix).toFile();
	}

	/**
	 * Pfad oder "classpath:..." für eine Ressource; "" wenn nicht lesbar.
	 */
	public static String ReadFileText(String pfad) {
		try {
			if (pfad.startsWith("classpath:")) {
				// The 10-character "classpath:" prefix is cut off and the rest is resolved by the
				// class loader; a missing resource gives "".
				try (InputStream in = FileHelper.class.getClassLoader().getResourceAsStream(pfad.substring(10))) {
					return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			// Files.readString decodes as UTF-8; an unreadable file and invalid UTF-8 both end up
			// as "" through the catch.
			return Files.readString(new File(pfad).toPath());
		} catch (IOException e) {
			return "";
		}
	}

	public static void SaveFileText(String text, String pfad, String charset) throws IOException {
		Schreiben(text, pfad, charset, StandardOpenOption.TRUNCATE_EXISTING);
	}

	public static void AppendFileText(String text, String pfad, String charset) throws IOException {
		Schreiben(text, pfad, charset, StandardOpenOption.APPEND);
	}

	public static void SaveLines(List<String> zeilen, String pfad) throws IOException {
		// Every line, including the last, ends with the platform line separator.
		SaveFileText(String.join(System.lineSeparator(), zeilen) + System.lineSeparator(), pfad, "UTF-8");
	}

	private static void Schreiben(String text, String pfad, String charset, StandardOpenOption option) throws IOException {
		File datei = new File(pfad);
		CreateDir(datei.getAbsoluteFile().getParent());
		// CREATE combined with TRUNCATE_EXISTING or APPEND lets one method both write a fresh file
		// and append to an existing or new one.
		Files.writeString(datei.toPath(), text, Charset.forName(charset), StandardOpenOption.CREATE, StandardOpenOption.WRITE, option);
	}
}
