/*
 * Stand-in for com.bxl.config.editor.BXLConfigLoader of Bixolon's Android printer SDK (served by
 * no registry): the device configuration (logical name, category, product, bus, address), kept in
 * a file in the app's files folder, where the stand-in jpos.POSPrinter looks up what to open.
 */
package com.bxl.config.editor;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import jpos.config.JposEntry;

public class BXLConfigLoader {
    private final File file;
    private ArrayList<JposEntry> entries = new ArrayList<>();

    public BXLConfigLoader(Context context) {
        file = new File(context.getFilesDir(), "jpos.cfg");
    }

    // Fails while no file has been saved yet.
    @SuppressWarnings("unchecked")
    public void openFile() throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            entries = (ArrayList<JposEntry>) in.readObject();
        }
    }

    public void newFile() throws IOException {
        entries.clear();
        saveFile();
    }

    public void saveFile() throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(entries);
        }
    }

    // A copy, so entries can be removed while the caller walks it.
    public List<JposEntry> getEntries() {
        return new ArrayList<>(entries);
    }

    public void addEntry(String logicalName, int deviceCategory, String productName, int deviceBus, String address) {
        entries.add(new JposEntry(logicalName, deviceCategory, productName, deviceBus, address));
    }

    public void removeEntry(String logicalName) {
        for (JposEntry entry : getEntries()) {
            if (entry.logicalName.equals(logicalName)) {
                entries.remove(entry);
            }
        }
    }
}
