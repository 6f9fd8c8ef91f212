// Stand-in for the portal server's library: a small replacement, not its code.
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TemplateEditor {
    private final Path path;
    private String text;

    public TemplateEditor(String path) throws IOException {
        this.path = Path.of(path);
        this.text = Files.readString(this.path);
    }

    public TemplateEditor replace(String token, String value) {
        text = text.replace(token, value);
        return this;
    }

    public void write() throws IOException {
        Files.writeString(path, text);
    }
}
