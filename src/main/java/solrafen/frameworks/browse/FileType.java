/*
 * Entry kinds for FileStat; toFileStat uses REGULAR when no other applies.
 */
package solrafen.frameworks.browse;

public enum FileType {
    DIRECTORY,
    REGULAR,
    SPECIAL_FILE,
    SYMLINK;
}
