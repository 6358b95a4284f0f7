/*
 * Loads a key/value file grouped under bracketed section headers into nested maps, lets callers
 * read and replace values in memory, and writes every section back with save. Only the constructor
 * reads the file; get and set touch only the maps, so changes are lost unless save runs.
 * LinkedHashMap keeps sections and keys in first-seen order, and save writes them in that order.
 */
package com.drarelio.api.iminect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small ini file: "[section]" lines, each followed by its "key=value" lines.
 */
public class IniFile {
    private final File mFile;
    private final Map<String, Map<String, String>> mSections = new LinkedHashMap<>();

    /**
     * Reads the file if it exists; otherwise starts empty.
     */
    public IniFile(File file) {
        mFile = file;
        if (!file.exists()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // Lines before the first header are dropped because section is still null.
            Map<String, String> section = null;
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Splitting at the first '=' turns "a=b=c" into key "a" and value "b=c"; eq > 0
                // skips lines with no '=' and lines with an empty key.
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    // A repeated header reopens the same section map, so its keys merge, and a
                    // later duplicate key overwrites the earlier value.
                    section = sectionOf(line.substring(1, line.length() - 1).trim());
                } else if (section != null && eq > 0) {
                    section.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            ImiLog.e("IniFile read " + file + " failed: " + e.getMessage());
        }
    }

    private Map<String, String> sectionOf(String name) {
        Map<String, String> section = mSections.get(name);
        if (section == null) {
            section = new LinkedHashMap<>();
            mSections.put(name, section);
        }
        return section;
    }

    /**
     * Returns the stored String or null, never another type, so set(s, k, 3) reads back as "3".
     */
    public Object get(String section, String key) {
        Map<String, String> values = mSections.get(section);
        return values == null ? null : values.get(key);
    }

    public void set(String section, String key, Object value) {
        // A null value is stored as the text "null".
        sectionOf(section).put(key, String.valueOf(value));
    }

    public void save() {
        // FileWriter truncates the file, so blank lines, headerless lines and other lines the
        // parser skipped are not written back.
        try (FileWriter writer = new FileWriter(mFile)) {
            for (Map.Entry<String, Map<String, String>> section : mSections.entrySet()) {
                writer.write("[" + section.getKey() + "]\n");
                for (Map.Entry<String, String> entry : section.getValue().entrySet()) {
                    writer.write(entry.getKey() + "=" + entry.getValue() + "\n");
                }
            }
        } catch (IOException e) {
            ImiLog.e("IniFile save " + mFile + " failed: " + e.getMessage());
        }
    }
}
