/*
 * Part of the stand-in for the app's web service: the data files in stubs/server/data. A .tsv
 * file has a header row naming its columns, then one row a record.
 */
package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Data {

	static List<Map<String, String>> rows(String file) throws IOException {
		List<String> lines = Files.readAllLines(WebService.DATA.resolve(file), StandardCharsets.UTF_8);
		String[] columns = lines.get(0).split("\t", -1);
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (line.isBlank()) {
				continue;
			}
			String[] cells = line.split("\t", -1);
			Map<String, String> row = new HashMap<>();
			for (int i = 0; i < columns.length; i++) {
				row.put(columns[i], i < cells.length ? cells[i] : "");
			}
			rows.add(row);
		}
		return rows;
	}

	static String text(String file) throws IOException {
		return new String(Files.readAllBytes(WebService.DATA.resolve(file)), StandardCharsets.UTF_8).trim();
	}

	static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + Xml.escape(title)
				+ "</title></head><body><h1>" + Xml.escape(title) + "</h1>" + body + "</body></html>";
	}
}
