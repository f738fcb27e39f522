/*
 * Reads a whole stream into a list of lines, decoding with the platform default charset. The
 * reader, and with it the given stream, is closed in a finally block even when reading fails.
 */
package com.dralelix.udb.common.rgen.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileTools {
	public static List<String> loadStringListFromStream(InputStream anInputStream) throws IOException {
		List<String> list = new ArrayList<>();
		BufferedReader reader = new BufferedReader(new InputStreamReader(anInputStream));
		try {
            // Lines come back without their terminators, and the loop stops at the null that
            // readLine returns at end of stream.
            while (true) {
				String nextLine = reader.readLine();
                if (nextLine == null) {
                    break;
                }
				list.add(nextLine);
			}
		}
		finally{
			reader.close();
		}
		return list;
	}

	/**
	 * Works like the first loader, but presizes the list and reads through a 16384-character
	 * buffer.
	 */
	public static List<String> loadStrings(InputStream anInputStream, int anInitialSize) throws IOException {
		List<String> list = new ArrayList<>(anInitialSize);
		BufferedReader reader = new BufferedReader(new InputStreamReader(anInputStream), 16384);
		try {
            while (true) {
				String nextLine = reader.readLine();
                if (nextLine == null) {
                    break;
                }
				list.add(nextLine);
			}
		}
		finally{
			reader.close();
		}
		return list;
	}
}
