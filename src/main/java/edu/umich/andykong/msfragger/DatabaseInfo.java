package edu.umich.andykong.msfragger;

import java.nio.file.Path;

/**
 * Supplies the folder that holds the intermediate .fragtmp files.
 */
public interface DatabaseInfo {
    Path getDir();
}
