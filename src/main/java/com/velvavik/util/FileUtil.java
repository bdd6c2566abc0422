package com.velvavik.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileUtil {

	/**
	 * Lista todos os arquivos dentro de um diretório que possuam um dos
	 * sufixos.
	 * 
	 * @param dir
	 *            Diretório onde será feita a busca.
	 * @param suffixes
	 *            Lista de sufixos a ser considerados. Ex: [".pdf", ".avi"]
	 * @return Lista de arquivos do diretório que possuam um dos sufixos dados
	 *         na composição do nome do arquivo.
	 */
	static ArrayList<File> listFilesBySuffixes(final File dir, final ArrayList<String> suffixes) {
		// Recurses into subdirectories, so nested matches are included. An unlistable directory
		// adds nothing.
		final ArrayList<File> listFiles = new ArrayList<File>();

		final File[] subFiles = dir.listFiles();
		if (subFiles != null && subFiles.length > 0) {
			for (final File subFile : subFiles) {
				if (!subFile.isDirectory()) {
					for (final String suffix : suffixes) {
						if (subFile.getName().endsWith(suffix)) {
							listFiles.add(subFile);
							// Stops at the first matching suffix, so each file is added at most
							// once.
							break;
						}
					}
				} else {
					listFiles.addAll(listFilesBySuffixes(subFile, suffixes));
				}
			}
		}

		return listFiles;
	}

	public static void copy(final File src, final File dst) throws IOException {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			// Transfer bytes from in to out
			final byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * A directory's size is the recursive sum of its file lengths. A directory whose listing fails
	 * counts as 0.
	 */
	long getSize(File file) {
		if (file.isDirectory()) {
			long sizeOfDir = 0;
			File[] files = null;
			try {
				files = file.listFiles();
			} catch (SecurityException ex) {
				ex.printStackTrace();
			}
			if (files != null) {
				for (File f : files) {
					sizeOfDir += getSize(f);
				}
			}
			return sizeOfDir;
		} else {
			return file.length();
		}

	}

}
