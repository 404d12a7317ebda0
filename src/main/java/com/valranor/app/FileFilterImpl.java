package com.valranor.app;

import java.io.File;
import java.io.FileFilter;

/**
 * A java.io.FileFilter that accepts files whose names end with one of
 * the configured extensions.
 */
public class FileFilterImpl implements FileFilter {
  
  private final String[] extensions;

  /*
   * This constructor uses a single extension.
   */
  public FileFilterImpl(String extension) {
    this(new String[] { extension }, null);
  }

  /*
   * This constructor uses an array of extensions; the second argument is unused.
   */
  public FileFilterImpl(String[] extensions, Object object) {
    this.extensions = new String[extensions.length];
    for (int i = extensions.length - 1; i >= 0; i--) {
      this.extensions[i] = extensions[i];
    }
  }

  /*
   * Return true if the file name ends with one of the extensions.
   */
  @Override
  public boolean accept(File file) {
    // Only the file name is converted to lower case for comparison
    String path = file.getName().toLowerCase();
    // Check the extension
    for (String extension : extensions) {
      if (path.endsWith(extension)) {
        return true;
      }
    }
    return false;
  }
}
